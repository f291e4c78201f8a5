package kd.data.idi.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 启动条件编辑
 */
public class IDIConditionEdit extends AbstractFormPlugin {

    private static final String FormId_CONDITION_EDIT = "idi_condition_edit";

    /**
     * Opens the condition editor modally with the formula and the entity it is written against; the
     * condition JSON comes back to the plug-in's closedCallBack under closeActionId.
     */
    public static void openCondition(String formula, String entityNumber, String closeActionId, AbstractFormPlugin plugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_CONDITION_EDIT);
        showParameter.setCaption(ResManager.loadKDString("启动条件", "IDIConditionEdit_0", "data-idi-formplugin"));
        showParameter.setCustomParam("formula", formula);
        showParameter.setCustomParam("entitynumber", entityNumber);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, closeActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }
}
