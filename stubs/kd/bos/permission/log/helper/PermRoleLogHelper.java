// Stand-in of the platform's kd.bos.permission.log.helper.PermRoleLogHelper: the image of a common
// role is its "perm_role" store row (number, name, enable) and its users (t_perm_userrole), as
// JSON; "{}" once the role is gone.
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermRoleLogHelper {
    public static String commRoleEventImage(String roleId, String lang, boolean after) {
        Map<String, Object> image = new LinkedHashMap<>();
        DynamicObject role = Host.get().store.byId("perm_role", roleId);
        if (role != null) {
            image.put("number", role.getString("number"));
            image.put("name", role.getString("name"));
            image.put("enable", role.getString("enable"));
            image.put("users", DB.query(DBRoute.permission,
                "select distinct fuserid from t_perm_userrole where froleid = ? order by fuserid", new Object[] {roleId},
                rs -> {
                    List<Long> users = new ArrayList<>();
                    while (rs.next()) {
                        users.add(rs.getLong(1));
                    }
                    return users;
                }));
        }
        return JSON.toJSONString(image);
    }
}
