// Stand-in of the platform's kd.bos.permission.log.enums.EnumPermBusiType: business types of the
// permission log.
package kd.bos.permission.log.enums;

public enum EnumPermBusiType {
    DR_DISABLE("dr_disable", "数据规则-禁用"),
    DR_ENABLE("dr_enable", "数据规则-启用"),
    DR_DEL("dr_del", "数据规则-删除"),
    COMMON_ROLE_DISABLE("common_role_disable", "通用角色-禁用"),
    COMMON_ROLE_ENABLE("common_role_enable", "通用角色-启用"),
    COMMON_ROLE_DEL("common_role_del", "通用角色-删除"),
    BUSI_ROLE_DEL("busi_role_del", "业务角色-删除"),
    USERCLEARPERM_SAVE("userclearperm_save", "用户-清除权限"),
    UG_ASSIGN_USER("ug_assign_user", "用户组-分配用户"),
    USERGROUP_SYNCBYGROUP("usergroup_syncbygroup", "用户组-按分类同步用户"),
    USERGROUP_MANAGEUSER("usergroup_manageuser", "用户组-管理用户"),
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

    /** The type of that code, or null. */
    public static EnumPermBusiType getEnum(String busiType) {
        for (EnumPermBusiType t : values()) {
            if (t.busiType.equals(busiType)) {
                return t;
            }
        }
        return null;
    }
}
