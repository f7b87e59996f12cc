/*
 * Builds a report of the field permissions that reach each selected user, either granted directly,
 * through enabled general roles, through business roles, or through user groups assigned business
 * roles. The query method sends four SQL statements with the same eight-column row layout to the
 * permission database and lets Algo merge their rows into one DataSet. It then joins org or
 * base-data numbers and names on dimid, and localized app and cloud names on appid. Finally it
 * adds a dimension-type column, sorts, and applies the header filters. The helper methods turn
 * filter selections into quoted IN lists or an empty-filter marker.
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
 * Report data plugin whose query method returns the DataSet the report list shows; the private
 * helpers only build SQL fragments and filter lists for it.
 */
public class UserFieldPermDataRpt extends AbstractReportListDataPlugin {

    /**
     * The class name, used both as the Algo key and as the tag on every DbInput and DB query, so
     * all the data sets in one query share one key.
     */
    private final String algoKey = this.getClass().getName();

    /**
     * Each label getter returns a localized text that already contains its own single quotes, so
     * it can be spliced into SQL as a string literal or joined with || to other columns.
     */
    private String yes() {
        return ResManager.loadKDString("'是'", "UserPermissionNewListDataRpt_18", "bos-permission-formplugin", new Object[0]);
    }

    private String no() {
        return ResManager.loadKDString("'否'", "UserPermissionNewListDataRpt_19", "bos-permission-formplugin", new Object[0]);
    }

    private String cantRead() {
        return ResManager.loadKDString("'禁止查看'", "UserFieldPermDataRpt_0", "bos-permission-formplugin", new Object[0]);
    }

    private String cantWrite() {
        return ResManager.loadKDString("'禁止编辑'", "UserFieldPermDataRpt_1", "bos-permission-formplugin", new Object[0]);
    }

    private String directFunc() {
        return ResManager.loadKDString("'直接授权'", "UserPermissionNewListDataRpt_21", "bos-permission-formplugin", new Object[0]);
    }

    private String role() {
        return ResManager.loadKDString("'通用角色--'", "UserPermissionNewListDataRpt_23", "bos-permission-formplugin", new Object[0]);
    }

    private String bizRole() {
        return ResManager.loadKDString("'业务角色--'", "UserPermissionNewListDataRpt_25", "bos-permission-formplugin", new Object[0]);
    }

    private String containRole() {
        return ResManager.loadKDString("' 包含的通用角色--'", "UserPermissionNewListDataRpt_26", "bos-permission-formplugin", new Object[0]);
    }

    private String usrGrp() {
        return ResManager.loadKDString("'用户组--'", "UserPermissionNewListDataRpt_27", "bos-permission-formplugin", new Object[0]);
    }

    private String assign() {
        return ResManager.loadKDString("'分配的'", "UserPermissionNewListDataRpt_28", "bos-permission-formplugin", new Object[0]);
    }

