// Stand-in of the platform's kd.bos.entity.AppInfo: an app's metadata.
package kd.bos.entity;

public class AppInfo {
    private final String cloudId;

    public AppInfo(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudId() {
        return cloudId;
    }
}
