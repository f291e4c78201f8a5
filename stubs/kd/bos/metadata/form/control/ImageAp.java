// Stand-in of the host platform: metadata of an image built at run time.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {
    public void setImageKey(String imageKey) {
        props.put("imageKey", imageKey);
    }

    public void setWidth(LocaleString width) {
        props.put("width", String.valueOf(width));
    }

    public void setHeight(LocaleString height) {
        props.put("height", String.valueOf(height));
    }
}
