// Stand-in of the host platform: metadata of a vector icon built at run time.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {
    public void setfontClass(String fontClass) {
        props.put("fontClass", fontClass);
    }
}
