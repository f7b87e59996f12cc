/*
 * Guards two permission system parameters on a settings form. A change to enablepermlog is
 * reverted for any user that the isAdminUser check with "10" rejects: the stored value is written
 * back and the field is refreshed. Switching sysauthority to false only opens a confirm box, whose
 * callback id routes the answer to confirmCallBack. On Yes, that method deletes the grants tied to
 * a set of business apps read from the metadata database, all in one new transaction, then clears
 * the permission caches and writes a log entry. Any other answer restores the stored sysauthority
 * value.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermSysParamFormPlugin extends AbstractFormPlugin {

    /**
     * Property keys compared with the changed property name in propertyChanged; the sysauthority
     * key is also the reset target and the key of the cleanup log entry.
     */
    private static final String PROP_ENABLE_PERMLOG = "enablepermlog";
    private static final String PROP_SYS_AUTHORITY = "sysauthority";
    /**
     * Callback id handed to the confirm listener and matched again in confirmCallBack, so both
     * uses must keep the same string.
     */
    private static final String CLEAR_NORMAL_SYS_AUTHORITY = "clear_normal_sys_authority";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if (propName.equals(PROP_ENABLE_PERMLOG)) {
            // Checked on every change of the log flag, so an admin's edit stays as made and only a
            // rejected user's edit is rolled back.
            boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId(), "10");
            //非管理员无权切换，恢复原值
            if (!adminUser){
                // The stored flag from PermCommonUtil, not the previous model value, is written
                // back inside beginInit/endInit, and updateView then pushes it to the client.
                getModel().beginInit();
                getModel().setValue(PROP_ENABLE_PERMLOG, PermCommonUtil.isEnablePermLog());
                getModel().endInit();
                getView().updateView(PROP_ENABLE_PERMLOG);
                getView().showMessage(ResManager.loadKDString("您无权操作该参数。", "PermSysParamFormPlugin_0", "bos-permission-formplugin", new Object[0]));
            }
        } else if (propName.equals(PROP_SYS_AUTHORITY)){
            // Only the first entry of the change set is read; turning the flag on needs no
            // confirmation, and turning it off only asks, leaving the cleanup to confirmCallBack.
            boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            if (!newValue){
                // The listener carries CLEAR_NORMAL_SYS_AUTHORITY back as the callback id, which
                // is how confirmCallBack tells this box apart from others.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLEAR_NORMAL_SYS_AUTHORITY, this);
                // Button captions are keyed by MessageBoxResult values; confirmCallBack compares
                // the returned result with MessageBoxResult.Yes.
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "PermSysParamFormPlugin_1", "bos-permission-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "PermSysParamFormPlugin_2", "bos-permission-formplugin", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("取消允许对”系统服务云“授权，将自动删除非管理员方式授予的”系统服务云“权限，请再次确认。", "PermSysParamFormPlugin_3", "bos-permission-formplugin", new Object[0]);
                getView().showConfirm(msg, getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only the sysauthority confirmation is handled; any other callback id falls through with
        // nothing done.
        String callBackId = event.getCallBackId();
        if (CLEAR_NORMAL_SYS_AUTHORITY.equals(callBackId)){
            if (event.getResult() == MessageBoxResult.Yes){
                // Reads, from the metadata route, the ids of business apps that have the fixed
                // cloud id and type '0'; every delete below is limited to these ids.
                String selectBizAppId = " SELECT fid FROM t_meta_bizapp WHERE fbizcloudid = '83bfebc800000bac' and ftype = '0' ";
                List<String> bizAppIds = DB.query(DBRoute.meta, selectBizAppId, null, new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        final List<String> result = new ArrayList<>(30);
                        while (rs.next()) {
                            result.add(rs.getString(1));
                        }
                        return result;
                    }
                });
                // With no apps the method stops before the IN list is built, so the list is never
                // empty, and the transaction, cache clearing and log entry are all skipped.
                if (CollectionUtils.isEmpty(bizAppIds)){
                    return;
                }
                // Builds a quoted IN list: for ids a and b the loop gives " ('a','b'," and
                // deleteCharAt drops the last comma before the closing bracket, giving " ('a','b')
                // ".
                StringBuilder appIds = new StringBuilder(" (");
                for (String bizAppId : bizAppIds) {
                    appIds.append("'").append(bizAppId).append("',");
                }
                appIds.deleteCharAt(appIds.length() - 1).append(") ");
                // All deletes run in a new transaction, apart from any caller's transaction, which
                // ends when the handle closes at the end of this try-with-resources block.
                try (TXHandle txHandle = TX.requiresNew()){
                    try {
                        // User permission details must go first, because the next query finds user
                        // permission headers by the absence of any detail row.
                        DB.execute(DBRoute.permission, " DELETE FROM t_perm_userpermdetail WHERE fbizappid IN " + appIds);
                        // Collects every header now left without details, including headers that
                        // already had none before this cleanup.
                        String delUserPerm = " SELECT a.fid FROM t_perm_userperm a WHERE not exists(SELECT 1 FROM t_perm_userpermdetail b WHERE b.fid = a.fid) ";
                        //要删除的用户权限
                        Set<String> delUserPermIds = DB.query(DBRoute.permission, delUserPerm, null, new ResultSetHandler<Set<String>>() {
                            @Override
                            public Set<String> handle(ResultSet rs) throws SQLException {
                                final Set<String> result = new HashSet<>(16);
                                while (rs.next()) {
                                    result.add(rs.getString(1));
                                }
                                return result;
                            }
                        });

                        // Headers are removed through DeleteServiceHelper on entity perm_userperm,
                        // by the collected ids, rather than by raw SQL.
                        DeleteServiceHelper.delete("perm_userperm", new QFilter[]{new QFilter("id", "in", delUserPermIds)});
                        // Field permission rows for the apps are deleted in two passes: first
                        // those whose field permission is linked from t_perm_userfieldperm, later
                        // those linked from t_perm_rolefieldperm.
                        StringBuilder deleteUserFieldPerm = new StringBuilder()
                                .append(" DELETE FROM t_perm_fieldpermdetail WHERE fentryid IN ( ")
                                .append(" SELECT a.fentryid FROM t_perm_fieldpermdetail a INNER JOIN t_perm_userfieldperm b ON a.fid = b.ffieldpermid WHERE a.fbizappid IN ")
                                .append(appIds).append(" ) ");
                        DB.execute(DBRoute.permission, deleteUserFieldPerm.toString());
                        // Data permission entries, disabled function permissions and role
                        // permission details are cleared directly by their fbizappid column.
                        DB.execute(DBRoute.permission, " DELETE FROM t_perm_datapermentry WHERE fbizappid IN " + appIds);
                        DB.execute(DBRoute.permission, " DELETE FROM t_perm_disfunperm WHERE fbizappid IN " + appIds);
                        DB.execute(DBRoute.permission, " DELETE FROM t_perm_rolepermdetial WHERE fbizappid IN " + appIds);
                        StringBuilder deleteRoleFieldPerm = new StringBuilder()
                                .append(" DELETE FROM t_perm_fieldpermdetail WHERE fentryid IN ( ")
                                .append(" SELECT a.fentryid FROM t_perm_fieldpermdetail a INNER JOIN t_perm_rolefieldperm b ON a.fid = b.ffieldpermid WHERE a.fbizappid IN ")
                                .append(appIds).append(" ) ");
                        DB.execute(DBRoute.permission, deleteRoleFieldPerm.toString());
                        // The three data rule tables are matched through t_perm_datarules_entry.
                        // That table is deleted only after them, because otherwise these
                        // subqueries would find no rule ids.
                        StringBuilder deleteDataRuleProp = new StringBuilder()
                                .append(" DELETE FROM t_perm_datarule_prop WHERE fid IN ( ")
                                .append(" SELECT fdataruleid FROM t_perm_datarules_entry WHERE fbizappid IN ")
                                .append(appIds).append(" ) ");
                        DB.execute(DBRoute.permission, deleteDataRuleProp.toString());
                        StringBuilder deleteDataRuleEntry = new StringBuilder()
                                .append(" DELETE FROM t_perm_datarule_entry WHERE fid IN ( ")
                                .append(" SELECT fdataruleid FROM t_perm_datarules_entry WHERE fbizappid IN ")
                                .append(appIds).append(" ) ");
                        DB.execute(DBRoute.permission, deleteDataRuleEntry.toString());
                        StringBuilder deleteDataRule = new StringBuilder()
                                .append(" DELETE FROM t_perm_datarule WHERE fid IN ( ")
                                .append(" SELECT fdataruleid FROM t_perm_datarules_entry WHERE fbizappid IN ")
                                .append(appIds).append(" ) ");
                        DB.execute(DBRoute.permission, deleteDataRule.toString());
                        StringBuilder deleteDataRulesEntry = new StringBuilder()
                                .append(" DELETE FROM t_perm_datarules_entry WHERE fentryid IN ( ")
                                .append(" SELECT fentryid FROM t_perm_datarules_entry WHERE fbizappid IN ")
                                .append(appIds).append(" ) ");
                        DB.execute(DBRoute.permission, deleteDataRulesEntry.toString());
                        // Business role permissions and disabled business role permissions are
                        // cleared last, again by app id.
                        DB.execute(DBRoute.permission, " DELETE FROM t_perm_bizroleperm WHERE fbizappid IN " + appIds);
                        DB.execute(DBRoute.permission, " DELETE FROM t_perm_bizroledisperm WHERE fbizappid IN " + appIds);
                    } catch (Exception e) {
                        // Any failure marks the transaction for rollback and is rethrown as
                        // KDBizException with the original message, so the caches below are not
                        // cleared and no log entry is written.
                        txHandle.markRollback();
                        throw new KDBizException(e.getMessage());
                    }
                }
                // Reached only after the transaction block has closed without error; clearing the
                // caches keeps cached permission results from outliving the deleted rows.
                CacheMrg.clearAllCache();
                CacheMrg.clearHasEnableOldAdmin();
                PermCommonUtil.addLog(PROP_SYS_AUTHORITY, "clear normal sys authority", "bos_base_parameter", null);
            } else {
                // Cancel or close writes the stored sysauthority value back into the field,
                // undoing the uncheck on screen.
                getModel().beginInit();
                getModel().setValue(PROP_SYS_AUTHORITY, PermCommonUtil.isEnableSysAuthority());
                getModel().endInit();
                getView().updateView(PROP_SYS_AUTHORITY);
            }
        }
    }

}
