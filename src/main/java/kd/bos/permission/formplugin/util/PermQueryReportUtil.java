/*
 * Provides helpers for the permission query report forms: collecting entity ids that carry
 * function permissions, writing operation logs from the current request context, and attaching
 * before-F7-select listeners to the cloud, app, business object and user pickers. The pickers
 * cascade: the app picker reads the clouds chosen in the model's "cloudfilter" field, and the
 * object picker reads the apps chosen in "apps". Each of these also excludes the blacklist entries
 * returned by PermFormCommonUtil. Listeners read the model when the picker opens, so the filters
 * follow the current selections.
 */
package kd.bos.permission.formplugin.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.query.UserPermissionFormRpt;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

public class PermQueryReportUtil {

    /**
     * Builds the set from two sources: entity ids in function permission rows, plus numbers of
     * form designs whose master id equals a row's fdentitytypeid. Ids mapped to "false" by
     * isControlPerm are then removed, and the result is empty when no rows match.
     */
    public static Set<String> getRightEntityId() {
        String algoKeyPrefix = "PermQueryReportUtil.getRightEntityId.";
        // 基础表获取实体权限过滤列表
        DataSet funcPermDS = null;
        DataSet extendDS = null;
        try {
            // The inner join keeps only function permission rows whose permission item still
            // exists.
            funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission," SELECT DISTINCT(funcperm.fentitytypeid) hasperm_entid,fdentitytypeid FROM t_perm_functionperm funcperm  INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ");
            extendDS = DB.queryDataSet(algoKeyPrefix + "extendDS", DBRoute.meta," select fnumber hasperm_entid, fmasterid from t_meta_formdesign where fmasterid <> ' ' ");
            // The left join keeps every permission row and takes only hasperm_entid from the form
            // design side. That id is null wherever no design has a matching master id; blank
            // master ids were already excluded by the query.
            extendDS = funcPermDS.leftJoin(extendDS)
					.on("fdentitytypeid", "fmasterid")
					.select(new String[]{}, new String[]{"hasperm_entid"}).finish();
			// Dropping fdentitytypeid leaves both datasets with the single field hasperm_entid
			// before the union.
			funcPermDS = funcPermDS.removeFields(new String[]{"fdentitytypeid"});
			funcPermDS = funcPermDS.union(extendDS);
            Map<String, String> ifControlMap = new HashMap<String, String>();
            // Entities mapped to "false" are skipped below, as are the left join's null ids; ids
            // missing from the map are kept.
            PermCommonUtil.isControlPerm(ifControlMap);
            Set<String> rightEntityIds = new HashSet<String>(5000);
            while (funcPermDS.hasNext()) {
                Row row = funcPermDS.next();
                String rightEntityId = row.getString("hasperm_entid");
                if (rightEntityId == null || "false".equals(ifControlMap.get(rightEntityId))) {
                    continue;
                }
                rightEntityIds.add(rightEntityId);
            }
            return rightEntityIds;
        } finally {
            // 手动关闭关联的数据集
            PermCommonUtil.closeDataSet(funcPermDS,extendDS);
        }
    }

    /**
     * Returns the control type's function flag. Any exception while reading the entity's metadata
     * is logged and treated as not controlled.
     */
    private static boolean isFunctionControlled(String entityId) {
        try {
            PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityId);
            boolean isCtrlFunction = permControl.isControlFunction();
            if (isCtrlFunction) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log logger = LogFactory.getLog(UserPermissionFormRpt.class);
            logger.error(String.format("权限管理-权限报表-打开业务对象列表-读取元数据 %s 的信息时报错！", entityId));
            return false;
        }
    }

    /**
     * Fills the log record from the current RequestContext (user, org, client type, login IP) and
     * the server's current time, then passes it to LogServiceHelper.
     */
    public static void writeLog(String bizAppId, String entityId, String opName, String opDesc) {
        AppLogInfo appLogInfo = new AppLogInfo();
        // The user id arrives as a string; a non-numeric value makes parseLong throw before
        // anything is logged.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setBizAppID(bizAppId);
        appLogInfo.setBizObjID(entityId);
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(opDesc);
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);
    }
    /**
     * The blacklist is read once, when this is called, and the listener captures that list. If the
     * list is empty, no listener is added and the cloud picker stays unfiltered.
     */
    public static void setCloudFilterForStdBlackList(BasedataEdit cloudF7){
        List<String> filterCloudIds = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(filterCloudIds)) {
            cloudF7.addBeforeF7SelectListener(event -> {
                ListShowParameter params = (ListShowParameter) event.getFormShowParameter();
                List<QFilter> filters = params.getListFilterParameter().getQFilters();
                //排除标准版黑名单中的云
                filters.add(new QFilter("id", "not in", filterCloudIds));
            });
        }
    }
    /**
     * 业务对象添加多选控件的过滤条件
     * @param objectTypeCtrl
     * @param dataModel
     * @param appKey
     */
    public static void setBizObjectFilter(BasedataEdit objectTypeCtrl, IDataModel dataModel, String appKey) {
        // Runs each time the picker opens. It limits ids to objects of the selected apps and their
        // inherited apps, then removes blacklisted apps (by bizappid) and blacklisted forms (by
        // id). With no app selected, the id list covers every object in both source tables.
        objectTypeCtrl.addBeforeF7SelectListener(event -> {
            ListShowParameter params = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> filters = params.getListFilterParameter().getQFilters();
            //根据应用获取关联的对象实体
            DynamicObjectCollection appList = (DynamicObjectCollection)dataModel.getValue(appKey);
            Set<String> allBizObjByApps = getAllBizObjByAppListIncludeExt(appList);
            filters.add(new QFilter("id", "in", allBizObjByApps));
            //排除标准版黑名单中的应用
            List<String> appIdsFromStdBlackList = PermFormCommonUtil.getAppIdsFromStdBlackList();
            if(!CollectionUtils.isEmpty(appIdsFromStdBlackList)) {
                filters.add(new QFilter("bizappid", "not in", appIdsFromStdBlackList));
            }
            //排除标准版黑名单中的实体
            List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsFromStdBlackList();
            if (!CollectionUtils.isEmpty(formNumsFromStdBlackList)) {
                filters.add(new QFilter("id", "not in", formNumsFromStdBlackList));
            }
        });
    }
    /**
     * 从界面上云选择器绑定的过滤字段进行过滤
     * @param appF7
     * @param dataModel
     * @param cloudKey
     */
    public static void setAppFilter(BasedataEdit appF7, IDataModel dataModel, String cloudKey) {
        // Limits apps to those under the currently selected clouds, then removes apps in
        // blacklisted clouds and blacklisted app ids. Both blacklists are fetched again on every
        // open.
        appF7.addBeforeF7SelectListener(event->{
            ListShowParameter params = (ListShowParameter)event.getFormShowParameter();
            List<QFilter> filters = params.getListFilterParameter().getQFilters();
            //根据过滤云获取过滤应用
            DynamicObjectCollection cloudList = (DynamicObjectCollection)dataModel.getValue(cloudKey);
            List<Object> allAppsByCloud = getAllAppsByCloudList(cloudList);
            filters.add(new QFilter("id", "in", allAppsByCloud));
            //排除标准版黑名单中的云
            List<String> cloudIdsFromStdBlackLists = PermFormCommonUtil.getCloudIdsFromStdBlackList();
            if(!CollectionUtils.isEmpty(cloudIdsFromStdBlackLists)) {
                filters.add(new QFilter("bizcloud", "not in", cloudIdsFromStdBlackLists));
            }
            //排除标准版黑名单中的应用
            List<String> appIdsFromStdBlackList = PermFormCommonUtil.getAppIdsFromStdBlackList();
            if(!CollectionUtils.isEmpty(appIdsFromStdBlackList)) {
                filters.add(new QFilter("id", "not in", appIdsFromStdBlackList));
            }
        });
    }

    /**
     * 根据界面上选择的云，获得云下包含的所有应用
     * @param cloudList
     * @return
     */
    public static List<Object> getAllAppsByCloudList(DynamicObjectCollection cloudList) {
        // Collects the selected clouds' ids, then loads deployed, visible apps, restricted to
        // those clouds only when at least one cloud was found. Any app id that appears as another
        // app's master id is removed. Example: rows A (no master) and B (master A) give [A, B] and
        // delete list [A], so the result is [B].
        List<Object> appIdList = new ArrayList<>();
        List<Object> appIdListForDel = new ArrayList<>();
        List<Object> cloudIdList = new ArrayList<>();
        for (DynamicObject dynamicObject : cloudList) {
            // Property index 2 of each selected row is taken as the cloud id.
            String number = (String) dynamicObject.get(2);
            QFilter numberFilter = new QFilter("id", "=", number);
            // Queries once per selected cloud; ids with no matching bizcloud record are skipped.
            DynamicObject cloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "id", new QFilter[]{numberFilter});
            if (cloud != null) {
                cloudIdList.add(cloud.get("id"));
            }
        }
        QFilter cloudFilter = new QFilter("bizcloud_id", "in", cloudIdList);
        QFilter statusFilter = new QFilter("deploystatus", "=", "2");
        QFilter visibleFilter = new QFilter("visible", "=", '1');
        QFilter[] filters = null;
        // With no valid cloud, the cloud condition is left out, so every deployed, visible app
        // qualifies.
        if (cloudIdList.size() > 0) {
            filters = new QFilter[]{cloudFilter, statusFilter, visibleFilter};
        } else {
            filters = new QFilter[]{statusFilter, visibleFilter};
        }
        DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", "id,masterid", filters);
        for (DynamicObject dynamicObject : apps) {
            String id = dynamicObject.getString("id");
            String masterid = dynamicObject.getString("masterid");
            appIdList.add(id);
            if (!StringUtils.isEmpty(masterid)) {
                appIdListForDel.add(masterid);
            }
        }
        appIdList.removeAll(appIdListForDel);
        return appIdList;

    }

    /**
     * 根据界面上选择的应用，得到该应用下包含的所有业务对象实体
     * @param appList
     * @return
     */
    public static  List<Object> getAllBizObjByAppList(DynamicObjectCollection appList) {
        List<Object>appIdList = new ArrayList<>();
        List<Object> resultList = new ArrayList<>();
        for (DynamicObject dynamicObject : appList) {
            appIdList.add(dynamicObject.get(2));
        }
        QFilter[] filters = {new QFilter("bizappid_id", "in", appIdList)};
        DynamicObjectCollection entities = QueryServiceHelper.query("bos_entityobject", "id", filters);

        for(DynamicObject entity : entities) {
            resultList.add(entity.get("id"));
        }

        return resultList;
    }

    /**
     * Builds a quoted, comma-separated list of the selected app ids and extends it with every id
     * in those apps' inherit paths. It then unions object ids from the permission table
     * t_perm_bizobjapp and the meta table t_meta_mainentityinfo for that list. Example: apps X and
     * Y give "'X','Y'"; if X's inherit path is "P,Q", the list becomes "'X','Y','P','Q'".
     */
    public static Set<String> getAllBizObjByAppListIncludeExt(DynamicObjectCollection appList) {
        Set<Object>appIds = new HashSet<>(8);
        Set<String> bizObjIds = new HashSet<>(8);
        String param = "";
        if(!appList.isEmpty()){
        for (DynamicObject dynamicObject : appList) {
            // The set drops duplicate app ids before the list is built.
            appIds.add(dynamicObject.get(2));
        }
        StringBuilder appParam = new StringBuilder();
        for (Object appId : appIds) {
            appParam.append('\'').append(appId).append('\'').append(',');
        }
        // Removes the trailing comma. At least one id was appended, because appList is not empty
        // here.
        appParam.deleteCharAt(appParam.length()-1);
        param = appParam.toString();
        StringBuilder extAppSql = new StringBuilder();
        extAppSql.append("select finheritpath from t_meta_bizapp");
        // Apps whose inherit path is blank are skipped.
        extAppSql.append(" where fid in (").append(param).append(')').append(" and finheritpath <> ' ' ");
        DB.query(DBRoute.meta, extAppSql.toString(), null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while(rs.next()) {
                    String inheritPath = rs.getString("finheritpath");
                    // Each inherited id is appended with a leading comma, so the list stays well
                    // formed after the trailing comma was removed.
                    String[] split = inheritPath.split(",");
                    for (String appId : split) {
                        appIds.add(appId);
                        appParam.append(",'").append(appId).append('\'');
                    }
                }
                return null;
            }
        });
        // Refreshes param so the later queries include the inherited ids.
        param = appParam.toString();}
        String sql = "select fbizobjid from t_perm_bizobjapp ";
        if(!appList.isEmpty()){
        // With an empty app list, no where clause is added and every mapped object id is returned.
        sql = sql + " where fbizappid in ( " + param + ")";}
        DB.query(DBRoute.permission, sql, resultSet -> {
            while (resultSet.next()) {
                bizObjIds.add(resultSet.getString("fbizobjid"));
            }
            return null;
        });


        sql = "select fid from t_meta_mainentityinfo ";
        // param is non-empty exactly when appList was non-empty, so this matches the earlier
        // condition.
        if(!StringUtils.isEmpty(param)){
        sql = sql + " where fbizappid in ( " + param + ")";}
        DB.query(DBRoute.meta, sql, resultSet -> {
            while (resultSet.next()) {
                bizObjIds.add(resultSet.getString("fid"));
            }
            return null;
        });
        // Ids found in both tables appear once, because the result is a set.
        return bizObjIds;
    }

    /**
     * 为云选择控件，应用选择控件，业务对象标识控件，用户选择控件设置过滤条件
     * @param cloudF7
     * @param appF7
     * @param objectTypeCtrl
     * @param userF7
     * @param model
     */
    public static void addF7Filter(BasedataEdit cloudF7, BasedataEdit appF7, BasedataEdit objectTypeCtrl,BasedataEdit userF7,IDataModel model) {
        // 设置云的过滤条件
        setCloudFilterForStdBlackList(cloudF7);
        // 设置应用的过滤条件
        setAppFilter(appF7, model,"cloudfilter");
        // 设置业务对象标识的过滤条件
        setBizObjectFilter(objectTypeCtrl,model,"apps");
        //设置用户的过滤条件
        userF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 设置customParam，以显示所有类型的用户
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("externalUserType", "all");
            // The custom parameter is set on the show parameter before the cast. The enabled and
            // not-forbidden conditions are added to the existing list filters rather than
            // replacing them.
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> filter = new ArrayList<>(8);
            filter.add(new QFilter("enable", "=", "1"));
            filter.add(new QFilter("isforbidden", "=", "0"));
            formShowParameter.getListFilterParameter().getQFilters().addAll(filter);
        });
    }

}
