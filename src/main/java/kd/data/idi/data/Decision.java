/*
 * Models one check item: its identity, a score mark, the bill it matches and one config slot per
 * built-in type, with the type itself kept as a string in matchType. isNull, dataIntegrity and
 * validate read only name, matchType and the one slot that matches the type. validate dispatches
 * on MatchType, so a new built-in type needs its own case there or it falls through to the rules
 * check. A DecisionResult points back to the Decision it judged.
 */
package kd.data.idi.data;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.dataentity.entity.LocaleString;
import kd.data.idi.data.attachment.AIAttachmentConfig;
import kd.data.idi.data.attachment.AttachmentConfig;

/** A check item: its basic information and the config of its type. */
public class Decision {

    private String pk;
    private String name;
    private LocaleString localeName;
    /**
     * Defaults to 0. DecisionResult's deductPercent is a share of this mark out of 100, e.g. mark
     * 20 with 25 deducts 5.
     */
    private int mark;
    private boolean enabled;
    private BillInfo matchBill;
    private String remarks;
    private LocaleString localeRemarks;
    /**
     * Either a MatchType type string, matched case-insensitively by containsType, or the id of an
     * extension type.
     */
    private String matchType;
    /**
     * Null when unset; BillControlTypeEnum.convert also yields null for empty or unknown text.
     */
    private BillControlTypeEnum billControl;
    /**
     * validate reads only the slot that matches matchType, so the other slots may stay null.
     */
    private AlarmConfig alarm;
    private NewsConfig news;
    private GeneralLedger generalLedger;
    private TimeLine timeLine;
    private KeywordConfig keywordConfig;
    private InvoiceConfig invoiceConfig;
    private BudgetConfig budgetConfig;
    private BillFlowConfig billFlowConfig;
    private StatisticsConfig statisticsConfig;
    private FasindexConfig fasindexConfig;
    private AttachmentConfig attachmentConfig;
    private AIAttachmentConfig aiAttachmentConfig;
    /**
     * Read by validate only for built-in types without a slot of their own, which here is
     * LINKUP_BILL; there it must be non-null and non-empty.
     */
    private List<DecisionRule> rules;
    private DecisionFrontEndConfig frontEndConfig;
    private boolean showWithoutLUB;
    private LinkUpBillConfig linkUpBillConfig;
    private IDICondition startCondition;

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getLocaleName() {
        return localeName;
    }

    public void setLocaleName(LocaleString localeName) {
        this.localeName = localeName;
    }

