// Stand-in of the platform's kd.bos.permission.cache.util.PermCommonUtil. A super user is a user
// with a perm_admin row of type "10", an administrator one with any perm_admin row; the system
// parameters are the first perm_param row; a robot is a bos_user with isrobot set.
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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

    public static boolean isEnableValidateTime() {
        return param("enablevalidatetime");
    }

    public static boolean hasEnableOldDataRule() {
        return param("enableolddatarule");
    }

    /**
     * Closes the users' open forms of those apps and entities. The host has one session and
     * does not know other users' pages, so there is nothing to close.
     */
    public static void cancelShowForm(List<Long> userIds, List<Map<String, String>> appEntities, boolean all) {
    }
}
