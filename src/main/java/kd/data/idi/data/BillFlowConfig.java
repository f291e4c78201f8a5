package kd.data.idi.data;

/** Config of a bill-flow key-node item. Its properties are those its detail form writes. */
public class BillFlowConfig extends ConfigBean {
}
