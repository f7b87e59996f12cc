// Stand-in of the platform's kd.bos.permission.cache.helper.ConstantsHelper: button names.
package kd.bos.permission.cache.helper;

public class ConstantsHelper {
    public static String getDisable() {
        return "禁用";
    }

    public static String getEnable() {
        return "启用";
    }

    public static String getDel() {
        return "删除";
    }

    public static String getClearPerm() {
        return "清除权限";
    }

    public static String getSyncByGroup() {
        return "按分类同步";
    }

    public static String getSureDesc() {
        return "确定";
    }

    /** The save button's name. */
    public static String getSave() {
        return "保存";
    }
}
