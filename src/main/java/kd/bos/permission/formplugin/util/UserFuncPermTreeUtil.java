/*
 * Keeps each admin type's assigned function-permission nodes in the page cache as two JSON maps,
 * node data and parent links, and draws them lazily into target tree views. Loading, adding and
 * removing each build a PermState from the cache, change it, save it back, and then call
 * showTargetTrees to redraw one admin type. Later expansions go through queryTreeNodeChildren,
 * which reads the shown admin type and the expanded-node list back from the cache, and
 * initListener must have been called for expansions to arrive. The second constructor instead
 * serves per-dimension selections, which getCurPermData reads from dimension-keyed cache entries.
 */
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil.FuncPermNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 已分配功能权限树：每个虚拟管理员（管理员类型）已选的功能权限保存在页面缓存中，
 * nodeMap$管理员类型id（节点id -> 名称、编码）与 parentMap$管理员类型id（节点id -> 上级节点id），
 * 新建的实例也能读到。节点id与完整功能权限树（AllFuncPermTreeUtil）相同，目标树形框的节点在展开时逐级显示。
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {

    /**
     * Parent recorded for every cloud node, so clouds appear directly under the target trees'
     * root.
     */
    private static final String ROOT_NODE_ID = "root#FIRST";
    private static final String NODE_MAP = "nodeMap$";
    private static final String PARENT_MAP = "parentMap$";
    private static final String PGKEY_ROOT = "userFuncPermTree_rootNodeId";
    private static final String PGKEY_SYS_CLOUD = "userFuncPermTree_sysCloudNodeId";
    /**
     * JSON array of node ids whose children are already in the target trees for the shown admin
     * type.
     */
    private static final String PGKEY_LOADED = "userFuncPermTree_loadedNodeIds";
    private static final String PGKEY_SHOWN_ADMINTYPE = "userFuncPermTree_adminTypeId";
    /**
     * Read by isDeletedAdminType as a JSON array of admin type id strings.
     */
    private static final String PGKEY_DEL_ADMINTYPES = "pgCache_delAdminTypeIds";

    private final TreeView allTree;
    private final TreeView[] targetTrees;
    private final List<Long> adminTypeIds;
    /**
     * Instances from the dimension constructor have no page cache, so the admin-type methods that
     * read it need an instance from the first constructor.
     */
    private final IPageCache pageCache;
    private final String rootText;
    private final boolean showNum;
    /**
     * Non-null only for the dimension constructor; getCurPermData uses this to choose its mode.
     */
    private final Set<String> dimIds;
    private final String dimTypeEntityNum;
    private final PermPageCacheUtil permPageCacheUtil;

    /**
     * @param allTree 完整功能权限树（取勾选的节点）
     * @param targetTrees 显示已分配权限的树形框，可为空元素
     * @param adminTypeIds 虚拟管理员（管理员类型）id
     * @param pageCache 页面缓存，为空时取树形框所在页面的缓存
     * @param rootText 根节点文本，为空时为“已分配”
     * @param showNum 是否显示编码，为空时取页面缓存 isShowNum
     */
    public UserFuncPermTreeUtil(TreeView allTree, TreeView[] targetTrees, List<Long> adminTypeIds,
            IPageCache pageCache, String rootText, Boolean showNum) {
        this.allTree = allTree;
        // A null array becomes empty, so the tree loops simply skip it.
        this.targetTrees = targetTrees == null ? new TreeView[0] : targetTrees;
        this.adminTypeIds = adminTypeIds;
        // The cache is taken from the full tree's view first, otherwise from the first non-null
        // target tree.
        this.pageCache = pageCache != null ? pageCache : findPageCache(allTree, this.targetTrees);
        this.rootText = rootText != null ? rootText
                : ResManager.loadKDString("已分配", "UserFuncPermTreeUtil_0", "bos-permission-formplugin");
        this.showNum = showNum != null ? showNum
                : Boolean.parseBoolean(this.pageCache.get(AllFuncPermTreeUtil.PGKEY_SHOW_NUM));
        this.dimIds = null;
        this.dimTypeEntityNum = null;
        this.permPageCacheUtil = null;
    }

    /**
     * 按维度选定功能权限（如禁用权限）：每个维度在第一棵目标树中选定的节点记在页面缓存中，
     * 键为“目标树标识$维度类型$维度id”，值为权限项节点id（与完整功能权限树相同）的JSON数组。
     *
     * @param allFuncPermTree 全部功能权限树
     * @param targetTrees 目标树
     * @param dimIds 维度id
     * @param appNum 应用编码
     * @param dimTypeEntityNum 维度类型实体编码
     * @param userId 用户id（-1表示不限定用户）
     * @param isDisFun 是否禁用权限
     * @param caches {页面缓存（PermPageCacheUtil）, 节点id与名称的映射}
     */
    public UserFuncPermTreeUtil(TreeView allFuncPermTree, TreeView[] targetTrees, Set<String> dimIds, String appNum,
            String dimTypeEntityNum, Long userId, boolean isDisFun, Object[] caches) {
        this.allTree = allFuncPermTree;
        // Not null-checked here; getCurDimPermData reads targetTrees[0], so the first element must
        // be present.
        this.targetTrees = targetTrees;
        this.adminTypeIds = new ArrayList<>();
        this.pageCache = null;
        this.rootText = null;
        this.showNum = false;
        this.dimIds = dimIds;
        this.dimTypeEntityNum = dimTypeEntityNum;
        // caches[0] must be a PermPageCacheUtil, or the cast throws.
        this.permPageCacheUtil = (PermPageCacheUtil) caches[0];
    }

    private static IPageCache findPageCache(TreeView allTree, TreeView[] targetTrees) {
        if (allTree != null) {
            return allTree.getView().getPageCache();
        }
        for (TreeView tree : targetTrees) {
            if (tree != null) {
                return tree.getView().getPageCache();
            }
        }
        // Throws when neither a full tree nor any target tree is present, because no page cache
        // can be reached.
        throw new IllegalArgumentException("no tree to reach the page cache");
    }

    /**
     * 注册目标树形框的展开事件
     */
    public void initListener() {
        for (TreeView tree : targetTrees) {
            if (tree != null) {
                tree.addTreeNodeQueryListener(this);
            }
        }
    }

    /**
     * 展开节点时显示其已分配的下级节点（按树形框当前显示的虚拟管理员），已显示过的不再加载
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        String shownAdminTypeId = pageCache.get(PGKEY_SHOWN_ADMINTYPE);
        // Expansions are ignored until showTargetTrees has recorded which admin type is shown.
        if (e.getNodeId() == null || shownAdminTypeId == null) {
            return;
        }
        Set<String> loaded = getLoadedNodeIds();
        // Set.add returns false for a node already loaded, which avoids adding its children twice.
        if (!loaded.add(e.getNodeId().toString())) {
            return;
        }
        // The expanded node is stored so that a later redraw of the same admin type re-adds its
        // children.
        pageCache.put(PGKEY_LOADED, JSON.toJSONString(loaded));
        // Children are added only to the tree that raised the event; the shared loaded list lets
        // the other trees get them on the next redraw.
        addChildren((TreeView) e.getSource(), new PermState(Long.parseLong(shownAdminTypeId)),
                e.getNodeId().toString());
    }

    /**
     * 加载策略中该虚拟管理员的功能权限：页面缓存中已有的（含未保存的修改）直接使用，
     * 本页删除过的虚拟管理员不再从数据库加载；然后显示到目标树形框
     */
    public void loadAdminSchemeFromDB(long adminSchemeId, long adminTypeId) {
        // Any cached state, even "{}", takes priority over the database, so unsaved edits survive
        // switching rows.
        if (pageCache.get(NODE_MAP + adminTypeId) == null) {
            PermState state = new PermState(adminTypeId);
            // A new scheme (id 0) or an admin type deleted on this page starts empty; saving the
            // empty state stops later loads from reading the database again.
            DynamicObject adminScheme = adminSchemeId == 0 || isDeletedAdminType(adminTypeId) ? null
                    : BusinessDataServiceHelper.loadSingle(adminSchemeId, "perm_adminscheme");
            if (adminScheme != null) {
                for (DynamicObject entryRow : adminScheme.getDynamicObjectCollection("entryentity")) {
                    // A scheme holds rows for several admin types; only the matching row's
                    // permission items are taken.
                    if (entryRow.getLong("admintype.id") != adminTypeId) {
                        continue;
                    }
                    for (DynamicObject permRow : entryRow.getDynamicObjectCollection("subentryentity")) {
                        state.addPermItem(permRow.getString("bizapp"), permRow.getString("entity"),
                                permRow.getString("permitem"));
                    }
                }
            }
            // Saved even when empty, so the cache key exists afterwards.
            state.save();
        }
        showTargetTrees(adminTypeId);
    }

    /**
     * 将完整功能权限树上勾选的节点（云、应用、业务对象或权限项）下的全部权限项加入已分配权限
     *
     * @param checkedNodeIds 要加入的节点id，为空时取完整功能权限树上勾选的节点
     */
    public void addFuncPermNode(List<String> checkedNodeIds) {
        List<String> nodeIds = checkedNodeIds != null ? checkedNodeIds : allTree.getTreeState().getCheckedNodeIds();
        // A LinkedHashSet removes items reached through overlapping checked nodes, such as a cloud
        // and one of its apps, and keeps their order.
        Set<String> permItemNodeIds = new LinkedHashSet<>();
        for (String nodeId : nodeIds) {
            permItemNodeIds.addAll(AllFuncPermTreeUtil.getPermItemNodeIds(nodeId));
        }
        for (Long adminTypeId : adminTypeIds) {
            PermState state = new PermState(adminTypeId);
            for (String permItemNodeId : permItemNodeIds) {
                // The item id splits into prefix, app id, entity number and permission item id;
                // the limit of 4 keeps any further separators inside the last part.
                String[] ids = permItemNodeId.split(AllFuncPermTreeUtil.SPLIT, 4);
                state.addPermItem(ids[1], ids[2], ids[3]);
            }
            state.save();
        }
        // Items are added to every listed admin type, but only the first is redrawn; the list must
        // not be empty, or get(0) throws.
        showTargetTrees(adminTypeIds.get(0));
    }

    /**
     * 从已分配权限中移除勾选的节点及其下级节点，没有下级的上级节点一并移除
     */
    public void removeFuncPermNode(List<Map<String, Object>> checkedNodes) {
        for (Long adminTypeId : adminTypeIds) {
            PermState state = new PermState(adminTypeId);
            for (Map<String, Object> node : checkedNodes) {
                // A node map without an "id" key becomes "null", which matches no node.
                state.remove(String.valueOf(node.get("id")));
            }
            state.save();
        }
        showTargetTrees(adminTypeIds.get(0));
    }

    /**
     * 当前虚拟管理员已选好的功能权限：appId、entityNumber、permItemId
     */
    public List<Map<String, String>> getCurPermData() {
        if (dimIds != null) {
            return getCurDimPermData();
        }
        List<Map<String, String>> permData = new ArrayList<>();
        Set<String> added = new HashSet<>();
        for (Long adminTypeId : adminTypeIds) {
            for (String nodeId : new PermState(adminTypeId).nodes.keySet()) {
                // Only permission-item nodes count, and the added set makes an item held by
                // several admin types appear once.
                if (nodeId.startsWith(AllFuncPermTreeUtil.ITEM + AllFuncPermTreeUtil.SPLIT) && added.add(nodeId)) {
                    String[] ids = nodeId.split(AllFuncPermTreeUtil.SPLIT, 4);
                    Map<String, String> item = new LinkedHashMap<>();
                    item.put("appId", ids[1]);
                    item.put("entityNumber", ids[2]);
                    item.put("permItemId", ids[3]);
                    permData.add(item);
                }
            }
        }
        return permData;
    }

    private boolean isDeletedAdminType(long adminTypeId) {
        String deleted = pageCache.get(PGKEY_DEL_ADMINTYPES);
        return deleted != null && JSON.parseArray(deleted, String.class).contains(String.valueOf(adminTypeId));
    }

    private Set<String> getLoadedNodeIds() {
        String loaded = pageCache.get(PGKEY_LOADED);
        // Insertion order is kept, so parents, expanded before their children, are redrawn first
        // in showTargetTrees.
        return loaded == null ? new LinkedHashSet<>() : new LinkedHashSet<>(JSON.parseArray(loaded, String.class));
    }

    /**
     * 在目标树形框中显示该虚拟管理员的已分配权限；仍是同一虚拟管理员时保留已展开的节点
     */
    private void showTargetTrees(long adminTypeId) {
        List<TreeView> trees = new ArrayList<>();
        for (TreeView tree : targetTrees) {
            if (tree != null) {
                trees.add(tree);
            }
        }
        if (trees.isEmpty()) {
            return;
        }
        PermState state = new PermState(adminTypeId);
        // Expanded nodes are kept only when the same admin type is redrawn; switching admin type
        // starts with only the root expanded.
        Set<String> loaded = String.valueOf(adminTypeId).equals(pageCache.get(PGKEY_SHOWN_ADMINTYPE))
                ? getLoadedNodeIds() : new LinkedHashSet<>();
        // The root is always treated as expanded, so its cloud nodes are shown.
        loaded.add(ROOT_NODE_ID);
        for (TreeView tree : trees) {
            tree.deleteAllNodes();
            TreeNode root = new TreeNode("", ROOT_NODE_ID, rootText);
            root.setIsOpened(true);
            tree.addNode(root);
            for (String nodeId : loaded) {
                // Loaded ids whose node has since been removed are skipped, though they stay in
                // the saved loaded list.
                if (ROOT_NODE_ID.equals(nodeId) || state.nodes.containsKey(nodeId)) {
                    addChildren(tree, state, nodeId);
                }
            }
        }
        pageCache.put(PGKEY_LOADED, JSON.toJSONString(loaded));
        pageCache.put(PGKEY_SHOWN_ADMINTYPE, String.valueOf(adminTypeId));
        pageCache.put(PGKEY_ROOT, ROOT_NODE_ID);
        String sysCloudNodeId = AllFuncPermTreeUtil.CLOUD + AllFuncPermTreeUtil.SPLIT + AllFuncPermTreeUtil.SYS_CLOUD_ID;
        // The system cloud key is present only while the system cloud node is among the assigned
        // nodes.
        if (state.nodes.containsKey(sysCloudNodeId)) {
            pageCache.put(PGKEY_SYS_CLOUD, sysCloudNodeId);
        } else {
            pageCache.remove(PGKEY_SYS_CLOUD);
        }
    }

    private void addChildren(TreeView tree, PermState state, String parentId) {
        // getChildIds returns a TreeSet, so siblings are ordered by id string; in the tests
        // cloud#83bfebc800000bac comes before cloud#C2.
        for (String nodeId : state.getChildIds(parentId)) {
            JSONObject node = state.nodes.getJSONObject(nodeId);
            tree.addNode(new TreeNode(parentId, nodeId,
                    AllFuncPermTreeUtil.getText(node.getString("name"), node.getString("number"), showNum)));
        }
    }

    /**
     * 一个虚拟管理员的已分配权限节点，读写页面缓存
     */
    private final class PermState {
        /**
         * A snapshot of one admin type's cache entries; changes are invisible to others until
         * save, and two snapshots of the same admin type overwrite each other on save.
         */
        private final long adminTypeId;
        private final JSONObject nodes;
        private final JSONObject parents;

        PermState(long adminTypeId) {
            this.adminTypeId = adminTypeId;
            String nodeText = pageCache.get(NODE_MAP + adminTypeId);
            String parentText = pageCache.get(PARENT_MAP + adminTypeId);
            this.nodes = nodeText == null ? new JSONObject() : JSON.parseObject(nodeText);
            this.parents = parentText == null ? new JSONObject() : JSON.parseObject(parentText);
        }

        void save() {
            pageCache.put(NODE_MAP + adminTypeId, nodes.toJSONString());
            pageCache.put(PARENT_MAP + adminTypeId, parents.toJSONString());
        }

        void addPermItem(String appId, String entityNumber, String permItemId) {
            // Each node on the item's path is written into both maps; adding an item twice
            // rewrites the same values.
            for (FuncPermNode node : AllFuncPermTreeUtil.getPath(appId, entityNumber, permItemId)) {
                JSONObject value = new JSONObject();
                value.put("name", node.name);
                value.put("number", node.number);
                nodes.put(node.id, value);
                // Cloud nodes are re-parented to the target root; every other node keeps the
                // parent given by the full tree.
                parents.put(node.id, node.id.startsWith(AllFuncPermTreeUtil.CLOUD + AllFuncPermTreeUtil.SPLIT)
                        ? ROOT_NODE_ID : node.parentId);
            }
        }

        /**
         * Scans every parent link on each call, and the pruning loop in remove calls it once per
         * node.
         */
        Set<String> getChildIds(String parentId) {
            Set<String> childIds = new TreeSet<>();
            for (String nodeId : parents.keySet()) {
                if (parentId.equals(parents.getString(nodeId))) {
                    childIds.add(nodeId);
                }
            }
            return childIds;
        }

        void remove(String nodeId) {
            Set<String> removed = new HashSet<>();
            for (String id : new ArrayList<>(nodes.keySet())) {
                // Walks up each node's parent chain until a node has no parent entry, removing the
                // node if the chain reaches nodeId. Removing root#FIRST therefore removes
                // everything, because every cloud's parent is the root.
                for (String cur = id; cur != null; cur = parents.getString(cur)) {
                    if (cur.equals(nodeId)) {
                        removed.add(id);
                        break;
                    }
                }
            }
            removeAll(removed);
            // 上级节点下已没有节点时一并移除
            boolean pruned = true;
            // Repeats because removing an empty entity can leave its app empty, and then its
            // cloud; item nodes are never pruned. For example, removing the only item under an
            // entity takes three passes to remove the entity, app and cloud.
            while (pruned) {
                Set<String> empty = new HashSet<>();
                for (String id : nodes.keySet()) {
                    if (!id.startsWith(AllFuncPermTreeUtil.ITEM + AllFuncPermTreeUtil.SPLIT) && getChildIds(id).isEmpty()) {
                        empty.add(id);
                    }
                }
                removeAll(empty);
                pruned = !empty.isEmpty();
            }
        }

        private void removeAll(Set<String> ids) {
            // Both maps are changed together so every node keeps its parent link.
            for (String id : ids) {
                nodes.remove(id);
                parents.remove(id);
            }
        }
    }

    /**
     * 目标树中各维度选定的功能权限，每项含 appId、entityNumber、permItemId
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, String>> getCurDimPermData() {
        List<Map<String, String>> permData = new ArrayList<>();
        for (String dimId : dimIds) {
            // Keys use the first target tree's key, the dimension type entity number and each
            // dimension id.
            String nodeIds = permPageCacheUtil.get(getCurPermCacheKey(targetTrees[0].getKey(), dimTypeEntityNum, dimId));
            if (StringUtils.isEmpty(nodeIds)) {
                continue;
            }
            // Items from all dimensions are concatenated without de-duplication, unlike
            // getCurPermData; each id is assumed to be a four-part permission-item id.
            for (String nodeId : (List<String>) SerializationUtils.fromJsonString(nodeIds, List.class)) {
                String[] parts = nodeId.split(AllFuncPermTreeUtil.SPLIT, 4);
                Map<String, String> perm = new HashMap<>(4);
                perm.put("appId", parts[1]);
                perm.put("entityNumber", parts[2]);
                perm.put("permItemId", parts[3]);
                permData.add(perm);
            }
        }
        return permData;
    }

    /**
     * 某维度在目标树中选定节点的页面缓存键
     */
    public static String getCurPermCacheKey(String targetTreeKey, String dimTypeEntityNum, String dimId) {
        // For example, ("t", "bos_org", "100") gives "t$bos_org$100".
        return targetTreeKey + "$" + dimTypeEntityNum + "$" + dimId;
    }

    /**
     * 是否权限项节点（item#应用id#业务对象编码#权限项id）
     */
    public static boolean isPermItemNode(String nodeId) {
        // Without a limit, split must yield exactly four parts, so an id with extra separators
        // fails; ROLE_VIEW in the tests passes.
        return nodeId != null && nodeId.startsWith(AllFuncPermTreeUtil.ITEM + AllFuncPermTreeUtil.SPLIT)
                && nodeId.split(AllFuncPermTreeUtil.SPLIT).length == 4;
    }
}
