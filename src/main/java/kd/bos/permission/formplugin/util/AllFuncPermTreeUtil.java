/*
 * Builds and lazily expands a function-permission tree in a TreeView. Clouds and apps are read
 * from the meta database; business objects and permission items come from the permission database.
 * initTree adds the root with its clouds and seeds a page-cached JSON set of loaded node ids, and
 * queryTreeNodeChildren adds an expanded node's children only the first time. Node ids encode
 * their level and keys, so getChildren decides what to load by splitting the id on '#'. The static
 * helpers build item node ids, resolve item names and walk subtrees or paths for other code in
 * this package.
 */
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 完整功能权限树（无权限标记）：云、应用、业务对象、权限项。
 * 根节点下先只加载云，其余节点在展开时逐级加载；页面缓存 isShowNum 为 true 时节点显示编码。
 * 节点id：cloud#云id、app#应用id、entity#应用id#业务对象编码、item#应用id#业务对象编码#权限项id。
 */
public class AllFuncPermTreeUtil implements TreeNodeQueryListener {

    static final String SPLIT = "#";
    static final String CLOUD = "cloud";
    static final String APP = "app";
    static final String ENTITY = "entity";
    static final String ITEM = "item";
    /** 系统服务云 */
    static final String SYS_CLOUD_ID = "83bfebc800000bac";
    static final String PGKEY_SHOW_NUM = "isShowNum";
    private static final String ROOT_NODE_ID = "root#ALL";
    private static final String PGKEY_ROOT = "allFuncPermTree_rootNodeId";
    private static final String PGKEY_SYS_CLOUD = "allFuncPermTree_sysCloudNodeId";
    private static final String PGKEY_LOADED = "allFuncPermTree_loadedNodeIds";

    /**
     * Each name query left-joins the localized table on the current language. A missing
     * translation therefore gives a null name, and getText falls back to the number, which is null
     * for clouds.
     */
    private static final String SQL_CLOUD = "SELECT c.fid, l.fname FROM t_meta_bizcloud c"
            + " LEFT JOIN t_meta_bizcloud_l l ON l.fid = c.fid AND l.flocaleid = ?"
            + " WHERE c.fvisible = '1' ORDER BY c.fseq";
    /**
     * Has no WHERE clause, so each caller appends its own filter and ordering.
     */
    private static final String SQL_APP = "SELECT a.fid, a.fnumber, l.fname, a.fbizcloudid FROM t_meta_bizapp a"
            + " LEFT JOIN t_meta_bizapp_l l ON l.fid = a.fid AND l.flocaleid = ?";
    private static final String SQL_ENTITY = "SELECT DISTINCT fbizobjid FROM t_perm_bizobjapp"
            + " WHERE fbizappid = ? ORDER BY fbizobjid";
    private static final String SQL_ENTITY_NAME = "SELECT l.fname FROM t_meta_formdesign d"
            + " INNER JOIN t_meta_formdesign_l l ON l.fid = d.fid AND l.flocaleid = ? WHERE d.fnumber = ?";
    private static final String SQL_PERMITEM = "SELECT DISTINCT fpermitemid FROM t_perm_functionperm"
            + " WHERE fentitytypeid = ? ORDER BY fpermitemid";

    private final TreeView tree;
    private final IPageCache pageCache;
    /**
     * Fixed when the helper is built; a later change to isShowNum does not affect an existing
     * helper.
     */
    private final boolean showNum;
    private final boolean withPermItem;

    /**
     * @param tree 树形框
     * @param pageCache 页面缓存，为空时取树形框所在页面的缓存
     * @param showNum 是否显示编码，为空时取页面缓存 isShowNum
     * @param withPermItem 是否加载到权限项，否则只到业务对象
     */
    public AllFuncPermTreeUtil(TreeView tree, IPageCache pageCache, Boolean showNum, boolean withPermItem) {
        this.tree = tree;
        // Defaulting to the tree's own page cache keeps the load state per page. Because the
        // fields hold no node data, a new helper created per event sees the same state.
        this.pageCache = pageCache != null ? pageCache : tree.getView().getPageCache();
        this.showNum = showNum != null ? showNum : Boolean.parseBoolean(this.pageCache.get(PGKEY_SHOW_NUM));
        this.withPermItem = withPermItem;
    }

    /**
     * 注册树形框展开事件
     */
    public void initListener() {
        tree.addTreeNodeQueryListener(this);
    }

