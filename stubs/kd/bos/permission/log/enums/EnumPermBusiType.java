// Stand-in of the platform's kd.bos.permission.log.enums.EnumPermBusiType: business types of the
// permission log.
package kd.bos.permission.log.enums;

public enum EnumPermBusiType {
    DR_DISABLE("dr_disable"),
    DR_ENABLE("dr_enable"),
    DR_DEL("dr_del"),
    COMMON_ROLE_DISABLE("common_role_disable"),
    COMMON_ROLE_ENABLE("common_role_enable"),
    COMMON_ROLE_DEL("common_role_del"),
    BUSI_ROLE_DEL("busi_role_del");

    private final String busiType;

    EnumPermBusiType(String busiType) {
        this.busiType = busiType;
    }

    public String getBusiType() {
        return busiType;
    }
}
