// Stand-in of the host platform: one row of a DataSet.
package kd.bos.algo;

public interface Row {

    Object get(String field);

    String getString(String field);
}
