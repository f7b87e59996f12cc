/*
 * Builds the rows of the business-role permission report from three permission SQL queries and two
 * lookups. The three permission sources are unioned: rows granted through common roles linked to
 * each business role, rows the business role grants directly, and rows it disables. The union is
 * joined by appid to localized app and cloud names, then by bizroleid to the business role's
 * organizations with an include-suborg flag. The user's sort and header filters are applied last.
 */
package kd.bos.permission.formplugin.query;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;


public class BizRolePermissionListDataRpt extends AbstractReportListDataPlugin {
    /**
     * Key passed to every DB.queryDataSet call in this class.
     */
    private final String algoKey = this.getClass().getName();

    /**
     * Each of these helpers returns localized text whose default value is wrapped in single
     * quotes, so the text can be spliced into a select list as a SQL string literal.
     */
    private String hasRight(){
    	return ResManager.loadKDString("'有权'", "BizRolePermissionListDataRpt_0", "bos-permission-formplugin");
    }
    
    private String banRight(){
    	return ResManager.loadKDString("'禁用'", "BizRolePermissionListDataRpt_1", "bos-permission-formplugin");
    }
    
    private String fromComRole(){
    	return ResManager.loadKDString("'通用角色——'", "BizRolePermissionListDataRpt_2", "bos-permission-formplugin");		
    }
    
    private String fromBizRole(){
    	return ResManager.loadKDString("'补充权限'", "BizRolePermissionListDataRpt_3", "bos-permission-formplugin");	
    }
    
    private String fromBan(){
    	return ResManager.loadKDString("'禁用权限'", "BizRolePermissionListDataRpt_4", "bos-permission-formplugin");
    }
    
    private String yes(){
    	return ResManager.loadKDString("'是'", "BizRolePermissionListDataRpt_5", "bos-permission-formplugin");
    }
    
    private String no(){
        return ResManager.loadKDString("'否'", "BizRolePermissionListDataRpt_6", "bos-permission-formplugin");
    }
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObjectCollection bizRoles = filterInfo.getDynamicObjectCollection("selectbizrole");
        // Without business roles there is nothing to select, so no data set is returned;
        // verifyQuery in the form plugin rejects this case before the query runs.
        if (bizRoles == null) {
            return null;
        }
        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgs");
        DynamicObjectCollection objectTypes = filterInfo.getDynamicObjectCollection("objecttypes");
        DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection("apps");
        DynamicObjectCollection perms = filterInfo.getDynamicObjectCollection("permfilter");
        DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection("cloudfilter");

        // Each collection is turned into a SQL fragment by the helpers of
        // UserPermissionNewListDataRpt. bizRoleFilter is appended directly after "in", so it has
        // to form a complete parenthesized list.
        String bizRoleFilter = UserPermissionNewListDataRpt.idListToStr(bizRoles);
        String orgFilter =  UserPermissionNewListDataRpt.idListToStr(orgs);
        String entityFilter =  UserPermissionNewListDataRpt.getFilterEntityNumsStr(objectTypes);
        String appFilter =  UserPermissionNewListDataRpt.getFilterAppIdsStr(apps);
        String permFilter =  UserPermissionNewListDataRpt.idListToStr(perms);
        String cloudFilter =  UserPermissionNewListDataRpt.idListToStr(clouds);

        Object[] params;
        String localeName = RequestContext.get().getLang().name();

        StringBuilder sql= new StringBuilder();
        
        // First source: permissions of enabled common roles mapped to the chosen business roles.
        // permtype is the common-role prefix followed by the role's localized name in curly
        // quotes, and the only bind parameter is the locale used for that name.
        sql.append("select bc.fid as bizroleid,rpd.fbizappid as appid,rpd.fentitytypeid as entitytype,rpd.fpermitemid as permitemid, ")
									        .append(this.hasRight()).append(" as permstatus, ")
									        .append(this.fromComRole()).append("||'“'||rl.fname||'”' as permtype ")
							                .append("from t_perm_rolepermdetial rpd ")
							                .append("join t_perm_roleperm rp on rpd.fid = rp.fid ")
											.append("join t_perm_role r on r.fid=rp.froleid ")
											.append("join t_perm_role_l rl on rl.fid=rp.froleid ")
											.append("join t_perm_bizrolecomrole bc on bc.froleid = rp.froleid ")
											.append("where r.fenable = '1' and rl.flocaleid = ? and bc.fid in ").append(bizRoleFilter);

    	// The same three filters are added to each permission source, so all three sources are
    	// narrowed alike before the union.
    	UserPermissionNewListDataRpt.appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
    	UserPermissionNewListDataRpt.appendFilters(sql, appFilter, "rpd", "fbizappid");
    	UserPermissionNewListDataRpt.appendFilters(sql, permFilter, "rpd", "fpermitemid");

