// Stand-in of the host platform: what a network lock locks.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private final String dataObjId;
    private final String entityKey;
    private final String operationKey;

    /**
     * Drops groupId, netCtrlId, isStrict and appId, which the platform's class keeps.
     */
    public MutexLockInfo(String dataObjId, String groupId, String netCtrlId, String entityKey, String operationKey,
            boolean isStrict, String appId) {
        this.dataObjId = dataObjId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    public String getKey() {
        return entityKey + "/" + dataObjId + "/" + operationKey;
    }
}
