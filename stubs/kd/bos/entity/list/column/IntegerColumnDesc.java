// Stand-in of the host platform: an integer list column.
package kd.bos.entity.list.column;

public class IntegerColumnDesc extends AbstractColumnDesc {
    public IntegerColumnDesc(String fieldKey) {
        super(fieldKey);
    }
}
