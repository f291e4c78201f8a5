// Stand-in of the host platform: a compare type offered by a filter column.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareTypeDto {

    private String id;
    private LocaleString name;
    private int groupId;
    private boolean needInput;

    public CompareTypeDto(String id, LocaleString name, boolean multiValue, String inputFormat, int groupId,
                          int inputCtlType, boolean needInput, boolean a, boolean b, boolean visible) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
        this.needInput = needInput;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * Ignored here; the platform's class keeps the input control type.
     */
    public void setInputCtlType(int inputCtlType) {
    }

    public boolean isNeedInput() {
        return needInput;
    }

    public void setNeedInput(boolean needInput) {
        this.needInput = needInput;
    }

    /**
     * Ignored here; the platform's class keeps visibility.
     */
    public void setVisible(boolean visible) {
    }
}
