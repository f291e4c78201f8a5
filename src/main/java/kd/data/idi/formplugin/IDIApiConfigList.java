/*
 * Prepares each list row for display: when a row's clientsecret_encryted value is empty but
 * clientsecret has a value, that value is copied into clientsecret_encryted, in the same way the
 * edit form fills the field on load. Only the row data packaged for the list is changed here.
 */
package kd.data.idi.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.util.StringUtils;

public class IDIApiConfigList extends AbstractListPlugin {
	
	/**
	 * 用户认证 密文
	 */
	private static final String KEY_CLIENTSECRET="clientsecret";

	/**
	 * 用户认证 加密值
	 */
	private static final String KEY_CLIENTSECRET_ENCRYTED="clientsecret_encryted";
	
	@Override
	public void packageData(PackageDataEvent e) {
		// 加密值为空时用密文填充
		DynamicObject rowData = e.getRowData();
		String secret = rowData.getString(KEY_CLIENTSECRET);
		String encrytedSecret = rowData.getString(KEY_CLIENTSECRET_ENCRYTED);
		if (StringUtils.isEmpty(encrytedSecret) && !StringUtils.isEmpty(secret)) {
			rowData.set(KEY_CLIENTSECRET_ENCRYTED, secret);
		}
	}
}
