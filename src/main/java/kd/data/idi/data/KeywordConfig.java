package kd.data.idi.data;

/** Config of a keyword item. Besides the start condition, its properties are those its detail form writes. */
public class KeywordConfig extends ConfigBean {

    private IDICondition startCondition;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }
}
