/*
 * Lets an operator view and edit the function permissions directly disabled for one user, with one
 * row in list_org per dimension. Each dimension's disabled item node ids are kept in the page
 * cache as a JSON list, under a key built from the tree name, the dimension type and the dimension
 * id. Clicking btn_disable merges the checked item nodes of the full tree into the current row's
 * list and redraws tree_disfunperm. Changed dimension ids are collected in the shared CacheMrg
 * cache under a page-id key, which the static getter reads. A header change clears that set, drops
 * the displayed rows' lists and reloads stored rows.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.AssignFormUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.util.StringUtils;

/**
 * 用户直接禁用功能权限：显示用户已保存的禁用权限；维度分录 list_org 每行一个维度（dim_identity 为维度id）；
 * 全部功能权限树（tree_allperm）为云、应用、业务对象、权限项；点击“禁用”把其中勾选的权限项加入当前行维度的
 * 禁用权限（禁用权限树，按名称显示当前行维度的禁用权限）。
 * 记录可能变化（含删除行）的维度，保存任务（UserAssignDisFunTask）只重写这些维度的禁用权限。
 */
public class UserAssignDisFunPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * The page id is appended to this prefix, so each open page keeps its own set inside the
     * shared cache type.
     */
    private static final String DISFUN_MAY_CHANGED_DIMID = "disfunMayChangedDimId";
    private static final String BTN_DISABLE = "btn_disable";
    private static final String TREE_ALLPERM = "tree_allperm";
    private static final String TREE_DISFUNPERM = "tree_disfunperm";
    private static final String DIM_IDENTITY = "dim_identity";
    /**
     * Holds a JSON map from item node id to display text. It is shared across dimensions, so each
     * name is looked up once per page.
     */
    private static final String NODE_ID_AND_NAME_MAP = "nodeIdAndNameMap";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_DISABLE);
        // The listener is registered here and the tree is built in afterCreateNewData. Using a new
        // helper each time works because all of its load state lives in the page cache.
        new AllFuncPermTreeUtil(getControl(TREE_ALLPERM), getPageCache(), null, true).initListener();
        EntryGrid dimGrid = getControl("list_org");
        dimGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Passing true opens the root, so the cloud level shows without an expand.
        new AllFuncPermTreeUtil(getControl(TREE_ALLPERM), getPageCache(), null, true).initTree(true);
        AssignFormUtil.setFromParam(getView(), "user", "paramUserId");
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        showDisabled((String) getModel().getValue(DIM_IDENTITY, e.getRow()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData changeData = AssignFormUtil.entryChange(getModel(), e);
        // 表头（用户）变化不记录，忘记原用户记录的维度，显示用户已保存的禁用权限
        if (changeData == null) {
            // Removes only this page's entry from the shared cache type; the sets of other pages
            // stay.
            CacheMrg.clearCache(CacheMrg.getType4UserDirectDisFunPerm(), DISFUN_MAY_CHANGED_DIMID + "_" + getView().getPageId());
            showStored();
            return;
        }
        DynamicObject row = changeData.getDataEntity();
        String key = e.getProperty().getName();
        if ("org_number".equals(key) || "dim_num".equals(key)) {
            // The old dimension value may be an entity, so idOf reduces it to its primary key
            // before it is recorded.
            addMayChangedDimId(idOf(changeData.getOldValue()));
            // 维度id随维度变化，由它的变化记录新维度
            Object newId = idOf(changeData.getNewValue());
            // A cleared dimension stores null. Otherwise the key is stored as a string, matching
            // the String casts used wherever dim_identity is read.
            getModel().setValue(DIM_IDENTITY, newId == null ? null : newId.toString(), changeData.getRowIndex());
            return;
        }
        // A direct dim_identity edit records the old id here and the row's new id below. Any other
        // field records only the row's current identity.
        if (DIM_IDENTITY.equals(key)) {
            addMayChangedDimId(changeData.getOldValue());
        }
        addMayChangedDimId(row.getString(DIM_IDENTITY));
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        for (DynamicObject row : AssignFormUtil.deletedRows(getModel(), e)) {
            addMayChangedDimId(row.getString(DIM_IDENTITY));
            // 删除行的维度的禁用权限不再保留
            new PermPageCacheUtil(getPageCache()).remove(disCacheKey(row.getString(DIM_IDENTITY)));
        }
    }

    @Override
    public void click(EventObject e) {
        // Reads dim_identity from its entry's current row. An empty value means there is no
        // dimension to disable against, so only a tip is shown.
        String dimId = (String) getModel().getValue(DIM_IDENTITY);
        if (StringUtils.isEmpty(dimId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "UserAssignDisFunPlugin_0", "bos-permission-formplugin", new Object[0]));
            return;
        }
        List<String> disNodeIds = getDisNodeIds(dimId);
        TreeView allTree = getControl(TREE_ALLPERM);
        // Only checked nodes that pass isPermItemNode are added, and ids already in the list are
        // skipped, so repeated clicks never duplicate an item.
        for (String nodeId : allTree.getTreeState().getCheckedNodeIds()) {
            if (UserFuncPermTreeUtil.isPermItemNode(nodeId) && !disNodeIds.contains(nodeId)) {
                disNodeIds.add(nodeId);
            }
        }
        // The merged list replaces the cached one before the redraw, and the dimension is then
        // marked as changed for the save step.
        new PermPageCacheUtil(getPageCache()).put(disCacheKey(dimId), SerializationUtils.toJsonString(disNodeIds));
        showDisabled(dimId);
        addMayChangedDimId(dimId);
    }

    /**
     * 显示用户在当前维度类型下已保存的禁用权限：每个维度一行，其禁用权限记在页面缓存中
     */
    private void showStored() {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(getPageCache());
        // 原先显示的维度的禁用权限不再保留
        for (DynamicObject row : getModel().getEntryEntity("list_org")) {
            // A dimension with no stored rows for the new user would otherwise keep showing the
            // previous user's list, because nothing below overwrites it.
            permPageCacheUtil.remove(disCacheKey(row.getString(DIM_IDENTITY)));
        }
        // forgid appears twice, filling the two fields dimField and dim_identity, and
        // fisincludesuborg fills org_include_sub. The last three columns have no field and are
        // used below to build node ids.
        List<Object[]> rows = AssignFormUtil.showStored(getView(), "user", "curCtrlTypeEntityNum",
            "select forgid, forgid, fisincludesuborg, fbizappid, fentitytypeid, fpermitemid from t_perm_disfunperm"
                + " where fuserid = ? and fdimtype = ? order by forgid, fpermitemid",
            "list_org", null, AssignFormUtil.dimField(getView()), DIM_IDENTITY, "org_include_sub");
        Map<String, List<String>> disNodeIds = new HashMap<>();
        // Groups item node ids by dimension id. Because the query orders by forgid and then
        // fpermitemid, two rows for dimension D yield one cached list of two node ids in item id
        // order.
        for (Object[] row : rows) {
            disNodeIds.computeIfAbsent(row[0].toString(), k -> new ArrayList<>()).add(AllFuncPermTreeUtil.getPermItemNodeId(
                row[3].toString(), row[4].toString(), row[5].toString()));
        }
        disNodeIds.forEach((dimId, nodeIds) -> permPageCacheUtil.put(disCacheKey(dimId), SerializationUtils.toJsonString(nodeIds)));
        showDisabled((String) getModel().getValue(DIM_IDENTITY));
    }

    private String disCacheKey(String dimId) {
        // Including the dimension type keeps the lists for one dimension id under different
        // dimension types apart.
        String dimType = getView().getFormShowParameter().getCustomParam("curCtrlTypeEntityNum");
        return UserFuncPermTreeUtil.getCurPermCacheKey(TREE_DISFUNPERM, dimType, dimId);
    }

    @SuppressWarnings("unchecked")
    private List<String> getDisNodeIds(String dimId) {
        String cached = new PermPageCacheUtil(getPageCache()).get(disCacheKey(dimId));
        // Returns a new empty ArrayList when nothing is cached, so click can append to it.
        return StringUtils.isEmpty(cached) ? new ArrayList<>() : SerializationUtils.fromJsonString(cached, List.class);
    }

    /**
     * 禁用权限树显示该维度的禁用权限，名称记在页面缓存 nodeIdAndNameMap 中
     */
    @SuppressWarnings("unchecked")
    private void showDisabled(String dimId) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(getPageCache());
        String cached = permPageCacheUtil.get(NODE_ID_AND_NAME_MAP);
        Map<String, String> names = StringUtils.isEmpty(cached) ? new HashMap<>()
            : SerializationUtils.fromJsonString(cached, Map.class);
        TreeView disTree = getControl(TREE_DISFUNPERM);
        // The tree is cleared and rebuilt flat, since every node gets a null parent.
        disTree.deleteAllNodes();
        for (String nodeId : getDisNodeIds(dimId)) {
            // Names missing from the map are fetched once through getPermItemText and kept. The
            // map is written back so later redraws skip those lookups.
            disTree.addNode(new TreeNode(null, nodeId, names.computeIfAbsent(nodeId, AllFuncPermTreeUtil::getPermItemText)));
        }
        permPageCacheUtil.put(NODE_ID_AND_NAME_MAP, SerializationUtils.toJsonString(names));
    }

    private static Object idOf(Object value) {
        // An entity yields its primary key; anything else, including null or a plain id, passes
        // through unchanged.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private void addMayChangedDimId(Object dimId) {
        String key = DISFUN_MAY_CHANGED_DIMID + "_" + getView().getPageId();
        Map<String, String> cache = CacheMrg.getCache(CacheMrg.getType4UserDirectDisFunPerm());
        // The whole map of this cache type is fetched, updated under the page-specific key and
        // written back.
        cache.put(key, AssignFormUtil.addIds(cache.get(key), dimId));
        CacheMrg.putCache(CacheMrg.getType4UserDirectDisFunPerm(), cache);
    }

    /**
     * 页面上可能变化的维度id，没有时为null
     */
    public static Set<String> getMayChangedDimId(String pageId) {
        String key = DISFUN_MAY_CHANGED_DIMID + "_" + pageId;
        return AssignFormUtil.toSet(CacheMrg.getCache(CacheMrg.getType4UserDirectDisFunPerm()).get(key));
    }
}
