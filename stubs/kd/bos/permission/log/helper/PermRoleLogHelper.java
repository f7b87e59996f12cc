// Stand-in of the platform's kd.bos.permission.log.helper.PermRoleLogHelper: the image of a common
// role is its "perm_role" store row (number, name, enable) and its users (t_perm_userrole), as
// JSON; "{}" once the role is gone.
package kd.bos.permission.log.helper;

import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import java.util.Set;
import java.util.LinkedHashSet;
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

    public static LogNewDataRuleWrapper getNewDataRule(String roleId, String lang) {
        String sql = "select distinct e.fbizappid, e.fentitynum from t_perm_roledatarules r"
            + " inner join t_perm_datarules_entry e on e.fid = r.fdatarulesid where r.froleid = ? order by 1, 2";
        Set<String> appEntities = DB.query(DBRoute.permission, sql, new Object[] {roleId}, rs -> {
            Set<String> set = new LinkedHashSet<>();
            while (rs.next()) {
                set.add(rs.getString(1) + "|" + rs.getString(2));
            }
            return set;
        });
        return new LogNewDataRuleWrapper(appEntities);
    }

    public static List<LogOldDataRule> getOldDataRuleList(String roleId, String lang) {
        String sql = "select distinct e.fbizappid, e.fentitytypeid from t_perm_roledataperm r"
            + " inner join t_perm_datapermentry e on e.fid = r.fdatapermid where r.froleid = ? order by 1, 2";
        return DB.query(DBRoute.permission, sql, new Object[] {roleId}, rs -> {
            List<LogOldDataRule> list = new ArrayList<>();
            while (rs.next()) {
                list.add(new LogOldDataRule(rs.getString(1), rs.getString(2)));
            }
            return list;
        });
    }
}
