/*
 * Shows a disclaimer and records the user's acceptance. When the form is created, the text comes
 * from one fixed idi_param_config record: the multilingual description is used first, and the
 * plain description when that is empty. Clicking the OK button calls
 * IDIDisclaimerUtil.acceptDisclaimer, returns "true" to the parent form and closes the view.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.util.IDIDisclaimerUtil;

/**
 * 免责申明
 *
 */
public class IDIDisclaimerFormPlugin extends AbstractFormPlugin {

	private static final String KEY_LABELAP = "labelap";
	private static final String FormId_IDI_PARAM_CONFIG = "idi_param_config";
	/**
	 * Primary key of the idi_param_config record that holds the disclaimer text.
	 */
	private static final Long ID_DISCLAIMER = 1330244124133102592L;
	private static final String KEY_PARAM_DESC = "param_desc";
	private static final String KEY_PARAM_MULDESC = "param_muldesc";
	private static final String KEY_BTNOK = "btnok";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(KEY_BTNOK);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		DynamicObject paramConfig = BusinessDataServiceHelper.loadSingleFromCache(ID_DISCLAIMER, FormId_IDI_PARAM_CONFIG);
		Label label = (Label)getControl(KEY_LABELAP);
		String mulDesc = paramConfig.getString(KEY_PARAM_MULDESC);
		if (StringUtils.isEmpty(mulDesc)) {
			mulDesc = paramConfig.getString(KEY_PARAM_DESC);
		}
		label.setText(mulDesc);
	}
	
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if (KEY_BTNOK.equals(control.getKey())) {
			// The acceptance is recorded before the parent receives "true", and the view closes
			// only after both.
			IDIDisclaimerUtil.acceptDisclaimer();
			IFormView view = this.getView();
			view.returnDataToParent("true");
			view.close();
		} 
	}
}
