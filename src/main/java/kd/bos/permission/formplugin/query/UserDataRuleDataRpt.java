/*
 * Builds the rows of a report that lists which data permissions and data rules the selected users
 * hold on one dimension type, and the grant path behind each (direct, common role, business role,
 * or a user group's role). query turns each filter-panel selection into a quoted SQL IN-list
 * through the shiftToStr helpers. It then prepares one DbInput per grant path against the
 * permission database; which inputs are built depends on the old-data-rule switch and on the
 * permission-item filter. Every input shares one nine-column RowMeta, so Algo can union them into
 * a single DataSet. That DataSet is joined with dimension names and with app and cloud names from
 * the metadata database, given a dimension type column, then sorted and filtered by the report
 * header.
 */
package kd.bos.permission.formplugin.query;

import java.sql.ResultSet;
import java.util.ArrayList;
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
 * 用户的数据权限 提供基础数据
 */
public class UserDataRuleDataRpt extends AbstractReportListDataPlugin {
    /**
     * Class name used as the Algo key and as the dataset key for every DbInput and DB.queryDataSet
     * call in query, so every dataset built in one run carries the same key.
     */
    private final String algoKey = this.getClass().getName();

    /**
     * Each of these label helpers returns a localized text whose resource value already includes
     * the surrounding single quotes. It is appended straight into SQL as a string literal, so a
     * translation that drops those quotes would break the generated statement.
     */
    private String yes() {
        return ResManager.loadKDString("'是'", "UserPermissionNewListDataRpt_18", "bos-permission-formplugin", new Object[0]);
    }

    private String no() {
        return ResManager.loadKDString("'否'", "UserPermissionNewListDataRpt_19", "bos-permission-formplugin", new Object[0]);
    }

    private String directFunc() {
        return ResManager.loadKDString("'直接授权'", "UserPermissionNewListDataRpt_21", "bos-permission-formplugin", new Object[0]);
    }

    /**
     * Starts the permtype text for common-role paths. The SQL joins it with || to the role name
     * between curly quotes; a role named R1 gives 通用角色--“R1”.
     */
    private String role() {
        return ResManager.loadKDString("'通用角色--'", "UserPermissionNewListDataRpt_23", "bos-permission-formplugin", new Object[0]);
    }

    private String bizRole() {
        return ResManager.loadKDString("'业务角色--'", "UserPermissionNewListDataRpt_25", "bos-permission-formplugin", new Object[0]);
    }

    /**
     * Used between a business role name and the common role it contains. For business role B
     * holding role R this gives 业务角色--“B” 包含的通用角色--“R”.
     */
    private String containRole() {
        return ResManager.loadKDString("' 包含的通用角色--'", "UserPermissionNewListDataRpt_26", "bos-permission-formplugin", new Object[0]);
    }

    /**
     * Starts the permtype text for user-group paths. It is followed by assign() and a role label,
     * e.g. 用户组--“G”分配的通用角色--“R”.
     */
    private String usrGrp() {
        return ResManager.loadKDString("'用户组--'", "UserPermissionNewListDataRpt_27", "bos-permission-formplugin", new Object[0]);
    }

    private String assign() {
        return ResManager.loadKDString("'分配的'", "UserPermissionNewListDataRpt_28", "bos-permission-formplugin", new Object[0]);
    }

