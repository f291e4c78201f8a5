// Stand-in of the host platform: id generator.
package kd.bos.servicehelper;

import kd.bos.stub.Store;

public class DBServiceHelper {

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