        params = new Object[]{localeName};
        DataSet bizRoleComRolePermDS = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(),params);

        // The builder is cleared and reused for each following query.
        sql.setLength(0);
        
        // Second source: permissions granted directly to the business role. This SQL takes no bind
        // parameters.
        sql.append("select bp.fid as bizroleid,bp.fbizappid as appid,bp.fentitytypeid as entitytype,bp.fpermitemid as permitemid, ")
					        .append(this.hasRight()).append(" as permstatus, ")
					        .append(this.fromBizRole()).append(" as permtype ")
			                .append("from t_perm_bizroleperm bp ")
			                .append("where bp.fid in ").append(bizRoleFilter);

    	UserPermissionNewListDataRpt.appendFilters(sql, entityFilter, "bp", "fentitytypeid");
    	UserPermissionNewListDataRpt.appendFilters(sql, appFilter, "bp", "fbizappid");
    	UserPermissionNewListDataRpt.appendFilters(sql, permFilter, "bp", "fpermitemid");

        DataSet bizRolePermDS = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());
        
        sql.setLength(0);

        // Third source: permissions disabled on the business role, labelled with the ban status
        // and the ban type.
        sql.append("select bdp.fid as bizroleid,bdp.fbizappid as appid,bdp.fentitytypeid as entitytype,bdp.fpermitemid as permitemid, ")
					        .append(this.banRight()).append(" as permstatus, ")
					        .append(this.fromBan()).append(" as permtype ")
					        .append("from t_perm_bizroledisperm bdp ")
					        .append("where bdp.fid in ").append(bizRoleFilter);

    	UserPermissionNewListDataRpt.appendFilters(sql, entityFilter, "bdp", "fentitytypeid");
    	UserPermissionNewListDataRpt.appendFilters(sql, appFilter, "bdp", "fbizappid");
    	UserPermissionNewListDataRpt.appendFilters(sql, permFilter, "bdp", "fpermitemid");

        DataSet bizRoleDisPermDS = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());

        // All three selects produce the same six columns in the same order, so their rows can be
        // stacked into one data set.
        DataSet result = bizRoleDisPermDS.union(new DataSet[]{bizRoleComRolePermDS, bizRolePermDS});

        bizRoleComRolePermDS.close();
        bizRolePermDS.close();

        sql.setLength(0);

        // Lookup of each app's localized app and cloud names. Both placeholders take the request
        // language, and "where 1=1" gives the appended app and cloud filters an existing where
        // clause to attach to.
        sql.append("select apprtl.fname as bizapp,cloudl.fname as bizcloud,app.fid as appid ")
				        .append("from t_meta_bizapp app ")
				        .append("join t_meta_appruntime_l apprtl on (apprtl.fappid = app.fnumber and apprtl.flocaleid = ?) ")
				        .append("join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ")
				        .append("join t_meta_bizcloud_l cloudl on (cloudl.fid = cloud.fid and cloudl.flocaleid = ?) ")
				        .append("where 1=1 ");

    	UserPermissionNewListDataRpt.appendFilters(sql, appFilter, "app", "fid");
    	UserPermissionNewListDataRpt.appendFilters(sql, cloudFilter, "cloud", "fid");

        params = new Object[]{localeName, localeName};
        DataSet cloudAppRelationDS = DB.queryDataSet(algoKey, DBRoute.meta, sql.toString(), params);
        // isEmpty is checked on a copy so that the data set joined below is not consumed by the
        // check. When no app matches, the empty lookup itself is returned as the report result.
        if (cloudAppRelationDS.copy().isEmpty()) {
            result.close();
            bizRoleDisPermDS.close();
            return cloudAppRelationDS;
        }
        // The inner join on appid swaps the app id for the cloud and app names. Permission rows
        // whose app is not in the lookup drop out, which is how the cloud and app choices narrow
        // the result.
        result = result.copy().join(cloudAppRelationDS)
                .on("appid", "appid")
                .select(new String[]{"bizroleid", "bizcloud", "bizapp", "entitytype", "permitemid", "permstatus", "permtype"})
                .finish();

        cloudAppRelationDS.close();
        sql.setLength(0);

        // Organizations assigned to each business role, with the include-suborg flag shown as a
        // localized yes or no literal.
        sql.append("select bo.fid as bizroleid,bo.forgid as orgid,case when bo.fisincludesuborg='1' then ")
        			.append(this.yes()).append(" else ").append(this.no()).append(" end as includesuborg ")
		                .append("from t_perm_bizroleorg bo ")
		                .append("where bo.fid in ").append(bizRoleFilter);

    	UserPermissionNewListDataRpt.appendFilters(sql, orgFilter, "bo", "forgid");

        DataSet bizRoleOrgDS = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());
        // Same early exit as above: when no organization matches, the empty organization data set
        // is returned.
        if (bizRoleOrgDS.copy().isEmpty()) {
            result.close();
            bizRoleDisPermDS.close();
            return bizRoleOrgDS;
        }

        // Joining on bizroleid repeats each permission row once per organization of its role, and
        // roles with no matching organization lose their rows. For example, a role with 3
        // permission rows and 2 organizations yields 6 rows.
        result = result.copy().join(bizRoleOrgDS)
                .on("bizroleid", "bizroleid")
                .select(new String[]{"bizroleid", "orgid", "includesuborg", "bizcloud", "bizapp", "entitytype", "permitemid", "permstatus", "permtype"})
                .finish();
        bizRoleOrgDS.close();
        
        // The user's sort column is passed to orderBy exactly as the query parameter holds it.
        String sortInfo = reportQueryParam.getSortInfo();
        if (StringUtils.isNotEmpty(sortInfo)) {
            result = result.orderBy(new String[]{sortInfo});
        }
        
        List<QFilter> filters = filterInfo.getHeadFilters();
        if (!filters.isEmpty()) {
            // The header filters are applied one after another, so several filters combine as a
            // logical AND.
            for (QFilter qFilter : filters) {
                result = result.filter(qFilter.toString());
            }
        }
        return result;
    }
    

}
