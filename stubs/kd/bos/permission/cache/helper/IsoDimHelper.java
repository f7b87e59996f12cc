// Stand-in of the platform's kd.bos.permission.cache.helper.IsoDimHelper.
package kd.bos.permission.cache.helper;

public class IsoDimHelper {
    /** Whether the control type is the organisation dimension ("DIM_ORG", entity bos_org). */
    public static boolean checkOrgDim(String ctrlType) {
        return "DIM_ORG".equals(ctrlType) || "bos_org".equals(ctrlType);
    }
}
