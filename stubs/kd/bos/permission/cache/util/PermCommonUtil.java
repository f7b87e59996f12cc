// Stand-in of the platform's kd.bos.permission.cache.util.PermCommonUtil. A super user is a user
// with a perm_admin row of type "10", an administrator one with any perm_admin row; the system
// parameters are the first perm_param row (also enableolddatarule, enablesinglebizrole); a robot is
// a bos_user with isrobot set.
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.log.LogServiceHelper;

public class PermCommonUtil {
    public static boolean isSuperUser(long userId) {
        return !Host.get().store.find("perm_admin", new QFilter("user_id", "=", userId),
            new QFilter("type", "=", "10")).isEmpty();
    }

    public static boolean isCosmicUser(long userId) {
        return userId == 10L;
    }

    /** Refuses the open for a user who is not an administrator. */
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        long userId = RequestContext.get().getCurrUserId();
        if (Host.get().store.find("perm_admin", new QFilter("user_id", "=", userId)).isEmpty()) {
            e.setCancel(true);
            e.setCancelMessage("当前用户不是管理员，无权访问。");
        }
    }

    public static boolean isEnablePermLog() {
        return param("enablepermlog");
    }

    public static boolean isEnableSysAuthority() {
        return param("sysauthority");
    }

    private static boolean param(String name) {
        List<DynamicObject> rows = Host.get().store.rows("perm_param");
        return !rows.isEmpty() && rows.get(0).getBoolean(name);
    }

    public static List<Long> getRobotIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject user : Host.get().store.find("bos_user", new QFilter("isrobot", "=", Boolean.TRUE))) {
            ids.add(user.getLong("id"));
        }
        return ids;
    }

    public static void addLog(String opName, String opDescription, String bizObjNumber, String appId) {
        AppLogInfo info = new AppLogInfo();
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setOpTime(new Date());
        info.setBizAppID(appId);
        info.setBizObjID(bizObjNumber);
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        LogServiceHelper.addLog(info);
    }

    /** Puts each entity object's number -> "true"/"false": whether its function permissions are checked. */
    public static void isControlPerm(Map<String, String> result) {
        for (DynamicObject entity : Host.get().store.rows("bos_entityobject")) {
            String number = entity.getString("id");
            result.put(number, String.valueOf(EntityMetadataCache.getPermissionControlType(number).isControlFunction()));
        }
    }

    public static void closeDataSet(DataSet... dataSets) {
        for (DataSet ds : dataSets) {
            if (ds != null) {
                ds.close();
            }
        }
    }

    public static boolean isEnableValidateTime() {
        return param("enablevalidatetime");
    }

    public static boolean hasEnableOldDataRule() {
        return param("enableolddatarule");
    }

    public static boolean isEnableSingleBizRole() {
        return param("enablesinglebizrole");
    }

    /**
     * The dimension type as the tables store it: [0] the code of the older user tables
     * (t_perm_userdataperm, t_perm_userfieldperm; "DIM_ORG" for bos_org), [1] the entity number.
     */
    public static String[] getSuitableDimType(String dimType) {
        boolean org = "bos_org".equals(dimType) || "DIM_ORG".equals(dimType);
        return new String[] {org ? "DIM_ORG" : dimType, org ? "bos_org" : dimType};
    }

    /** The name of a dimension type (t_perm_ctrltype_l) in the current language. */
    public static String getDimTypeName(String dimType) {
        String sql = "select l.fname from t_perm_ctrltype c join t_perm_ctrltype_l l on l.fid = c.fid"
            + " where (c.fbizobjectid = ? or c.fnumber = ?) and l.flocaleid = ?";
        return DB.query(DBRoute.permission, sql, new Object[] {dimType, dimType, RequestContext.get().getLang().name()},
            rs -> rs.next() ? rs.getString(1) : dimType);
    }

    /**
     * Closes the users' open forms of those apps and entities. The host has one session and
     * does not know other users' pages, so there is nothing to close.
     */
    public static void cancelShowForm(List<Long> userIds, List<Map<String, String>> appEntities, boolean all) {
    }
}
