// Stand-in of the platform's kd.bos.permission.log.helper.ConstantsHelper: where a permission-log
// entry came from.
package kd.bos.permission.log.helper;

public class ConstantsHelper {
    public static String getCommonRoleAssignorguserBusifrom(String formNum) {
        return "通用角色分配（" + formNum + "）";
    }

    public static String getUserDirectDisFunSaveBusifrom() {
        return "用户直接禁用权限";
    }

    public static String getUserAssignRoleSaveBusifrom() {
        return "用户分配通用角色";
    }
}
