package kd.data.idi.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of the product, by region ("param": parameter values by param_key, "lc": per run by trace id).
 */
public class CacheManager {

    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    public static void put(String region, String key, Object value) {
        REGIONS.computeIfAbsent(region, r -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static Object get(String region, String key) {
        Map<String, Object> values = REGIONS.get(region);
        return values == null ? null : values.get(key);
    }

    public static void del(String region, String key) {
        Map<String, Object> values = REGIONS.get(region);
        if (values != null && key != null) {
            values.remove(key);
        }
    }
}
