// Stand-in of the platform's kd.bos.servicehelper.license.LicenseServiceHelper: there is no
// licence here: the platform is version 5.0, every check and every grant is refused (never thrown).
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;
import java.util.List;
import java.util.Map;

public class LicenseServiceHelper {
    private static final String PRODUCT_VERSION = "5.0";

    public static boolean addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> appEntities) {
        return false;
    }

    public static boolean addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> appEntities) {
        return false;
    }

    public static String getProductVersion() {
        return PRODUCT_VERSION;
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, "没有“" + group + "”的许可，无法使用该功能。");
    }
}
