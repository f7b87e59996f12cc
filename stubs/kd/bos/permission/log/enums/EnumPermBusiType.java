// Stand-in of the platform's kd.bos.permission.log.enums.EnumPermBusiType: the business types of
// permission-log entries.
package kd.bos.permission.log.enums;

public enum EnumPermBusiType {
    COMMON_ROLE_ASSIGNORGUSER("common_role_assignorguser", "通用角色分配组织用户"),
    COMMON_ROLE_ASSIGNUSERORG("common_role_assignuserorg", "通用角色分配用户组织"),
    USERDIRECT_DISFUN_SAVE("userdirect_disfun_save", "用户直接禁用权限保存"),
    USERASSIGNROLE_SAVE("userassignrole_save", "用户分配通用角色保存"),
    USERGROUP_ASSIGNCOMMROLE("usergroup_assigncommrole", "用户组分配通用角色");

    private final String busiType;
    private final String busiTypeDesc;

    EnumPermBusiType(String busiType, String busiTypeDesc) {
        this.busiType = busiType;
        this.busiTypeDesc = busiTypeDesc;
    }

    public String getBusiType() {
        return busiType;
    }

    public String getBusiTypeDesc() {
        return busiTypeDesc;
    }
}
