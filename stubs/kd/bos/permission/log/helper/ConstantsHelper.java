// Stand-in of the platform's kd.bos.permission.log.helper.ConstantsHelper: "where from" texts for
// the permission log.
package kd.bos.permission.log.helper;

public class ConstantsHelper {
    public static String getUserClearPermSaveBusifrom() {
        return "用户-清除权限";
    }
}
