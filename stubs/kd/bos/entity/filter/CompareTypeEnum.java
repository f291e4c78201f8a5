// Stand-in of the host platform: compare types of filter conditions.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL, NOTEQUAL, GREATER, GREATEROREQUAL, LESS, LESSOREQUAL, TODAY, YESTERDAY, CHECKBOXEQUAL, CHECKBOXNOTEQUAL,
    ORGEQUAL, ORGNOTEQUAL, IN, NOTIN;

    public String getId() {
        return name();
    }
}
