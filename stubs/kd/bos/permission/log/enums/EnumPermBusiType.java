// Stand-in of the platform's kd.bos.permission.log.enums.EnumPermBusiType: the business types of
// the permission log.
package kd.bos.permission.log.enums;

public enum EnumPermBusiType {
    USERCLEARPERM_SAVE("userclearperm_save", "用户-清除权限"),
    UG_ASSIGN_USER("ug_assign_user", "用户组-分配用户"),
    USERGROUP_SYNCBYGROUP("usergroup_syncbygroup", "用户组-按分类同步用户"),
    USERGROUP_MANAGEUSER("usergroup_manageuser", "用户组-管理用户");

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