    /**
     * Each of the four SQL statements below must select exactly the columns of rowMeta, in the
     * same order, or the merged DataSet would misalign columns; its ? placeholders are bound in
     * textual order from the params array built right after it.
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object extraArg) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgs");
        // The dims id is only used when the dimension type is not bos_org; a value of 0 means no
        // single dimension record is chosen.
        Long dim = filterInfo.getLong("dims");
        DynamicObjectCollection users = filterInfo.getDynamicObjectCollection("users");
        DynamicObjectCollection objectTypes = filterInfo.getDynamicObjectCollection("objecttypes");
        DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection("apps");
        DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection("cloudfilter");
        String selectDimType = filterInfo.getString("selectdimtype");
        int controlMode = filterInfo.getInt("controlmode");

        // Each filter becomes a quoted IN list such as ('10','20'), or the marker ('') when
        // nothing is selected; appendFilters skips the marker, but userFilter is spliced into
        // every query without that check.
        String orgFilter = shiftToStr(orgs);
        String userFilter = shiftToStr(users);
        // Entity and app selections are first resolved against the metadata tables, so rows stored
        // under a master entity or master app id still match.
        String entityFilter = shiftToStrForEntity(objectTypes);
        String appFilter = shiftToStrForApp(apps);
        String cloudFilter = shiftToStr(clouds);

        Algo algo = Algo.create(algoKey);
        String localeName = RequestContext.get().getLang().name();
        StringBuilder sql = new StringBuilder();
        Object[] params;

        // The eight fields, in this order, describe every row produced by the four permission
        // queries.
        List<Field> selectFields = new ArrayList<>(8);
        selectFields.add(new Field("userid", DataType.LongType));
        selectFields.add(new Field("dimid", DataType.LongType));
        selectFields.add(new Field("includesuborg", DataType.StringType));
        selectFields.add(new Field("appid", DataType.StringType));
        selectFields.add(new Field("objtype", DataType.StringType));
        selectFields.add(new Field("ctrlfield", DataType.StringType));
        selectFields.add(new Field("permtype", DataType.StringType));
        selectFields.add(new Field("ctrlmode", DataType.StringType));

        RowMeta rowMeta = new RowMeta(selectFields.toArray(new Field[0]));
        DbInput userDirectFieldPermInput = null;
        DbInput userRoleFieldPermInput = null;
        DbInput userBizroleFieldRuleInput = null;
        DbInput usrGrpBizroleFieldRuleInput = null;
        DataSet allDataDS = null;

        // Direct grants: t_perm_userfieldperm links a user and org to a field-permission detail,
        // with includesuborg turned into the yes or no label and control mode '10' shown as the
        // cannot-read label; any other mode is shown as cannot-edit.
        sql.append("select ")
                .append("ufp.fuserid as userid,ufp.forgid as dimid,case when ufp.fisincludesuborg='1' then ")
                .append(yes())
                .append(" else ")
                .append(no())
                .append(" end as includesuborg,")
                .append("fpd.fbizappid as appid,fpd.fentitytypeid as objtype,fpd.ffieldname as ctrlfield,")
                .append(directFunc())
                .append(" as permtype,")
                .append("case when fpd.fcontrolmode = '10' then ")
                .append(cantRead()).append(" else ").append(cantWrite()).append(" end as ctrlmode ")

                .append("from t_perm_userfieldperm ufp ")
                .append("join t_perm_fieldpermdetail fpd on (ufp.ffieldpermid = fpd.fid) ")
                .append("where ufp.fuserid in ").append(userFilter).append(" and ufp.fdimtype = ? ");
        appendFilters(sql, orgFilter, "ufp", "forgid");
        appendFieldPermFilters(controlMode, sql, appFilter, entityFilter);
        // Only this query binds the first entry of getSuitableDimType; the three role-based
        // queries bind the raw selectDimType.
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(selectDimType);
        params = new Object[]{suitableDimType[0]};
        userDirectFieldPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        sql.setLength(0);
        // General roles: only enabled roles are used, and the role name is taken from the row for
        // the current locale and appended in quotes after the role label.
        sql.append("select ")
                .append("ur.fuserid as userid,ur.forgid as dimid,case when ur.fisincludesuborg='1' then ")
                .append(yes())
                .append(" else ")
                .append(no())
                .append(" end as includesuborg,")
                .append("fpd.fbizappid as appid,fpd.fentitytypeid as objtype,fpd.ffieldname as ctrlfield,")
                .append(role())
                .append("||'“'||rl.fname||'”' as permtype,")
                .append("case when fpd.fcontrolmode = '10' then ")
                .append(cantRead()).append(" else ").append(cantWrite()).append(" end as ctrlmode ")
                .append("from t_perm_userrole ur ")
                .append("join t_perm_role r on (ur.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                .append("join t_perm_rolefieldperm rfp on (rfp.froleid = r.fid) ")
                .append("join t_perm_fieldpermdetail fpd on (rfp.ffieldpermid = fpd.fid) ")
                .append("where r.fenable = '1' and ur.fuserid in ").append(userFilter).append(" and ur.fdimtype = ? ");
        appendFilters(sql, orgFilter, "ur", "forgid");
        appendFieldPermFilters(controlMode, sql, appFilter, entityFilter);
        // Parameter order follows the placeholders: the locale in the t_perm_role_l join first,
        // then the dimension type in the WHERE clause.
        params = new Object[]{localeName, selectDimType};
        userRoleFieldPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        sql.setLength(0);
        // Business roles: the user's business role is expanded into the general roles it contains,
        // while the org and include-sub-org flag come from the business role's org rows rather
        // than from the user.
        sql.append("select ")
                .append("ubr.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                .append(yes())
                .append(" else ")
                .append(no())
                .append(" end as includesuborg,")
                .append("fpd.fbizappid as appid,fpd.fentitytypeid as objtype,fpd.ffieldname as ctrlfield,")
                .append(bizRole())
                .append("||'“'||bl.fname||'”'||")
                .append(containRole())
                .append("||'“'||rl.fname||'”' as permtype,")
                .append("case when fpd.fcontrolmode = '10' then ")
                .append(cantRead()).append(" else ").append(cantWrite()).append(" end as ctrlmode ")
                .append("from t_perm_userbizrole ubr ")
                .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
                .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
                .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
                .append("join t_perm_bizrole_l bl on (ubr.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                .append("join t_perm_rolefieldperm rfp on (rfp.froleid = r.fid) ")
                .append("join t_perm_fieldpermdetail fpd on (rfp.ffieldpermid = fpd.fid) ")
                .append("where r.fenable = '1' and ubr.fuserid in ").append(userFilter).append(" and bro.fdimtype = ? ");
        appendFilters(sql, orgFilter, "bro", "forgid");
        appendFieldPermFilters(controlMode, sql, appFilter, entityFilter);
        // Two locale bindings, one for the role name and one for the business-role name, then the
        // dimension type.
        params = new Object[]{localeName, localeName, selectDimType};
        userBizroleFieldRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        sql.setLength(0);
        // User groups: group members inherit the business roles assigned to their group, and
        // permtype chains the group name, the business-role name and the contained role name.
        sql.append("select ")
                .append("ugs.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                .append(yes())
                .append(" else ")
                .append(no())
                .append(" end as includesuborg,")
                .append("fpd.fbizappid as appid,fpd.fentitytypeid as objtype,fpd.ffieldname as ctrlfield,")
                .append(usrGrp())
                .append("||'“'||ugl.fname||'”'||")
                .append(assign())
                .append("||")
                .append(bizRole())
                .append("||'“'||bl.fname||'”'||")
                .append(containRole())
                .append("||'“'||rl.fname||'”' as permtype,")
                .append("case when fpd.fcontrolmode = '10' then ")
                .append(cantRead()).append(" else ").append(cantWrite()).append(" end as ctrlmode ")
                .append("from t_sec_usergroupstaff ugs ")
                .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
                .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
                .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
                .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
                .append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                .append("join t_perm_rolefieldperm rfp on (rfp.froleid = r.fid) ")
                .append("join t_perm_fieldpermdetail fpd on (rfp.ffieldpermid = fpd.fid) ")
                .append("where r.fenable = '1' and ugs.fuserid in ").append(userFilter).append(" and bro.fdimtype = ? ");
        appendFilters(sql, orgFilter, "bro", "forgid");
        appendFieldPermFilters(controlMode, sql, appFilter, entityFilter);
        // Three locale bindings for the group, role and business-role name joins, then the
        // dimension type.
        params = new Object[]{localeName, localeName, localeName, selectDimType};
        usrGrpBizroleFieldRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        // The four inputs share one rowMeta, so Algo combines their rows into a single DataSet
        // with the columns userid through ctrlmode.
        allDataDS = algo.createDataSet(new Input[]{
                userDirectFieldPermInput,
                userRoleFieldPermInput,
                userBizroleFieldRuleInput,
                usrGrpBizroleFieldRuleInput});
        // When no permission row exists, the query returns an empty DataSet from a condition that
        // never holds instead of running the joins below.
        if (!allDataDS.hasNext()) {
            allDataDS.close();
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }
        sql.setLength(0);

        //获取应用和云之间关系的数据集
        sql = new StringBuilder("select ");
        // Maps each app id to its localized runtime name and cloud name; apps are matched by
        // number to their runtime-name rows, and the app and cloud selections narrow the map.
        sql.append("apprtl.fname as app,cloudl.fname as cloud,app.fid as appid ")
                .append("from t_meta_bizapp app ")
                .append("join t_meta_appruntime_l apprtl on (apprtl.fappid = app.fnumber and apprtl.flocaleid = ?) ")
                .append("join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ")
                .append("join t_meta_bizcloud_l cloudl on (cloudl.fid = cloud.fid and cloudl.flocaleid = ?) ")
                .append("where 1=1 ");
        appendFilters(sql, appFilter, "app", "fid");
        appendFilters(sql, cloudFilter, "cloud", "fid");
        params = new Object[]{localeName, localeName};
        // When no app matches, the empty relation set itself is returned, after closing the
        // permission data.
        DataSet cloudAppEntityRelationDS = DB.queryDataSet(algoKey, DBRoute.meta, sql.toString(), params);
        if (!cloudAppEntityRelationDS.hasNext()) {
            allDataDS.close();
            return cloudAppEntityRelationDS;
        }
        sql.setLength(0);

        //获取维度信息数据
        DataSet dimInfoDS;
        // For orgs, numbers and names are read straight from the org tables, restricted to the
        // selected orgs when any are chosen.
        if (selectDimType.equals("bos_org")) {
            sql.append("select ")
                    .append("org.fid as dimid,org.fnumber as dimtypenum, orgl.fname as dimtypename ")
                    .append("from t_org_org org ")
                    .append("left join t_org_org_l orgl on (org.fid = orgl.fid and orgl.flocaleid = ?) ")
                    .append("where 1=1 ");
            appendFilters(sql, orgFilter, "org", "fid");
            params = new Object[]{localeName};
            dimInfoDS = DB.queryDataSet(algoKey, DBRoute.basedata, sql.toString(), params);
        } else {
            // Other dimension types are read through the entity's own metadata, so the number and
            // name columns are whatever properties that base-data type declares.
            BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(selectDimType);
            String numberProperty = dataEntityType.getNumberProperty();
            String nameProperty = dataEntityType.getNameProperty();

            QFilter qFilter = null;
            // With dim equal to 0, qFilter stays null and no id condition is set on the base-data
            // query.
            if (!dim.equals(0L)) {
                qFilter = new QFilter("id", "=", dim);
            }
            dimInfoDS = QueryServiceHelper.queryDataSet(algoKey,
                    selectDimType,
                    "id as dimid," + numberProperty + " as dimtypenum ," + nameProperty + " as dimtypename",
                    new QFilter[]{qFilter},
                    null);
        }
        // Attaches the dimension number and name to each permission row by dimid and drops dimid
        // from the result.
        allDataDS = allDataDS.join(dimInfoDS).on("dimid", "dimid")
                .select(new String[]{"includesuborg", "permtype", "userid", "dimtypenum", "dimtypename", "objtype", "appid", "ctrlfield", "ctrlmode"})
                .finish();
        dimInfoDS.close();

        // Attaches the app and cloud names by appid; the raw appid column is replaced by the
        // localized app name.
        allDataDS = allDataDS.join(cloudAppEntityRelationDS).on("appid", "appid")
                .select(new String[]{"includesuborg", "permtype", "userid", "dimtypenum", "dimtypename", "objtype", "app", "cloud", "ctrlfield", "ctrlmode"})
                .finish();
        cloudAppEntityRelationDS.close();

        // Adds a constant column holding the display name of the selected dimension type, quoted
        // so Algo reads it as a string literal.
        allDataDS = allDataDS.addField("'" + PermCommonUtil.getDimTypeName(selectDimType) + "'", "dimtype");

        String sortInfo = reportQueryParam.getSortInfo();
        // The sort text from the report parameters is passed to orderBy as a single expression.
        if (StringUtils.isNotEmpty(sortInfo)) {
            allDataDS = allDataDS.orderBy(new String[]{sortInfo});
        }

        //动态查询条件过滤
        List<QFilter> filters = filterInfo.getHeadFilters();
        // Each header filter is turned into its expression text and applied in turn, so the result
        // must satisfy all of them.
        if (!filters.isEmpty()) {
            for (QFilter qFilter : filters) {
                allDataDS = allDataDS.filter(qFilter.toString());
            }
        }
        return allDataDS;
    }

    /**
     * Turns selected apps into a quoted IN list of app ids, using an app's master id when it has
     * one and its own id otherwise.
     */
    private String shiftToStrForApp(DynamicObjectCollection objList) {
        if (objList == null || objList.isEmpty()) {
            return "('')";
        }
        // Collecting into a set removes duplicate selections before the placeholders are counted.
        Set<String> appIdSet = objList.stream().map(obj -> obj.getString("id")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(appIdSet)) {
            return "('')";
        }

        final List<String> appIdList = new ArrayList<>(appIdSet.size());

        // One ? per distinct id; for two apps the statement ends with "where fid in (?,?)".
        String placeholders = String.join(",", Collections.nCopies(appIdSet.size(), "?"));
        StringBuilder sql = new StringBuilder();
        sql.append("select fid, fmasterid from t_meta_bizapp");
        sql.append(" where fid in (").append(placeholders).append(")");

        DB.query(DBRoute.meta, sql.toString(), appIdSet.toArray(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String fid = rs.getString("fid");
                    String fmasterid = rs.getString("fmasterid");
                    // Example: a row with fid A and an empty fmasterid adds 'A', while a row with
                    // fid B and fmasterid M adds 'M'.
                    appIdList.add(StringUtils.isEmpty(fmasterid) ? fid : fmasterid);
                }
                return null;
            }
        });
        StringBuilder sb = new StringBuilder("(");
        for (String appid : appIdList) {
            sb.append('\'').append(appid).append('\'').append(',');
        }
        // Removes the comma after the last entry, so the list for ids X and Y ends as ('X','Y').
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        return sb.toString();
    }


    /**
     * Quotes each selected object's id into an IN list, for example ids 10 and 20 give
     * ('10','20'); an absent or empty collection gives the marker ('').
     */
    private String shiftToStr(DynamicObjectCollection objList) {
        if (objList == null || objList.isEmpty()) {
            return "('')";
        }
        StringBuilder sb = new StringBuilder("(");
        for (DynamicObject obj : objList) {
            sb.append('\'').append(obj.get("id")).append('\'').append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        return sb.toString();
    }


    /**
     * Adds " and alias.col in list" unless the list is the empty-selection marker ('') exactly, so
     * an empty selection leaves the query unrestricted on that column.
     */
    private void appendFilters(StringBuilder sql, String filter, String alias, String colName) {
        if (!filter.equals("('')")) {
            sql.append(String.format(" and %s.%s in ", alias, colName)).append(filter);
        }
    }

    /**
     * Resolves the selected entity numbers to the numbers stored in fentitytypeid: an entity with
     * a master id is replaced by its master's number, and one whose fmasterid is a single space
     * keeps its own number.
     */
    private String shiftToStrForEntity(DynamicObjectCollection objList) {
        if (objList == null || objList.isEmpty()) {
            return "('')";
        }
        // Duplicates are removed here because the set is bound twice and its size sets the
        // placeholder count in both IN lists.
        Set<String> entityNumSet = objList.stream().map(obj -> obj.getString("id")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(entityNumSet)) {
            return "('')";
        }
        List<String> entityNumList = new ArrayList<>(entityNumSet.size());
        String placeholders = String.join(",", Collections.nCopies(entityNumSet.size(), "?"));
        StringBuilder sql = new StringBuilder();
        // The first branch finds masters of the selected entities, and the second keeps selected
        // entities that have no master; the UNION merges the two branches.
        sql.append("select fnumber from t_meta_formdesign  where fid in ");
        sql.append("(select  fmasterid from t_meta_formdesign where fnumber in (");
        sql.append(placeholders).append(")").append(" and fmasterid != ' ' )");
        sql.append(" union ");
        sql.append("select  fnumber from t_meta_formdesign where fnumber in (");
        sql.append(placeholders);
        sql.append(") and fmasterid = ' ' ");
        // the entity numbers are bound once for each of the two IN lists
        List<Object> queryParams = new ArrayList<>(entityNumSet);
        queryParams.addAll(entityNumSet);

        // The parameter list is the set followed by the same set again, which matches the two runs
        // of placeholders in statement order.
        DB.query(DBRoute.meta, sql.toString(), queryParams.toArray(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String number = rs.getString("fnumber");
                    entityNumList.add(number);
                }
                return null;
            }
        });
        // When no entity is found, "(null)" is returned; it is not the empty-selection marker, so
        // it is still appended, and under SQL rules "in (null)" matches no rows.
        if (entityNumList.isEmpty()) {
            return "(null)";
        }
        StringBuilder sb = new StringBuilder("(");
        for (String entityNum : entityNumList) {
            sb.append('\'').append(entityNum).append('\'').append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Adds the control-mode condition and the app and entity IN lists to a query that uses the
     * alias fpd for the field-permission detail table.
     */
    private void appendFieldPermFilters(int controlMode, StringBuilder sql, String appFilter, String entityFilter) {
        //增加对禁止查看、禁止编辑的过滤
        if (controlMode != 1) {
            // Any mode other than 1 is matched exactly, for example 10 gives " and
            // fpd.fcontrolmode = '10'"; mode 1 instead keeps every detail whose mode is not '0'.
            sql.append(" and fpd.fcontrolmode = '").append(controlMode).append("'");
        } else {
            sql.append(" and fpd.fcontrolmode <> ").append("'0'");
        }
        appendFilters(sql, appFilter, "fpd", "fbizappid");
        appendFilters(sql, entityFilter, "fpd", "fentitytypeid");

    }


}
