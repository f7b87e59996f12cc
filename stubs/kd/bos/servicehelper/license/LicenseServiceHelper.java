// Stand-in of the platform's kd.bos.servicehelper.license.LicenseServiceHelper: there is no
// licence here, so every grant is refused (false) and nothing is granted.
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

public class LicenseServiceHelper {
    public static boolean addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> appEntities) {
        return false;
    }

    public static boolean addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> appEntities) {
        return false;
    }
}
