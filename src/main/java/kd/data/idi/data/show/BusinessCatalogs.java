package kd.data.idi.data.show;

/** Business-information catalogs a NEWS item can show: the checkbox field and the catalog keyword. */
public enum BusinessCatalogs {
    SHAREHOLDER("shareholder", "股东信息"),
    KEYPERSON("keyperson", "主要人员"),
    CHANGERECORD("changerecord", "变更记录"),
    INVESTMENT("investment", "对外投资"),
    BRANCH("branch", "分支机构"),
    PENALTY("penalty", "行政处罚"),
    ABNORMAL("abnormal", "经营异常");

    private final String field;
    private final String keyWord;

    BusinessCatalogs(String field, String keyWord) {
        this.field = field;
        this.keyWord = keyWord;
    }

    public String getField() {
        return field;
    }

    public String getKeyWord() {
        return keyWord;
    }
}
