/*
 * Customises a list of check-item execution records in three ways: a white root style, popups
 * behind three hyperlink columns, and per-page cell formatting. Clicking "item" finds the matching
 * Decision in the schema's rule_tag JSON and opens a read-only detail form chosen by its match
 * type. Clicking "traceid" opens the related fgptas_decision bill, and clicking "exceptionmsg"
 * opens the stored message in a locked text dialog. Each click re-queries the item result file by
 * the row id, and the first two clicks then follow schemaresultfileid to the schema result file.
 * For each page, beforePackageData fills two id-keyed maps, and packageData reads them, so the two
 * must run in that order.
 */
package kd.data.idi.formplugin.resultandlog;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.FormRoot;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.formplugin.IDIAISchemaFormPlugin;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * @description: 质检执行记录
 */
public class IDIItemResultFileList extends AbstractListPlugin {

	/**
	 * Keys of the custom parameters put into the maps that showForm hands to the detail forms; the
	 * CustomParam_ and Key_ constants go into the same map and differ only in prefix.
	 */
	private static final String CustomParam_BILL_NAME = "billName";
	private static final String CustomParam_DETAIL_CONFIG = "detailConfig";
	private static final String CustomParam_ENTITY_NUMBER = "entitynumber";
	private static final String CustomParam_FRONTEND_CONFIG = "rule_frontend_config";
	private static final String CustomParam_MATCH_BILL = "matchBill";
	private static final String CustomParam_SHOW_WITHOUTLUB = "isShowWithoutLUB_config";
	private static final String CustomParam_ANALYSISMODE = "analysisModel";
	private static final String CustomParam_D_START_CONDITION_JSON = "startConditionJson";
	private static final String CustomParam_LINKUPBILLCONFIG = "linkupbillconfig";
	private static final String Key_IS_ENABLE = "is_enable";
	private static final String Key_ANALYSIS_MODE = "analysis_mode";
	/**
	 * Field keys of the two adjustment columns whose cell text packageData replaces with values
	 * from adjustDisplayMap.
	 */
	private static final String FIELD_ADJUSTPASS = "adjustpass";
	private static final String FIELD_ADJUSTRESON = "adjustreson";
	
	/**
	 * After data binding, sets the root control's "bc" metadata to "#ffffff"; the cast to FormView
	 * is needed to reach getRootControl.
	 */
	@Override
    public void afterBindData(EventObject e) {
        FormView view = (FormView) getView();
        FormRoot fr = view.getRootControl();
        Map<String,Object> styleMap = new HashMap<>(2);
        styleMap.put("bc", "#ffffff");
        getView().updateControlMetadata(fr.getKey(),styleMap);
    }
	
	/**
	 * setCancel(true) stops the list's own hyperlink handling for the three columns handled here;
	 * every other column falls through to super unchanged.
	 */
	@Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
		
