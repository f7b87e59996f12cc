// Stand-in of the platform's kd.bos.permission.log.helper.PermRoleLogHelper: the apps and entities
// of a role's data rules, new style (t_perm_roledatarules -> t_perm_datarules_entry) or old style
// (t_perm_roledataperm -> t_perm_datapermentry).
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;

public class PermRoleLogHelper {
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
