// Stand-in of the host platform: margin of a control built at run time.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {
    final Map<String, Object> map = new LinkedHashMap<>();

    public void setLeft(String left) {
        map.put("left", left);
    }

    public void setRight(String right) {
        map.put("right", right);
    }
}
