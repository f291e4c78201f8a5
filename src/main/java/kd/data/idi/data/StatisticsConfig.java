package kd.data.idi.data;

/** Config of a statistics item. Its properties are those its detail form writes. */
public class StatisticsConfig extends ConfigBean {
}
