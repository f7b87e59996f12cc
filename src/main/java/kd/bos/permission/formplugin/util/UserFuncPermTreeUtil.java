package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;

/**
 * 用户功能权限树：左树为全部功能权限，目标树为按维度选定的功能权限（如禁用权限）。
 * 每个维度选定的权限节点记在页面缓存中，键为“目标树标识$维度类型$维度id”，值为节点id的JSON数组；
 * 权限项节点的id为“应用id|实体编码|权限项id”。
 */
public class UserFuncPermTreeUtil {

    private static final String SEPARATOR = "|";

    private final TreeView[] targetTrees;
    private final Set<String> dimIds;
    private final String dimTypeEntityNum;
    private final PermPageCacheUtil permPageCacheUtil;

    /**
     * @param allFuncPermTree 全部功能权限树
     * @param targetTrees 目标树，第一棵的选定节点按维度记在页面缓存中
     * @param dimIds 维度id
     * @param appNum 应用编码
     * @param dimTypeEntityNum 维度类型实体编码
     * @param userId 用户id（-1表示不限定用户）
     * @param isDisFun 是否禁用权限
     * @param caches {页面缓存（PermPageCacheUtil）, 节点id与名称的映射}
     */
    public UserFuncPermTreeUtil(TreeView allFuncPermTree, TreeView[] targetTrees, Set<String> dimIds, String appNum,
        String dimTypeEntityNum, Long userId, boolean isDisFun, Object[] caches) {
        this.targetTrees = targetTrees;
        this.dimIds = dimIds;
        this.dimTypeEntityNum = dimTypeEntityNum;
        this.permPageCacheUtil = (PermPageCacheUtil) caches[0];
    }

    /**
     * 目标树中各维度选定的功能权限，每项含 appId、entityNumber、permItemId
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> getCurPermData() {
        List<Map<String, String>> permData = new ArrayList<>();
        for (String dimId : dimIds) {
            String nodeIds = permPageCacheUtil.get(getCurPermCacheKey(targetTrees[0].getKey(), dimTypeEntityNum, dimId));
            if (StringUtils.isEmpty(nodeIds)) {
                continue;
            }
            for (String nodeId : (List<String>) SerializationUtils.fromJsonString(nodeIds, List.class)) {
                String[] parts = nodeId.split("\\" + SEPARATOR);
                Map<String, String> perm = new HashMap<>(4);
                perm.put("appId", parts[0]);
                perm.put("entityNumber", parts[1]);
                perm.put("permItemId", parts[2]);
                permData.add(perm);
            }
        }
        return permData;
    }

    /**
     * 某维度在目标树中选定节点的页面缓存键
     */
    public static String getCurPermCacheKey(String targetTreeKey, String dimTypeEntityNum, String dimId) {
        return targetTreeKey + "$" + dimTypeEntityNum + "$" + dimId;
    }

    /**
     * 是否权限项节点（应用id|实体编码|权限项id）
     */
    public static boolean isPermItemNode(String nodeId) {
        return nodeId != null && nodeId.split("\\" + SEPARATOR).length == 3;
    }
}
