package kd.data.idi.data;

/** Analysis mode of a schema: with a 100-point score or without one. */
public enum AnalysisMode {
    SCORE("score"),
    NOSCORE("noscore");

    private final String type;

    AnalysisMode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
