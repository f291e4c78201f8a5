/*
 * Lets the user pick a category of the schema being edited, other than the current one. openF7
 * runs in the caller's plug-in: it collects every row of the caller's entry c_panel except the
 * current row into a c_id-to-c_name map and opens this form modally, passing the map as custom
 * parameter "areas". When this form is created, it turns the map into the options of combo "area".
 * OK sends the selected c_id back through the close callback registered on the caller, under the
 * caller's closeActionId, then closes the form.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 移动检查项：选择目标分类
 */
public class IDIMoveDecisionFormPlugin extends AbstractFormPlugin {

    private static final String FormId_MOVE_DECISION = "idi_move_decision";
    private static final String KEY_AREA = "area";
    private static final String KEY_BTNOK = "btnok";

    /**
     * Opens the picker with the schema's other categories (c_id to name); the chosen c_id is
     * returned to the plug-in's closedCallBack under closeActionId.
     */
    public static void openF7(AbstractFormPlugin plugin, String closeActionId) {
        IDataModel model = plugin.getView().getModel();
        int current = model.getEntryCurrentRowIndex("c_panel");
        DynamicObjectCollection areas = model.getEntryEntity("c_panel");
        // LinkedHashMap keeps the entry's row order in the combo; a repeated c_id keeps its first
        // position but takes the name of the later row.
        Map<String, String> areaMap = new LinkedHashMap<>();
        for (int i = 0; i < areas.size(); i++) {
            // Skipping the current row leaves out the category the item is moved from: for rows a,
            // b, c with current 1, the map holds a and c.
            if (i != current) {
                DynamicObject area = areas.get(i);
                areaMap.put(area.getString("c_id"), area.getString("c_name"));
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_MOVE_DECISION);
        showParameter.setCaption(ResManager.loadKDString("移动到分类", "IDIMoveDecisionFormPlugin_0", "data-idi-formplugin"));
        showParameter.setCustomParam("areas", areaMap);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, closeActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTNOK);
    }

    /** Offers the areas it is given. */
    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        List<ComboItem> items = new ArrayList<>();
        Map<String, String> areas = (Map<String, String>) getView().getFormShowParameter().getCustomParam("areas");
        // Each option shows the name and carries the c_id as its value, so the model value of
        // "area" is the c_id itself.
        areas.forEach((id, name) -> items.add(new ComboItem(new LocaleString(name), id)));
        ((ComboEdit) getControl(KEY_AREA)).setComboItems(items);
    }

    /** OK returns the chosen area's c_id. */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (KEY_BTNOK.equals(((Control) evt.getSource()).getKey())) {
            // The parent gets the model value of "area" exactly as it stands.
            getView().returnDataToParent(getModel().getValue(KEY_AREA));
            getView().close();
        }
    }
}
