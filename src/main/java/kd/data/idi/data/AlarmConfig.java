/*
 * Holds the settings of an ALARM check item as plain properties with getters and setters. A
 * Decision carries it in its alarm field, and Decision.validate counts an ALARM item as filled
 * once that field is non-null, whatever this object holds. It does not extend ConfigBean, so it
 * keeps no properties beyond the ones named here.
 */
package kd.data.idi.data;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.data.idi.data.statistics.AlarmHoverSettingRow;

/** Config of an ALARM item, as the alarm form builds it. */
public class AlarmConfig {

    /**
     * Every reference field starts as null and checkVote as false; nothing here fills defaults, so
     * readers must handle parts that were never set.
     */
    private FilterCondition filterCondition;
    private LocaleString localSuccessText;
    private LocaleString localFailText;
    /**
     * An ALARM item keeps this flag here because Decision.validate judges it by this config and
     * never reads its rules list.
     */
    private boolean checkVote;
    private List<AlarmHoverSettingRow> hoverSetting;
    /**
     * Same element type as LinkUpBillConfig's grade list; each DeductionGradeConfig keeps its
     * unnamed properties through ConfigBean.
     */
    private List<DeductionGradeConfig> deductionGradeConfigList;
    /**
     * Separate from the start conditions that Decision, Area and Schema hold; nothing here
     * combines them.
     */
    private IDICondition startCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public LocaleString getLocalSuccessText() {
        return localSuccessText;
    }

    public void setLocalSuccessText(LocaleString localSuccessText) {
        this.localSuccessText = localSuccessText;
    }

    public LocaleString getLocalFailText() {
        return localFailText;
    }

    public void setLocalFailText(LocaleString localFailText) {
        this.localFailText = localFailText;
    }

    public boolean isCheckVote() {
        return checkVote;
    }

    public void setCheckVote(boolean checkVote) {
        this.checkVote = checkVote;
    }

    public List<AlarmHoverSettingRow> getHoverSetting() {
        return hoverSetting;
    }

    public void setHoverSetting(List<AlarmHoverSettingRow> hoverSetting) {
        this.hoverSetting = hoverSetting;
    }

    public List<DeductionGradeConfig> getDeductionGradeConfigList() {
        return deductionGradeConfigList;
    }

    public void setDeductionGradeConfigList(List<DeductionGradeConfig> deductionGradeConfigList) {
        this.deductionGradeConfigList = deductionGradeConfigList;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }
}
