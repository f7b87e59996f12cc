// Stand-in of the platform's kd.bos.orm.util.StringUtils.
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
