// Stand-in of the platform's kd.bos.permission.cache.util.ListUtil.
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class ListUtil {
    /** The values quoted for an SQL "in (…)": 'a','b'. */
    public static String getSqlList(List<String> values) {
        StringJoiner j = new StringJoiner(",");
        for (String v : values) {
            j.add("'" + v.replace("'", "''") + "'");
        }
        return j.toString();
    }

    /** The elements of a that are not in b. */
    public static <T> List<T> removeAll(List<T> a, List<T> b) {
        List<T> result = new ArrayList<>(a);
        result.removeAll(b);
        return result;
    }
}
