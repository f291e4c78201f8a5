package kd.data.idi.data;

/** One level of the total-score config. Its properties are those its detail form writes. */
public class GradeItem extends ConfigBean {
}
