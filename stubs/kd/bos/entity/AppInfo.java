// Stand-in of the platform's kd.bos.entity.AppInfo: an app's cloud and name.
package kd.bos.entity;

import kd.bos.dataentity.entity.ILocaleString;

public class AppInfo {
    private final String cloudId;
    private final String name;

    public AppInfo(String cloudId, String name) {
        this.cloudId = cloudId;
        this.name = name;
    }

    public String getCloudId() {
        return cloudId;
    }

    /** One text for every language. */
    public ILocaleString getName() {
        return localeId -> name;
    }
}
