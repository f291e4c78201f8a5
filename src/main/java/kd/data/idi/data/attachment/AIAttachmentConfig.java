/*
 * Holds an AIATTACHMENT item's settings: an enum check type and method, a rule-base switch,
 * template and corpus references, exception-tip rows and a start condition. Decision.validate
 * counts the item filled once this object is present and does not inspect these fields. Properties
 * beyond these pass through ConfigBean's map.
 */
package kd.data.idi.data.attachment;

import java.util.List;

import kd.data.idi.data.ConfigBean;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.basedata.StandardBaseDataConfig;

/** Config of an AIATTACHMENT item: check type and method, linked corpora and templates, exception tips. */
public class AIAttachmentConfig extends ConfigBean {

    /**
     * Each of the two enums has a single constant, CHECKBILLCONTENT and FGPTAS, so a set value is
     * that constant; unset, it is null.
     */
    private CheckAttachmentTypeEnum checkType;
    private CheckMethodEnum checkMethod;
    private boolean enableRuleBase;
    /**
     * An array, unlike the list fields beside it; null until set.
     */
    private StandardBaseDataConfig[] fgptasTemplate;
    private List<RuleRepo> ruleRepoList;
    private List<ExceptionTip> exceptionTipList;
    /**
     * Separate from the Decision's own startCondition; nothing here merges them.
     */
    private IDICondition startCondition;

    public CheckAttachmentTypeEnum getCheckType() {
        return checkType;
    }

    public void setCheckType(CheckAttachmentTypeEnum checkType) {
        this.checkType = checkType;
    }

    public CheckMethodEnum getCheckMethod() {
        return checkMethod;
    }

    public void setCheckMethod(CheckMethodEnum checkMethod) {
        this.checkMethod = checkMethod;
    }

    public boolean isEnableRuleBase() {
        return enableRuleBase;
    }

    public void setEnableRuleBase(boolean enableRuleBase) {
        this.enableRuleBase = enableRuleBase;
    }

    public StandardBaseDataConfig[] getFgptasTemplate() {
        return fgptasTemplate;
    }

    public void setFgptasTemplate(StandardBaseDataConfig[] fgptasTemplate) {
        this.fgptasTemplate = fgptasTemplate;
    }

    public List<RuleRepo> getRuleRepoList() {
        return ruleRepoList;
    }

    public void setRuleRepoList(List<RuleRepo> ruleRepoList) {
        this.ruleRepoList = ruleRepoList;
    }

    public List<ExceptionTip> getExceptionTipList() {
        return exceptionTipList;
    }

    public void setExceptionTipList(List<ExceptionTip> exceptionTipList) {
        this.exceptionTipList = exceptionTipList;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }
}
