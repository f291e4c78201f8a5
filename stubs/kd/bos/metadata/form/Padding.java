// Stand-in of the host platform: padding of a control built at run time.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Padding {
    final Map<String, Object> map = new LinkedHashMap<>();

    public void setTop(String top) {
        map.put("top", top);
    }
}
