// Stand-in of the host platform: metadata of a control built at run time (its properties become the control's map).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class ControlAp {
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setStyle(Style style) {
        props.put("style", style.toMap());
    }

    public void setCustomeStyles(String customeStyles) {
        props.put("customeStyles", customeStyles);
    }

    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(props);
    }
}
