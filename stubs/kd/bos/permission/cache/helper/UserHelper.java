// Stand-in of the platform's kd.bos.permission.cache.helper.UserHelper: users from the store's
// bos_user rows; the forbidden flag is t_sec_user_u.fisforbidden of the database.
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.User;

public class UserHelper {
    /** The ids of the users whose "enable" is the given flag ("1" enabled). */
    public static Set<Long> getUserIdSet(String enable, Set<Long> userTypes) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject user : Host.get().store.find("bos_user", new QFilter("enable", "=", enable))) {
            ids.add(user.getLong("id"));
        }
        return ids;
    }

    public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIds, String lang) {
        Set<Long> forbidden = DB.query(DBRoute.basedata, "select fid from t_sec_user_u where fisforbidden = ?",
            new Object[] {"1"}, rs -> {
                Set<Long> ids = new HashSet<>();
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
                return ids;
            });
        Map<Long, User> users = new HashMap<>();
        for (Long id : userIds) {
            DynamicObject row = Host.get().store.byId("bos_user", id);
            if (row != null) {
                users.put(id, new User(row, forbidden.contains(id) ? "1" : "0"));
            }
        }
        return users;
    }

    /** Users with their department and position. */
    public static Map<Long, User> getUPIFullJobMapByIds(Set<Long> userIds, String lang) {
        Map<Long, User> users = new HashMap<>();
        for (Long id : userIds) {
            DynamicObject row = Host.get().store.byId("bos_user", id);
            if (row != null && row.get("entryentity.dpt_id") != null) {
                users.put(id, new User(row, null));
            }
        }
        return users;
    }

    /** The names of the users who disabled them, by disabler id. */
    public static Map<Long, String> getForbiddeName(Set<User> users) {
        Map<Long, String> names = new HashMap<>();
        for (User u : users) {
            DynamicObject disabler = u.getFuserdisablerid() == null ? null
                : Host.get().store.byId("bos_user", u.getFuserdisablerid());
            if (disabler != null) {
                names.put(u.getFuserdisablerid(), disabler.getString("name"));
            }
        }
        return names;
    }
}
