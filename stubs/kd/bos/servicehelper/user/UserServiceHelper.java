// Stand-in of the platform's kd.bos.servicehelper.user.UserServiceHelper: users are the bos_user
// rows of the entity store; the default password is the system parameter "defaultpsw" (first
// perm_param row).
package kd.bos.servicehelper.user;

import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.UserParam;

public class UserServiceHelper {
    public static String getUserDefaultPsw() {
        List<DynamicObject> params = Host.get().store.rows("perm_param");
        return params.isEmpty() ? null : params.get(0).getString("defaultpsw");
    }

    /** Writes each param's data into its user; the outcome is reported on the param. */
    public static void update(List<UserParam> users) {
        for (UserParam p : users) {
            DynamicObject user = Host.get().store.byId("bos_user", p.getId());
            if (user == null) {
                p.setSuccess(false);
                p.setMsg("用户不存在：" + p.getId());
                continue;
            }
            for (Map.Entry<String, Object> e : p.getDataMap().entrySet()) {
                user.set(e.getKey(), e.getValue());
            }
            p.setSuccess(true);
        }
    }
}
