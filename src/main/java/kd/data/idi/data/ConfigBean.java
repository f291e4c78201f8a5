package kd.data.idi.data;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * Base of the configs written by the detail forms: properties this model does not name are kept
 * as they came, so a config read and written again by the schema form loses nothing.
 */
public abstract class ConfigBean {

    private final Map<String, Object> others = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getOthers() {
        return others;
    }

    @JsonAnySetter
    public void putOther(String key, Object value) {
        others.put(key, value);
    }
}
