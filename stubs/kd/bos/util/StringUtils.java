// Stand-in of the platform's kd.bos.util.StringUtils: blank is null or spaces only (the platform
// database keeps ' ' in empty columns, e.g. t_meta_bizapp.fmasterid).
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
