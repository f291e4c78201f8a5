package kd.data.idi.data;

/** Config of an accounting-voucher item. Besides the start condition, its properties are those its detail form writes. */
public class GeneralLedger extends ConfigBean {

    private IDICondition startCondition;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }
}
