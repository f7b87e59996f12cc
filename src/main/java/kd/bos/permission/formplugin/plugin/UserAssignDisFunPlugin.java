package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.util.StringUtils;

/**
 * 用户直接禁用功能权限：维度分录 list_org 每行一个维度（dim_identity 为维度id）；
 * 点击“禁用”把全部功能权限树中勾选的权限项加入当前行维度的禁用权限（禁用权限树）。
 * 记录可能变化的维度，保存任务（UserAssignDisFunTask）只重写这些维度的禁用权限。
 */
public class UserAssignDisFunPlugin extends AbstractFormPlugin {

    private static final String DISFUN_MAY_CHANGED_DIMID = "disfunMayChangedDimId";
    private static final String BTN_DISABLE = "btn_disable";
    private static final String TREE_ALLPERM = "tree_allperm";
    private static final String TREE_DISFUNPERM = "tree_disfunperm";
    private static final String DIM_IDENTITY = "dim_identity";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_DISABLE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject row = changeData.getDataEntity();
        // 表头（用户）变化不记录
        if (row == getModel().getDataEntity()) {
            return;
        }
        String key = e.getProperty().getName();
        if ("org_number".equals(key) || "dim_num".equals(key)) {
            addMayChangedDimId(idOf(changeData.getOldValue()));
            // 维度id随维度变化，由它的变化记录新维度
            Object newId = idOf(changeData.getNewValue());
            getModel().setValue(DIM_IDENTITY, newId == null ? null : newId.toString(), changeData.getRowIndex());
            return;
        }
        if (DIM_IDENTITY.equals(key)) {
            addMayChangedDimId(changeData.getOldValue());
        }
        addMayChangedDimId(row.getString(DIM_IDENTITY));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void click(EventObject e) {
        String dimId = (String) getModel().getValue(DIM_IDENTITY);
        if (StringUtils.isEmpty(dimId)) {
            getView().showTipNotification("请先选择维度。");
            return;
        }
        String dimType = getView().getFormShowParameter().getCustomParam("curCtrlTypeEntityNum");
        String cacheKey = UserFuncPermTreeUtil.getCurPermCacheKey(TREE_DISFUNPERM, dimType, dimId);
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(getPageCache());
        String cached = permPageCacheUtil.get(cacheKey);
        List<String> disNodeIds = StringUtils.isEmpty(cached) ? new ArrayList<>()
            : SerializationUtils.fromJsonString(cached, List.class);
        TreeView allTree = getControl(TREE_ALLPERM);
        for (String nodeId : allTree.getTreeState().getCheckedNodeIds()) {
            if (UserFuncPermTreeUtil.isPermItemNode(nodeId) && !disNodeIds.contains(nodeId)) {
                disNodeIds.add(nodeId);
            }
        }
        permPageCacheUtil.put(cacheKey, SerializationUtils.toJsonString(disNodeIds));
        TreeView disTree = getControl(TREE_DISFUNPERM);
        disTree.deleteAllNodes();
        for (String nodeId : disNodeIds) {
            disTree.addNode(new TreeNode(null, nodeId, nodeId));
        }
        addMayChangedDimId(dimId);
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private void addMayChangedDimId(Object dimId) {
        if (dimId == null || StringUtils.isEmpty(dimId.toString())) {
            return;
        }
        String pageId = getView().getPageId();
        Set<String> ids = getMayChangedDimId(pageId);
        if (ids == null) {
            ids = new HashSet<>();
        }
        ids.add(dimId.toString());
        Map<String, String> cache = CacheMrg.getCache(CacheMrg.getType4UserDirectDisFunPerm());
        cache.put(DISFUN_MAY_CHANGED_DIMID + "_" + pageId, SerializationUtils.toJsonString(ids));
        CacheMrg.putCache(CacheMrg.getType4UserDirectDisFunPerm(), cache);
    }

    /**
     * 页面上可能变化的维度id，没有时为null
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getMayChangedDimId(String pageId) {
        String ids = CacheMrg.getCache(CacheMrg.getType4UserDirectDisFunPerm()).get(DISFUN_MAY_CHANGED_DIMID + "_" + pageId);
        return StringUtils.isEmpty(ids) ? null : new HashSet<>(SerializationUtils.fromJsonString(ids, Set.class));
    }
}
