/*
 * Handles the API configuration form: on load it makes the stored client secret readable, and on
 * save it validates the parameter rows and encrypts the secret again. afterLoadData and
 * beforeDoOperation share the clientsecret_encryted field, which is stored as ciphertext but holds
 * plaintext while the form is open, so both AES steps rely on the same IDIEncryptUtils.getKey()
 * value. For the record numbered KDGJ, saving also requires one fixed URL and a "mobile" parameter
 * whose value matches a phone-number pattern.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.StringUtils;
import kd.data.idi.util.IDIEncryptUtils;

public class IDIApiConfigFormPlugin extends AbstractBasePlugIn {

	/**
	 * API配置界面参数信息分录标识
	 */
	private static final String KEY_PARAM_ENTRY_ENTITY = "paramentryentity";
	
	/**
	 * API配置参数信息分录参数名标识
	 */
	private static final String KEY_PARAM_NAME = "paramname";
	/**
	 * API配置参数信息分录参数类型标识
	 */
	private static final String KEY_PARAM_TYPE = "paramtype";
	/**
	 * API配置参数信息分录参数描述标识
	 */
	private static final String KEY_PARAM_DESC = "paramdesc";
	/**
	 * API配置界面保存操作
	 */
	private static final String OPERATION_SAVE="save";

	/**
	 * API编码标识
	 */
	private static final String KEY_PARAM_NUMBER = "number";
	/**
	 * 快递100 API编码
	 */
	private static final String KEY_VALUE_KDGJ = "KDGJ";

	/**
	 * 快递100 API URL
	 */
	private static final String KEY_VALUE_KDGJURL="https://b.kuaidi100.com";

	/**
	 * API URL标识
	 */
	private static final String KEY_PARAM_URL="url";

	/**
	 * 快递100 API mobile参数标识
	 */
	private static final String KEY_VALUE_MOBILE = "mobile";

	/**
	 * 用户认证 密文
	 */
	private static final String KEY_CLIENTSECRET="clientsecret";

	/**
	 * 用户认证 加密值
	 */
	private static final String KEY_CLIENTSECRET_ENCRYTED="clientsecret_encryted";
	
	@Override
	public void afterLoadData(EventObject e) {
		String secretEncryted = (String)getModel().getValue(KEY_CLIENTSECRET_ENCRYTED);
		String secret = (String)getModel().getValue(KEY_CLIENTSECRET);
		// A record that has only the clientsecret value gets it copied over as is. The decrypt
		// step below skips such a record, because secretEncryted still holds the empty value read
		// before the copy.
		if (StringUtils.isEmpty(secretEncryted) && StringUtils.isNotEmpty(secret)) {
			getModel().setValue(KEY_CLIENTSECRET_ENCRYTED, secret);
		}
		if (StringUtils.isNotEmpty(secretEncryted)) {
			String key = IDIEncryptUtils.getKey();
			getModel().setValue(KEY_CLIENTSECRET_ENCRYTED, IDIEncryptUtils.aesDecrypt(secretEncryted, key));
		}			
		// The values set above are not user edits, so the form is marked unchanged; otherwise
		// opening a record would leave it flagged as modified.
		getModel().setDataChanged(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if (OPERATION_SAVE.equalsIgnoreCase(operateKey)) {
			//校验URL
			String number = (String)getModel().getValue(KEY_PARAM_NUMBER);
			boolean isKuaidi = KEY_VALUE_KDGJ.equals(number);
			// Only the KDGJ record is tied to a fixed URL. Any other URL cancels the save and
			// returns before the rows are checked.
			if (isKuaidi) {
				Object url = getModel().getValue(KEY_PARAM_URL);
				// 保存时判断url是否匹配
				if (!KEY_VALUE_KDGJURL.equals(url)) {
					args.cancel = true;
					getView().showTipNotification(ResManager.loadKDString("API配置中的URL配置错误，请修改配置。","IDIApiConfigFormPlugin_1", "data-idi-formplugin" ,new Object[0]));
					return;
				}
			}
			//获取当前界面的参数信息
			int rowCount=getModel().getEntryRowCount(KEY_PARAM_ENTRY_ENTITY);
			boolean hasMobile=false;
			boolean isMobile=false;
			// Rows are walked from last to first. A row whose name, value and description are all
			// empty is skipped, so blank rows never block a save. Every other row needs both a
			// name and a value (paramtype); a failure cancels the save, but the loop goes on
			// checking the earlier rows.
			for (int i=rowCount-1;i>=0;i--){
				String paramName=(String)getModel().getValue(KEY_PARAM_NAME,i);
				String paramType=(String)getModel().getValue(KEY_PARAM_TYPE,i);
				String paramDesc=(String)getModel().getValue(KEY_PARAM_DESC,i);
				if (StringUtils.isEmpty(paramName) && StringUtils.isEmpty(paramType) && StringUtils.isEmpty(paramDesc)){
					continue;
				}
				// 快递100的编码是 KDGJ, 就判断是否注册手机是否有值
				if (isKuaidi && !hasMobile ){
					hasMobile=KEY_VALUE_MOBILE.equals(paramName);
					if (hasMobile && StringUtils.isNotEmpty(paramType))
					{
						// The value must be exactly 11 digits: a listed three-digit prefix plus
						// eight digits. For example, 139 followed by eight digits matches, but 154
						// followed by eight digits fails because 15[^4] excludes 154.
						String mobileRegex="^((13[0-9])|(14[5,6,7,9])|(15[^4])|(16[5,6])|(17[0-9])|(18[0-9])|(19[1,8,9]))\\d{8}$";
						isMobile=paramType.matches(mobileRegex);
					}
				}
				String paramMessage = ResManager.loadKDString("“参数信息”","IDIApiConfigFormPlugin_3", "data-idi-formplugin" ,new Object[0]);
				String paramNameMessage = ResManager.loadKDString("“参数名”","IDIApiConfigFormPlugin_4", "data-idi-formplugin" ,new Object[0]);
				String paramValueMessage = ResManager.loadKDString("“参数值”","IDIApiConfigFormPlugin_5", "data-idi-formplugin" ,new Object[0]);
				String andParamMessage = ResManager.loadKDString("%1$s和%2$s","IDIApiConfigFormPlugin_6", "data-idi-formplugin" ,new Object[0]);
				String paramNameAndValueMessage = String.format(andParamMessage, paramNameMessage, paramValueMessage);
				if (StringUtils.isEmpty(paramName)){
					args.cancel = true;
					if (StringUtils.isEmpty(paramType)){
						getView().showTipNotification(String.format(ResManager.loadKDString("请填写%1$s第%2$d行:%3$s。","IDIApiConfigFormPlugin_0", "data-idi-formplugin" ,new Object[0]),paramMessage,i+1,paramNameAndValueMessage));
					}else
					{
					 	getView().showTipNotification(String.format(ResManager.loadKDString("请填写%1$s第%2$d行:%3$s。","IDIApiConfigFormPlugin_0", "data-idi-formplugin" ,new Object[0]),paramMessage,i+1,paramNameMessage));
					}
				}else if (StringUtils.isEmpty(paramType)){
					args.cancel = true;
					getView().showTipNotification(String.format(ResManager.loadKDString("请填写%1$s第%2$d行:%3$s。","IDIApiConfigFormPlugin_0", "data-idi-formplugin" ,new Object[0]),paramMessage,i+1,paramValueMessage));
				}
			}
			// This cancels when no mobile row exists or when its value did not match the pattern.
			if (isKuaidi && (!hasMobile || (hasMobile&&!isMobile)) ){
				args.cancel = true;
				getView().showTipNotification(ResManager.loadKDString("检查API配置中参数名是否为“mobile”，参数值是否为注册手机号。","IDIApiConfigFormPlugin_2", "data-idi-formplugin" ,new Object[0]));
			}
			// Encryption runs only after every check has passed, so a cancelled save leaves the
			// plaintext on the form for correction, and a successful save writes ciphertext.
			if (!args.cancel) {
				String secretEncryted = (String)getModel().getValue(KEY_CLIENTSECRET_ENCRYTED);
				if (StringUtils.isNotEmpty(secretEncryted)) {
					//加密
					String key = IDIEncryptUtils.getKey();
					getModel().setValue(KEY_CLIENTSECRET_ENCRYTED, IDIEncryptUtils.aesEncrypt(secretEncryted, key));
				}
			}
		}
	}
	
	
}
