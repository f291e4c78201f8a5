package kd.data.idi.data;

/** One deduction grade of a check item. Its properties are those its detail form writes. */
public class DeductionGradeConfig extends ConfigBean {
}
