// Stand-in of the platform's kd.bos.permission.log.model.LogOldDataRule: one old-style data rule
// of a role, on an entity of an app.
package kd.bos.permission.log.model;

public class LogOldDataRule {
    private final String appId;
    private final String entityId;

    public LogOldDataRule(String appId, String entityId) {
        this.appId = appId;
        this.entityId = entityId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityId() {
        return entityId;
    }
}
