/*
 * Tracks, for one role's assignment form, which left-side ids may have been edited or deleted, so
 * a later save rewrites only those. The left side holds users, or dimension members when the
 * dimObjInLeft custom parameter is true. A header change resets the tracked set and reloads the
 * role's stored rows from t_perm_userrole. Entry edits and row deletions add ids to a page-cache
 * entry. The static methods find the page's view through the session by page id, so the page cache
 * is the state the form shares with its save step.
 */
package kd.bos.permission.formplugin;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.permission.formplugin.util.AssignFormUtil;

/**
 * 通用角色分配用户：显示角色已保存的分配，记录界面上可能变化（含删除行）的用户（左侧为用户）或维度（左侧为维度），
 * 保存任务（RoleAssignUserTask）只重写这些用户或维度的分配。
 */
public class RoleAssignUserPlugin extends AbstractFormPlugin {

    /**
     * Only one of these two keys is written at a time, chosen by dimObjInLeft. A reader must use
     * the getter that matches the same flag.
     */
    private static final String MAY_CHANGED_USERID = "mayChangedUserId";
    private static final String MAY_CHANGED_DIMID = "mayChangedDimId";

    @Override
    public void afterCreateNewData(EventObject e) {
        AssignFormUtil.setFromParam(getView(), "role_number", "roleId");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData changeData = AssignFormUtil.entryChange(getModel(), e);
        boolean dimObjInLeft = dimObjInLeft();
        String dimKey = dimKey();
        String leftKey = dimObjInLeft ? dimKey : "user";
        // 表头（角色）变化不记录，忘记原角色记录的用户或维度，显示角色已保存的分配
        if (changeData == null) {
            getPageCache().remove(dimObjInLeft ? MAY_CHANGED_DIMID : MAY_CHANGED_USERID);
            // The first two columns follow the left/right orientation, and order by 1, 2 groups
            // the rows by left id and then by right id.
            String sql = "select " + (dimObjInLeft ? "forgid, fuserid" : "fuserid, forgid")
                + ", fisincludesuborg, fstarttime, fendtime from t_perm_userrole where froleid = ? and fdimtype = ? order by 1, 2";
            AssignFormUtil.showStored(getView(), "role_number", "curCtrlTypeEntNum", sql,
                dimObjInLeft ? "orglist" : "userlist", dimObjInLeft ? "userlist" : "orglist", leftKey,
                dimObjInLeft ? "user" : dimKey, dimObjInLeft ? "includesub" : "org_includesuborg", "starttime", "endtime");
            return;
        }
        if (leftKey.equals(e.getProperty().getName())) {
            // 左侧行的用户或维度变了：原来的与新的都要重写
            addIds(changeData.getOldValue(), changeData.getNewValue());
        } else {
            // Any other field, including a field of a sub-entry row, marks only the left id that
            // the row belongs to.
            addRowId(changeData.getDataEntity());
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Each row is recorded before it disappears, so its stored assignments are still rewritten
        // even though the row is gone at save time.
        for (DynamicObject row : AssignFormUtil.deletedRows(getModel(), e)) {
            addRowId(row);
        }
    }

    /**
     * 左侧行的用户或维度；其他分录的行（下级分录）属于左侧的当前行
     */
    private void addRowId(DynamicObject row) {
        String leftKey = dimObjInLeft() ? dimKey() : "user";
        // A sub-entry row has no left key. In that case the value is read from the model without a
        // row index, which is the left entry's current row.
        addIds(row.containsProperty(leftKey) ? row.get(leftKey) : getModel().getValue(leftKey));
    }

    private boolean dimObjInLeft() {
        Object dimObjInLeftParam = getView().getFormShowParameter().getCustomParam("dimObjInLeft");
        // A missing parameter becomes the string "null", which parses as false, so the
        // user-on-left layout is the default.
        return Boolean.parseBoolean(String.valueOf(dimObjInLeftParam));
    }

    private String dimKey() {
        String dimFieldKey = getView().getFormShowParameter().getCustomParam("dimFieldKey");
        // Falls back to org_number when the show parameter names no dimension field.
        return dimFieldKey == null ? "org_number" : dimFieldKey;
    }

    private void addIds(Object... values) {
        String cacheKey = dimObjInLeft() ? MAY_CHANGED_DIMID : MAY_CHANGED_USERID;
        // The cached id string is merged with the new values and put back under the key for the
        // current orientation.
        getPageCache().put(cacheKey, AssignFormUtil.addIds(getPageCache().get(cacheKey), values));
    }

    private static Set<String> getIdSet(IFormView view, String cacheKey) {
        // Returns null when the session has no view for the page id.
        return view == null ? null : AssignFormUtil.toSet(view.getPageCache().get(cacheKey));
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
            // Only the key for the given orientation is removed; the other key, if present, stays.
            pageCache.remove(dimObjInLeft ? MAY_CHANGED_DIMID : MAY_CHANGED_USERID);
        }
    }
}
