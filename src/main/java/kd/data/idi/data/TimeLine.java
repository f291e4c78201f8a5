package kd.data.idi.data;

/** Config of a period-timeline (FUTURE) item. Its properties are those its detail form writes. */
public class TimeLine extends ConfigBean {
}
