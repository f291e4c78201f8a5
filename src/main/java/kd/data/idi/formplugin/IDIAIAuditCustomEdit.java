/*
 * Fills the defaults of a newly created record: a fresh Uuid16 string as its number, and a
 * creating organization taken from the caller's useorgId parameter, or the root organization when
 * none was passed.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 自定义智能质检编辑界面插件
 */
public class IDIAIAuditCustomEdit extends AbstractBasePlugIn {

	@Override
	public void afterCreateNewData( EventObject e ) {
		getModel().setValue("number", Uuid16.create().toString());
		
		// 有传入的使用组织参数时用其设置创建组织，否则取根组织
		String useOrgID = (String)getView().getFormShowParameter().getCustomParam("useorgId");
		if(!StringUtils.isEmpty(useOrgID)) {
			// Long.parseLong throws NumberFormatException on a non-numeric parameter; for example,
			// "100" becomes 100L.
			long createOrgId = Long.parseLong(useOrgID);
			getModel().setValue("createOrg", createOrgId);
		}  else {
			getModel().setValue("createOrg", OrgUnitServiceHelper.getRootOrgId());
		}
	}
}
