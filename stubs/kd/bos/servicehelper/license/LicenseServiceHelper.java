// Stand-in of the platform's kd.bos.servicehelper.license.LicenseServiceHelper: the platform here
// is version 5.0 and holds no licence, so every check is refused (never thrown).
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    private static final String PRODUCT_VERSION = "5.0";

    public static String getProductVersion() {
        return PRODUCT_VERSION;
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, "没有“" + group + "”的许可，无法使用该功能。");
    }
}
