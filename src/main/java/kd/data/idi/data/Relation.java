package kd.data.idi.data;

/** Which bills a linked-bill check item looks at, relative to the checked bill. */
public enum Relation {
    SELF,
    UPSTREAM,
    DOWNSTREAM,
    CUSTOM
}
