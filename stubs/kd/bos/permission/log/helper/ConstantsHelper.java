// Stand-in of the platform's kd.bos.permission.log.helper.ConstantsHelper: where a permission-log
// entry comes from.
package kd.bos.permission.log.helper;

public class ConstantsHelper {
    public static String getDrDisableBusifrom() {
        return "数据规则-禁用";
    }

    public static String getDrEnableBusifrom() {
        return "数据规则-启用";
    }

    public static String getDrDelBusifrom() {
        return "数据规则-删除";
    }

    public static String getCommonRoleDisableBusifrom() {
        return "通用角色-禁用";
    }

    public static String getCommonRoleEnableBusifrom() {
        return "通用角色-启用";
    }

    public static String getCommonRoleDelBusifrom() {
        return "通用角色-删除";
    }

    public static String getBusiRoleDelBusifrom() {
        return "业务角色-删除";
    }

    public static String getUserClearPermSaveBusifrom() {
        return "用户-清除权限";
    }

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
