// Stand-in of the host platform: a filterable field of an entity.
package kd.bos.entity.filter;

public class FilterField {

    private final String entityKey;
    private final String fieldName;
    private final String fullFieldName;
    private final Object latestParent;

    public FilterField(String entityKey, String fieldName, String fullFieldName, Object latestParent) {
        this.entityKey = entityKey;
        this.fieldName = fieldName;
        this.fullFieldName = fullFieldName;
        this.latestParent = latestParent;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    /** The property the field belongs to (for a base-data field: the base-data property itself). */
    public Object getLatestParent() {
        return latestParent;
    }
}
