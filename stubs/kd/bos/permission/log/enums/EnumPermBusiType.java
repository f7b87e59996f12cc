// Stand-in of the platform's kd.bos.permission.log.enums.EnumPermBusiType: permission-log business
// types.
package kd.bos.permission.log.enums;

public enum EnumPermBusiType {
    DR_DISABLE("dr_disable"), DR_ENABLE("dr_enable"), DR_DEL("dr_del");

    private final String busiType;

    EnumPermBusiType(String busiType) {
        this.busiType = busiType;
    }

    public String getBusiType() {
        return busiType;
    }
}
