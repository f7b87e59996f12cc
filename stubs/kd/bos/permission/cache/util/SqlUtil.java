// Stand-in of the platform's kd.bos.permission.cache.util.SqlUtil.
package kd.bos.permission.cache.util;

public class SqlUtil {
    /** False for a text holding % or ' or made only of _. */
    public static boolean checkSearchText(String text) {
        return !text.contains("%") && !text.contains("'") && (text.isEmpty() || !text.matches("_+"));
    }
}
