package kd.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.data.idi.data.IDICondition;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.TranFormulaHelper;

/**
 * 启动条件编辑
 */
public class IDIConditionEdit extends AbstractFormPlugin {

    private static final String FormId_CONDITION_EDIT = "idi_condition_edit";
    private static final String KEY_EXPRESSION = "expression";
    private static final String KEY_BTNOK = "btnok";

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

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTNOK);
    }

    /** Shows the expression of the formula it is given. */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDICondition condition = TranFormulaHelper.deserialize((String) getView().getFormShowParameter().getCustomParam("formula"));
        getModel().setValue(KEY_EXPRESSION, condition == null ? null : condition.getExpression());
    }

    /** OK returns the condition with its text in the captions of the entity; an empty expression returns JSON null. */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (KEY_BTNOK.equals(((Control) evt.getSource()).getKey())) {
            FormShowParameter showParameter = getView().getFormShowParameter();
            String expression = (String) getModel().getValue(KEY_EXPRESSION);
            IDICondition condition = null;
            if (StringUtils.isNotBlank(expression)) {
                condition = new IDICondition();
                condition.setExpression(expression.trim());
                TranFormulaHelper.tranFormula(condition, (String) showParameter.getCustomParam("entitynumber"), showParameter);
            }
            getView().returnDataToParent(IDIJSONUtils.toJsonString(condition));
            getView().close();
        }
    }
}
