// Stand-in of the platform's kd.bos.mutex.impl.MutexLockInfo: what a data lock is taken on.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private final String dataObjId;
    private final String entityKey;
    private final String operationKey;

    /**
     * Only three of these arguments are kept in this stub; the platform's class keeps all of them.
     */
    public MutexLockInfo(String dataObjId, String dataObjNumber, Long orgId, String entityKey, String operationKey,
        boolean strict, String groupId) {
        this.dataObjId = dataObjId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