    /**
     * Reads the filter panel and builds the SQL inputs for each grant path. It merges them, joins
     * dimension and app/cloud names, then applies header sorting and filters. It returns an empty
     * DataSet when no permission rows or no app/cloud rows are found.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgs");
        // Single dimension id; only the non-organization dimension branch uses it, and there only
        // when it is not 0.
        Long dim = filterInfo.getLong("dims");
        DynamicObjectCollection users = filterInfo.getDynamicObjectCollection("users");
        DynamicObjectCollection objectTypes = filterInfo.getDynamicObjectCollection("objecttypes");
        DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection("apps");
        DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection("cloudfilter");
        DynamicObjectCollection perms = filterInfo.getDynamicObjectCollection("permfilter");
        String selectDimType = filterInfo.getString("selectdimtype");
        // Each list becomes text such as ('1','2'), or the marker ('') when nothing is selected.
        // userFilter is pasted into every WHERE clause directly, whereas the other lists go
        // through appendFilters, which drops the marker.
        String orgFilter = shiftToStr(orgs);
        String userFilter = shiftToStr(users);
        // Entity and app selections are first resolved against metadata tables, so the lists can
        // hold different values than the ids the user picked.
        String entityFilter = shiftToStrForEntity(objectTypes);
        String appFilter = shiftToStrForApp(apps);
        String permFilter = shiftToStr(perms);
        String cloudFilter = shiftToStr(clouds);
        // Selects the old model (t_perm_roledataperm / t_perm_datapermentry) or the new data rule
        // model (t_perm_roledatarules and the datarule tables). The two are never queried
        // together.
        boolean enableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        // True when the permission filter text contains the fixed item id or equals the
        // no-selection marker. The direct-permission query, the old-model queries and the
        // property-rule queries write that fixed id into permitemid, so they are only built when
        // this flag is true.
        boolean containViewPermOrNull = permFilter.contains("47150e89000000ac") || permFilter.equals("('')");
        final Algo algo = Algo.create(algoKey);
        // Bound to every flocaleid placeholder, so role, business role, group, app, cloud and org
        // names come back in the request's language.
        final String localeName = RequestContext.get().getLang().name();
        // Shared buffer for every statement. Each block clears it with setLength(0) before
        // appending, and DbInput receives a toString() copy, so reusing it between blocks does not
        // alter earlier inputs.
        StringBuilder sql = new StringBuilder();
        //构造输出格式
        List<Field> selectFields = new ArrayList<>(8);
        // Every SELECT below must return exactly these nine aliases in this order, because all
        // DbInputs share this RowMeta and are unioned by position.
        selectFields.add(new Field("userid", DataType.LongType));
        selectFields.add(new Field("dimid", DataType.LongType));
        selectFields.add(new Field("includesuborg", DataType.StringType));
        selectFields.add(new Field("appid", DataType.StringType));
        selectFields.add(new Field("objtype", DataType.StringType));
        selectFields.add(new Field("permitemid", DataType.StringType));
        selectFields.add(new Field("propkey", DataType.StringType));
        selectFields.add(new Field("datarule", DataType.StringType));
        selectFields.add(new Field("permtype", DataType.StringType));
        RowMeta rowMeta = new RowMeta(selectFields.toArray(new Field[0]));
        // Thirteen inputs, one per grant path and rule kind. Any that the branches below do not
        // build stay null, and the merge step only passes the ones its branch built.
        DbInput userDirectDataPermInput = null,
                userRoleDataPermInput = null, userRoleDataRuleInput = null, userRolePropRuleInput = null,
                userBizroleDataPermInput = null, userBizroleDataRuleInput = null, userBizrolePropRuleInput = null,
                usrGrpRoleDataPermInput = null, usrGrpRoleDataRuleInput = null, usrGrpRolePropRuleInput = null,
                usrGrpBizroleDataPermInput = null, usrGrpBizroleDataRuleInput = null, usrGrpBizrolePropRuleInput = null;
        // Stays null when the old model is on but the permission filter excludes the fixed item
        // id; no branch below assigns it in that case, so the empty-result path is taken.
        DataSet allDataDS = null;
        //构造sql
        if (containViewPermOrNull) {
            //用户直接数据权限
            sql.append("select ");
            // Direct grants: the dimension id and sub-org flag come from the user's own row,
            // permitemid is the fixed item literal, propkey is empty, and permtype is the
            // direct-grant label.
            sql.append("udp.fuserid as userid,udp.forgid as dimid,case when udp.fisincludesuborg='1' then ");
            sql.append(yes()).append(" else ").append(no()).append(" end as includesuborg,");
            sql.append("dpe.fbizappid as appid,dpe.fentitytypeid as objtype,'47150e89000000ac' as permitemid,'' as propkey,dpe.frule as datarule,");
            sql.append(directFunc()).append(" as permtype ");
            sql.append("from t_perm_userdataperm udp ");
            sql.append("join t_perm_datapermentry dpe on (udp.fdatapermid = dpe.fid) ");
            // The single placeholder is bound to the first value returned by getSuitableDimType,
            // while every role-based query binds selectDimType as it is.
            sql.append("where udp.fuserid in ").append(userFilter).append(" and udp.fdimtype = ? ");
            appendFilters(sql, orgFilter, "udp", "forgid");
            appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
            appendFilters(sql, appFilter, "dpe", "fbizappid");
            String[] suitableDimType = PermCommonUtil.getSuitableDimType(selectDimType);
            Object[] params = {suitableDimType[0]};
            userDirectDataPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
        }

        //旧数据权限
        if (enableOldDataRule && containViewPermOrNull) {
            //用户角色数据权限
            sql.setLength(0);
            // Old-model common role path: user-role link, then the role (enabled only), its
            // localized name, the role's data permission, then the permission entry that carries
            // the app, entity and rule text.
            sql.append("select ");
            sql.append("ur.fuserid as userid,ur.forgid as dimid,case when ur.fisincludesuborg='1' then ");
            sql.append(yes()).append(" else ").append(no()).append(" end as includesuborg,");
            sql.append("dpe.fbizappid as appid,dpe.fentitytypeid as objtype,'47150e89000000ac' as permitemid,'' as propkey,dpe.frule as datarule,");
            sql.append(role()).append("||'“'||rl.fname||'”' as permtype ");
            sql.append("from t_perm_userrole ur ");
            sql.append("join t_perm_role r on (ur.froleid = r.fid) ");
            sql.append("join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ");
            sql.append("join t_perm_roledataperm rdp on (rdp.froleid = r.fid) ");
            sql.append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ");
            sql.append("where r.fenable = '1' and ur.fuserid in ").append(userFilter).append(" and ur.fdimtype = ? ");
            appendFilters(sql, orgFilter, "ur", "forgid");
            appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
            appendFilters(sql, appFilter, "dpe", "fbizappid");
            // Order must follow the placeholders: the locale for rl.flocaleid, then the dimension
            // type. The inlined filter lists add no placeholders.
            Object[] params = {localeName, selectDimType};
            userRoleDataPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            //用户业务角色数据权限
            sql.setLength(0);
            sql.append("select ");
            // For business roles the dimension id and sub-org flag come from t_perm_bizroleorg,
            // not from the user link. One assignment therefore yields a row for each combination
            // of the role's orgs, contained common roles and permission entries.
            sql.append("ubr.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ");
            sql.append(yes()).append(" else ").append(no()).append(" end as includesuborg,");
            sql.append("dpe.fbizappid as appid,dpe.fentitytypeid as objtype,'47150e89000000ac' as permitemid,'' as propkey,dpe.frule as datarule,");
            sql.append(bizRole()).append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype ");
            sql.append("from t_perm_userbizrole ubr ");
            sql.append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ");
            sql.append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ");
            sql.append("join t_perm_role r on (brcr.froleid = r.fid) ");
            sql.append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ");
            sql.append("join t_perm_bizrole_l bl on (ubr.fbizroleid = bl.fid and bl.flocaleid= ?) ");
            sql.append("join t_perm_roledataperm rdp on (rdp.froleid = rl.fid) ");
            sql.append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ");
            sql.append("where r.fenable = '1' and ubr.fuserid in ").append(userFilter).append(" and bro.fdimtype = ? ");
            appendFilters(sql, orgFilter, "bro", "forgid");
            appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
            appendFilters(sql, appFilter, "dpe", "fbizappid");
            // Three placeholders in order: role name locale, business role name locale, dimension
            // type.
            params = new Object[]{localeName, localeName, selectDimType};
            userBizroleDataPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

            //用户组-通用角色-数据权限
            sql.setLength(0);
            sql.append("select ");
            // Users are reached through group membership. The dimension and sub-org flag come from
            // the group's role assignment (fdimid, fincludesub), which is why appendFilters below
            // targets ugr.fdimid.
            sql.append("ugs.fuserid as userid,ugr.fdimid as dimid,case when ugr.fincludesub='1' then ");
            sql.append(yes()).append(" else ").append(no()).append(" end as includesuborg,");
            sql.append("dpe.fbizappid as appid,dpe.fentitytypeid as objtype,'47150e89000000ac' as permitemid,'' as propkey,dpe.frule as datarule,");
            sql.append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(role()).append("||'“'||rl.fname||'”' as permtype ");
            sql.append("from t_sec_usergroupstaff ugs ");
            sql.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ");
            sql.append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ");
            sql.append("join t_perm_role r on (ugr.froleid = r.fid) ");
            sql.append("join t_perm_role_l rl on (ugr.froleid = rl.fid and rl.flocaleid= ?) ");
            sql.append("join t_perm_roledataperm rdp on (rdp.froleid = rl.fid) ");
            sql.append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ");
            sql.append("where r.fenable = '1' and ugs.fuserid in ").append(userFilter).append(" and ugr.fdimtype = ? ");
            appendFilters(sql, orgFilter, "ugr", "fdimid");
            appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
            appendFilters(sql, appFilter, "dpe", "fbizappid");
            // Placeholders: group name locale, role name locale, dimension type.
            params = new Object[]{localeName, localeName, selectDimType};
            usrGrpRoleDataPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

            //用户组-业务角色-数据权限
            sql.setLength(0);
            sql.append("select ");
            // Group business role path: group membership, then the group's business role, its org
            // rows and contained common roles, down to the permission entries.
            sql.append("ugs.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ");
            sql.append(yes()).append(" else ").append(no()).append(" end as includesuborg,");
            sql.append("dpe.fbizappid as appid,dpe.fentitytypeid as objtype,'47150e89000000ac' as permitemid,'' as propkey,dpe.frule as datarule,");
            sql.append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(bizRole()).append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype ");
            sql.append("from t_sec_usergroupstaff ugs ");
            sql.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ");
            sql.append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ");
            sql.append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ");
            sql.append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ");
            sql.append("join t_perm_role r on (brcr.froleid = r.fid) ");
            sql.append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ");
            sql.append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ");
            sql.append("join t_perm_roledataperm rdp on (rdp.froleid = rl.fid) ");
            sql.append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ");
            sql.append("where r.fenable = '1' and ugs.fuserid in ").append(userFilter).append(" and bro.fdimtype = ? ");
            appendFilters(sql, orgFilter, "bro", "forgid");
            appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
            appendFilters(sql, appFilter, "dpe", "fbizappid");
            // Four placeholders in order: group name, role name and business role name locales,
            // then the dimension type.
            params = new Object[]{localeName, localeName, localeName, selectDimType};
            usrGrpBizroleDataPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
        }

        //新数据权限规则
        if (!enableOldDataRule) {
            //用户角色数据规则
            sql.setLength(0);
            sql.append("select ");
            // New-model rows take permitemid from the rule entry instead of the fixed literal. The
            // join keeps only rules with fisdetail and fenable both '1'.
            sql.append("ur.fuserid as userid,ur.forgid as dimid,case when ur.fisincludesuborg='1' then ");
            sql.append(yes()).append(" else ").append(no()).append(" end as includesuborg,");
            sql.append("drse.fbizappid as appid,drse.fentitynum as objtype,dre.fpermitemid as permitemid,'' as propkey,dr.frule as datarule,");
            sql.append(role()).append("||'“'||rl.fname||'”' as permtype ");
            sql.append("from t_perm_userrole ur ");
            sql.append("join t_perm_roledatarules rdrs on (ur.froleid = rdrs.froleid) ");
            sql.append("join t_perm_role r on (ur.froleid = r.fid) ");
            sql.append("join t_perm_role_l rl on (ur.froleid = rl.fid and rl.flocaleid= ?) ");
            sql.append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ");
            sql.append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ");
            sql.append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ");
            sql.append("where r.fenable = '1' and ur.fuserid in ").append(userFilter).append(" and ur.fdimtype = ? ");
            appendFilters(sql, orgFilter, "ur", "forgid");
            appendFilters(sql, entityFilter, "drse", "fentitynum");
            appendFilters(sql, appFilter, "drse", "fbizappid");
            // Only the four new-model rule queries filter on the permission item column; the other
            // queries emit the fixed item id and are gated by containViewPermOrNull instead.
            appendFilters(sql, permFilter, "dre", "fpermitemid");
            // Two placeholders: role name locale, then dimension type.
            Object[] params = {localeName, selectDimType};
            userRoleDataRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            //用户业务角色数据规则
            sql.setLength(0);
            sql.append("select ");
            // Same fan-out as the old business-role query, but it joins the contained common roles
            // to their rule sets instead of to data permissions.
            sql.append("ubr.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ");
            sql.append(yes()).append(" else ").append(no()).append(" end as includesuborg,");
            sql.append("drse.fbizappid as appid,drse.fentitynum as objtype,dre.fpermitemid as permitemid,'' as propkey,dr.frule as datarule,");
            sql.append(bizRole()).append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype ");
            sql.append("from t_perm_userbizrole ubr ");
            sql.append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ");
            sql.append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ");
            sql.append("join t_perm_role r on (brcr.froleid = r.fid) ");
            sql.append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ");
            sql.append("join t_perm_bizrole_l bl on (ubr.fbizroleid = bl.fid and bl.flocaleid= ?) ");
            sql.append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ");
            sql.append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ");
            sql.append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ");
            sql.append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ");
            sql.append("where r.fenable = '1' and ubr.fuserid in ").append(userFilter).append(" and bro.fdimtype = ? ");
            appendFilters(sql, orgFilter, "bro", "forgid");
            appendFilters(sql, entityFilter, "drse", "fentitynum");
            appendFilters(sql, appFilter, "drse", "fbizappid");
            appendFilters(sql, permFilter, "dre", "fpermitemid");
            // Placeholders: role name locale, business role name locale, dimension type.
            params = new Object[]{localeName, localeName, selectDimType};
            userBizroleDataRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            //用户组-业务角色-数据规则
            sql.setLength(0);
            sql.append("select ");
            sql.append("ugs.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ");
            sql.append(yes()).append(" else ").append(no()).append(" end as includesuborg,");
            sql.append("drse.fbizappid as appid,drse.fentitynum as objtype,dre.fpermitemid as permitemid,'' as propkey,dr.frule as datarule,");
            sql.append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(bizRole()).append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype ");
            sql.append("from t_sec_usergroupstaff ugs ");
            sql.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ");
            sql.append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ");
            sql.append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ");
            sql.append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ");
            sql.append("join t_perm_role r on (brcr.froleid = r.fid) ");
            sql.append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ");
            sql.append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ");
            sql.append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ");
            sql.append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ");
            sql.append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ");
            sql.append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ");
            sql.append("where r.fenable = '1' and ugs.fuserid in ").append(userFilter).append(" and bro.fdimtype = ? ");
            appendFilters(sql, orgFilter, "bro", "forgid");
            appendFilters(sql, entityFilter, "drse", "fentitynum");
            appendFilters(sql, appFilter, "drse", "fbizappid");
            appendFilters(sql, permFilter, "dre", "fpermitemid");
            // Four placeholders: group, role and business role name locales, then the dimension
            // type.
            params = new Object[]{localeName, localeName, localeName, selectDimType};
            usrGrpBizroleDataRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

            //用户组-通用角色-数据规则
            sql.setLength(0);
            sql.append("select ");
            // Group common-role rules use the group's own dimension columns, as in the old-model
            // group query.
            sql.append("ugs.fuserid as userid,ugr.fdimid as dimid,case when ugr.fincludesub='1' then ");
            sql.append(yes()).append(" else ").append(no()).append(" end as includesuborg,");
            sql.append("drse.fbizappid as appid,drse.fentitynum as objtype,dre.fpermitemid as permitemid,'' as propkey,dr.frule as datarule,");
            sql.append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(role()).append("||'“'||rl.fname||'”' as permtype ");
            sql.append("from t_sec_usergroupstaff ugs ");
            sql.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ");
            sql.append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ");
            sql.append("join t_perm_role r on (ugr.froleid = r.fid) ");
            sql.append("join t_perm_role_l rl on (ugr.froleid = rl.fid and rl.flocaleid= ?) ");
            sql.append("join t_perm_roledatarules rdrs on (ugr.froleid = rdrs.froleid) ");
            sql.append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ");
            sql.append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ");
            sql.append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ");
            sql.append("where r.fenable = '1' and ugs.fuserid in ").append(userFilter).append(" and ugr.fdimtype = ? ");
            appendFilters(sql, orgFilter, "ugr", "fdimid");
            appendFilters(sql, entityFilter, "drse", "fentitynum");
            appendFilters(sql, appFilter, "drse", "fbizappid");
            appendFilters(sql, permFilter, "dre", "fpermitemid");
            // Three placeholders: group name locale, role name locale, dimension type.
            params = new Object[]{localeName, localeName, selectDimType};
            usrGrpRoleDataRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

            // Property-rule rows carry the fixed item id, so they are built only when the
            // permission filter is empty or includes it.
            if (containViewPermOrNull) {
                //用户角色数据规则-属性规则
                sql.setLength(0);
                sql.append("select ");
                sql.append("ur.fuserid as userid,ur.forgid as dimid,case when ur.fisincludesuborg='1' then ");
                sql.append(yes()).append(" else ").append(no()).append(" end as includesuborg,");
                // propkey joins the property's entity number and key with a comma; entity E and
                // key K give "E,K". The other queries emit an empty propkey.
                sql.append("drse.fbizappid as appid,drse.fentitynum as objtype,'47150e89000000ac' as permitemid,drp.fpropentnum || ',' || drp.fpropkey as propkey,dr.frule as datarule,");
                sql.append(role()).append("||'“'||rl.fname||'”' as permtype ");
                sql.append("from t_perm_userrole ur ");
                sql.append("join t_perm_roledatarules rdrs on (ur.froleid = rdrs.froleid) ");
                sql.append("join t_perm_role r on (ur.froleid = r.fid) ");
                sql.append("join t_perm_role_l rl on (ur.froleid = rl.fid and rl.flocaleid= ?) ");
                sql.append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ");
                // Property rules link through the rule set entry's rule id to
                // t_perm_datarule_prop, replacing the t_perm_datarule_entry step of the plain rule
                // queries.
                sql.append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) ");
                sql.append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ");
                sql.append("where r.fenable = '1' and ur.fuserid in ").append(userFilter).append(" and ur.fdimtype = ? ");
                appendFilters(sql, orgFilter, "ur", "forgid");
                appendFilters(sql, entityFilter, "drse", "fentitynum");
                appendFilters(sql, appFilter, "drse", "fbizappid");
                // Placeholders: role name locale, dimension type.
                params = new Object[]{localeName, selectDimType};
                userRolePropRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                //用户业务角色数据规则-属性规则
                sql.setLength(0);
                sql.append("select ");
                sql.append("ubr.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ");
                sql.append(yes()).append(" else ").append(no()).append(" end as includesuborg,");
                sql.append("drse.fbizappid as appid,drse.fentitynum as objtype,'47150e89000000ac' as permitemid,drp.fpropentnum || ',' || drp.fpropkey as propkey,dr.frule as datarule,");
                sql.append(bizRole()).append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype ");
                sql.append("from t_perm_userbizrole ubr ");
                sql.append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ");
                sql.append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ");
                sql.append("join t_perm_role r on (brcr.froleid = r.fid) ");
                sql.append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ");
                sql.append("join t_perm_bizrole_l bl on (ubr.fbizroleid = bl.fid and bl.flocaleid= ?) ");
                sql.append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ");
                sql.append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ");
                sql.append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid)  ");
                sql.append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ");
                sql.append("where r.fenable = '1' and ubr.fuserid in ").append(userFilter).append(" and bro.fdimtype = ? ");
                appendFilters(sql, orgFilter, "bro", "forgid");
                appendFilters(sql, entityFilter, "drse", "fentitynum");
                appendFilters(sql, appFilter, "drse", "fbizappid");
                // Placeholders: role name locale, business role name locale, dimension type.
                params = new Object[]{localeName, localeName, selectDimType};
                userBizrolePropRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                //用户组角色数据规则-属性规则
                sql.setLength(0);
                sql.append("select ");
                sql.append("ugs.fuserid as userid,ugr.fdimid as dimid,case when ugr.fincludesub='1' then ");
                sql.append(yes()).append(" else ").append(no()).append(" end as includesuborg,");
                sql.append("drse.fbizappid as appid,drse.fentitynum as objtype,'47150e89000000ac' as permitemid,drp.fpropentnum || ',' || drp.fpropkey as propkey,dr.frule as datarule,");
                sql.append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(role()).append("||'“'||rl.fname||'”' as permtype ");
                sql.append("from t_sec_usergroupstaff ugs ");
                sql.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ");
                sql.append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ");
                sql.append("join t_perm_role r on (ugr.froleid = r.fid) ");
                sql.append("join t_perm_role_l rl on (ugr.froleid = rl.fid and rl.flocaleid= ?) ");
                sql.append("join t_perm_roledatarules rdrs on (ugr.froleid = rdrs.froleid) ");
                sql.append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ");
                sql.append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid)  ");
                sql.append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ");
                sql.append("where r.fenable = '1' and ugs.fuserid in ").append(userFilter).append(" and ugr.fdimtype = ? ");
                appendFilters(sql, orgFilter, "ugr", "fdimid");
                appendFilters(sql, entityFilter, "drse", "fentitynum");
                appendFilters(sql, appFilter, "drse", "fbizappid");
                // Placeholders: group name locale, role name locale, dimension type.
                params = new Object[]{localeName, localeName, selectDimType};
                usrGrpRolePropRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                //用户组业务角色数据规则-属性规则
                sql.setLength(0);
                sql.append("select ");
                sql.append("ugs.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ");
                sql.append(yes()).append(" else ").append(no()).append(" end as includesuborg,");
                sql.append("drse.fbizappid as appid,drse.fentitynum as objtype,'47150e89000000ac' as permitemid,drp.fpropentnum || ',' || drp.fpropkey as propkey,dr.frule as datarule,");
                sql.append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(bizRole()).append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype ");
                sql.append("from t_sec_usergroupstaff ugs ");
                sql.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ");
                sql.append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ");
                sql.append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ");
                sql.append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ");
                sql.append("join t_perm_role r on (brcr.froleid = r.fid) ");
                sql.append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ");
                sql.append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ");
                sql.append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ");
                sql.append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ");
                sql.append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid)  ");
                sql.append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ");
                sql.append("where r.fenable = '1' and ugs.fuserid in ").append(userFilter).append(" and bro.fdimtype = ? ");
                appendFilters(sql, orgFilter, "bro", "forgid");
                appendFilters(sql, entityFilter, "drse", "fentitynum");
                appendFilters(sql, appFilter, "drse", "fbizappid");
                // Four placeholders: group, role and business role name locales, then dimension
                // type.
                params = new Object[]{localeName, localeName, localeName, selectDimType};
                usrGrpBizrolePropRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            }
        }
        //合并数据
        if (enableOldDataRule && containViewPermOrNull) {
            // Old model with the fixed item allowed: the direct input and the four old-model
            // inputs are all built under this same condition, so none is null here.
            allDataDS = algo.createDataSet(userDirectDataPermInput, userRoleDataPermInput, userBizroleDataPermInput, usrGrpBizroleDataPermInput, usrGrpRoleDataPermInput);
        } else if (!enableOldDataRule) {
            if (containViewPermOrNull) {
                // New model with the fixed item allowed: direct grants, the four rule inputs and
                // the four property-rule inputs, nine in all.
                allDataDS = algo.createDataSet(userDirectDataPermInput,
                        userRoleDataRuleInput, userBizroleDataRuleInput,
                        userRolePropRuleInput, userBizrolePropRuleInput,
                        usrGrpBizroleDataRuleInput, usrGrpBizrolePropRuleInput,
                        usrGrpRoleDataRuleInput, usrGrpRolePropRuleInput);
            } else {
                // New model with a permission filter that excludes the fixed item: the direct and
                // property-rule inputs were not built, so only the four rule inputs are unioned.
                allDataDS = algo.createDataSet(userRoleDataRuleInput, userBizroleDataRuleInput, usrGrpBizroleDataRuleInput, usrGrpRoleDataRuleInput);
            }
        }


        // The early return hands back an empty DataSet from a query whose condition is never true,
        // so the caller gets a result set instead of null.
        if (allDataDS == null || !allDataDS.hasNext()) {
            PermCommonUtil.closeDataSet(allDataDS);
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }


        //处理dim、cloud、app、
        //构造云-应用-实体基础信息,
        sql.setLength(0);
        // A new builder replaces the shared one. This query maps each app id to its localized app
        // and cloud names, limited by the app and cloud selections.
        sql = new StringBuilder("select ");
        sql.append("apprtl.fname as app,cloudl.fname as cloud,app.fid as appid ");
        sql.append("from t_meta_bizapp app ");
        sql.append("join t_meta_appruntime_l apprtl on (apprtl.fappid = app.fnumber and apprtl.flocaleid = ?) ");
        sql.append("join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ");
        sql.append("join t_meta_bizcloud_l cloudl on (cloudl.fid = cloud.fid and cloudl.flocaleid = ?) ");
        sql.append("where 1=1 ");
        // appFilter holds the ids produced by shiftToStrForApp (master id when present), matched
        // here against app.fid.
        appendFilters(sql, appFilter, "app", "fid");
        appendFilters(sql, cloudFilter, "cloud", "fid");
        Object params[] = {localeName, localeName};
        DataSet cloudAppEntityRelationDS = DB.queryDataSet(algoKey, DBRoute.meta, sql.toString(), params);
        // With no app/cloud rows no report row could survive the later join on appid, so the
        // permission data is closed and this empty set is returned.
        if (!cloudAppEntityRelationDS.hasNext()) {
            allDataDS.close();
            return cloudAppEntityRelationDS;
        }

        //获取维度信息
        sql.setLength(0);
        DataSet dimInfoDS;
        // Organization dimensions are read from the org tables, limited by the org selection;
        // other dimension types go through entity metadata.
        if (selectDimType.equals("bos_org")) {
            //获取组织信息
            sql.append("select ");
            sql.append("org.fid as dimid,org.fnumber as dimtypenum, orgl.fname as dimtypename ");
            sql.append("from t_org_org org ");
            sql.append("left join t_org_org_l orgl on (org.fid = orgl.fid and orgl.flocaleid = ?) ");
            sql.append("where 1=1 ");
            appendFilters(sql, orgFilter, "org", "fid");
            params = new Object[]{localeName};
            dimInfoDS = DB.queryDataSet(algoKey, DBRoute.basedata, sql.toString(), params);
        } else {
            // The number and name property names of the dimension entity become the dimtypenum and
            // dimtypename columns, so any basedata type can be labelled without hand-written SQL.
            BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(selectDimType);
            String numberProperty = dataEntityType.getNumberProperty();
            String nameProperty = dataEntityType.getNameProperty();
            QFilter qFilter = null;
            // A dims value of 0 means no single-id restriction; qFilter then stays null inside the
            // filter array.
            if (!dim.equals(0L)) {
                qFilter = new QFilter("id", "=", dim);
            }
            dimInfoDS = QueryServiceHelper.queryDataSet(algoKey, selectDimType, "id as dimid," + numberProperty + " as dimtypenum ," + nameProperty + " as dimtypename", new QFilter[]{qFilter}, null);
        }

        //关联所有数据
        allDataDS = allDataDS.join(dimInfoDS).on("dimid", "dimid").select(new String[]{"includesuborg", "permtype", "permitemid", "propkey", "userid", "dimtypenum", "dimtypename", "objtype", "appid", "datarule"}).finish();
        // The dimension set is closed once the join has been defined; the permission DataSet is
        // the one carried forward.
        dimInfoDS.close();
        //注入云-应用-实体基础信息
        allDataDS = allDataDS.join(cloudAppEntityRelationDS).on("appid", "appid").select(new String[]{"includesuborg", "permtype", "permitemid", "propkey", "userid", "dimtypenum", "dimtypename", "objtype", "app", "cloud", "datarule"}).finish();
        cloudAppEntityRelationDS.close();
        //本地化维度类型名称
        allDataDS = allDataDS.addField("'" + PermCommonUtil.getDimTypeName(selectDimType) + "'", "dimtype");

        // The report's sort text is passed as one orderBy expression, and only when it is not
        // empty.
        String sortInfo = reportQueryParam.getSortInfo();
        if (StringUtils.isNotEmpty(sortInfo)) {
            allDataDS = allDataDS.orderBy(new String[]{sortInfo});
        }
        // Each header filter is applied in turn as its string form, so the filters narrow the rows
        // cumulatively.
        List<QFilter> filters = filterInfo.getHeadFilters();
        if (!filters.isEmpty()) {
            for (QFilter qFilter : filters) {
                allDataDS = allDataDS.filter(qFilter.toString());
            }
        }
        return allDataDS;
    }

    /**
     * Turns the selected apps into a quoted IN-list, replacing each id with its master id when
     * t_meta_bizapp has one. For example, A with master M and B with no master give ('M','B'). An
     * empty selection returns the marker that appendFilters skips.
     */
    private String shiftToStrForApp(DynamicObjectCollection objList) {
        if ((objList == null) || (objList.isEmpty())) {
            return "('')";
        }
        // The set removes duplicate ids, and escaping happens before the ids are pasted into the
        // lookup SQL below.
        Set<String> appIdSet = objList.stream().map(obj -> escapeSql(obj.getString("id"))).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(appIdSet)) {
            return "('')";
        }
        //按应用id查询正式版本id，正式版本id为空时取应用id
        List<String> appIdList = new ArrayList<>(appIdSet.size());
        // Joining with "','" and wrapping in (' and ') yields ('a','b') for ids a and b.
        String appIdStr = String.join("','", appIdSet);
        StringBuilder sql = new StringBuilder();
        sql.append("select fid, fmasterid from t_meta_bizapp");
        sql.append(" where fid in ('").append(appIdStr).append("')");
        // The handler fills appIdList in result-set order. Two selected apps sharing a master
        // produce that master id twice, which an IN-list tolerates.
        DB.query(DBRoute.meta, sql.toString(), null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String fid = rs.getString("fid");
                    String fmasterid = rs.getString("fmasterid");
                    appIdList.add((StringUtils.isEmpty(fmasterid) ? fid : fmasterid));
                }
                return null;
            }
        });
        StringBuilder sb = new StringBuilder("(");
        for (String appid : appIdList) {
            // Values read back from the database are escaped again because they are re-quoted into
            // the list.
            sb.append('\'').append(escapeSql(appid)).append('\'').append(',');
        }
        // Drops the trailing comma left by the loop.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        return sb.toString();
    }


    /**
     * Builds a quoted IN-list from each element's id through String.valueOf, so numeric ids become
     * string literals: ids 10 and 20 give ('10','20'). Null or empty input returns the ('')
     * marker.
     */
    private String shiftToStr(DynamicObjectCollection objList) {
        if ((objList != null) && (!objList.isEmpty())) {
            StringBuilder sb = new StringBuilder("(");
            for (DynamicObject obj : objList)
                sb.append('\'').append(escapeSql(String.valueOf(obj.get("id")))).append('\'').append(',');
            sb.deleteCharAt(sb.length() - 1);
            sb.append(')');
            return sb.toString();
        }
        return "('')";
    }

    // 转义单引号，防止拼接到sql字面量中的值截断语句
    private static String escapeSql(String value) {
        // A value such as O'Neil becomes O''Neil; a null value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Appends " and alias.col in list" unless the list is the ('') marker. For example, ('1','2')
     * with udp and forgid appends " and udp.forgid in ('1','2')". filter must not be null, because
     * equals is called on it.
     */
    private void appendFilters(StringBuilder sql, String filter, String alias, String colName) {
        if (!filter.equals("('')")) {
            sql.append(String.format(" and %s.%s in ", alias, colName)).append(filter);
        }
    }

    /**
     * Maps each selected form number to its master form's number when it has one (fmasterid not a
     * single space), otherwise keeps the number itself, and returns them as a quoted IN-list.
     */
    private String shiftToStrForEntity(DynamicObjectCollection objList) {
        if ((objList == null) || (objList.isEmpty())) {
            return "('')";
        }
        Set<String> entityNumSet = objList.stream().map(obj -> escapeSql(obj.getString("id"))).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(entityNumSet)) {
            return "('')";
        }
        List<String> entityNumList = new ArrayList<>(entityNumSet.size());
        String entityNumStr = String.join("','", entityNumSet);
        StringBuilder sql = new StringBuilder();
        // The first half of the union looks up the numbers of the masters of the selected forms;
        // the second half keeps selected forms whose fmasterid is a single space.
        sql.append("select fnumber from t_meta_formdesign  where fid in ");
        sql.append("(select  fmasterid from t_meta_formdesign where fnumber in ('");
        sql.append(entityNumStr).append("')").append(" and fmasterid != ' ' )");//有正式版id时取正式版编号
        sql.append(" union ");
        sql.append("select  fnumber from t_meta_formdesign where fnumber in ('");
        sql.append(entityNumStr);
        sql.append("') and fmasterid = ' ' ");//正式版id为空字符时取自身编号
        DB.query(DBRoute.meta, sql.toString(), null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String number = rs.getString("fnumber");
                    entityNumList.add(number);
                }
                return null;
            }
        });
        // When a selection resolves to no numbers, "(null)" is returned instead of the marker.
        // appendFilters therefore still adds the condition, and an IN (null) test matches no row
        // in SQL, so the report is empty rather than unfiltered.
        if (entityNumList.isEmpty()) {
            return "(null)";
        }
        StringBuilder sb = new StringBuilder("(");
        for (String entityNum : entityNumList) {
            sb.append('\'').append(escapeSql(entityNum)).append('\'').append(',');
        }
        // Removes the trailing comma before closing the list.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        return sb.toString();
    }


}
