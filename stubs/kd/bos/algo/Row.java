// Stand-in of the host platform: one row of a DataSet.
package kd.bos.algo;

public interface Row {

    String getString(String field);
}
