// Stand-in of the platform's kd.bos.permission.cache.helper.ConstantsHelper: button captions.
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
}
