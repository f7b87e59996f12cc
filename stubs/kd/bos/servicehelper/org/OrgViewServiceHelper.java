// Stand-in of the platform's kd.bos.servicehelper.org.OrgViewServiceHelper: a user's chat open id
// is the "openid" of the bos_user row ("" when there is none), in the order of the ids.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgViewServiceHelper {
    public static List<String> getOpenIdByUserId(List<Long> userIds) {
        List<String> openIds = new ArrayList<>();
        for (Long id : userIds) {
            DynamicObject user = Host.get().store.byId("bos_user", id);
            String openId = user == null ? null : user.getString("openid");
            openIds.add(openId == null ? "" : openId);
        }
        return openIds;
    }
}
