package kd.data.idi.engine;

import kd.bos.entity.EntityMetadataCache;

public class ExecutorHelper {

    /** The bill id as the entity's primary key type (a long id from its text). */
    public static Object castId(String entityNumber, String billId) {
        return EntityMetadataCache.getDataEntityType(entityNumber).toPk(billId);
    }
}
