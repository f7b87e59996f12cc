// Stand-in of the platform's kd.bos.permission.enums.GrpUsrFromTypeEnum: how a user came into a
// group.
package kd.bos.permission.enums;

public enum GrpUsrFromTypeEnum {
    HAND_ADD("手工添加"), UG_HAND_SYNC("手工同步");

    private final String desc;

    GrpUsrFromTypeEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
