// Stand-in of the host platform: style of a control built at run time.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public void setMargin(Margin margin) {
        map.put("margin", margin.map);
    }

    public void setPadding(Padding padding) {
        map.put("padding", padding.map);
    }

    public Map<String, Object> toMap() {
        return map;
    }
}
