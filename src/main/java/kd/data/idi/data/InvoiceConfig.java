package kd.data.idi.data;

/** Config of an invoice item. Besides the start condition, its properties are those its detail form writes. */
public class InvoiceConfig extends ConfigBean {

    private IDICondition startCondition;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }
}
