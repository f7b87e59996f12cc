// Stand-in of the platform's kd.bos.permission.cache.util.ListUtil.
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtil {
    /** The elements of a that are not in b. */
    public static <T> List<T> removeAll(List<T> a, List<T> b) {
        List<T> result = new ArrayList<>(a);
        result.removeAll(b);
        return result;
    }
}
