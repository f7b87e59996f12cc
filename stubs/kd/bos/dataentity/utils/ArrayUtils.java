// Stand-in of the platform's kd.bos.dataentity.utils.ArrayUtils.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
