// Stand-in of the platform's kd.bos.permission.enums.AssignModEnum.
package kd.bos.permission.enums;

public enum AssignModEnum {
    ASSIGNMODE_CANCEL, ASSIGNMODE_INCREMENT
}
