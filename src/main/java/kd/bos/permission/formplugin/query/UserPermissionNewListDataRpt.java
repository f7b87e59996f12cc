/*
 * Builds the user permission report: for the chosen users, dimension type and optional org,
 * permission item, form, app and cloud filters, it unions up to ten permission queries into one
 * Algo data set. Each query emits the same eight columns, tagged as granted or disabled along with
 * a localized description of where the permission comes from. The union is joined first to
 * dimension number and name data, then to app and cloud names, and then stamped with the dimension
 * type name. Sorting and header filters are applied last. The static helpers turn filter
 * selections into quoted SQL IN lists, where "('')" means no filter.
 */
package kd.bos.permission.formplugin.query;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Report list data plugin; the framework calls query with the report's filter values and shows the
 * returned DataSet as the list.
 */
public class UserPermissionNewListDataRpt extends AbstractReportListDataPlugin {

	/**
	 * Class name used as the Algo key, as the name of the metadata data sets, and as the prefix of
	 * every DbInput name, so each input name here is unique within one query call.
	 */
	private final String  algoKey = this.getClass().getName();

    /**
     * Each label helper below returns a localized text that already carries its own single quotes,
     * so it can be spliced into a SELECT as a string literal column or as an operand of the ||
     * concatenations that build permtype.
     */
    private String directDisFunc() {
        return ResManager.loadKDString("'直接禁权'", "UserPermissionNewListDataRpt_16", "bos-permission-formplugin", new Object[0]);
    }

    private String disPerm() {
        return ResManager.loadKDString("'禁用'", "UserPermissionNewListDataRpt_17", "bos-permission-formplugin", new Object[0]);
    }

    private String yes() {
        return ResManager.loadKDString("'是'", "UserPermissionNewListDataRpt_18", "bos-permission-formplugin", new Object[0]);
    }

    private String no() {
        return ResManager.loadKDString("'否'", "UserPermissionNewListDataRpt_19", "bos-permission-formplugin", new Object[0]);
    }

    private String bizRoleDisFunc() {
        return ResManager.loadKDString("'禁用权限'", "UserPermissionNewListDataRpt_20", "bos-permission-formplugin", new Object[0]);
    }

    private String directFunc() {
        return ResManager.loadKDString("'直接授权'", "UserPermissionNewListDataRpt_21", "bos-permission-formplugin", new Object[0]);
    }

    private String hasPerm() {
        return ResManager.loadKDString("'有权'", "UserPermissionNewListDataRpt_22", "bos-permission-formplugin", new Object[0]);
    }

    /**
     * The trailing "--" sits inside the quoted literal, so the database reads it as text and not
     * as the start of a SQL comment.
     */
    private String role() {
        return ResManager.loadKDString("'通用角色--'", "UserPermissionNewListDataRpt_23", "bos-permission-formplugin", new Object[0]);
    }

    private String bizRoleFunc() {
        return ResManager.loadKDString("'补充权限'", "UserPermissionNewListDataRpt_24", "bos-permission-formplugin", new Object[0]);
    }

    private String bizRole() {
        return ResManager.loadKDString("'业务角色--'", "UserPermissionNewListDataRpt_25", "bos-permission-formplugin", new Object[0]);
    }

    private String containRole() {
        return ResManager.loadKDString("' 包含的通用角色--'",  "UserPermissionNewListDataRpt_26", "bos-permission-formplugin", new Object[0]);
    }

    private String usrGrp() {
        return ResManager.loadKDString("'用户组--'", "UserPermissionNewListDataRpt_27", "bos-permission-formplugin", new Object[0]);
    }

