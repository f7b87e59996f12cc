/*
 * Backs a data-rule list page that has a left tree of business clouds, their apps and those apps'
 * bill or base form objects, and uses that tree to narrow the rule list. The tree is built when
 * the page data is created, with clouds under an "All" root, and each app or object level is
 * loaded only when a node is expanded; the page cache records which nodes were already expanded.
 * Typing search text replaces the lazy tree with a fully expanded tree of matching objects.
 * Clicking a node stores a serialized QFilter on the page cache that setFilter adds to the list
 * query. Enable, disable and delete snapshot the chosen rules in beforeDoOperation into instance
 * fields that afterDoOperation reads back to write permission log entries.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.ConstantsHelper;
import kd.bos.permission.log.helper.DrLogHelper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

public class DataRuleTreeListPlugin extends AbstractTreeListPlugin implements TreeNodeQueryListener, TreeNodeClickListener {

    /**
     * Tree node ids other than the root "0" are built as level + ID_SPLIT + real id, with level 1
     * for a cloud, 2 for an app and 3 for a business object; for example "2_split_abc" is read
     * back as level 2 and app id "abc" by splitting on this marker and taking parts [0] and [1].
     */
    private static final String ID_SPLIT = "_split_";

    private static final Log logger = LogFactory.getLog(DataRuleTreeListPlugin.class);
    private static final String TREEVIEW_LEFTTREE = "treeview";

    // 自定义参数，查询的实体编号
    public static final String FSP_CUSTPARAM_ENTITYNUM = "formShowCustomParam_entityNum";
    // 自定义参数，查询的应用编号
    public static final String FSP_CUSTPARAM_APPID = "formShowCustomParam_appId";
    // 左树过滤条件Cache
    public static final String PGCACHE_LEFTTREE_QLIFTER_JSON = "pageCache_LeftTree_QFilter_Json";
    // 当前检索文本Cache
    public static final String PGCACHE_CURRENTSEARCHTEXT = "pageCache_CurrentSearchText";
    // 记录当前树节点是否已查询过子节点
    public static final String PGCACHE_HASQUERYCHILDREN = "pageCache_LeftTree_hasQueryChildren";

    private static final String PROP_NUMBER = "number";

    private static final String PROP_ENTITY = "entity";
    /**
     * This field, busiFrom and the four lists below carry state from beforeDoOperation to
     * afterDoOperation of the same operation; the four lists are filled together, so index i in
     * each refers to the same data rule.
     */
    private EnumPermBusiType enumBusiType = null;
    private String busiFrom = "";

    private List<Long> dataRuleIdList = null;
    private List<String> dataRuleNameList = null;
    private List<String> dataRuleEntityNumList = null;
    private List<String> preDataList = null;

    /**
     * Hooks this plugin to lazy expansion and clicks on the left tree and to Enter in the search
     * box; each control is null-checked, so a layout that lacks one of them still opens.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView tv = getControl(TREEVIEW_LEFTTREE);
        if (tv != null) {
            tv.addTreeNodeQueryListener(this);
            tv.addTreeNodeClickListener(this);
        }
        Search search = getControl("searchap");
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * The left tree is built once, when the page's data is first created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initTree();
    }

    /**
     * 初始化左侧树
     */
    private void initTree() {

        // All nodes are removed first because a blank search calls this again to rebuild the tree
        // from scratch.
        TreeView tree = this.getView().getControl(TREEVIEW_LEFTTREE);
        if (tree != null) {
            tree.deleteAllNodes();
            // 基于业务云-应用-业务对象
            List<Map<String, String>> bizCloudNodeList = this.getBizCloud();
            this.loadTreeRootData(bizCloudNodeList);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);

        // The focused node decides whether a new rule gets its app and object preset; on a level-3
        // object node its parentid is the app node, so part [1] of that id is the app id.
        TreeView tv = this.getControl(TREEVIEW_LEFTTREE);
        // 获取左侧树被选中节点信息
        Map<String, Object> map = tv.getTreeState().getFocusNode();

        BillShowParameter bsp = e.getParameter();

        // Only a new bill opened while an object node (prefix "3") has focus gets preset values;
        // editing, or a focus on the root, a cloud or an app, leaves the parameters untouched.
        if (bsp.getStatus() == OperationStatus.ADDNEW && map != null && map.get("id") != null
            && "3".equals(String.valueOf(map.get("id")).split(ID_SPLIT)[0])) {

            String entityId = String.valueOf(map.get("id")).split(ID_SPLIT)[1];
            String appId = String.valueOf(map.get("parentid")).split(ID_SPLIT)[1];
            if (bsp.getCustomParams() == null) {
                bsp.setCustomParams(new HashMap<>());
            }
            // If the object is no longer found the map is empty, so the entity custom parameter is
            // set to null.
            Map<String, String> entityInfoMap = this.getBizObjectById(entityId);
            // 将应用标识和业务对象标识从左侧树添加到新建窗口中
            bsp.setCustomParam(FSP_CUSTPARAM_APPID, appId);
            bsp.setCustomParam(FSP_CUSTPARAM_ENTITYNUM, entityInfoMap.get(PROP_NUMBER));
        }
    }

    /**
     * 获取当前环境所有云
     * 
     * @return
     */
    private List<Map<String, String>> getBizCloud() {

        // 当前用户语言
        String localeId = RequestContext.get().getLang().name();
        // 返回List<Map<String,String>> {云标识,云名称}
        StringBuilder sql = new StringBuilder();

        // The query returns the id and the name in the user's language of every visible cloud,
        // ordered by its sequence field.
        sql.append("select a.fid, al.fname ");
        sql.append(" from t_meta_bizcloud a ");
        sql.append(" inner join t_meta_bizcloud_l al ");
        sql.append(" on a.fid = al.fid ");
        sql.append(" where al.flocaleid = '").append(localeId).append("' ");
        sql.append(" and a.fvisible = '1' ");

        // 黑名单业务云
        String cloudBlacklist = RunModeServiceHelper.getCloudIdsFromBlackList();
        // Both blacklist strings are pasted directly inside "not in (...)", so they must already
        // be a comma-separated SQL value list; when they are empty no clause is added.
        if (StringUtils.isNotEmpty(cloudBlacklist)) {
            sql.append(" and a.fid not in (").append(cloudBlacklist).append(") ");
        }
        // 黑名单应用
        String appIdFromBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();

        // A cloud is kept only if it holds at least one deployed app (status '2') that is linked
        // to a non-template bill or base form design, so clouds that would expand to nothing are
        // not shown.
        sql.append(" and ( exists ( ");
        sql.append(" \tselect 1 from t_meta_entitydesign e ");
        sql.append(" \tleft join t_meta_bizunitrelform b ");
        sql.append(" \ton e.fid = b.fformid ");
        sql.append(" \tleft join t_meta_bizapp c ");
        sql.append(" \ton b.fbizappid = c.fid  ");
        sql.append(" \tLEFT JOIN t_meta_mainentityinfo f  ");
        sql.append(" \ton f.fdentityid = b.fformid  ");
        sql.append(" \twhere e.fmodeltype IN ('BillFormModel', 'BaseFormModel') ");

        sql.append(" \tand  c.fbizcloudid = a.fid ");
        sql.append(" \tand  c.fdeploystatus = '2' ");
        // 排除掉模板菜单进行处理
        sql.append(" \tand  e.fistemplate = '0'  ");
        // 如果黑名单应用不为空则排除
        if (StringUtils.isNotEmpty(appIdFromBlacklist)) {
            sql.append("    and  c.fid not in(").append(appIdFromBlacklist).append(") ");
        }
        sql.append("   )");
        sql.append(" ) order by a.fseq asc");
        List<Map<String, String>> bizCloudList = DB.query(DBRoute.meta, sql.toString(), null,
            new ResultSetHandler<List<Map<String, String>>>() {
                @Override
                public List<Map<String, String>> handle(ResultSet rs) throws SQLException {
                    List<Map<String, String>> result = new ArrayList<Map<String, String>>(50);
                    while (rs.next()) {
                        Map<String, String> bizCloudMap = new HashMap<String, String>();
                        // The "1" prefix marks these ids as cloud nodes for the level parsing in
                        // queryTreeNodeChildren and treeNodeClick.
                        bizCloudMap.put("id", "1" + ID_SPLIT + rs.getString(1));
                        bizCloudMap.put("name", rs.getString(2));
                        result.add(bizCloudMap);
                    }
                    return result;
                }
            });

        return bizCloudList;
    }

    /**
     * 加载左侧树数据
     * 
     * @param treeData
     */
    private void loadTreeRootData(List<Map<String, String>> treeData) {
        // Only the root "0" is added to the tree; each cloud is attached as a child of the root
        // object before the root is added.
        TreeView tree = this.getView().getControl(TREEVIEW_LEFTTREE);
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setText(ResManager.loadKDString("全部", "DataRuleTreeListPlugin_0", "bos-permission-formplugin"));
        root.setId("0");
        // 全部节点默认展开状态
        root.setIsOpened(true);
        for (Map<String, String> subData : treeData) {
            TreeNode newNode = new TreeNode();
            String id = subData.get("id"); // 云标识
            String name = subData.get("name"); // 云名称
            newNode.setParentid("");
            newNode.setId(id);
            newNode.setText(name);
            // An empty child list makes the tree show the node as expandable, which is what makes
            // the tree fire queryTreeNodeChildren for it later.
            newNode.addChildren(new ArrayList<TreeNode>());
            newNode.setData(1);
            root.addChild(newNode);
        }
        tree.addNode(root);
        tree.focusNode(root);
    }

    /**
     * 查询树节点子节点
     * 
     * @param treeNodeEvent
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // A search tree is built complete in searchByText, so while search text is cached no lazy
        // loading is done.
        if (StringUtils.isNotEmpty(this.getPageCache().get(PGCACHE_CURRENTSEARCHTEXT))) {
            // 当前已通过检索获取树，不需要查询下级节点
            return;
        }

        TreeView treeView = (TreeView) treeNodeEvent.getSource();
        // 当前父节点
        String parentId = String.valueOf(treeNodeEvent.getNodeId());

        // The node is marked as loaded before its children are fetched, so even a node that turns
        // out to have no children is not queried again until a new search clears the record.
        if (this.ifLeftTreeNodeHasLoadChildren(parentId)) {
            // 当前节点的子节点已加载过
            return;

        } else {
            this.recordLeftTreeNodeHasLoad(parentId);
        }
        // 当前用户语言
        String localeId = RequestContext.get().getLang().name();
        // 层级
        int level = Integer.parseInt(parentId.split(ID_SPLIT)[0]);
        // 父节点真实id
        String parentTrueId = parentId.split(ID_SPLIT)[1];

        QFilter[] qfArr = new QFilter[1];
        DynamicObject[] rows = null;
        if (level == 1) {

            // 查询所有的应用标识
            List<String> ids = this.findBizappExistsEntity(parentTrueId);
            // The ids from findBizappExistsEntity are master app ids where a master exists; the
            // app blacklist filter is added on top, and the empty property list means only the id
            // of each app is read.
            qfArr[0] = new QFilter("id", "in", ids);

            qfArr = RunModeServiceHelper.getAppIdBlacklistFilters(qfArr, "id");
            rows = BusinessDataServiceHelper.load("bos_devportal_bizapp", "", qfArr, "sequence");

        } else if (level == 2) {
            // 查询所有非模板业务对象
            List<String> allExtAppId = this.getAllExtAppId(parentTrueId);
            // An app's objects include those linked to its extension apps, so the app itself is
            // appended to the list of apps whose master it is before they are used as the filter.
            allExtAppId.add(parentTrueId);

            qfArr[0] = new QFilter("bizapp", "in", allExtAppId);
            qfArr = RunModeServiceHelper.getEntityIdBlacklistFilters(qfArr, "form");

            // Only the form field of each app-to-form link is loaded, with blacklisted objects
            // already filtered out.
            rows = BusinessDataServiceHelper.load("bos_devportal_unitrelform", "form", qfArr);
            int rowCount = rows.length;
            Set<Object> idSet = new HashSet<Object>(rowCount);
            for (DynamicObject dynamicObject : rows) {
                idSet.add(dynamicObject.get("form"));
            }

            // 过滤在应用关联表存在，但已不存在的实体
            QFilter[] qFilters = {new QFilter("dentityid", "in", idSet)};
            DynamicObject[] entitys = BusinessDataServiceHelper.load("bos_entityinfo", "id,modeltype,dentityid", qFilters);
            int entitysSize = entitys.length;
            idSet = new HashSet<Object>(entitysSize);
            for (DynamicObject dynamicObject : entitys) {
                idSet.add(dynamicObject.get("dentityid"));
            }

            List<DynamicObject> list = new ArrayList<DynamicObject>();
            for (DynamicObject dynamicObject : rows) {
                if (idSet.contains(dynamicObject.get("form"))) {
                    list.add(dynamicObject);
                }
            }
            // The kept links are copied back into an array so the node-building loop below can
            // treat both levels the same way.
            rows = new DynamicObject[list.size()];
            int i = 0;
            for (DynamicObject dynamicObject : list) {
                rows[i++] = dynamicObject;
            }

        }

        // Covers no matching rows as well as levels other than 1 and 2, where rows was never
        // assigned.
        if (ArrayUtils.isEmpty(rows)) {
            return;
        }

        for (DynamicObject row : rows) {
            TreeNode childNode = new TreeNode();
            childNode.setParentid(String.valueOf(parentId));
            ILocaleString name = null;
            if (level == 1) {
                // App nodes get an empty child list so they can be expanded in turn; object nodes
                // below are leaves.
                childNode.addChildren(new ArrayList<TreeNode>());
                String id = (String) row.get("id"); // 应用标识
                childNode.setId("2" + ID_SPLIT + id);
                // 取当前用户语言下的名称
                name = AppMetadataCache.getAppInfo(id).getName();
                childNode.setText(name.get(localeId));

            } else if (level == 2) {
                String formId = (String) row.get("form");
                Map<String, String> map = this.getBizObjectById(formId);
                // getBizObjectById returns an empty map for a template, for a model type other
                // than bill or base form, or when no name exists in the user's language, and such
                // links get no node.
                if (!map.isEmpty()) {
                    childNode.setId("3" + ID_SPLIT + formId);
                    childNode.setText(map.get("name"));
                } else {
                    // 实体为空不展示
                    childNode = null;
                }
            }

            if (childNode != null) {
                treeView.addNode(childNode);
            }
        }

    }

    /**
     * 根据检索文本加载树
     * 
     * @param searchText
     */
    private void searchByText(String searchText) {
        // The search result is drawn as a fresh tree under a new opened "All" root, replacing
        // whatever was shown.
        String langStr = RequestContext.get().getLang().name();

        TreeView tree = this.getView().getControl(TREEVIEW_LEFTTREE);
        tree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setText(ResManager.loadKDString("全部", "DataRuleTreeListPlugin_0", "bos-permission-formplugin"));
        root.setId("0");
        root.setIsOpened(true);
        tree.addNode(root);

        // 黑名单菜单
        String entityIdsFromBlacklist = RunModeServiceHelper.getEntityIdFromBlacklist();

        // 获取多语言下检索文本匹配的业务对象
        DataSet entityInfoDS = DB.queryDataSet("searchByText_entityInfo", DBRoute.meta,
            "select fid,fname from t_meta_mainentityinfo_l where flocaleid = ? and fname like ? ",
            new Object[] {langStr, "%" + searchText + "%"});

        // Each match is looked up by a LIKE on localized names with the text wrapped in "%", so
        // "order" also matches any name that contains it; search() rejects text that
        // SqlUtil.checkSearchText refuses before this is reached.
        List<String> formNums = new ArrayList<String>(8);
        // With no matching name the tree is left with only the root.
        if (entityInfoDS != null && entityInfoDS.hasNext()) {
            while (entityInfoDS.hasNext()) {
                Row row = entityInfoDS.next();
                formNums.add(row.getString("fid"));
            }
        } else {
            // 未找到匹配的业务对象
            return;
        }

        // Name lookups for the nodes: object names are keyed by the entityNum column of the
        // result, apps and clouds by their ids; if any map is empty no nodes are built.
        Map<String, String> allEntityName = FormHelper.getAllEntityNameMap(langStr);
        Map<String, String> allAppName = AppHelper.getAllAppIdNameMap();
        Map<String, String> allCloudName = CloudHelper.getAllCloudIdNameMap();

        if (CollectionUtils.isEmpty(allEntityName) || CollectionUtils.isEmpty(allAppName)
            || CollectionUtils.isEmpty(allCloudName)) {
            // 本应存在结果，但查不到，不处理
            return;
        }

        // 黑名单业务应用
        String appIdFromBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
        // 黑名单业务云
        String cloudIdsFromBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();

        // 实体表单与应用关联表
        DataSet unitRelFormDS = null;
        // 应用与云表
        DataSet appRelDS = null;
        // 最终结果
        DataSet finalDS = null;
        try {
            StringBuilder queryEntityDesignSql = new StringBuilder();
            // The fid values gathered above are matched against the design table's fnumber column,
            // keeping only non-template bill and base forms and leaving out blacklisted object
            // ids.
            queryEntityDesignSql
                    .append("SELECT e.fid entityId,e.fnumber entityNum,f.fbizappid appId  FROM T_META_ENTITYDESIGN E LEFT JOIN T_META_BIZUNITRELFORM B ON E.FID = B.FFORMID LEFT JOIN t_meta_mainentityinfo f on f.fdentityid = b.fformid WHERE  E.FMODELTYPE IN ('BillFormModel', 'BaseFormModel') AND e.FISTEMPLATE = '0' AND E.fnumber in (")
                    .append(ListUtil.getSqlList(formNums)).append(')');

            if (StringUtils.isNotEmpty(entityIdsFromBlacklist)) {
                queryEntityDesignSql.append(" and e.fid not in (").append(entityIdsFromBlacklist).append(')');
            }

            // The first DataSet is closed before its variable is reused, because the finally block
            // can only close the object the variable holds at the end.
            entityInfoDS.close();
            entityInfoDS = DB.queryDataSet("searchByText_entityInfo_formNums", DBRoute.meta, queryEntityDesignSql.toString());

            unitRelFormDS = DB.queryDataSet("searchByText_unitRelForm", DBRoute.meta,
                "select fbizappid appId,fformid formId from T_meta_bizunitrelform");

            // Joining the designs to the app-to-form links on entityId = formId yields one row per
            // link, keeping only the number, id and app id of the design side.
            entityInfoDS = entityInfoDS.join(unitRelFormDS).on("entityId", "formId")
                .select(new String[] {"entityNum", "entityId", "appId"}, new String[] {}).finish();

            StringBuilder queryBizAppSql = new StringBuilder();
            queryBizAppSql.append("select fbizcloudid cloudId,fid appId from t_meta_bizapp where 1 = 1");
            if (StringUtils.isNotEmpty(appIdFromBlacklist)) {
                queryBizAppSql.append(" and fid not in ( ").append(appIdFromBlacklist).append(')');
            }
            if (StringUtils.isNotEmpty(cloudIdsFromBlackList)) {
                queryBizAppSql.append(" AND fbizcloudid not in (").append(cloudIdsFromBlackList).append(')');
            }

            // Only visible, deployed apps outside both blacklists supply a cloud id in the next
            // join, so objects of hidden apps drop out.
            queryBizAppSql.append(" and fvisible = '1' and fdeploystatus = '2'");

            appRelDS = DB.queryDataSet("searchByText_appRel", DBRoute.meta, queryBizAppSql.toString());

            finalDS = entityInfoDS.join(appRelDS).on("appId", "appId")
                .select(new String[] {"entityNum", "entityId", "appId"}, new String[] {"cloudId"}).finish();

            // The tree loop below depends on this order: it starts a new cloud or app node only
            // when the id differs from the row before. For example rows (c1,a1,e1), (c1,a1,e2),
            // (c1,a2,e3) give one cloud node, two app nodes and three object nodes.
            finalDS = finalDS.orderBy(new String[] {"cloudId", "appId", "entityId"});

            String lastCloudId = null;
            String lastAppId = null;
            TreeNode treeNodeCloud = null;
            TreeNode treeNodeApp = null;
            if (finalDS != null) {
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    String cloudId = row.getString("cloudId");
                    String appId = row.getString("appId");
                    String entityNum = row.getString("entityNum");
                    String entityId = row.getString("entityId");

                    String entityName = allEntityName.get(entityNum);
                    if (!cloudId.equals(lastCloudId)) {
                        // 业务云
                        String cloudName = allCloudName.get(cloudId);
                        lastCloudId = cloudId;
                        treeNodeCloud = new TreeNode();
                        treeNodeCloud.setParentid("0");
                        treeNodeCloud.setId("1" + ID_SPLIT + cloudId);
                        treeNodeCloud.setText(cloudName);
                        // Cloud and app nodes are built opened so every match is visible at once;
                        // lazy loading is off while search text is cached.
                        treeNodeCloud.setIsOpened(true);
                        root.addChild(treeNodeCloud);

                    }

                    if (!appId.equals(lastAppId)) {
                        // 应用
                        String appName = allAppName.get(appId);
                        lastAppId = appId;
                        treeNodeApp = new TreeNode();
                        treeNodeApp.setParentid("1" + ID_SPLIT + cloudId);
                        treeNodeApp.setId("2" + ID_SPLIT + appId);
                        treeNodeApp.setText(appName);
                        treeNodeApp.addChildren(new ArrayList<TreeNode>());
                        treeNodeApp.setIsOpened(true);
                        treeNodeCloud.addChild(treeNodeApp);
                    }

                    // Each row adds one object node under the app node of the current group, with
                    // an id in the same "3" + ID_SPLIT scheme used by clicks and beforeShowBill.
                    TreeNode treeNodeEntity = new TreeNode();
                    treeNodeEntity.setParentid("2" + ID_SPLIT + appId);
                    treeNodeEntity.setId("3" + ID_SPLIT + entityId);
                    treeNodeEntity.setText(entityName);
                    treeNodeApp.addChild(treeNodeEntity);
                }
            }
        } catch (Exception e) {
            // On error the tree keeps whatever nodes were added before the failure, and the error is shown.
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
        } finally {
            // All four DataSets are passed in one call, including those never opened when the
            // failure came early.
            PermCommonUtil.closeDataSet(new DataSet[] {unitRelFormDS, appRelDS, finalDS, entityInfoDS});
        }

    }

    /**
     * 找到在指定业务云下至少有一个实体的所属应用
     * 
     * @param bizCloudId
     * @return
     */
    private List<String> findBizappExistsEntity(String bizCloudId) {
        // Selects the deployed apps of one cloud that are linked to at least one non-template bill
        // or base form design; the cloud id is bound as the only parameter.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT A.FID, A.FMASTERID ");
        sql.append(" FROM T_META_BIZAPP A");
        sql.append(" WHERE A.FBIZCLOUDID = ?");
        sql.append(" AND a.fdeploystatus = '2' ");
        sql.append(" AND ( EXISTS (  ");
        sql.append(" \tSELECT 1 FROM T_META_ENTITYDESIGN E");
        sql.append(" \tLEFT JOIN T_META_BIZUNITRELFORM B  ");
        sql.append(" \tON E.FID = B.FFORMID  ");
        sql.append(" \tLEFT JOIN t_meta_mainentityinfo f  ");
        sql.append(" \ton f.fdentityid = b.fformid  ");
        sql.append(" \tWHERE  B.FBIZAPPID = A.FID ");
        sql.append(" \tAND E.FMODELTYPE IN ('BillFormModel', 'BaseFormModel') ");
        // 排除掉模板菜单进行处理
        sql.append(" \tAND e.FISTEMPLATE = '0' ) ");
        sql.append(" )");

        String[] filters = new String[] {bizCloudId};

        Set<String> idSet = DB.query(DBRoute.meta, sql.toString(), filters, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> ids = new HashSet<String>();
                // Extension apps are folded into their master, and the set removes duplicates:
                // rows (A, no master) and (B, master A) both give A, so the result is [A].
                while (rs.next()) {
                    // 找无母版的应用，有母版的取母版id
                    String id = rs.getString(1);
                    String masterId = rs.getString(2);
                    if (StringUtils.isNotEmpty(masterId)) {
                        ids.add(masterId);
                    } else {
                        ids.add(id);
                    }
                }
                return ids;
            }
        });

        // The order of the returned list comes from a HashSet; the level-1 load that uses it sorts
        // the apps by sequence itself.
        return new ArrayList<String>(idSet);
    }

    /**
     * 获取应用标识id下的所有应用标识id
     * 
     * @param originalAppId 应用标识id
     * @return
     */
    private static List<String> getAllExtAppId(String originalAppId) {
        // 数据库id
        StringBuilder sb = new StringBuilder("select fid from t_meta_bizapp where fmasterid = ? ").append(" and fid <> ? ");
        // Lists the apps whose master is the given app, leaving out the app itself; the list is
        // empty when it has none and stays modifiable, so callers can append to it.
        List<String> result = new ArrayList<String>();
        Object[] params = {originalAppId, originalAppId};
        DB.query(DBRoute.meta, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    result.add(rs.getString("fid"));
                }
                return null;
            }
        });
        return result;
    }

    /**
     * 根据业务对象id查询业务对象的number、name返回Map<String,String>
     * 
     * @param id
     * @return 业务对象number
     */
    private Map<String, String> getBizObjectById(String id) {

        Map<String, String> map = null;
        StringBuilder sql = new StringBuilder();

        // Parameters are bound in order: first the user's language, then the design id matched
        // against fdentityid; only non-template bill and base form models qualify.
        sql.append(" SELECT a.fid, b.fname from t_meta_mainentityinfo a ");
        sql.append(" INNER JOIN t_meta_mainentityinfo_l b on (a.fid = b.fid and b.flocaleid = ?) ");
        sql.append(" where a.fdentityid = ? ");
        sql.append(" and a.fistemplate = '0'  ");
        sql.append(" and a.fmodeltype in ('BaseFormModel', 'BillFormModel') ");

        String[] filters = new String[] {RequestContext.get().getLang().name(), id};
        map = DB.query(DBRoute.meta, sql.toString(), filters, new ResultSetHandler<Map<String, String>>() {

            @Override
            public Map<String, String> handle(ResultSet rs) throws SQLException {
                Map<String, String> result = new HashMap<String, String>(10000);
                // Each row overwrites the same two keys, so if several rows match only the last is
                // returned; with no row the map is empty. The "number" key holds the fid column,
                // not a number column.
                while (rs.next()) {
                    result.put(PROP_NUMBER, rs.getString("fid"));
                    result.put("name", rs.getString("fname"));
                }
                return result;
            }
        });
        return map;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        QFilter q = null;
        String nodeId = (String) treeNodeEvent.getNodeId();
        String parentNodeId = (String) treeNodeEvent.getParentNodeId();

        TreeView leftTree = (TreeView) treeNodeEvent.getSource();
        String id = String.valueOf(nodeId);

        // The root and one fixed app id clear the stored filter, so the list shows every rule; all
        // other ids are parsed by level.
        if ("0".equals(id) || "8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(id)) {
            // 架构的固有应用
            // 选择全部
            this.getPageCache().remove(PGCACHE_LEFTTREE_QLIFTER_JSON);
        } else {
            // 数据描述
            int level = Integer.parseInt(id.split(ID_SPLIT)[0]);
            String trueId = id.split(ID_SPLIT)[1];
            if (level == 1) {

                // 根据业务云顾虑应用
                String sql =
                    "select a.fnumber from t_meta_entitydesign a left join t_meta_bizunitrelform b on a.fid = b.fformid "
                        + " left join t_meta_bizapp c on b.fbizappid = c.fid " + "where c.fbizcloudid = ?"
                        + "	and  c.fvisible = '1' and a.fistemplate = '0' ";
                // 黑名单应用
                String appBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
                if (StringUtils.isNotEmpty(appBlacklist)) {
                    sql =
                        "select a.fnumber from t_meta_entitydesign a left join t_meta_bizunitrelform b on a.fid = b.fformid "
                            + " left join t_meta_bizapp c on b.fbizappid = c.fid " + "where c.fbizcloudid = ?"
                            + "	and  c.fvisible = '1' and a.fistemplate = '0' " + "and c.fid not in (" + appBlacklist + ")";
                }

                String[] filters = new String[] {trueId};

                List<String> formIdList = DB.query(DBRoute.meta, sql, filters, new ResultSetHandler<List<String>>() {
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> result = new ArrayList<String>(8000);
                        while (rs.next()) {
                            result.add(rs.getString("fnumber"));
                        }
                        return result;
                    };
                });
                // The filter is kept in serialized form in the page cache because setFilter runs
                // in a later request; expanding the clicked node then loads its children if that
                // has not happened yet.
                q = new QFilter(PROP_ENTITY, "in", formIdList);
                this.getPageCache().put(PGCACHE_LEFTTREE_QLIFTER_JSON, q.toSerializedString());
                leftTree.queryTreeNodeChildren(parentNodeId, nodeId);
            } else if (level == 2) {
                // 根据应用查询

                StringBuilder sql = new StringBuilder(
                    "select a.fnumber from t_meta_entitydesign a left join t_meta_bizunitrelform b on a.fid = b.fformid"
                        + " where a.fistemplate = '0' and b.fbizappid in (?");

                // 应用包含的子级应用
                List<String> allExtAppId = this.getAllExtAppId(trueId);
                // One placeholder per app id: the clicked app fills slot 0 and each extension app
                // adds " ,? ". For example two extension apps X and Y give "in (? ,? ,? )" with
                // parameters [app, X, Y].
                String[] filters = new String[allExtAppId.size() + 1];

                for (int i = 0; i < allExtAppId.size() + 1; i++) {
                    if (i == 0) {
                        filters[0] = trueId;
                    } else {
                        sql.append(" ,? ");
                        filters[i] = allExtAppId.get(i - 1);
                    }
                }

                sql.append(" ) ");

                // 如果黑名单不为空则排除黑名单实体
                String appNumber = AppMetadataCache.getAppNumberById(trueId);
                String entityNumBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
                if (StringUtils.isNotEmpty(entityNumBlacklist)) {
                    sql.append(" and a.fnumber not in (").append(entityNumBlacklist).append(')');
                }

                List<String> formIdList = DB.query(DBRoute.meta, sql.toString(), filters, new ResultSetHandler<List<String>>() {
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> result = new ArrayList<String>(200);
                        while (rs.next()) {
                            result.add(rs.getString("fnumber"));
                        }
                        return result;
                    };
                });
                q = new QFilter(PROP_ENTITY, "in", formIdList);
                this.getPageCache().put(PGCACHE_LEFTTREE_QLIFTER_JSON, q.toSerializedString());
                leftTree.queryTreeNodeChildren(parentNodeId, nodeId);

            } else if (level == 3) {
                // 根据业务对象查询
                Map<String, String> map = this.getBizObjectById(trueId);
                // An object node filters on one object using the "number" value of
                // getBizObjectById, which is null when the object is not found; leaf nodes need no
                // child query.
                q = new QFilter(PROP_ENTITY, "=", map.get(PROP_NUMBER));
                this.getPageCache().put(PGCACHE_LEFTTREE_QLIFTER_JSON, q.toSerializedString());
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate op = (AbstractOperate) e.getSource();
        String operateKey = op.getOperateKey();

        // Snapshots are taken only for disable, enable and delete, and only while permission
        // logging is switched on.
        if ((("disable".equals(operateKey)) || ("enable".equals(operateKey)) || ("delete".equals(operateKey)))
            && PermCommonUtil.isEnablePermLog()) {
            String langStr = RequestContext.get().getLang().name();
            // 业务类型
            enumBusiType = "disable".equals(operateKey) ? EnumPermBusiType.DR_DISABLE
                : "enable".equals(operateKey) ? EnumPermBusiType.DR_ENABLE : EnumPermBusiType.DR_DEL;

            // 操作来源
            busiFrom = "disable".equals(operateKey) ? ConstantsHelper.getDrDisableBusifrom()
                : "enable".equals(operateKey) ? ConstantsHelper.getDrEnableBusifrom() : ConstantsHelper.getDrDelBusifrom();

            // With no selected rows the method returns before the lists are rebuilt, so the fields
            // keep whatever they held before.
            Object[] dataRuleIdArr = e.getListSelectedData().getPrimaryKeyValues();
            if (null == dataRuleIdArr || 0 == dataRuleIdArr.length) {
                return;
            }
            int size = dataRuleIdArr.length;
            dataRuleIdList = new ArrayList<Long>(size);
            dataRuleNameList = new ArrayList<String>(size);
            dataRuleEntityNumList = new ArrayList<String>(size);
            preDataList = new ArrayList<String>(size);

            // Primary keys are cast to Long, so rule ids must be long values; the lists follow the
            // entry order of the map DrHelper returns, and only ids it returns are recorded.
            List<Long> drIdList = Stream.of(dataRuleIdArr).map(x -> (Long)x).collect(Collectors.toList());
            Map<Long, Map<String, Object>> dataRuleMap = DrHelper.getDataRuleMap(drIdList);
            for (Map.Entry<Long, Map<String, Object>> entry : dataRuleMap.entrySet()) {
                Long key = entry.getKey();
                Map<String, Object> value = entry.getValue();
                dataRuleIdList.add(key);
                dataRuleNameList.add((String)value.get("fname"));
                String entityNum = (String)value.get("fentitynum");
                dataRuleEntityNumList.add(entityNum);
                // The before-image uses the false flag, the after-image in afterDoOperation uses
                // true with the same id and entity number.
                preDataList.add(DrLogHelper.drEventImage(key, langStr, false, entityNum));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();

        // Refresh replays a click on the focused node so the tree filter is recomputed and, for
        // clouds and apps, the children are loaded if needed.
        if ("refresh".equals(opKey)) {
            TreeView tv = this.getControl(TREEVIEW_LEFTTREE);
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            String nodeId = (String) focusNode.get("id");
            String parentId = (String) focusNode.get("parentid");
            tv.treeNodeClick(parentId, nodeId);
        } else if ("disable".equals(opKey) || "enable".equals(opKey) || "delete".equals(opKey)) {
            // The data-rule cache is cleared after every enable, disable or delete, whether or not
            // it succeeded and whether logging is on.
            DataRuleCache.removeAllCache();
            // 如果启用开关未开，立即退出
            OperationResult operationResult = e.getOperationResult();
            if (null != operationResult && operationResult.isSuccess() && PermCommonUtil.isEnablePermLog()) {
                String langStr = RequestContext.get().getLang().name();
                // Reads the lists filled by beforeDoOperation for the same operation; an
                // after-image is built for each index i so it lines up with the before-image and
                // name at i.
                int size = dataRuleIdList.size();
                List<String> afterDataList = new ArrayList<String>(size);
                for (int i = 0; i < size; i++) {
                    afterDataList.add(DrLogHelper.drEventImage(dataRuleIdList.get(i), langStr, true, dataRuleEntityNumList.get(i)));
                }
                // The button label comes from the cache-side ConstantsHelper, named in full
                // because the log-side ConstantsHelper import already takes the short name.
                String opbtn =
                    "disable".equals(opKey) ? kd.bos.permission.cache.helper.ConstantsHelper.getDisable()
                        : "enable".equals(opKey) ? kd.bos.permission.cache.helper.ConstantsHelper.getEnable()
                            : kd.bos.permission.cache.helper.ConstantsHelper.getDel();
                this.drEvent2PermLogList(opKey, opbtn, dataRuleIdList, dataRuleNameList, preDataList, afterDataList, busiFrom,
                    enumBusiType);
            }
        }
    }

    private void drEvent2PermLogList(String op, String opbtn, List<Long> opItemIdList, List<String> opItemNameList,
                                     List<String> preDataList, List<String> afterDataList, String busiFrom,
                                     EnumPermBusiType enumBusiType) {
        try {
            // The cloud id comes from the app the page was opened with, while app_id is the app
            // that owns the perm_datarule form, so the two can refer to different apps.
            String appId = this.getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();

            String formNum = "perm_datarule";
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            int size = opItemIdList.size();
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(size);
            // Builds one log row per rule, reading the name, before-image and after-image at the
            // same index, so all four lists must be at least as long as the id list.
            for (int i = 0; i < size; i++) {
                String opItemId = String.valueOf(opItemIdList.get(i));
                String opItemName = opItemNameList.get(i);
                String preData = preDataList.get(i);
                String afterData = afterDataList.get(i);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("number", PermLogUtil.getPermLogFnumber());
                map.put("busi_from", busiFrom);
                map.put("busi_type", enumBusiType.getBusiType());
                map.put("cloud_id", cloudId);
                map.put("app_id", appIdByFormNum);
                map.put("form_identity", formNum);
                map.put("op", op);
                map.put("opbtn", opbtn);
                map.put("interface_method", "kd.bos.permission.formplugin.plugin.DataRuleTreeListPlugin.drEvent2PermLogList");
                map.put("op_item_id", opItemId);
                map.put("op_item_name", opItemName);
                map.put("pre_data", preData);
                map.put("after_data", afterData);
                list.add(map);
            }
            // All rows go out as one permission log entry; any failure here is only logged, so the
            // operation result shown to the user is not affected.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("DataRuleTreeListPlugin.drEvent2PermLogList error, opItemIdList:{}, opItemNameList:{}", opItemIdList,
                opItemNameList, e);
        }
    }

    /**
     * 记录左树上节点已加载过下级
     */
    private void recordLeftTreeNodeHasLoad(String parentNodeId) {
        // The set of expanded node ids is kept in the page cache as JSON, so each call reads it,
        // adds the id and writes the whole set back.
        Set<String> hasOpenNodeIdsSet = null;
        // 1.组织UI的已加载节点信息
        String hasOpenNodeIdsStr = this.getPageCache().get(PGCACHE_HASQUERYCHILDREN);
        if (StringUtils.isEmpty(hasOpenNodeIdsStr)) {
            hasOpenNodeIdsSet = new HashSet<String>(8);
        } else {
            hasOpenNodeIdsSet = (Set<String>) SerializationUtils.fromJsonString(hasOpenNodeIdsStr, Set.class);
        }
        // 2.增加新的已加载下级的节点Id
        hasOpenNodeIdsSet.add(parentNodeId);
        // 3.更新UI页面缓存
        this.getPageCache().put(PGCACHE_HASQUERYCHILDREN, SerializationUtils.toJsonString(hasOpenNodeIdsSet));
    }

    /**
     * 左树上节点是否已加载过下级
     */
    private boolean ifLeftTreeNodeHasLoadChildren(String parentNodeId) {
        Set<String> hasOpenNodeIdsSet = null;
        // 1.组织UI的已加载节点信息
        String hasOpenNodeIdsStr = this.getPageCache().get(PGCACHE_HASQUERYCHILDREN);
        // No cached set means nothing has been expanded since the page opened or since the last
        // search cleared the record.
        if (StringUtils.isEmpty(hasOpenNodeIdsStr)) {
            return false;
        } else {
            hasOpenNodeIdsSet = (Set<String>) SerializationUtils.fromJsonString(hasOpenNodeIdsStr, Set.class);
            if (hasOpenNodeIdsSet.contains(parentNodeId)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The stored tree filter is added only when a node other than the root is selected;
        // leaf-only rows (isdetail = 1) and the exclusion of id -1 are always added.
        super.setFilter(e);
        // 如果树上选中了节点，动态叠加树上的过滤条件
        String leftTreeQFilterJson = this.getPageCache().get(PGCACHE_LEFTTREE_QLIFTER_JSON);
        if (StringUtils.isNotEmpty(leftTreeQFilterJson)) {
            e.getQFilters().add(QFilter.fromSerializedString(leftTreeQFilterJson));
        }
        e.getQFilters().add(new QFilter("isdetail", "=", "1"));
        e.getQFilters().add(new QFilter("id", "!=", -1L));
    }

    @Override
    public void search(SearchEnterEvent evt) {
        super.search(evt);
        String searchText = evt.getText();

        String currentSearchText = this.getPageCache().get(PGCACHE_CURRENTSEARCHTEXT);
        boolean isBlank = "".equals(searchText);
        // A search runs when the box is cleared or the text differs from the cached one; pressing
        // Enter again on the same non-blank text does nothing.
        if (isBlank || !searchText.equals(currentSearchText)) {
            // 检索框为空，可能是主动删除
            if (!SqlUtil.checkSearchText(searchText)) {
                this.getView().showTipNotification(ResManager.loadKDString("搜索中存在非法字符（%，'）或全部为_。",
                    "BusiRoleEditPlugin_1", "bos-permission-formplugin", new Object[0]));
                return;
            }
            // The new text is cached and the expanded-node record cleared, so after a blank search
            // the rebuilt tree loads children lazily again; the list filter of the last clicked
            // node is left as it was.
            this.getPageCache().put(PGCACHE_CURRENTSEARCHTEXT, searchText);
            this.getPageCache().remove(PGCACHE_HASQUERYCHILDREN);
            if (isBlank) {
                this.initTree();
            } else {
                this.searchByText(searchText);
            }

        }
    }
}
