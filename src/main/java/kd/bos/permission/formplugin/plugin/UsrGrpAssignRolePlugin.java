/*
 * Reuses the user-role change tracking for user groups, replacing only the header field, the
 * dimension-type defaults and the stored-row query against t_perm_usrgrprole.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.permission.formplugin.util.AssignFormUtil;

/**
 * 用户组分配通用角色：显示用户组已保存的角色，与用户分配通用角色一样记录可能变化的维度行，
 * 保存任务（UsrGrpAssignRoleTask）只重写这些维度上的角色。
 */
public class UsrGrpAssignRolePlugin extends UserAssignRolePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        // 用户组管理页面只传用户组id：按组织维度
        if (showParameter.getCustomParam("curCtrlTypeEntityNum") == null) {
            // The organization dimension is filled in before setFromParam sets the header, so the
            // reload that follows has a dimension type to query with.
            showParameter.setCustomParam("curCtrlType", "DIM_ORG");
            showParameter.setCustomParam("curCtrlTypeEntityNum", "bos_org");
            showParameter.setCustomParam("curCtrlTypeName", ResManager.loadKDString("组织", "UsrGrpAssignRolePlugin_0", "bos-permission-formplugin", new Object[0]));
            showParameter.setCustomParam("isOrgDimType", Boolean.TRUE);
        }
        AssignFormUtil.setFromParam(getView(), "usrgrp", "usrgrpid");
    }

    @Override
    protected void showStored(String dimField) {
        // Only three columns are selected, so only the dimension, role_number and includesub are
        // filled; starttime and endtime stay empty.
        AssignFormUtil.showStored(getView(), "usrgrp", "curCtrlTypeEntityNum", "select fdimid, froleid, fincludesub"
            + " from t_perm_usrgrprole where fusrgrpid = ? and fdimtype = ? order by fdimid, froleid",
            "list_org", "list_role", dimField, "role_number", "includesub");
    }

    /**
     * 页面上可能变化的维度id，没有时为null
     */
    public static Set<String> getMayChangedDimId(String pageId) {
        // Passes 1, the general-role tab, to the inherited getter.
        return getMayChangedDimId(1, pageId);
    }
}
