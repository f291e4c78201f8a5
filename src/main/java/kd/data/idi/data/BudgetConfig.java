package kd.data.idi.data;

/** Config of a budget item. Its properties are those its detail form writes. */
public class BudgetConfig extends ConfigBean {
}
