// Stand-in of the platform's kd.bos.form.plugin.YzjContextMenuClickPlugin: hands a call to the
// chat client, which the host prints as "chat <method> {params}".
package kd.bos.form.plugin;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Host;

public class YzjContextMenuClickPlugin extends AbstractFormPlugin {
    public void yzjInterface(String method, Map<String, Object> params) {
        Host.get().print("chat " + method + " " + JSON.toJSONString(params));
    }
}
