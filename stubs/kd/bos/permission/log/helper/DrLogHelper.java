// Stand-in of the platform's kd.bos.permission.log.helper.DrLogHelper: the image of a data rule is
// its entity store row as JSON, or "" when the rule is gone.
package kd.bos.permission.log.helper;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class DrLogHelper {
    public static String drEventImage(Long id, String lang, boolean after, String entityNum) {
        DynamicObject rule = Host.get().store.byId("perm_datarule", id);
        return rule == null ? "" : JSON.toJSONString(rule.values());
    }
}