    public int getMark() {
        return mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public BillInfo getMatchBill() {
        return matchBill;
    }

    public void setMatchBill(BillInfo matchBill) {
        this.matchBill = matchBill;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public LocaleString getLocaleRemarks() {
        return localeRemarks;
    }

    public void setLocaleRemarks(LocaleString localeRemarks) {
        this.localeRemarks = localeRemarks;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public BillControlTypeEnum getBillControl() {
        return billControl;
    }

    public void setBillControl(BillControlTypeEnum billControl) {
        this.billControl = billControl;
    }

    public AlarmConfig getAlarm() {
        return alarm;
    }

    public void setAlarm(AlarmConfig alarm) {
        this.alarm = alarm;
    }

    public NewsConfig getNews() {
        return news;
    }

    public void setNews(NewsConfig news) {
        this.news = news;
    }

    public GeneralLedger getGeneralLedger() {
        return generalLedger;
    }

    public void setGeneralLedger(GeneralLedger generalLedger) {
        this.generalLedger = generalLedger;
    }

    public TimeLine getTimeLine() {
        return timeLine;
    }

    public void setTimeLine(TimeLine timeLine) {
        this.timeLine = timeLine;
    }

    public KeywordConfig getKeywordConfig() {
        return keywordConfig;
    }

    public void setKeywordConfig(KeywordConfig keywordConfig) {
        this.keywordConfig = keywordConfig;
    }

    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public void setInvoiceConfig(InvoiceConfig invoiceConfig) {
        this.invoiceConfig = invoiceConfig;
    }

    public BudgetConfig getBudgetConfig() {
        return budgetConfig;
    }

    public void setBudgetConfig(BudgetConfig budgetConfig) {
        this.budgetConfig = budgetConfig;
    }

    public BillFlowConfig getBillFlowConfig() {
        return billFlowConfig;
    }

    public void setBillFlowConfig(BillFlowConfig billFlowConfig) {
        this.billFlowConfig = billFlowConfig;
    }

    public StatisticsConfig getStatisticsConfig() {
        return statisticsConfig;
    }

    public void setStatisticsConfig(StatisticsConfig statisticsConfig) {
        this.statisticsConfig = statisticsConfig;
    }

    public FasindexConfig getFasindexConfig() {
        return fasindexConfig;
    }

    public void setFasindexConfig(FasindexConfig fasindexConfig) {
        this.fasindexConfig = fasindexConfig;
    }

    public AttachmentConfig getAttachmentConfig() {
        return attachmentConfig;
    }

    public void setAttachmentConfig(AttachmentConfig attachmentConfig) {
        this.attachmentConfig = attachmentConfig;
    }

    public AIAttachmentConfig getAiAttachmentConfig() {
        return aiAttachmentConfig;
    }

    public void setAiAttachmentConfig(AIAttachmentConfig aiAttachmentConfig) {
        this.aiAttachmentConfig = aiAttachmentConfig;
    }

    public List<DecisionRule> getRules() {
        return rules;
    }

    public void setRules(List<DecisionRule> rules) {
        this.rules = rules;
    }

    public DecisionFrontEndConfig getFrontEndConfig() {
        return frontEndConfig;
    }

    public void setFrontEndConfig(DecisionFrontEndConfig frontEndConfig) {
        this.frontEndConfig = frontEndConfig;
    }

    public boolean isShowWithoutLUB() {
        return showWithoutLUB;
    }

    public void setShowWithoutLUB(boolean showWithoutLUB) {
        this.showWithoutLUB = showWithoutLUB;
    }

    public LinkUpBillConfig getLinkUpBillConfig() {
        return linkUpBillConfig;
    }

    public void setLinkUpBillConfig(LinkUpBillConfig linkUpBillConfig) {
        this.linkUpBillConfig = linkUpBillConfig;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    /** An empty d_panel row: neither a name nor a type. */
    @JsonIgnore
    public boolean isNull() {
        // Blank means null or whitespace only, per isEmpty. A row with a name but no type is
        // neither null nor integral.
        return isEmpty(name) && isEmpty(matchType);
    }

    /** The basic information is filled: a name and a type. */
    public boolean dataIntegrity() {
        // Not simply the negation of isNull: both must be filled, so a row with only one of them
        // fails both checks.
        return !isEmpty(name) && !isEmpty(matchType);
    }

    /**
     * The detail config of the type is filled. Logistics items and extension types have no detail
     * config; the generic rule types need at least one rule.
     */
    public boolean validate() {
        // Extension types and a null matchType return here. containsType is false for null, so the
        // toUpperCase below never runs on null.
        if (!MatchType.containsType(matchType)) {
            return true;
        }
        // valueOf needs the exact constant name, and upper-casing turns a value containsType
        // accepted into it, e.g. "alarm" becomes ALARM. Each type string equals its constant name,
        // so any value that passed resolves.
        switch (MatchType.valueOf(matchType.toUpperCase())) {
            case ALARM:
                return alarm != null;
            case NEWS:
                return news != null;
            case GENERALLEDGER:
                return generalLedger != null;
            case FUTURE:
                return timeLine != null;
            case KEYWORD:
                return keywordConfig != null;
            case INVOICE:
                return invoiceConfig != null;
            case BUDGET:
                return budgetConfig != null;
            case BILLFLOW:
                return billFlowConfig != null;
            case STATISTICS:
                return statisticsConfig != null;
            case FASINDEX:
                return fasindexConfig != null;
            case ATTACHMENT:
                return attachmentConfig != null;
            case AIATTACHMENT:
                return aiAttachmentConfig != null;
            // Logistics items carry no config slot, so they always pass.
            case LOGISTICSINFORMATION:
                return true;
            // Only LINKUP_BILL reaches here, as every other constant has a case above.
            default:
                return rules != null && !rules.isEmpty();
        }
    }

    /**
     * Whitespace-only counts as empty, e.g. "  ".
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
