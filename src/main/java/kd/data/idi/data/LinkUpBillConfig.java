/*
 * Holds the Relation that selects which bills a linked-bill item reads, plus that item's deduction
 * grades; other properties pass through ConfigBean's map. Both fields are null until set.
 */
package kd.data.idi.data;

import java.util.List;

/** Linked-bill settings of a generic rule item. */
public class LinkUpBillConfig extends ConfigBean {

    private Relation relation;
    private List<DeductionGradeConfig> deductionGradeConfigList;

    public Relation getRelation() {
        return relation;
    }

    public void setRelation(Relation relation) {
        this.relation = relation;
    }

    public List<DeductionGradeConfig> getDeductionGradeConfigList() {
        return deductionGradeConfigList;
    }

    public void setDeductionGradeConfigList(List<DeductionGradeConfig> deductionGradeConfigList) {
        this.deductionGradeConfigList = deductionGradeConfigList;
    }
}
