/*
 * Static helpers for permission forms. isSingleOrg counts enabled organization records. addLog
 * builds an operation log from the current request context. refreshUserAppCache evicts the
 * application cache of every user holding given roles. The blacklist getters read values of one
 * type from bos_blacklist. The methods share no state beyond the two constants.
 */
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 权限表单公共方法
 */
public class PermFormCommonUtil {

    /**
     * Both the dimension type code and the organization entity number are treated as the
     * organization dimension by isSingleOrg(String).
     */
    private static final String DIM_ORG = "DIM_ORG";
    private static final String ENTITY_ORG = "bos_org";

    /**
     * 是否单组织模式：系统中只有一个启用的组织
     */
    public static boolean isSingleOrg() {
        // Every enabled organization id is queried and counted; zero or more than one gives false.
        return QueryServiceHelper.query(ENTITY_ORG, "id", new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)})
            .size() == 1;
    }

    /**
     * 当前维度类型是组织且为单组织模式
     */
    public static boolean isSingleOrg(String curCtrlType) {
        // The organization query runs only when the type is one of the two organization values.
        return (DIM_ORG.equals(curCtrlType) || ENTITY_ORG.equals(curCtrlType)) && isSingleOrg();
    }

    /**
     * 记录当前用户的操作日志
     */
    public static void addLog(String opName, String opDescription, String bizObjNumber) {
        // Requires a request context on the current thread; user, organization, client type and IP
        // all come from it.
        RequestContext ctx = RequestContext.get();
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(ctx.getCurrUserId());
        logInfo.setOrgID(ctx.getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setBizObjID(bizObjNumber);
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        logInfo.setClientType(ctx.getClient());
        logInfo.setClientIP(ctx.getLoginIP());
        LogServiceHelper.addLog(logInfo);
    }

    /**
     * 通用角色删除、禁用、启用后，刷新持有这些角色的用户的应用缓存
     *
     * @param rolePkIds 通用角色id
     */
    public static void refreshUserAppCache(List<Object> rolePkIds) {
        // Returning early also avoids building "in ()", which is not valid SQL.
        if (rolePkIds == null || rolePkIds.isEmpty()) {
            return;
        }
        // One placeholder per role id, e.g. three ids give "?,?,?", bound in order from
        // rolePkIds.toArray().
        String marks = String.join(",", Collections.nCopies(rolePkIds.size(), "?"));
        Set<Long> userIds = DB.query(DBRoute.permission,
            "select distinct fuserid from t_perm_userrole where froleid in (" + marks + ")", rolePkIds.toArray(),
            rs -> {
                Set<Long> ids = new HashSet<>();
                while (rs.next()) {
                    // Collecting into a set, together with distinct, means each user's cache is
                    // removed once.
                    ids.add(rs.getLong(1));
                }
                return ids;
            });
        for (Long userId : userIds) {
            UserAppCache.removeCache(userId);
        }
    }

    /**
     * 标准版黑名单中的云id
     */
    public static List<String> getCloudIdsFromStdBlackList() {
        return getStdBlackList("cloud");
    }

    /**
     * 标准版黑名单中的应用id
     */
    public static List<String> getAppIdsFromStdBlackList() {
        return getStdBlackList("app");
    }

    /**
     * 标准版黑名单中的表单编码
     */
    public static List<String> getFormNumsFromStdBlackList() {
        return getStdBlackList("form");
    }

    /**
     * Collects the value column of every bos_blacklist row whose type matches; the list is empty
     * when there are none.
     */
    private static List<String> getStdBlackList(String type) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_blacklist", "value",
            new QFilter[] {new QFilter("type", "=", type)})) {
            values.add(row.getString("value"));
        }
        return values;
    }
}
