/*
 * Customizes the list of schema version records. On initialize it attaches its own filter and
 * hyperlink handlers to the bill list. The filter step excludes fixed schema numbers under one
 * license check, adds any serialized filter passed by openVersionList, and sets the sort order. A
 * hyperlink click opens the schema configuration form read-only, as a modal, for the clicked
 * record.
 */
package kd.data.idi.formplugin;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.data.idi.util.LicenseChecker;

/**
 * 版本记录列表
 */
public class IDISchemaVersionList extends AbstractListPlugin{
	
	private static final String PARAM_CUSTOMFILTER = "customQFilter";
	private static final String PARAM_BillId = "billId";
	private static final String PARAM_ONLYVIEW = "onlyview";
	private static final String PARAM_SHOWVERSION = "showVersion";
	@Override
	public void initialize() {
		BillList billList = this.getControl("billlistap");
		billList.addSetFilterListener((evt) -> this.setFilter(evt));
		billList.addHyperClickListener((evt) -> {
			// Wraps the list's click event so the override below can read the clicked row from it.
			HyperLinkClickArgs billListHyperLinkClickArgs = new HyperLinkClickArgs(evt, false);
			this.billListHyperLinkClick(billListHyperLinkClickArgs);
        });
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		//特定许可下排除指定方案
		if(LicenseChecker.isXK()) {
			// When LicenseChecker.isXK() is true, schemas with any of these numbers never appear
			// in the list.
			e.addCustomQFilter(new QFilter("number","not in",new String[] {"ZGYS-200907-001", "fi_er_002", "fi_er_001", "fi_er_003",
					"CWYF-200907-001","supapprove01", "CWYS-200907-001","FKSQ-200907-001", "srm_supplier01", "SrmAudit01", "saleorder_pre",
					"purorder_pre","ZGYF-200907-001","fi_er_new07","fi_er_new08","fi_er_007","fi_er_008"}));
		}
		FormShowParameter fsp = getView().getFormShowParameter();
		String filterStr = (String)fsp.getCustomParam(PARAM_CUSTOMFILTER);
		// The string is the serialized QFilter that openVersionList stores; fromSerializedString
		// rebuilds it and adds it to the list query.
		if(StringUtils.isNotEmpty(filterStr)) {
			e.addCustomQFilter(QFilter.fromSerializedString(filterStr));
		}
		// Rows are grouped by masterid, largest first, and within each group sorted by descending
		// executeversion.
		e.setOrderBy("masterid desc,executeversion desc");
	}
	
	
	public static void openVersionList(IFormView srcView,QFilter filter) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("idi_schemaversionlist");
		// A null filter adds no custom parameter, so setFilter applies only the license rule and
		// the ordering.
		if(filter != null) {
			showParameter.setCustomParam(PARAM_CUSTOMFILTER, filter.toSerializedString());
		}
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss sc = new StyleCss();
        sc.setWidth("960px");
        sc.setHeight("720px");
        showParameter.getOpenStyle().setInlineStyleCss(sc);
		srcView.showForm(showParameter);
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		FormShowParameter showParameter = new FormShowParameter();
		ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow();
		Object pkValue = currentRow == null ? null : currentRow.getPrimaryKeyValue();
		// Clicks on a row without a primary key, or with no current row, open nothing.
		if (pkValue == null) {
			return;
		}
		showParameter.setCustomParam(PARAM_BillId, pkValue);
		showParameter.setStatus(OperationStatus.VIEW);
		// The record id goes to the config form as billId, together with view status and the
		// onlyview and showVersion flags, so the version opens for reading only.
		showParameter.setCustomParam(PARAM_ONLYVIEW, true);
		showParameter.setCustomParam(PARAM_SHOWVERSION, true);
		showParameter.setFormId("idi_schema_config");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss sc = new StyleCss();
        sc.setWidth("960px");
        sc.setHeight("720px");
        showParameter.getOpenStyle().setInlineStyleCss(sc);
		this.getView().showForm(showParameter);
		
	}
}
