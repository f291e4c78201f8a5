package kd.data.idi.data;

/** Config of a financial-index item. Its properties are those its detail form writes. */
public class FasindexConfig extends ConfigBean {
}
