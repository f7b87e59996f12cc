package kd.bos.permission.formplugin.plugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.util.StringUtils;

/**
 * 用户分配通用角色：记录界面上可能变化的维度行（维度分录 list_org 及其角色分录 list_role），
 * 保存任务（UserAssignRoleTask）只重写这些维度上的角色。
 */
public class UserAssignRolePlugin extends AbstractFormPlugin {

    private static final String MAY_CHANGED_DIMID = "mayChangedDimId";
    private static final String ENTRY_ORG = "list_org";
    private static final String[] DIM_FIELDS = {"org_number", "dim_num"};

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject row = changeData.getDataEntity();
        // 表头（用户、用户组）变化不记录
        if (row == getModel().getDataEntity()) {
            return;
        }
        String pageId = getView().getPageId();
        Set<String> ids = getMayChangedDimId(1, pageId);
        if (ids == null) {
            ids = new HashSet<>();
        }
        String key = e.getProperty().getName();
        if (DIM_FIELDS[0].equals(key) || DIM_FIELDS[1].equals(key)) {
            // 维度变了：原来的与新的都要重写
            addId(ids, changeData.getOldValue());
            addId(ids, changeData.getNewValue());
        } else {
            // 维度行的其他字段，或其角色分录的行（属于维度分录的当前行）
            DynamicObject dimRow = dimOf(row) != null ? row
                : getModel().getEntryRowEntity(ENTRY_ORG, getModel().getEntryCurrentRowIndex(ENTRY_ORG));
            addId(ids, dimRow == null ? null : dimOf(dimRow));
        }
        Map<String, String> cache = CacheMrg.getCache(CacheMrg.getType4UserRoleDim());
        cache.put(MAY_CHANGED_DIMID + "_" + pageId, SerializationUtils.toJsonString(ids));
        CacheMrg.putCache(CacheMrg.getType4UserRoleDim(), cache);
    }

    private static Object dimOf(DynamicObject row) {
        for (String field : DIM_FIELDS) {
            if (row.get(field) != null) {
                return row.get(field);
            }
        }
        return null;
    }

    private static void addId(Set<String> ids, Object value) {
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (id != null) {
            ids.add(id.toString());
        }
    }

    /**
     * 页面上可能变化的维度id，没有时为null
     *
     * @param type 分配页签，1为通用角色
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getMayChangedDimId(int type, String pageId) {
        String ids = CacheMrg.getCache(CacheMrg.getType4UserRoleDim()).get(MAY_CHANGED_DIMID + "_" + pageId);
        return StringUtils.isEmpty(ids) ? null : new HashSet<>(SerializationUtils.fromJsonString(ids, Set.class));
    }
}
