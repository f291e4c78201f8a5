package kd.data.idi.data;

/** A rule of a generic rule item (such as LINKUP_BILL), as the rule form writes it. */
public class DecisionRule extends ConfigBean {

    private boolean checkVote;
    private int deductionGradePercent;

    public boolean isCheckVote() {
        return checkVote;
    }

    public void setCheckVote(boolean checkVote) {
        this.checkVote = checkVote;
    }

    public int getDeductionGradePercent() {
        return deductionGradePercent;
    }

    public void setDeductionGradePercent(int deductionGradePercent) {
        this.deductionGradePercent = deductionGradePercent;
    }
}
