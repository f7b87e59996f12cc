// Stand-in of the platform's kd.bos.permission.log.helper.ConstantsHelper: permission-log sources.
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
}
