// Stand-in of the host platform: result set of a query.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    boolean hasNext();

    Row next();

    boolean isEmpty();

    @Override
    void close();
}
