// Stand-in of the platform's kd.bos.permission.cache.helper.ConstantsHelper: button names for the
// permission log.
package kd.bos.permission.cache.helper;

public class ConstantsHelper {
    public static String getClearPerm() {
        return "清除权限";
    }

    public static String getSyncByGroup() {
        return "按分类同步";
    }

    public static String getSureDesc() {
        return "确定";
    }
}
