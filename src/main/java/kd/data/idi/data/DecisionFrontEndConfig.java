package kd.data.idi.data;

/** Front-end settings of a generic rule item. Its properties are those its detail form writes. */
public class DecisionFrontEndConfig extends ConfigBean {
}