    private String assign() {
        return ResManager.loadKDString("'分配的'", "UserPermissionNewListDataRpt_28", "bos-permission-formplugin", new Object[0]);
    }

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) {
		// All filter values come from the report's filter panel by field key; the collections may
		// be null or empty when nothing was picked.
		FilterInfo filterInfo = reportQueryParam.getFilter();
		DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgs");
		Long dim = filterInfo.getLong("dims");
		DynamicObjectCollection users = filterInfo.getDynamicObjectCollection("users");
		DynamicObjectCollection objectTypes = filterInfo.getDynamicObjectCollection("objecttypes");
		DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection("apps");
		DynamicObjectCollection perms = filterInfo.getDynamicObjectCollection("permfilter");
		DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection("cloudfilter");
		// Per the note below, 0 means all, 1 granted only, 2 disabled only; selectDimType is the
		// dimension entity number, such as "bos_org", and is bound to every fdimtype placeholder.
		int selectPermStatus = filterInfo.getInt("selectpermstatus");
		String selectDimType = filterInfo.getString("selectdimtype");

		// Each filter becomes a literal list like ('1','2'), or "('')" when empty; appendFilters
		// skips "('')", but userFilter is appended directly after "in", so an empty user selection
		// still yields "in ('')".
		String orgFilter = idListToStr(orgs);
		String userFilter = idListToStr(users);
		// Form and app selections are first resolved against metadata (master form numbers, master
		// app ids) before being turned into lists.
		String entityFilter = getFilterEntityNumsStr(objectTypes);
		String appFilter = getFilterAppIdsStr(apps);
		String permFilter = idListToStr(perms);
        String cloudFilter = idListToStr(clouds);
		// Language name bound to every flocaleid placeholder so the _l tables return one name row
		// per role, business role, user group, app and cloud.
		String localeName = RequestContext.get().getLang().name();
		// When this returns true, the queries for direct user grants, direct user disables and
		// directly assigned roles are never built, and the user-group role query is built but left
		// out of the union.
		boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();

		StringBuilder sql = new StringBuilder();
		Algo algo = Algo.create(algoKey);
		// 最终的结果集中仅含有的字段
		List<Field> permFields = new ArrayList<>(8);
		// Column order here matches the column order of every SELECT below; each DbInput reads its
		// rows through this shared metadata.
		permFields.add(new Field("userid", DataType.LongType));
		permFields.add(new Field("dimid",DataType.LongType));
		permFields.add(new Field("includesuborg",DataType.StringType));
		permFields.add(new Field("permtype",DataType.StringType));
		permFields.add(new Field("permitemid",DataType.StringType));
		permFields.add(new Field("objtype",DataType.StringType));
		permFields.add(new Field("appid",DataType.StringType));
		permFields.add(new Field("permstatus",DataType.StringType));

		RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
		//////////////禁权//////////////////////////
		DbInput userDisPermInput = null;
		DbInput bizRoleDisPermInput = null;
		DbInput usrGrpBizRoleDisPermInput = null;
		////////////有权///////////////
		DbInput userDirectPermInput = null;
		DbInput userRolePermInput = null;
		DbInput bizRoleFunPermInput = null;
		DbInput usrGrpBizRoleFunPermInput = null;
		DbInput bizRoleComPermInput = null;
		DbInput usrGrpBizRoleComPermInput = null;
		DbInput usrGrpRolePermInput = null;

		// 0-全部；1-有权权限；2-禁用权限；

		if (selectPermStatus == 0 || selectPermStatus == 2) { // 用户直接禁权+用户/用户组业务角色禁权

			// Permissions disabled directly on the user, read from t_perm_disfunperm with one
			// placeholder for the dimension type.
			if (!isSingleBizRole) { // 用户直接禁权
				//userid|dimid|是否包含下级|权限类型（用户直接禁权）|功能权限点编码|实体标识|应用标识|权限状态（禁用）
				//F_USERID	-> userid 
				//F_ORGID -> dimid 
				//F_ISINCLUDESUBORG-> 1 == includesuborg
				//'直接禁权' -> permtype 
				//F_PERMITEMID -> permitemid 
				//F_ENTITYTYPEID -> objtype 
				//F_BIZAPPID -> appid
				//'禁用'-> permstatus
				sql.append("select ").append("dp.fuserid as userid,")
						.append("dp.forgid as dimid,")
						.append("case when dp.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no())
						.append(" end as includesuborg,").append(directDisFunc()).append(" as permtype,")
						.append("dp.fpermitemid as permitemid,dp.fentitytypeid as objtype,dp.fbizappid as appid,")
						.append(disPerm()).append(" as permstatus ").append("from t_perm_disfunperm dp ")
						.append("where dp.fuserid in ").append(userFilter).append(" and dp.fdimtype = ? ");
				// Optional filters are inlined as literal IN lists and add no placeholders, so
				// params only has to follow the ? marks written in the SELECT and JOIN text.
				appendFilters(sql, orgFilter, "dp", "forgid");
				appendFilters(sql, permFilter, "dp", "fpermitemid");
				appendFilters(sql, entityFilter, "dp", "fentitytypeid");
				appendFilters(sql, appFilter, "dp", "fbizappid");
				// Single placeholder: dp.fdimtype.
				Object[] params = new Object[] { selectDimType };
				userDisPermInput = new DbInput(algoKey + "_userDisPermInput", DBRoute.permission.getRouteKey(),
						sql.toString(), params, rowMeta);
			}

			// The builder is reused for each query, so it is cleared first; this also matters when
			// the block above was skipped.
			sql.setLength(0);
			// 业务角色禁权
			sql.append("select ").append("ub.fuserid as userid,").append("bo.forgid as dimid,")
					.append("case when bo.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no())
					.append(" end as includesuborg,").append(bizRole()).append("||'“'||bl.fname||'”'||")
					.append(bizRoleDisFunc()).append(" as permtype,").append("bdp.fpermitemid as permitemid,")
					.append("bdp.fentitytypeid as objtype,").append("bdp.fbizappid as appid,").append(disPerm())
					.append(" as permstatus ").append("from t_perm_bizroledisperm bdp ")
					.append("join t_perm_userbizrole ub on bdp.fid = ub.fbizroleid ")
					.append("join t_perm_bizroleorg bo on bo.fid=bdp.fid ")
					.append("join t_perm_bizrole_l bl on (bl.fid=bdp.fid and bl.flocaleid = ?) ")
					.append("where ub.fuserid in ").append(userFilter).append(" and bo.fdimtype = ? ");
			appendFilters(sql, orgFilter, "bo", "forgid");
			appendFilters(sql, permFilter, "bdp", "fpermitemid");
			appendFilters(sql, entityFilter, "bdp", "fentitytypeid");
			appendFilters(sql, appFilter, "bdp", "fbizappid");
			// Order follows the placeholders: bl.flocaleid in the join, then bo.fdimtype in the
			// where clause.
			Object[] params = new Object[] { localeName, selectDimType };
			bizRoleDisPermInput = new DbInput(algoKey + "_bizRoleDisPermInput",
					DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

			sql.setLength(0);
			// 用户组业务角色禁权
			sql.append("select ").append("ugs.fuserid as userid,").append("bo.forgid as dimid,")
					.append("case when bo.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no())
					.append(" end as includesuborg,").append(usrGrp()).append("||'“'||ugl.fname||'”'||")
					.append(assign()).append("||").append(bizRole()).append("||'“'||bl.fname||'”'||")
					.append(bizRoleDisFunc()).append(" as permtype,").append("bdp.fpermitemid as permitemid,")
					.append("bdp.fentitytypeid as objtype,").append("bdp.fbizappid as appid,").append(disPerm())
					.append(" as permstatus ").append("from t_perm_bizroledisperm bdp ")
					.append("join t_perm_usrgrpbizrole ugb on ugb.fbizroleid = bdp.fid ")
					.append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
					.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
					.append("join t_perm_bizroleorg bo on bo.fid=bdp.fid ")
					.append("join t_perm_bizrole_l bl on (bl.fid=bdp.fid and bl.flocaleid = ?) ")
					.append("where ugs.fuserid in ").append(userFilter).append(" and bo.fdimtype = ? ");
			appendFilters(sql, orgFilter, "bo", "forgid");
			appendFilters(sql, permFilter, "bdp", "fpermitemid");
			appendFilters(sql, entityFilter, "bdp", "fentitytypeid");
			appendFilters(sql, appFilter, "bdp", "fbizappid");
			// Three placeholders in text order: user group name locale, business role name locale,
			// dimension type.
			params = new Object[] { localeName, localeName, selectDimType };

			usrGrpBizRoleDisPermInput = new DbInput(algoKey + "_usrGrpBizRoleDisPermInput",
					DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
		}
		// 有权
		if (selectPermStatus == 0 || selectPermStatus == 1) {
			// Direct grants and grants through common roles assigned to the user exist only when
			// single business role mode is off.
			if (!isSingleBizRole) {
				sql.setLength(0);
				// Excludes detail rows with blank app, form or permission item, or a non-positive
				// dimension id, since such rows cannot be matched to an app or dimension later.
				sql.append("select ").append("upd.fuserid as userid,").append("upd.fdimid as dimid,")
						.append("case when upd.fisincludesub='1' then ").append(yes()).append(" else ").append(no())
						.append(" end as includesuborg,").append(directFunc()).append(" as permtype,")
						.append("upd.fpermitemid as permitemid,").append("upd.fentitytypeid as objtype,")
						.append("upd.fbizappid as appid,").append(hasPerm()).append(" as permstatus ")
						.append("from t_perm_userpermdetail upd ").append("where upd.fuserid in ").append(userFilter)
						.append(" and upd.fbizappid > ' ' and upd.fentitytypeid > ' ' and upd.fpermitemid > ' ' and upd.fdimid > 0 ").append(" and upd.fdimtype = ? ");
				appendFilters(sql, orgFilter, "upd", "fdimid");
				appendFilters(sql, permFilter, "upd", "fpermitemid");
				appendFilters(sql, entityFilter, "upd", "fentitytypeid");
				appendFilters(sql, appFilter, "upd", "fbizappid");
				// Unlike every other query, this one binds element 1 of the array from
				// getSuitableDimType rather than selectDimType itself.
				Object[] params = new Object[]{PermCommonUtil.getSuitableDimType(selectDimType)[1]};
				userDirectPermInput = new DbInput(algoKey + "_userDirectPermInput",
						DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
				sql.setLength(0);
				// Common roles assigned to the user; the role must be enabled (fenable = '1') and
				// its permission details are reached through t_perm_roleperm to
				// t_perm_rolepermdetial.
				sql.append("select ").append("ur.fuserid as userid,").append("ur.forgid as dimid,")
						.append("case when ur.fisincludesuborg='1' then ").append(yes()).append(" else ")
						.append(no()).append(" end as includesuborg,").append(role())
						.append("||'“'||rl.fname||'”' as permtype,")
						.append("rpd.fpermitemid as permitemid,").append("rpd.fentitytypeid as objtype,")
						.append("rpd.fbizappid as appid,").append(hasPerm()).append(" as permstatus ")
						.append("from t_perm_userrole ur ")
						.append("join t_perm_role r on ur.froleid = r.fid ")
						.append("join t_perm_role_l rl on (ur.froleid = rl.fid and rl.flocaleid = ?) ")
						.append("join t_perm_roleperm rp on rp.froleid = r.fid ")
						.append("join t_perm_rolepermdetial rpd on rpd.fid = rp.fid ")
						.append("where r.fenable = '1' ").append("and ur.fuserid in ").append(userFilter)
						.append(" and ur.fdimtype = ? ");
				appendFilters(sql, orgFilter, "ur", "forgid");
				appendFilters(sql, permFilter, "rpd", "fpermitemid");
				appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
				appendFilters(sql, appFilter, "rpd", "fbizappid");
				// Placeholders: rl.flocaleid, then ur.fdimtype.
				params = new Object[] { localeName, selectDimType };
				userRolePermInput = new DbInput(algoKey + "_userRolePermInput",
						DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
			}

			sql.setLength(0);
			// Functional permissions granted directly to a business role assigned to the user;
			// dimension and sub-org flag come from the business role's org rows.
			sql.append("select ").append("ub.fuserid as userid,").append("bo.forgid as dimid,")
					.append("case when bo.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no())
					.append(" end as includesuborg,").append(bizRole()).append("||'“'||bl.fname||'”'||")
					.append(bizRoleFunc()).append(" as permtype,").append("bp.fpermitemid as permitemid,")
					.append("bp.fentitytypeid as objtype,").append("bp.fbizappid as appid,").append(hasPerm())
					.append(" as permstatus ").append("from t_perm_userbizrole ub ")
					.append("join t_perm_bizrole_l bl on (ub.fbizroleid = bl.fid and bl.flocaleid= ?) ")
					.append("join t_perm_bizroleperm bp on bp.fid = bl.fid ")
					.append("join t_perm_bizroleorg bo on bo.fid = bl.fid ")
					.append("where ub.fuserid in ").append(userFilter)
					.append(" and bo.fdimtype = ? ");
			appendFilters(sql, orgFilter, "bo", "forgid");
			appendFilters(sql, permFilter, "bp", "fpermitemid");
			appendFilters(sql, entityFilter, "bp", "fentitytypeid");
			appendFilters(sql, appFilter, "bp", "fbizappid");
			Object[] params = new Object[] { localeName, selectDimType };
			bizRoleFunPermInput = new DbInput(algoKey + "_bizRoleFunPermInput",
					DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

			sql.setLength(0);
			// Same as the previous query, but the business role reaches the user through user
			// group membership in t_sec_usergroupstaff.
			sql.append("select ").append("ugs.fuserid as userid,").append("bo.forgid as dimid,")
					.append("case when bo.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no())
					.append(" end as includesuborg,").append(usrGrp()).append("||'“'||ugl.fname||'”'||")
					.append(assign()).append("||").append(bizRole()).append("||'“'||bl.fname||'”'||")
					.append(bizRoleFunc()).append(" as permtype,").append("bp.fpermitemid as permitemid,")
					.append("bp.fentitytypeid as objtype,").append("bp.fbizappid as appid,").append(hasPerm())
					.append(" as permstatus ").append(" from t_perm_usrgrpbizrole ugb ")
					.append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
					.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
					.append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
					.append("join t_perm_bizroleperm bp on bp.fid = bl.fid ")
					.append("join t_perm_bizroleorg bo on bo.fid = bl.fid ")
					.append("where ugs.fuserid in ").append(userFilter)
					.append(" and bo.fdimtype = ? ");
			appendFilters(sql, orgFilter, "bo", "forgid");
			appendFilters(sql, permFilter, "bp", "fpermitemid");
			appendFilters(sql, entityFilter, "bp", "fentitytypeid");
			appendFilters(sql, appFilter, "bp", "fbizappid");
			params = new Object[] { localeName, localeName, selectDimType };
			usrGrpBizRoleFunPermInput = new DbInput(algoKey + "_usrGrpBizRoleFunPermInput",
					DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

			sql.setLength(0);
			// Permissions coming from enabled common roles that a business role held by the user
			// contains, joined through t_perm_bizrolecomrole.
			sql.append("select ").append("ub.fuserid as userid,").append("bo.forgid as dimid,")
					.append("case when bo.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no())
					.append(" end as includesuborg,").append(bizRole()).append("||'“'||bl.fname||'”'||")
					.append(containRole()).append("||'“'||rl.fname||'”' as permtype,")
					.append("rpd.fpermitemid as permitemid,").append("rpd.fentitytypeid as objtype,")
					.append("rpd.fbizappid as appid,").append(hasPerm()).append(" as permstatus ")
					.append("from t_perm_userbizrole ub ")
					.append("join t_perm_bizrole_l bl on (ub.fbizroleid = bl.fid and bl.flocaleid= ?) ")
					.append("join t_perm_bizrolecomrole bc on bc.fid = bl.fid ")
					.append("join t_perm_role r on bc.froleid = r.fid ")
					.append("join t_perm_role_l rl on (rl.fid = r.fid and rl.flocaleid = ?) ")
					.append("join t_perm_roleperm rp on rp.froleid = r.fid ")
					.append("join t_perm_rolepermdetial rpd on rpd.fid = rp.fid ")
					.append("join t_perm_bizroleorg bo on bo.fid = bl.fid ")
					.append("where r.fenable = '1' ").append("and ub.fuserid in ").append(userFilter)
					.append(" and bo.fdimtype = ? ");
			appendFilters(sql, orgFilter, "bo", "forgid");
			appendFilters(sql, permFilter, "rpd", "fpermitemid");
			appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
			appendFilters(sql, appFilter, "rpd", "fbizappid");
			// Placeholders: bl.flocaleid, rl.flocaleid, bo.fdimtype.
			params = new Object[] { localeName, localeName, selectDimType };
			bizRoleComPermInput = new DbInput(algoKey + "_bizRoleComPermInput",
					DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

			sql.setLength(0);
			sql.append("select ").append("ugs.fuserid as userid,").append("bo.forgid as dimid,")
					.append("case when bo.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no())
					.append(" end as includesuborg,").append(usrGrp()).append("||'“'||ugl.fname||'”'||")
					.append(assign()).append("||").append(bizRole()).append("||'“'||bl.fname||'”'||")
					.append(containRole()).append("||'“'||rl.fname||'”' as permtype,")
					.append("rpd.fpermitemid as permitemid,").append("rpd.fentitytypeid as objtype,")
					.append("rpd.fbizappid as appid,").append(hasPerm()).append(" as permstatus ")
					.append("from t_perm_usrgrpbizrole ugb ")
					.append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
					.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
					.append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
					.append("join t_perm_bizrolecomrole bc on bc.fid = bl.fid ")
					.append("join t_perm_role r on bc.froleid = r.fid ")
					.append("join t_perm_role_l rl on (rl.fid = r.fid and rl.flocaleid = ?) ")
					.append("join t_perm_roleperm rp on rp.froleid = r.fid ")
					.append("join t_perm_rolepermdetial rpd on rpd.fid = rp.fid ")
					.append("join t_perm_bizroleorg bo on bo.fid = bl.fid ").append("where r.fenable = '1' ")
					.append("and ugs.fuserid in ").append(userFilter)
					.append(" and bo.fdimtype = ? ");
			appendFilters(sql, orgFilter, "bo", "forgid");
			appendFilters(sql, permFilter, "rpd", "fpermitemid");
			appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
			appendFilters(sql, appFilter, "rpd", "fbizappid");
			// Four placeholders here: user group name, business role name and role name locales,
			// then dimension type.
			params = new Object[] { localeName, localeName, localeName, selectDimType };
			usrGrpBizRoleComPermInput = new DbInput(algoKey + "_usrGrpBizRoleComPermInput",
					DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

			sql.setLength(0);
			// Common roles assigned to a user group; dimension and sub-org flag come from the
			// group assignment (ugr.fdimid, ugr.fincludesub) rather than from a business role org
			// row.
			sql.append("select ").append("ugs.fuserid as userid,").append("ugr.fdimid as dimid,")
					.append("case when ugr.fincludesub='1' then ").append(yes()).append(" else ").append(no())
					.append(" end as includesuborg,").append(usrGrp()).append("||'“'||ugl.fname||'”'||")
					.append(assign()).append("||").append(role()).append("||'“'||rl.fname||'”' as permtype,")
					.append("rpd.fpermitemid as permitemid,").append("rpd.fentitytypeid as objtype,")
					.append("rpd.fbizappid as appid,").append(hasPerm()).append(" as permstatus ")
					.append("from t_perm_usrgrprole ugr ")
					.append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugr.fusrgrpid ")
					.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
					.append("join t_perm_role r on ugr.froleid = r.fid ")
					.append("join t_perm_role_l rl on (rl.fid = r.fid and rl.flocaleid = ?) ")
					.append("join t_perm_roleperm rp on rp.froleid = r.fid ")
					.append("join t_perm_rolepermdetial rpd on rpd.fid = rp.fid ").append("where r.fenable = '1' ")
					.append("and ugs.fuserid in ").append(userFilter)
					.append(" and ugr.fdimtype = ? ");
			appendFilters(sql, orgFilter, "ugr", "fdimid");
			appendFilters(sql, permFilter, "rpd", "fpermitemid");
			appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
			appendFilters(sql, appFilter, "rpd", "fbizappid");
			params = new Object[] { localeName, localeName, selectDimType };
			usrGrpRolePermInput = new DbInput(algoKey + "_usrGrpRolePermInput",
					DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
		}

		DataSet allPermDS;
		// Picks which built inputs to union, for example status 2 with single business role mode
		// on gives only the two business role disable queries; any status other than 1 or 2 takes
		// the full list.
		if (selectPermStatus == 1) {
			allPermDS = isSingleBizRole
					? algo.createDataSet(new Input[] { bizRoleFunPermInput, bizRoleComPermInput, usrGrpBizRoleFunPermInput,
							usrGrpBizRoleComPermInput })
					: algo.createDataSet(new Input[] { userDirectPermInput, userRolePermInput, bizRoleFunPermInput, bizRoleComPermInput,
							usrGrpBizRoleFunPermInput, usrGrpBizRoleComPermInput, usrGrpRolePermInput });
		} else if (selectPermStatus == 2) {
			allPermDS = isSingleBizRole
					? algo.createDataSet(new Input[] { bizRoleDisPermInput, usrGrpBizRoleDisPermInput })
					: algo.createDataSet(new Input[] { userDisPermInput, bizRoleDisPermInput, usrGrpBizRoleDisPermInput });
		} else {
			allPermDS = isSingleBizRole
					? algo.createDataSet(new Input[] { bizRoleDisPermInput, bizRoleFunPermInput, bizRoleComPermInput,
							usrGrpBizRoleFunPermInput, usrGrpBizRoleComPermInput, usrGrpBizRoleDisPermInput })
					: algo.createDataSet(new Input[] { userDisPermInput, bizRoleDisPermInput, userDirectPermInput, userRolePermInput,
							bizRoleFunPermInput, bizRoleComPermInput, usrGrpBizRoleFunPermInput,
							usrGrpBizRoleComPermInput, usrGrpBizRoleDisPermInput, usrGrpRolePermInput });
		}

		// When no permission row exists, the metadata lookups are skipped and the data set is
		// closed before returning.
		if (!allPermDS.hasNext()) {
			allPermDS.close();
			// The always-false predicate returns an empty data set, so the report shows no rows
			// instead of failing on a null.
			return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
		}

		sql.setLength(0);
		// App and cloud names for each app id; this is the only place cloudFilter is used, so the
		// cloud filter takes effect only through the later join on appid.
		sql = new StringBuilder("select ");
		sql.append("apprtl.fname as app,").append("cloudl.fname as cloud,").append("app.fid as appid ")
				.append("from t_meta_bizapp app ")
				.append("join t_meta_appruntime_l apprtl on (apprtl.fappid = app.fnumber and apprtl.flocaleid = ?) ")
				.append("join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ")
				.append("join t_meta_bizcloud_l cloudl on (cloudl.fid = cloud.fid and cloudl.flocaleid = ?) ")
				.append("where 1=1 ");
		// Narrows by the same resolved app id list used on the permission queries.
		appendFilters(sql,appFilter,"app","fid");
		appendFilters(sql,cloudFilter,"cloud","fid");
		Object[] params = new Object[] { localeName, localeName };
		DataSet cloudAppEntityRelationDS = DB.queryDataSet(algoKey, DBRoute.meta, sql.toString(), params);
		// Both open data sets must be closed before the early empty return.
		if (!cloudAppEntityRelationDS.hasNext()) {
			PermCommonUtil.closeDataSet(allPermDS, cloudAppEntityRelationDS);
			return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
		}
		sql.setLength(0);

		DataSet dimInfoDS;
		// user_perm 维度表DS
		if (selectDimType.equals("bos_org")) {
			// For organizations the number and name come straight from t_org_org and its locale
			// table, narrowed by the org filter.
			sql.append("select ").append("org.fid as dimid,").append("org.fnumber as dimtypenum, ")
					.append("orgl.fname as dimtypename ").append("from t_org_org org ")
					.append("join t_org_org_l orgl on (org.fid = orgl.fid and orgl.flocaleid = ?) ")
					.append("where 1=1 ");
			appendFilters(sql, orgFilter, "org", "fid");
			params = new Object[] { localeName };
			dimInfoDS = DB.queryDataSet(algoKey, DBRoute.basedata, sql.toString(),params);
		}else {
			// For any other dimension type, the number and name fields are read from the entity's
			// metadata, so the query works for whichever base data entity is selected.
			BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(selectDimType);
			String numberProperty = dataEntityType.getNumberProperty();
			String nameProperty = dataEntityType.getNameProperty();
			QFilter qFilter = null;
			// A dims value of 0 means no single dimension was chosen, so no id condition is built.
			if (!dim.equals(0L)) {
				qFilter = new QFilter("id","=",dim);
			}
			dimInfoDS = QueryServiceHelper.queryDataSet(algoKey, selectDimType,
							"id as dimid," + numberProperty + " as dimtypenum ," + nameProperty + " as dimtypename",
							new QFilter[] { qFilter},
							null);
		}
		// Adds dimension number and name by dimid; dimid is dropped from the output, while appid
		// is kept for the next join.
		allPermDS = allPermDS.join(dimInfoDS).on("dimid", "dimid")
				.select(new String[] { "includesuborg", "permtype", "permstatus", "permitemid", "userid", "dimtypenum", "dimtypename", "objtype", "appid" })
				.finish();
		// The joined result is already finished, so the source data set can be closed here.
		dimInfoDS.close();
		// join云和应用表
		allPermDS = allPermDS.join(cloudAppEntityRelationDS).on("appid","appid")
				.select(new String[] { "includesuborg", "permtype", "permstatus", "permitemid", "userid", "dimtypenum", "dimtypename", "objtype", "app",
						"cloud" })
				.finish();
		cloudAppEntityRelationDS.close();

		// Adds one constant column holding the dimension type's display name, quoted so the
		// expression is read as a string literal.
		allPermDS = allPermDS.addField("'" + PermCommonUtil.getDimTypeName(selectDimType) + "'", "dimtype");

		// The sort text from the report is passed as a single orderBy expression.
		String sortInfo=reportQueryParam.getSortInfo();
		if(StringUtils.isNotEmpty(sortInfo)){
			allPermDS=allPermDS.orderBy(new String[]{sortInfo});
		}
		// Each header filter is applied in turn as a filter expression on the finished data set.
		List<QFilter> filters = filterInfo.getHeadFilters();
		if(!filters.isEmpty()){
			for(QFilter qFilter : filters){
				allPermDS = allPermDS.filter(qFilter.toString());
			}
		}
		return allPermDS;
	}

	// ('1','2','3')
	public static String idListToStr(DynamicObjectCollection objList) {
		// Turns each element's id into a quoted literal, for example ids 1 and 2 give "('1','2')";
		// null or empty gives the "('')" sentinel.
		if (objList==null || objList.isEmpty()){
			return "('')";
		}
		StringBuilder sb = new StringBuilder("(");
		for (DynamicObject obj : objList) {
			sb.append('\'').append(quoteLiteral(obj.get("id"))).append('\'').append(',');
		}
		// Drops the trailing comma left by the loop.
		sb.deleteCharAt(sb.length()-1);
		sb.append(')');
		return sb.toString();
	}
	
	/**
	 * Doubles every single quote, so O'Neil becomes O''Neil and stays inside one SQL string
	 * literal.
	 */
	private static String quoteLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	// and table.field in (1,2,3)
	public static void appendFilters(StringBuilder sql,String filter,String alias,String colName) {
		// Adds " and alias.col in (...)" only when the list is not the empty sentinel; callers
		// pass strings built by the helpers here, never null.
		if (!filter.equals("('')")) {
			sql.append(String.format(" and %s.%s in ", alias, colName)).append(filter);
		}
	}

	/**
	 * Resolves selected form numbers to the numbers of their master forms, keeping forms with no
	 * master (fmasterid = ' ') as they are; returns null for no selection, and union drops
	 * duplicates.
	 */
	public static List<String> getFilterEntityNums(DynamicObjectCollection col) {
		if(col==null || col.isEmpty()) {
			return null;
		}
		Set<String> entityNumSet = col.stream().map(obj->obj.getString("id")).collect(Collectors.toSet());
		if (CollectionUtils.isEmpty(entityNumSet)){
			return null;
		}
		List<String> entityNums = new ArrayList<>(col.size());
		// The parameter list holds the set twice, once per IN group, for example {a, b} gives [a,
		// b, a, b] to match "?,?" in each half.
		List<Object> entityParams = new ArrayList<>(entityNumSet);
		entityParams.addAll(entityNumSet);
		// One ? per distinct number, used in both halves of the union.
		String placeholders = String.join(",", Collections.nCopies(entityNumSet.size(), "?"));

		StringBuilder sql = new StringBuilder();
		sql.append("select fnumber from t_meta_formdesign  where fid in ");
		sql.append( "(select  fmasterid from t_meta_formdesign where fnumber in (");
		sql.append(placeholders).append(")").append(" and fmasterid != ' ' )");
		sql.append(" union ");
		sql.append("select  fnumber from t_meta_formdesign where fnumber in (");
		sql.append(placeholders).append(") and fmasterid = ' ' ");

		// The handler fills entityNums as rows arrive; the return value is unused.
		DB.query(DBRoute.meta, sql.toString(), entityParams.toArray(), new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()){
					String number = rs.getString("fnumber");
					entityNums.add(number);
				}
				return null;
			}
		});
		return entityNums;
	}

	// ('a','b','c')
	public static String getFilterEntityNumsStr(DynamicObjectCollection col) {
		// Same literal list format as idListToStr, built from the resolved form numbers; null or
		// an empty result gives "('')".
		List<String> filterEntityNums = getFilterEntityNums(col);
		if(CollectionUtils.isEmpty(filterEntityNums)){
			return "('')";
		}
		StringBuilder sb = new StringBuilder("(");
		for (String entityNum : filterEntityNums) {
			sb.append('\'').append(quoteLiteral(entityNum)).append('\'').append(',');
		}
		sb.deleteCharAt(sb.length()-1);
		sb.append(')');
		return sb.toString();
	}
	/**
	 * Maps each selected app id to its master app id when fmasterid is non-empty, else to the
	 * app's own id; for example fid X with fmasterid M yields M. No selection gives an empty list,
	 * not null.
	 */
	public static List<String> getFilterAppIds(DynamicObjectCollection objList){
		if (CollectionUtils.isEmpty(objList)){
			return new ArrayList<>(1);
		}
		// Duplicate selections collapse here, so each id is bound once.
		Set<String> appIdSet =  objList.stream().map(app->app.getString("id")).collect(Collectors.toSet());
		if (CollectionUtils.isEmpty(appIdSet)){
			return new ArrayList<>(1);
		}
		List<String> appIdList = new ArrayList<>(appIdSet.size());
		String placeholders = String.join(",", Collections.nCopies(appIdSet.size(), "?"));

		StringBuilder sql = new StringBuilder();
		sql.append("select fid, fmasterid from t_meta_bizapp");
		sql.append(" where fid in (").append(placeholders).append(")");

		DB.query(DBRoute.meta, sql.toString(), appIdSet.toArray(), new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()){
					String fid = rs.getString("fid");
					String fmasterid = rs.getString("fmasterid");
					appIdList.add(StringUtils.isEmpty(fmasterid)?fid:fmasterid);
				}
				return null;
			}
		});
		return appIdList;
	}

	/**
	 * Quotes the resolved app ids into an IN list, or returns "('')" when none resolve.
	 */
	public static String getFilterAppIdsStr(DynamicObjectCollection col){
		List<String> filterAppIds = getFilterAppIds(col);
		if(CollectionUtils.isEmpty(filterAppIds)){
			return "('')";
		}
		StringBuilder sb = new StringBuilder("(");
		for (String appid : filterAppIds) {
			sb.append('\'').append(quoteLiteral(appid)).append('\'').append(',');
		}
		sb.deleteCharAt(sb.length()-1);
		sb.append(')');
		return sb.toString();
	}
}
