// Stand-in of the host platform: metadata of a flex panel built at run time.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    public void setDirection(String direction) {
        props.put("direction", direction);
    }

    public void setWidth(LocaleString width) {
        props.put("width", String.valueOf(width));
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public void setBackColor(String backColor) {
        props.put("backColor", backColor);
    }

    public void setAlignItems(String alignItems) {
        props.put("alignItems", alignItems);
    }

    public void setJustifyContent(String justifyContent) {
        props.put("justifyContent", justifyContent);
    }

    public void setClickable(boolean clickable) {
        props.put("clickable", clickable);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return map;
    }
}
