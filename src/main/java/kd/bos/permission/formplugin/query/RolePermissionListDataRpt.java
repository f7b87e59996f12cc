/*
 * Builds the role permission report. Role permission rows are read through the ORM, filtered by
 * the chosen roles, apps, entity types and permission items. They are then joined by app number to
 * a SQL lookup of localized app and cloud names. The user's sort and header filters are applied,
 * and when no sort is given the rows are ordered by a fixed column list.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;


public class RolePermissionListDataRpt extends AbstractReportListDataPlugin {
    private final String algoKey = this.getClass().getName();
    /**
     * Fixed sort order applied to the final result when the user has not sorted.
     */
    private static final String[] DEFAULT_ORDER = {"number" , "name" , "bizcloud" , "bizapp" , "entitytype" , "permitem"};

    @Override
    public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();

        List<String> roles = null;
        List<String> apps = null;
        String appIds = null;
        List<String> entityTypes = null;
        List<String> perms = null;
        List<String> clouds = null;
        String cloudIds = null;

        DynamicObjectCollection selectRoles = filterInfo.getDynamicObjectCollection("selectrole");
        DynamicObjectCollection selectApps = filterInfo.getDynamicObjectCollection("selectapp");
        DynamicObjectCollection selectEntityTypes = filterInfo.getDynamicObjectCollection("selectentitytype");
        DynamicObjectCollection selectPerms = filterInfo.getDynamicObjectCollection("selectperm");
        DynamicObjectCollection selectClouds = filterInfo.getDynamicObjectCollection("selectcloud");

        // Each condition is optional, and a null list means its filter is skipped. The app and
        // cloud ids are also kept as quoted comma lists for splicing into SQL; for example, ids 1
        // and 2 become '1','2'.
        if (selectRoles != null) {
            roles = this.getIdList(selectRoles);
        }
        if (selectApps != null) {
        	apps = UserPermissionNewListDataRpt.getFilterAppIds(selectApps);
        	appIds = "'" + String.join("','", apps) + "'"; 
        }
        if (selectEntityTypes != null) {
        	entityTypes = UserPermissionNewListDataRpt.getFilterEntityNums(selectEntityTypes);
        }
        if (selectPerms != null) {
            perms = this.getIdList(selectPerms);
        }
        if (selectClouds != null) {
            clouds = this.getIdList(selectClouds);
            cloudIds = "'" + String.join("','", clouds) + "'";
        }

        // The filter 1 = 1 is always true, so it gives a starting point that each optional
        // condition can be joined to with and.
        QFilter roleFilter = new QFilter("1", "=", 1);

        if (roles != null) {
            roleFilter = roleFilter.and(new QFilter("roleid", "in", roles));
        }

        if (apps != null) {
            roleFilter = roleFilter.and(new QFilter("roleperm.bizapp", "in", apps));
        }

        if (entityTypes != null) {
            roleFilter = roleFilter.and(new QFilter("roleperm.entity", "in", entityTypes));
        }

        if (perms != null) {
            roleFilter = roleFilter.and(new QFilter("roleperm.permitem", "in", perms));
        }

        QFilter[] roleFilters = new QFilter[]{roleFilter};

        // Cloud choices are not part of this filter; they take effect only through the join with
        // the cloud lookup below.
        DataSet roleDataSet = QueryServiceHelper.queryDataSet(algoKey, "perm_roleperm",
                "roleid.number as number" +
                        ",roleid.name as name" +
                        ",roleperm.bizapp.number as bizappnumber" +
                        ",roleperm.entity.number as entitytype" +
                        ",roleperm.permitem.name as permitem",
                roleFilters, null);



        String localeName = RequestContext.get().getLang().name();
        Object[] params;
        StringBuilder sql= new StringBuilder();

        // The app name is the runtime name, or the app's own localized name when the runtime name
        // is empty or null. All three placeholders take the request language.
        sql.append("select app.fnumber number, case when (apprtl.fname = '' or apprtl.fname is null) then appL.fname else apprtl.fname end as bizapp, cloudl.fname as bizcloud ")
					        .append("from t_meta_bizapp app ")
					        .append("join t_meta_appruntime_l apprtl on (apprtl.fappid = app.fnumber and apprtl.flocaleid = ?) ")
					        .append("join t_meta_bizapp_l appL on (appL.fid = app.fid and appL.flocaleid = ?) ")
					        .append("join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ")
					        .append("join t_meta_bizcloud_l cloudl on (cloudl.fid = cloud.fid and cloudl.flocaleid = ?) ");
        // App and cloud narrowing is added only when the quoted id list is not empty.
        if (StringUtils.isNotEmpty(appIds)) {
        	sql.append(" where app.fid in(").append(appIds).append(")");
        }
        if (StringUtils.isNotEmpty(cloudIds)) {
        	sql.append(" and cloud.fid in(").append(cloudIds).append(")");
        }

        params = new Object[]{localeName, localeName, localeName};
        DataSet cloudAppRunTimeDataSet = DB.queryDataSet(algoKey, DBRoute.meta, sql.toString(), params);
        // The inner join matches each role row's app number to the app number in the lookup. Rows
        // whose app is absent from the lookup are dropped, for example apps outside the chosen
        // clouds. In the output, the app number is replaced by the app and cloud names.
        roleDataSet = roleDataSet.join(cloudAppRunTimeDataSet).on("bizappnumber", "number")
                .select(new String[]{"number", "name", "entitytype", "permitem"},
                        new String[]{"bizapp", "bizcloud"}).finish();




        String sortInfo = queryParam.getSortInfo();
        if (StringUtils.isNotEmpty(sortInfo)) {
        	roleDataSet = roleDataSet.orderBy(new String[]{sortInfo});
        }

        List<QFilter> filters = filterInfo.getHeadFilters();
        if (!filters.isEmpty()) {
            for (QFilter qFilter : filters) {
            	roleDataSet = roleDataSet.filter(qFilter.toString());
            }
        }

        // The fixed ordering applies only when the user has not sorted.
        return StringUtils.isNotEmpty(sortInfo) ? roleDataSet : roleDataSet.orderBy(DEFAULT_ORDER);
    }

    /**
     * Collects the id of each object as a string, in collection order; an empty collection gives
     * an empty list.
     */
    private List<String> getIdList(DynamicObjectCollection objList) {
        List<String> idList = new ArrayList<>();
        for (DynamicObject obj : objList) {
        	idList.add(String.valueOf(obj.getString("id")));
        }
        return idList;
    }


}
