// Stand-in of the host platform: a base-data list column.
package kd.bos.entity.list.column;

public class BaseDataColumnDesc extends AbstractColumnDesc {
    public BaseDataColumnDesc(String fieldKey) {
        super(fieldKey);
    }
}
