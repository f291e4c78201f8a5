package kd.data.idi.data;

import java.util.List;

/** The result of running one schema on one bill: one AreaResult per area, the score and the status. */
public class SchemaResult {

    private Schema schema;
    private List<AreaResult> areaResults;
    private int score;
    /** "success" unless the run failed ("failed"). */
    private String status = "success";

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public List<AreaResult> getAreaResults() {
        return areaResults;
    }

    public void setAreaResults(List<AreaResult> areaResults) {
        this.areaResults = areaResults;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
