// Stand-in of the platform's kd.bos.bd.log.enums.EnumBDLogType.
package kd.bos.bd.log.enums;

public enum EnumBDLogType {
    PERM("perm");

    private final String type;

    EnumBDLogType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
