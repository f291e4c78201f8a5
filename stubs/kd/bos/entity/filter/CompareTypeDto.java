// Stand-in of the host platform: a compare type offered by a filter column.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareTypeDto {

    private String id;
    private LocaleString name;
    private int groupId;
    private int inputCtlType;
    private boolean needInput;
    private boolean visible;

    public CompareTypeDto() {
    }

    public CompareTypeDto(String id, LocaleString name, boolean multiValue, String inputFormat, int groupId,
                          int inputCtlType, boolean needInput, boolean a, boolean b, boolean visible) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
        this.inputCtlType = inputCtlType;
        this.needInput = needInput;
        this.visible = visible;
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

    public int getInputCtlType() {
        return inputCtlType;
    }

    public void setInputCtlType(int inputCtlType) {
        this.inputCtlType = inputCtlType;
    }

    public boolean isNeedInput() {
        return needInput;
    }

    public void setNeedInput(boolean needInput) {
        this.needInput = needInput;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
