// Stand-in of the platform's kd.bos.permission.cache.helper.ConstantsHelper.
package kd.bos.permission.cache.helper;

public class ConstantsHelper {
    /** The save button's name. */
    public static String getSave() {
        return "保存";
    }
}
