// Stand-in of the host platform: a text list column.
package kd.bos.entity.list.column;

public class TextColumnDesc extends AbstractColumnDesc {
    public TextColumnDesc(String fieldKey) {
        super(fieldKey);
    }
}
