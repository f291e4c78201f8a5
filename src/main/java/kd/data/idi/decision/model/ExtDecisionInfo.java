/*
 * Holder for one plugin-extended check item type row. Its id serves as the check item's type
 * value, and it also carries a number, a name and an enabled flag, all set only in the
 * constructor.
 */
package kd.data.idi.decision.model;

/**
 * 插件扩展检查项类型
 */
public class ExtDecisionInfo {

    private Long id;

    private String number;

    private String name;

    private boolean enable;

    public ExtDecisionInfo(Long id, String number, String name, boolean enable) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.enable = enable;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isEnable() {
        return enable;
    }
}
