/*
 * Reads integer limits on check item counts from the parameter table. Each raw value is cached in
 * the "param" region on its first read, so later calls skip the query.
 */
package kd.data.idi.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数（idi_param_config）：检查项数量上限
 */
public class ParamFactory {

    private static final String KEY_NUMB_ALL = "decision_numb_all";

    private static final String KEY_NUMB_CLASSIFICATION = "decision_numb_classification";

    /**
     * 方案的检查项数量上限
     */
    public static int getNumbAll() {
        return getIntParam(KEY_NUMB_ALL, 200);
    }

    /**
     * 每个分类的检查项数量上限
     */
    public static int getNumbClassification() {
        return getIntParam(KEY_NUMB_CLASSIFICATION, 50);
    }

    /**
     * The parameter's value, read once into the "param" cache; the default when it is missing or
     * not a number.
     */
    private static int getIntParam(String paramKey, int defaultValue) {
        Object value = CacheManager.get("param", paramKey);
        if (value == null) {
            DynamicObject row = QueryServiceHelper.queryOne("idi_param_config", "param_val",
                    new QFilter[]{new QFilter("param_key", "=", paramKey)});
            // A missing row is cached as empty text, so it is not queried again and parses to the
            // default.
            value = row == null ? "" : row.getString("param_val");
            CacheManager.put("param", paramKey, value);
        }
        try {
            // Whitespace is trimmed before parsing. For example, " 300 " gives 300, while "abc" or
            // an empty value gives the default.
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
