// Stand-in of the host platform: metadata of a label built at run time.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    public void setName(LocaleString name) {
        props.put("name", String.valueOf(name));
    }

    public void setFontSize(int fontSize) {
        props.put("fontSize", fontSize);
    }

    public void setForeColor(String foreColor) {
        props.put("foreColor", foreColor);
    }
}