    /**
     * 重建树：根节点及其下的云节点，缓存根节点id与系统服务云节点id
     */
    public void initTree(boolean openRoot) {
        tree.deleteAllNodes();
        TreeNode root = new TreeNode("", ROOT_NODE_ID,
                ResManager.loadKDString("全部", "AllFuncPermTreeUtil_0", "bos-permission-formplugin"));
        root.setIsOpened(openRoot);
        // Cleared before the loop, so the key exists only when the listed clouds include that
        // cloud id.
        pageCache.remove(PGKEY_SYS_CLOUD);
        // The clouds are fetched eagerly and attached to the root before it is added, so the cloud
        // level needs no expand event.
        for (FuncPermNode cloud : getChildren(ROOT_NODE_ID, withPermItem)) {
            root.addChild(cloud.toTreeNode(showNum));
            if (cloud.id.equals(CLOUD + SPLIT + SYS_CLOUD_ID)) {
                pageCache.put(PGKEY_SYS_CLOUD, cloud.id);
            }
        }
        tree.addNode(root);
        pageCache.put(PGKEY_ROOT, ROOT_NODE_ID);
        Set<String> loaded = new LinkedHashSet<>();
        loaded.add(ROOT_NODE_ID);
        // Resetting the loaded set to just the root lets each cloud load its apps again after a
        // rebuild.
        pageCache.put(PGKEY_LOADED, JSON.toJSONString(loaded));
    }

    /**
     * 展开节点时加载其下级节点，已加载过的节点不再加载
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        if (e.getNodeId() == null) {
            return;
        }
        String nodeId = e.getNodeId().toString();
        String loadedText = pageCache.get(PGKEY_LOADED);
        Set<String> loaded = loadedText == null ? new LinkedHashSet<>()
                : new LinkedHashSet<>(JSON.parseArray(loadedText, String.class));
        // add returns false for an id that is already loaded, which prevents duplicate children on
        // a second expand. The set is saved before the queries run.
        if (!loaded.add(nodeId)) {
            return;
        }
        pageCache.put(PGKEY_LOADED, JSON.toJSONString(loaded));
        for (FuncPermNode child : getChildren(nodeId, withPermItem)) {
            tree.addNode(child.toTreeNode(showNum));
        }
    }

    /**
     * 下级节点：根下为云，云下为应用，应用下为业务对象，业务对象下为权限项
     */
    static List<FuncPermNode> getChildren(String nodeId, boolean withPermItem) {
        // The first part of the id picks the level. For example, entity#a#e splits to [entity, a,
        // e], so items are queried by e and their ids are built from a and e.
        String[] ids = nodeId.split(SPLIT);
        // The language enum's name serves as the locale id in the localized-name joins.
        String lang = RequestContext.get().getLang().name();
        List<FuncPermNode> children = new ArrayList<>();
        if ("root".equals(ids[0])) {
            DB.query(DBRoute.meta, SQL_CLOUD, new Object[] { lang }, rs -> {
                while (rs.next()) {
                    children.add(new FuncPermNode(CLOUD + SPLIT + rs.getString(1), nodeId, rs.getString(2), null));
                }
                return null;
            });
        } else if (CLOUD.equals(ids[0])) {
            String sql = SQL_APP + " WHERE a.fbizcloudid = ? AND a.fvisible = '1' ORDER BY a.fnumber";
            DB.query(DBRoute.meta, sql, new Object[] { lang, ids[1] }, rs -> {
                while (rs.next()) {
                    children.add(new FuncPermNode(APP + SPLIT + rs.getString(1), nodeId, rs.getString(3),
                            rs.getString(2)));
                }
                return null;
            });
        } else if (APP.equals(ids[0])) {
            // Business object numbers come from the permission route, and each name needs a
            // separate meta query.
            for (String number : queryStrings(DBRoute.permission, SQL_ENTITY, ids[1])) {
                children.add(new FuncPermNode(ENTITY + SPLIT + ids[1] + SPLIT + number, nodeId,
                        getEntityName(number, lang), number));
            }
        } else if (ENTITY.equals(ids[0]) && withPermItem) {
            for (String permItemId : queryStrings(DBRoute.permission, SQL_PERMITEM, ids[2])) {
                children.add(getPermItemNode(ids[1], ids[2], permItemId));
            }
        }
        return children;
    }

