package kd.bos.permission.formplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.util.StringUtils;

/**
 * 通用角色分配用户：记录界面上可能变化的用户（左侧为用户）或维度（左侧为维度），
 * 保存任务（RoleAssignUserTask）只重写这些用户或维度的分配。
 */
public class RoleAssignUserPlugin extends AbstractFormPlugin {

    private static final String MAY_CHANGED_USERID = "mayChangedUserId";
    private static final String MAY_CHANGED_DIMID = "mayChangedDimId";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject row = changeData.getDataEntity();
        // 表头（角色）变化不记录
        if (row == getModel().getDataEntity()) {
            return;
        }
        Object dimObjInLeftParam = getView().getFormShowParameter().getCustomParam("dimObjInLeft");
        boolean dimObjInLeft = Boolean.parseBoolean(String.valueOf(dimObjInLeftParam));
        String dimFieldKey = getView().getFormShowParameter().getCustomParam("dimFieldKey");
        String leftKey = dimObjInLeft ? (dimFieldKey == null ? "org_number" : dimFieldKey) : "user";
        String cacheKey = dimObjInLeft ? MAY_CHANGED_DIMID : MAY_CHANGED_USERID;
        Set<String> ids = getIdSet(getView(), cacheKey);
        if (ids == null) {
            ids = new HashSet<>();
        }
        if (leftKey.equals(e.getProperty().getName())) {
            // 左侧行的用户或维度变了：原来的与新的都要重写
            addId(ids, changeData.getOldValue());
            addId(ids, changeData.getNewValue());
        } else {
            // 左侧行的其他字段，或其下级分录的行（属于左侧的当前行）
            addId(ids, row.containsProperty(leftKey) ? row.get(leftKey) : getModel().getValue(leftKey));
        }
        getPageCache().put(cacheKey, SerializationUtils.toJsonString(ids));
    }

    private static void addId(Set<String> ids, Object value) {
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (id != null) {
            ids.add(id.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static Set<String> getIdSet(IFormView view, String cacheKey) {
        String ids = view == null ? null : view.getPageCache().get(cacheKey);
        return StringUtils.isEmpty(ids) ? null : new HashSet<>(SerializationUtils.fromJsonString(ids, Set.class));
    }

    /**
     * 页面上可能变化的用户id（左侧为用户），没有时为null
     */
    public static Set<String> getMayChangedUserId(String pageId) {
        return getIdSet(SessionManager.getCurrent().getViewNoPlugin(pageId), MAY_CHANGED_USERID);
    }

    /**
     * 页面上可能变化的维度id（左侧为维度），没有时为null
     */
    public static Set<String> getMayChangedDimId(String pageId) {
        return getIdSet(SessionManager.getCurrent().getViewNoPlugin(pageId), MAY_CHANGED_DIMID);
    }

    /**
     * 保存后清除页面缓存中可能变化的维度（dimObjInLeft为true）或用户
     */
    public static void clearMayChangedDimOrUserIdSetPageCache(String pageId, boolean dimObjInLeft) {
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (view != null) {
            IPageCache pageCache = view.getPageCache();
            pageCache.remove(dimObjInLeft ? MAY_CHANGED_DIMID : MAY_CHANGED_USERID);
        }
    }
}
