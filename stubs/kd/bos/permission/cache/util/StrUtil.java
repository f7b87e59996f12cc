// Stand-in of the platform's kd.bos.permission.cache.util.StrUtil: compress keeps the text as it
// is (the host stores log contents plain, so that `store perm_log` can show them).
package kd.bos.permission.cache.util;

public class StrUtil {
    public static String compress(String text) {
        return text;
    }
}