		String fieldName = args.getFieldName();
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        // The primary key is the item result file id, and each handler casts it with (long), so it
        // must be a boxed Long.
        Object pk = event.getCurrentRow().getPrimaryKeyValue();
        switch (fieldName) {
	        case "item":
	        	showItemConfig(pk);
	        	args.setCancel(true);
	        	return;
	        case "traceid":
	        	showAIAttachmentResult(pk);
	        	args.setCancel(true);
	        	return;
	        case "exceptionmsg":
	        	showErrorMsg(pk);
	        	args.setCancel(true);
	        	return;
	        default:
	        	super.billListHyperLinkClick(args);
	        	return;
        }
        
    }
	
	/**
	 * The list cell only shows a marker set in packageData, so the full exceptionmsg_tag text is
	 * read again by id and shown in a locked, modal ide_largertextedit form.
	 */
	private void showErrorMsg(Object pk) {
		DynamicObject itemFileObject = SchemaExeResultHelper.queryItemResultFileById((long) pk);
		String msg = itemFileObject.getString("exceptionmsg_tag");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ide_largertextedit");
		showParameter.setCaption(ResManager.loadKDString("异常原因", "IDIItemResultFileList_0", "data-idi-formplugin"));
		showParameter.setCustomParam("lock", true);
		showParameter.setCustomParam("largeTextValue", msg);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}
	
	/**
	 * Follows item file to schema result file to billid, then looks for the fgptas_decision record
	 * whose billid, traceid and did all match; did is compared with the item id.
	 */
	private void showAIAttachmentResult(Object pk) {
		DynamicObject itemFileObject = SchemaExeResultHelper.queryItemResultFileById((long) pk);
		String itemId = itemFileObject.getString("itemid");
		String traceId = itemFileObject.getString("traceid");
		long fileId = itemFileObject.getLong("schemaresultfileid");
		DynamicObject schemaFileObj = SchemaExeResultHelper.querySchemaResultFileById(fileId);
		String billId = schemaFileObj.getString("billid");
		// billid is read as a string and parsed with Long.parseLong, so it must hold a plain
		// decimal number.
		DynamicObject aiDecisionResult = QueryServiceHelper.queryOne("fgptas_decision", "id", new QFilter[] {new QFilter("billid", "=", Long.parseLong(billId)), new QFilter("traceid", "=", traceId), new QFilter("did", "=", itemId)});
		if (aiDecisionResult != null) {
			Object id = aiDecisionResult.get("id");
			BillShowParameter bsp = new BillShowParameter();
			bsp.setBillStatus(BillOperationStatus.VIEW);
			bsp.setFormId("fgptas_decision");
			bsp.setBillTypeId("fgptas_modal_pre_new");
			bsp.setPkId(id);
			// A found decision bill opens in VIEW status on a new main tab targeted at "tabap"; if
			// none matches, only a tip is shown.
			bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			bsp.getOpenStyle().setTargetKey("tabap");
			getView().showForm(bsp);
		} else {
			getView().showTipNotification(ResManager.loadKDString("无相关AI附件检查项结果", "IDIItemResultFileList_2", "data-idi-formplugin"));
		}
	}
	
	/**
	 * Resolves the clicked item to its Decision by matching itemid against Decision.getPk across
	 * all areas of the schema configuration, then dispatches on the decision's match type.
	 */
	private void showItemConfig(Object pk) {
		DynamicObject itemFileObject = SchemaExeResultHelper.queryItemResultFileById((long) pk);
		String itemId = itemFileObject.getString("itemid");
		Long fileId = itemFileObject.getLong("schemaresultfileid");
		DynamicObject schemaFileObj = SchemaExeResultHelper.querySchemaResultFileById(fileId);
		Long schemaId = schemaFileObj.getLong("schema");
		// Only three schema fields are loaded: the source entity number for metadata, the analysis
		// mode passed to several forms, and rule_tag, the JSON parsed into Schema.
		DynamicObject schemaObj = QueryServiceHelper.queryOne("idi_schema", "sourceentitynumber,analysis_mode,rule_tag", new QFilter[] {new QFilter("id", "=", schemaId)});
		String ruleTag = schemaObj.getString("rule_tag");
		Schema schemaConfig = IDIJSONUtils.cast(ruleTag, Schema.class);
		List<Area> areaList = schemaConfig.getArea();
		Decision matchDecision = null;
		// Null areas, empty decision lists and null decisions are skipped; the inner break plus
		// the outer check stop at the first decision whose pk equals itemId.
		for (Area area : areaList) {
			if (area == null) {
				continue;
			}
			List<Decision> decisionList = area.getDecision();
			if (CollectionUtils.isEmpty(decisionList)) {
				continue;
			}
			for (Decision decision : decisionList) {
				if (decision == null) {
					continue;
				}
				if (itemId.equals(decision.getPk())) {
					matchDecision = decision;
					break;
				}
			}
			if (matchDecision != null) {
				break;
			}
		}
		// With no matching decision, the method returns without showing anything, not even a tip.
		if (matchDecision == null) {
			return;
		}
		String matchType = matchDecision.getMatchType();
		String analysisMode = schemaObj.getString("analysis_mode");
		BillEntityType sourceBill = (BillEntityType) EntityMetadataCache.getDataEntityType(schemaObj.getString("sourceentitynumber"));
		// matchBill stays null when the decision has no match bill; only the future and rule forms
		// use it, and both then omit its key.
		BillEntityType matchBill = null;
		if (matchDecision.getMatchBill() != null) {
			matchBill = (BillEntityType) EntityMetadataCache.getDataEntityType(matchDecision.getMatchBill().getEntityNumber());
		}
		// Types are compared case-insensitively in this fixed order; a type that none of the named
		// branches catch but MatchType.containsType accepts opens the rule form, and any other
		// type only gets a tip.
		if (MatchType.NEWS.getType().equalsIgnoreCase(matchType)) {
			// 舆情
			showNewsForm(sourceBill, analysisMode, matchDecision);
		} else if (MatchType.ALARM.getType().equalsIgnoreCase(matchType)) {
			// 预警
			showAlarmForm(sourceBill, analysisMode, matchDecision);
		} else if (MatchType.GENERALLEDGER.getType().equalsIgnoreCase(matchType)) {
			// 总账
			showGeneralLedger(sourceBill, analysisMode, matchDecision);
		} else if (MatchType.FUTURE.getType().equalsIgnoreCase(matchType)) {
			// 时序
			showFutureForm(matchBill, matchDecision);
		} else if (MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)) {
			// 关键字
			showKeyWordForm(sourceBill, analysisMode, matchDecision);
		} else if (MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
			// 发票
			showInvoiceForm(sourceBill, analysisMode, matchDecision);
		} else if (MatchType.BUDGET.getType().equalsIgnoreCase(matchType)) {
			// 预算
			showBudgetForm(sourceBill, analysisMode, matchDecision);
		} else if (MatchType.BILLFLOW.getType().equalsIgnoreCase(matchType)) {
			// 关键节点
			showBillflowKeyNodeForm(sourceBill, analysisMode, matchDecision);
		} else if (MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(matchType)) {
			// 物流信息无详情配置
			return;
		} else if (MatchType.STATISTICS.getType().equalsIgnoreCase(matchType)) {
			// 统计
			showStatisticsForm(sourceBill, analysisMode, matchDecision);
		} else if (MatchType.FASINDEX.getType().equalsIgnoreCase(matchType)) {
			showFasindexForm(sourceBill, analysisMode, matchDecision);
		} else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)) {
			showCheckAttachment(sourceBill, analysisMode, matchDecision);
		} else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
			showCheckAIAttachment(sourceBill, analysisMode, matchDecision);
		} else if (MatchType.containsType(matchType)) {
			// 规则
			showRuleForm(matchBill, sourceBill, analysisMode, matchDecision);
		} else {
			getView().showTipNotification(ResManager.loadKDString("该检查项类型不支持详情配置。", "IDISchemaFormPlugin_25", "data-idi-formplugin"));
		}
	}
	
	/**
	 * The analysis mode is passed only when it equals the SCORE type, while the bill name is
	 * always passed.
	 */
	private void showCheckAttachment(BillEntityType sourceBill, String analysisMode, Decision decision) {
		showFormAboutBillType("idi_checkattachment", sourceBill,
				AnalysisMode.SCORE.getType().equals(analysisMode), true, analysisMode, IDIJSONUtils.toJsonString(decision.getAttachmentConfig()), decision);
	}
	
	private void showCheckAIAttachment(BillEntityType sourceBill, String analysisMode, Decision decision) {
		// The AI attachment form opens only when checkFgptasLicense returns true for this view;
		// otherwise nothing is shown here.
		if (!IDIAISchemaFormPlugin.checkFgptasLicense(getView())) {
			return;
		}
		showFormAboutBillType("idi_checkaiattachment", sourceBill,
				AnalysisMode.SCORE.getType().equals(analysisMode), true, analysisMode, IDIJSONUtils.toJsonString(decision.getAiAttachmentConfig()), decision);
	}
	
    /**
     * The two flags decide the optional keys: news and bill flow send the bill name only, alarm
     * and invoice send the analysis mode only, and ledger, keyword, budget, statistics and
     * fasindex send neither.
     */
    private void showNewsForm(BillEntityType sourceBill, String analysisMode, Decision decision) {
    	showFormAboutBillType("idi_news_config", sourceBill,
    			false, true, analysisMode, IDIJSONUtils.toJsonString(decision.getNews()), decision);
    }

    private void showAlarmForm(BillEntityType sourceBill, String analysisMode, Decision decision) {
        showFormAboutBillType("idi_alarm_config", sourceBill,
        		true, false, analysisMode, IDIJSONUtils.toJsonString(decision.getAlarm()), decision);
    }
    
    private void showGeneralLedger(BillEntityType sourceBill, String analysisMode, Decision decision) {
    	showFormAboutBillType("idi_general_ledger_config", sourceBill,
        		false, false, analysisMode, IDIJSONUtils.toJsonString(decision.getGeneralLedger()), decision);
    }
    
    /**
     * Unlike the other forms, this one skips showFormAboutBillType: entitynumber carries the match
     * bill name, not the source bill, is_enable is never sent, and the form opens even when
     * matchBill is null, with only the timeline JSON.
     */
    private void showFutureForm(BillEntityType matchBill, Decision decision) {
        Map<String, Object> customParams = new HashMap<>();
        if (matchBill != null) {
        	customParams.put(CustomParam_ENTITY_NUMBER, matchBill.getName());
        }
        customParams.put(CustomParam_DETAIL_CONFIG, IDIJSONUtils.toJsonString(decision.getTimeLine()));
        showForm("idi_future_config", customParams);
    }
    
    private void showKeyWordForm(BillEntityType sourceBill, String analysisMode, Decision decision) {
    	showFormAboutBillType("idi_keyword_config", sourceBill,
        		false, false, analysisMode, IDIJSONUtils.toJsonString(decision.getKeywordConfig()), decision);
    }
    
    private void showInvoiceForm(BillEntityType sourceBill, String analysisMode, Decision decision) {
    	showFormAboutBillType("idi_invoice_config", sourceBill,
        		true, false, analysisMode, IDIJSONUtils.toJsonString(decision.getInvoiceConfig()), decision);
    }
    
    private void showBillflowKeyNodeForm(BillEntityType sourceBill, String analysisMode, Decision decision) {
    	showFormAboutBillType("idi_billflow_config", sourceBill,
        		false, true, analysisMode, IDIJSONUtils.toJsonString(decision.getBillFlowConfig()), decision);
    }
    
    private void showBudgetForm(BillEntityType sourceBill, String analysisMode, Decision decision) {
    	showFormAboutBillType("idi_budget_config", sourceBill,
        		false, false, analysisMode, IDIJSONUtils.toJsonString(decision.getBudgetConfig()), decision);
    }
	
    private void showStatisticsForm(BillEntityType sourceBill, String analysisMode, Decision decision) {
    	showFormAboutBillType("idi_statistics_config", sourceBill,
        		false, false, analysisMode, IDIJSONUtils.toJsonString(decision.getStatisticsConfig()), decision);
    }
    
    private void showFasindexForm(BillEntityType sourceBill, String analysisMode, Decision decision) {
    	showFormAboutBillType("idi_fasindex_config", sourceBill,
        		false, false, analysisMode, IDIJSONUtils.toJsonString(decision.getFasindexConfig()), decision);
    }

    /**
     * Builds the largest parameter map: the rules JSON as detailConfig plus front-end config, the
     * show flag, the start condition, the link-up bill config and the analysis mode, with
     * matchBill added only when a match bill exists.
     */
    private void showRuleForm(BillEntityType billEntityType, BillEntityType sourceBillEntityType, String analysisMode, Decision decision) {
    	
    	String rules = IDIJSONUtils.toJsonString(decision.getRules());
        String frontEndConfig = IDIJSONUtils.toJsonString(decision.getFrontEndConfig());
        // String.valueOf turns the boolean into the text "true" or "false", whereas is_enable in
        // showFormAboutBillType is put as a Boolean object.
        String isShowWithoutLUB = String.valueOf(decision.isShowWithoutLUB());
        String linkupBillConfigJson = IDIJSONUtils.toJsonString(decision.getLinkUpBillConfig());
        String dStartConditionJson = IDIJSONUtils.toJsonString(decision.getStartCondition());
        
        Map<String, Object> customParams = new HashMap<>();
        if (billEntityType != null) {
        	customParams.put(CustomParam_MATCH_BILL, billEntityType.getName());
        }
        customParams.put(CustomParam_DETAIL_CONFIG, rules);
        customParams.put(CustomParam_FRONTEND_CONFIG, frontEndConfig);
        customParams.put(CustomParam_SHOW_WITHOUTLUB, isShowWithoutLUB);
        customParams.put(CustomParam_D_START_CONDITION_JSON, dStartConditionJson);
        customParams.put(CustomParam_ENTITY_NUMBER, sourceBillEntityType.getName());
        customParams.put(CustomParam_LINKUPBILLCONFIG, linkupBillConfigJson);
        customParams.put(CustomParam_ANALYSISMODE, analysisMode);
        showForm("idi_condition_config", customParams);
    }
    
    /**
     * Returns silently when the source entity metadata is null; otherwise it always puts
     * entitynumber, detailConfig and is_enable, then adds analysis_mode and billName per flag. For
     * example, showAlarmForm passes true and false, so the map has exactly four entries.
     */
    private void showFormAboutBillType(String formId, BillEntityType sourceBill,
    		boolean needAnalysisMode, boolean needBillName,
    		String analysisMode, String rules, Decision decision) {
    	
    	if (sourceBill == null) {
    		return;
    	}
	    Map<String, Object> customParams = new HashMap<>();
	    customParams.put(CustomParam_ENTITY_NUMBER, sourceBill.getName());
	    customParams.put(CustomParam_DETAIL_CONFIG, rules);
	    customParams.put(Key_IS_ENABLE, decision.isEnabled());
	    if (needAnalysisMode) {
	    	customParams.put(Key_ANALYSIS_MODE, analysisMode);
	    }
	    if (needBillName) {
	    	// billName carries the source entity's display name as a string, while entitynumber
	    	// above carries its entity name.
	    	customParams.put(CustomParam_BILL_NAME, sourceBill.getDisplayName().toString());
	    }
	    showForm(formId, customParams);
    }
	
	/**
	 * Every detail form opens modal and in VIEW status under the same caption, so none of them can
	 * save changes through this list.
	 */
	private void showForm(String formId, Map<String, Object> customParam) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.setCaption(ResManager.loadKDString("详情配置", "IDISchemaFormPlugin_0", "data-idi-formplugin"));
		showParameter.setCustomParams(customParam);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}
	
	
	/**
	 * Both maps are keyed by item result file id and hold only the current page; they stay null
	 * until the first beforePackageData.
	 */
	private Map<Long, Boolean> hasExceptionMsgMap = null;
	private Map<Long, String[]> adjustDisplayMap = null;
	/**
	 * Runs once per list page, before packageData formats that page's cells. It rebuilds both
	 * lookup maps from the current page's ids, so the maps only cover the rows now on screen.
	 * packageData reads hasExceptionMsgMap without a null check, so it relies on this running first.
	 */
	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		super.beforePackageData(e);
		DynamicObjectCollection pageData = e.getPageData();
		// All page ids are collected so the exception messages and the adjustment texts each need
		// one query per page instead of one per row.
		Object[] ids = pageData.stream().map(DataEntityBase::getPkValue).toArray();
		DynamicObjectCollection itemFiles = SchemaExeResultHelper.queryItemResultFileById(ids);
		// A null or empty message maps to false; ids the query does not return are absent, and
		// packageData treats absent the same as false.
		hasExceptionMsgMap = new HashMap<>(10);
		for (DynamicObject itemFile : itemFiles) {
			String msg = itemFile.getString("exceptionmsg_tag");
			long id = itemFile.getLong("id");
			hasExceptionMsgMap.put(id, !StringUtils.isEmpty(msg));
		}
		// Each value is a two-element array: index 0 is the adjustpass text and index 1 the
		// adjustreson text, as packageData reads them.
		adjustDisplayMap = SchemaExeResultHelper.queryAdjustDisplayByFileIds(ids);
	}
	
	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// Only text columns are examined here, for the exceptionmsg and traceid fields.
		if (e.getSource() instanceof TextColumnDesc) {
			TextColumnDesc textColumnDesc = (TextColumnDesc) e.getSource();
			if ("exceptionmsg".equals(textColumnDesc.getFieldKey())) {
				DynamicObject row = e.getRowData();
				long id = row.getLong("id");
				Boolean hasMsg = hasExceptionMsgMap.get(id);
				// Rows with a stored message show the 【查看】 marker as a clickable hint; other rows
				// keep whatever super.packageData formatted.
				if (hasMsg != null && hasMsg) {
					e.setFormatValue(ResManager.loadKDString("【查看】", "IDIItemResultFileList_1", "data-idi-formplugin"));
				}
			}
			if ("traceid".equals(textColumnDesc.getFieldKey())) {
				DynamicObject row = e.getRowData();
				String matchType = row.getString("matchtype");
				// This equals is case-sensitive, unlike the equalsIgnoreCase checks in
				// showItemConfig, so the trace id cell is blanked unless matchtype is exactly the
				// AI attachment type.
				if (!MatchType.AIATTACHMENT.getType().equals(matchType)) {
					e.setFormatValue("");
				}
			}
		}
		// This check is not an else branch, so a column that went through the text-column block
		// above is also checked here.
		if (e.getSource() instanceof AbstractColumnDesc) {
			AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
			String fieldKey = columnDesc.getFieldKey();
			// The null check leaves the adjustment columns as they are when no map was built; rows
			// with no entry keep their default text too.
			if (adjustDisplayMap != null
					&& (FIELD_ADJUSTPASS.equals(fieldKey) || FIELD_ADJUSTRESON.equals(fieldKey))) {
				DynamicObject row = e.getRowData();
				String[] display = adjustDisplayMap.get(row.getLong("id"));
				if (display != null) {
					// adjustpass takes element 0 and adjustreson takes element 1 of the same
					// array.
					e.setFormatValue(FIELD_ADJUSTPASS.equals(fieldKey) ? display[0] : display[1]);
				}
			}
		}
	}
	

}
