package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

/** The results of the check items of one area. */
public class AreaResult {

    private Area area;
    private List<DecisionResult> decisionResults = new ArrayList<>();

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public List<DecisionResult> getDecisionResults() {
        return decisionResults;
    }

    public void setDecisionResults(List<DecisionResult> decisionResults) {
        this.decisionResults = decisionResults;
    }

    /** Adds a check item's result; an item that gave none (null) adds nothing. */
    public void addDecisionResult(DecisionResult decisionResult) {
        if (decisionResult != null) {
            decisionResults.add(decisionResult);
        }
    }
}
