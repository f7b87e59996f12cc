// Stand-in of the platform's kd.bos.permission.cache.util.ListUtil.
package kd.bos.permission.cache.util;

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
}
