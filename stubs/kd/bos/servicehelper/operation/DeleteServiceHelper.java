// Stand-in of the host platform: deletes data entities.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

    /** Deletes the rows passing the filters and returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (Object pk : Store.query(entity, filters).stream().map(r -> r.getPkValue()).toArray()) {
            n += Store.delete(entity, pk) ? 1 : 0;
        }
        return n;
    }
}
