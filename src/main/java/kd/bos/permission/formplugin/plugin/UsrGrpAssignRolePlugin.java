package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.Set;

import kd.bos.permission.formplugin.util.AssignFormUtil;

/**
 * 用户组分配通用角色：显示用户组已保存的角色，与用户分配通用角色一样记录可能变化的维度行，
 * 保存任务（UsrGrpAssignRoleTask）只重写这些维度上的角色。
 */
public class UsrGrpAssignRolePlugin extends UserAssignRolePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        AssignFormUtil.setFromParam(getView(), "usrgrp", "usrgrpid");
    }

    @Override
    protected void showStored(String dimField) {
        AssignFormUtil.showStored(getView(), "usrgrp", "curCtrlTypeEntityNum", "select fdimid, froleid, fincludesub"
            + " from t_perm_usrgrprole where fusrgrpid = ? and fdimtype = ? order by fdimid, froleid",
            "list_org", "list_role", dimField, "role_number", "includesub");
    }

    /**
     * 页面上可能变化的维度id，没有时为null
     */
    public static Set<String> getMayChangedDimId(String pageId) {
        return getMayChangedDimId(1, pageId);
    }
}