    /**
     * 节点下的全部权限项节点id（节点本身是权限项时即其自身）
     */
    static List<String> getPermItemNodeIds(String nodeId) {
        // Recurses through getChildren with items always included, querying at every level. An app
        // node yields the items of all its business objects, and the root id yields the items
        // under every visible cloud.
        List<String> itemIds = new ArrayList<>();
        if (nodeId.startsWith(ITEM + SPLIT)) {
            itemIds.add(nodeId);
            return itemIds;
        }
        for (FuncPermNode child : getChildren(nodeId, true)) {
            itemIds.addAll(getPermItemNodeIds(child.id));
        }
        return itemIds;
    }

    /**
     * 权限项及其上级节点：云、应用、业务对象、权限项；应用不存在时为空
     */
    static List<FuncPermNode> getPath(String appId, String entityNumber, String permItemId) {
        String lang = RequestContext.get().getLang().name();
        List<FuncPermNode> path = new ArrayList<>(4);
        // The row is read as cloud id, app number and app name, in that order.
        String[] app = DB.query(DBRoute.meta, SQL_APP + " WHERE a.fid = ?", new Object[] { lang, appId },
                rs -> rs.next() ? new String[] { rs.getString(4), rs.getString(2), rs.getString(3) } : null);
        if (app == null) {
            return path;
        }
        String cloudNodeId = CLOUD + SPLIT + app[0];
        // The cloud name has its own query, so a cloud without a translation gets a null name.
        String cloudName = DB.query(DBRoute.meta,
                "SELECT fname FROM t_meta_bizcloud_l WHERE fid = ? AND flocaleid = ?", new Object[] { app[0], lang },
                rs -> rs.next() ? rs.getString(1) : null);
        path.add(new FuncPermNode(cloudNodeId, ROOT_NODE_ID, cloudName, null));
        String appNodeId = APP + SPLIT + appId;
        path.add(new FuncPermNode(appNodeId, cloudNodeId, app[2], app[1]));
        String entityNodeId = ENTITY + SPLIT + appId + SPLIT + entityNumber;
        path.add(new FuncPermNode(entityNodeId, appNodeId, getEntityName(entityNumber, lang), entityNumber));
        path.add(getPermItemNode(appId, entityNumber, permItemId));
        return path;
    }

    /**
     * 权限项节点id：item#应用id#业务对象编码#权限项id
     */
    public static String getPermItemNodeId(String appId, String entityNumber, String permItemId) {
        return ITEM + SPLIT + appId + SPLIT + entityNumber + SPLIT + permItemId;
    }

    /**
     * 权限项节点的文本：权限项名称
     */
    public static String getPermItemText(String nodeId) {
        // A limit of 4 keeps any '#' inside the item id as part of ids[3].
        String[] ids = nodeId.split(SPLIT, 4);
        FuncPermNode node = getPermItemNode(ids[1], ids[2], ids[3]);
        // The text is always the name alone, whatever isShowNum says. When no item record loads,
        // the item id itself is shown.
        return getText(node.name, node.number, false);
    }

    private static List<String> queryStrings(DBRoute route, String sql, String param) {
        return DB.query(route, sql, new Object[] { param }, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        });
    }

    private static String getEntityName(String entityNumber, String lang) {
        return DB.query(DBRoute.meta, SQL_ENTITY_NAME, new Object[] { lang, entityNumber },
                rs -> rs.next() ? rs.getString(1) : null);
    }

    private static FuncPermNode getPermItemNode(String appId, String entityNumber, String permItemId) {
        // When no record loads, the name is null and the item id takes the place of the number.
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle(permItemId, "perm_permitem");
        return new FuncPermNode(getPermItemNodeId(appId, entityNumber, permItemId),
                ENTITY + SPLIT + appId + SPLIT + entityNumber, permItem == null ? null : permItem.getString("name"),
                permItem == null ? permItemId : permItem.getString("number"));
    }

    /**
     * 节点文本：名称，显示编码时为 名称(编码)
     */
    static String getText(String name, String number, boolean showNum) {
        // A null or empty name falls back to the number, so (null, "save") gives "save". With
        // showNum true, ("Save", "save") gives "Save(save)".
        if (name == null || name.isEmpty()) {
            return number;
        }
        return showNum && number != null && !number.isEmpty() ? name + "(" + number + ")" : name;
    }

    /**
     * 功能权限树节点
     */
    static final class FuncPermNode {
        final String id;
        final String parentId;
        final String name;
        final String number;

        FuncPermNode(String id, String parentId, String name, String number) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
            this.number = number;
        }

        TreeNode toTreeNode(boolean showNum) {
            // parentId attaches the node under its parent in the TreeView; the root itself uses an
            // empty parent id.
            return new TreeNode(parentId, id, getText(name, number, showNum));
        }
    }
}
