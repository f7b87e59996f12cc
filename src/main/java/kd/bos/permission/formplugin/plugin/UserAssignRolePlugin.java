/*
 * Tracks which dimension rows of a general-role assignment may have changed, so the save step
 * rewrites only those dimensions. A header change clears this page's entry in the CacheMrg
 * user-role-dimension cache and reloads the stored rows into list_org and its child entry
 * list_role. Editing a dimension field records both the old and the new dimension. Other edits and
 * row deletions record the affected row's dimension, or the current list_org row's dimension for a
 * role row. showStored is protected so that a subclass can supply its own query and header field.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.util.AssignFormUtil;

/**
 * 用户分配通用角色：显示用户已保存的角色，记录界面上可能变化（含删除）的维度行（维度分录 list_org 及其角色分录 list_role），
 * 保存任务（UserAssignRoleTask）只重写这些维度上的角色。
 */
public class UserAssignRolePlugin extends AbstractFormPlugin {

    private static final String MAY_CHANGED_DIMID = "mayChangedDimId";
    private static final String ENTRY_ORG = "list_org";
    /**
     * A dimension row carries its value in one of these two fields, and dimOf checks them in this
     * order.
     */
    private static final String[] DIM_FIELDS = {"org_number", "dim_num"};

    @Override
    public void afterCreateNewData(EventObject e) {
        AssignFormUtil.setFromParam(getView(), "user", "paramUserId");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData changeData = AssignFormUtil.entryChange(getModel(), e);
        // 表头（用户、用户组）变化不记录，忘记原表头记录的维度，显示其已保存的分配
        if (changeData == null) {
            CacheMrg.clearCache(CacheMrg.getType4UserRoleDim(), MAY_CHANGED_DIMID + "_" + getView().getPageId());
            showStored(AssignFormUtil.dimField(getView()));
            return;
        }
        DynamicObject row = changeData.getDataEntity();
        String key = e.getProperty().getName();
        if (DIM_FIELDS[0].equals(key) || DIM_FIELDS[1].equals(key)) {
            // 维度变了：原来的与新的都要重写
            addIds(changeData.getOldValue(), changeData.getNewValue());
        } else {
            addRowId(row);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        for (DynamicObject row : AssignFormUtil.deletedRows(getModel(), e)) {
            addRowId(row);
        }
    }

    /**
     * 维度行的维度；角色分录的行属于维度分录的当前行
     */
    private void addRowId(DynamicObject row) {
        // A row with no value in either field is treated as a list_role row and mapped to the
        // current list_org row. A dimension row with both fields empty takes the same fallback.
        DynamicObject dimRow = dimOf(row) != null ? row
            : getModel().getEntryRowEntity(ENTRY_ORG, getModel().getEntryCurrentRowIndex(ENTRY_ORG));
        // When there is no current dimension row, null is passed to addIds.
        addIds(dimRow == null ? null : dimOf(dimRow));
    }

    /**
     * 显示用户在当前维度类型下已保存的角色
     */
    protected void showStored(String dimField) {
        // The columns forgid, froleid and the three flag columns line up with the dimension field,
        // role_number, includesub, starttime and endtime. Rows are ordered by dimension and then
        // by role.
        AssignFormUtil.showStored(getView(), "user", "curCtrlTypeEntityNum", "select forgid, froleid, fisincludesuborg,"
            + " fstarttime, fendtime from t_perm_userrole where fuserid = ? and fdimtype = ? order by forgid, froleid",
            ENTRY_ORG, "list_role", dimField, "role_number", "includesub", "starttime", "endtime");
    }

    private void addIds(Object... values) {
        String key = MAY_CHANGED_DIMID + "_" + getView().getPageId();
        Map<String, String> cache = CacheMrg.getCache(CacheMrg.getType4UserRoleDim());
        // Read-modify-write of the whole map for this cache type, under the key that includes the
        // page id.
        cache.put(key, AssignFormUtil.addIds(cache.get(key), values));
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

    /**
     * 页面上可能变化的维度id，没有时为null
     *
     * @param type 分配页签，1为通用角色
     */
    public static Set<String> getMayChangedDimId(int type, String pageId) {
        // Reads the same page-suffixed key that addIds writes.
        return AssignFormUtil.toSet(CacheMrg.getCache(CacheMrg.getType4UserRoleDim()).get(MAY_CHANGED_DIMID + "_" + pageId));
    }
}
