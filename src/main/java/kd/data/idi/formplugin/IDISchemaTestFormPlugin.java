/*
 * Lets a user pick one record of the entity named in the form's custom parameters, run a single
 * risk-control schema against it, and show the outcome in the smart panel control. Clicking the
 * bill-number field opens a list picker, and its close callback fills the object id and bill
 * number. The execute button, or one of the panel's run events, then loads the record, matches the
 * schema, runs it through the nested executor and writes the result both to the panel and, as
 * JSON, to a model field. The filter events later rebuild the panel from that stored JSON without
 * running the schema again.
 */
package kd.data.idi.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.formplugin.AISmartPanelPlugin;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.dataconverter.IDISchemaResultDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultStatisticDataConvert;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.DecisionExecutor;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.engine.SchemaExecutor;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.SchemaPerformanceHelper;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.engine.ScriptEngine;
import kd.data.idi.exception.AITipException;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 风控方案测试
 */
public class IDISchemaTestFormPlugin extends AISmartPanelPlugin{

	private static final String KEY_BTNEXECUTE = "execute";
	private static final String KEY_OBJECTBILLNO = "objectbillno";
	private static final String KEY_OBJECTID = "objectid";

	/**
	 * Both keys are read from the form's own show parameters, so the form only works when opened
	 * with an entity number and a numeric schema id.
	 */
	private static final String CustomParam_SCHEMA_ID = "billId";
	private static final String CustomParam_ENTITY_NUMBER = "entitynumber";

	private static final String CallBackActionId_ObjectId = "objectid";

	/**
	 * Model field holding the serialized SchemaResult of the last run, which is the only input of
	 * the two filter events in customEvent.
	 */
	private static final String KEY_SCHEMARESULT = "schemaresult_tag";

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(KEY_BTNEXECUTE,KEY_OBJECTBILLNO);
	}

	@Override
	public void afterBindData(EventObject e) {
		
	}

	@Override
	public void click(EventObject evt) {
		// Only the two keys registered in registerListener reach a case, and every other key falls
		// to the no-op default.
		Control ctl = (Control)evt.getSource();
		String key = ctl.getKey();
		switch (key) {
		case KEY_BTNEXECUTE:{
			executeSchema();
		}
		break;
		case KEY_OBJECTBILLNO:{
			chooseBill();
		}
		break;
		default:
			break;
		}
	}
	
	/*
	 * 执行风控方案
	 * */
	private void executeSchema() {
		// 校验填写数据
		// 进行执行
		String billId = (String) this.getModel().getValue(KEY_OBJECTID);
		
		// objectid is filled only by closedCallBack, so an empty value means no record has been
		// picked yet and nothing runs.
		if(StringUtils.isEmpty(billId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择单据。", "IDISampleFormPlugin_3", "bos-ext-data", new Object[0]));
			return;
		}

		FormShowParameter fsp = this.getView().getFormShowParameter();
		String entityNumber = (String) fsp.getCustomParam(CustomParam_ENTITY_NUMBER);
		String schemaId = (String) fsp.getCustomParam(CustomParam_SCHEMA_ID);
		
		this.getPageCache().put("realExeSchemaId", schemaId);	
		// The picked id is stored as a string; castId turns it into the key value used to load the
		// record and to build ExecuteParam, while the page cache keeps the raw string.
		Object realBillId = ExecutorHelper.castId(entityNumber, billId);
		getPageCache().put("billType", entityNumber);
		getPageCache().put("billId", billId);
		// 执行方案
		TemporaryExecutor executor = new TemporaryExecutor();
		//加载单据对象
		// Only the id field is loaded. This object is what the schema is matched and executed
		// against.
		DynamicObject billObjOnlyId = BusinessDataServiceHelper.loadSingle(realBillId,entityNumber,"id");
		//加载方案
		DynamicObjectCollection schemaObjCols = QueryServiceHelper.query("idi_schema",
				"id,number,name,rule_tag,enable",new QFilter[] {new QFilter("id", "=", Long.parseLong(schemaId))});
		// Long.parseLong throws if the schemaId parameter is missing or not numeric, before any
		// schema matching happens.
		SchemaSearcher ss = new SchemaSearcher();
		SchemaResult schemaResult = new SchemaResult();
		// matchCore is given only the single queried schema row. When it returns null, nothing
		// executes, and the empty SchemaResult is still serialized and converted with a null
		// schema.
		Schema schema  = ss.matchCore(billObjOnlyId, schemaObjCols, schemaResult,true);
		if(schema != null) {
			ExecuteParam ep = new ExecuteParam(schema,entityNumber,  realBillId, billObjOnlyId,"",false,true,true);
			schemaResult = executor.execute(ep);
			// The schema is attached so the stored JSON carries it; the filter events pass
			// sr.getSchema() back to the converter.
			schemaResult.setSchema(schema);
		}
		this.getModel().setValue(KEY_SCHEMARESULT,IDIJSONUtils.toJsonString(schemaResult));
		IDISchemaResultDataConvert converter=new IDISchemaResultStatisticDataConvert(true);
		Map<String, Object> map=(Map<String, Object>) converter.convertObject(schemaResult, schema);
		CustomControl control=this.getControl(this.getSmartPanelKey());
		if(control != null && map != null) {
			// A fresh nanoTime value gives every push to the panel a different version entry, even
			// when the rest of the data is the same.
			map.put("version", System.nanoTime());
			map.put("needRefreshBtn", needRefreshBtn());
			control.setData(map);
		}
	}



	/**
	 * Executes a schema with its own loop. Every area receives an AreaResult. Decisions run only
	 * in areas whose position is in the start-condition set, and only when they are enabled and
	 * not AI-attachment checks that the context does not need. Each decision's deduction is taken
	 * from a running score that starts at DecisionResult.HUNDRED.
	 */
	private static class TemporaryExecutor extends SchemaExecutor {

		public SchemaResult executeSchema(Schema schema, SchemaContext schemaContext) {
			// The template-field map goes onto the context before any decision executor runs, so
			// it is available to all of them.
			Map<Long, Set<String>> lcTemplateFieldMap = schema.achieveLcTemplateField(schemaContext.getEntityType());
			schemaContext.setLcTemplateFieldMap(lcTemplateFieldMap);
			boolean hasException = false;
			SchemaResult schemaResult = new SchemaResult();
			try {
				
				// 获取方案区域
				List<Area> areaList = schema.getArea();
				// 匹配起始条件
				Set<Integer> matchAreaIndexSet = matchAreaStartCondition(areaList, schemaContext.getEntityType(), schemaContext.getSelfBill());
				// 获取起始时间
				long startMillis = System.currentTimeMillis();
				Map<String, String> detailLabels = new HashMap<>();
				// 风控分数
				BigDecimal score = DecisionResult.HUNDRED;
				// 风控区域
				List<AreaResult> areaResultList = new ArrayList<>(areaList.size());
				// 当前区域索引
				int areaIndex = -1;
				// 遍历风控范围
				for (Area area : areaList) {
					// The index is advanced before the null-decision check, so it keeps matching
					// the area's position in areaList, which is what matchAreaIndexSet holds.
					areaIndex++;
					// 风控区域结果
					AreaResult areaResult = new AreaResult();
					areaResult.setArea(area);
					areaResultList.add(areaResult);
					List<Decision> decisionList = area.getDecision();
					if (decisionList == null) {
						continue;
					}
					// 遍历风控规则
					for (Decision decision : decisionList) {
						String matchType = decision.getMatchType();
						// 如果区域索引不在匹配成功区域集合内，则跳过
						if(!matchAreaIndexSet.contains(areaIndex)) {
							continue;
						}
						// 如果决策项已禁用，则跳过
						if(!decision.isEnabled()) {
							SchemaExecutorLogger.info(String.format(ResManager.loadKDString("决策项%s已禁用!", "SchemaExecutor_0", "data-idi-core", new Object[0]), decision.getName()));
							continue;
						}
						if(!schemaContext.isNeedAiAttachment() && MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
							SchemaExecutorLogger.info(String.format(ResManager.loadKDString("决策项“%s”为AI附件审核，不需要执行。", "SchemaExecutor_3", "data-idi-core", new Object[0]), decision.getName()));
							continue;
						}
						DecisionExecutor decisionExecutor = findDecisionExecutor(matchType);
						DecisionResult result;
						try {
							result = SchemaPerformanceHelper.executeDecision(decisionExecutor, schemaContext, decision, detailLabels, area);
							// 设置单个风控结果
							areaResult.addDecisionResult(result);
							// 根据扣分策略，获取这个风控点的分数
							BigDecimal decisionScore = new BigDecimal(decision.getMark());
							// A null result or a null deduct percent takes nothing off the score.
							// Otherwise the deduction is the mark minus the calculated score: with
							// mark 10 and calculate returning 6, the score drops by 4, from 100 to
							// 96.
							if (result != null && result.getDeductPercent() != null) {
								decisionScore = calculate(decision.getMark(), result.getDeductPercent());
								BigDecimal deduction = new BigDecimal(decision.getMark()).subtract(decisionScore);
								score = score.subtract(deduction);
							}
						} catch (Exception ex) {
							// 发生异常，风险等级记为none
							SchemaExecutorLogger.error(ex);
							// A failing decision is recorded as status none with a 100 percent
							// deduct, loses its full mark, and makes the whole result failed.
							hasException = true;
							result = new DecisionResult();
							result.setStatus("none");
							result.setDecision(decision);
							String matchTypeMessage = decision.getName() + ":";
							// Message precedence: an AITipException's own text, then a generic AI
							// message for AI-attachment decisions, then a KDBizException's text,
							// and otherwise a generic data-load message.
							if (ex instanceof AITipException) {
								matchTypeMessage += ex.getMessage();
							} else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
								String errorMsg = ResManager.loadKDString("AI检查异常", "SchemaExecutor_4", "data-idi-core", new Object[0]);
								matchTypeMessage += errorMsg;
							} else if (ex instanceof KDBizException) {
								matchTypeMessage +=  ex.getMessage();
							}else {
								String errorMsg = ResManager.loadKDString("数据加载异常，请联系管理员", "SchemaExecutor_2", "data-idi-core", new Object[0]);
								matchTypeMessage += errorMsg;
							}
							result.setShowText(matchTypeMessage);
							// 异常默认不通过，则直接扣除
							result.setDeductPercent(DecisionResult.HUNDRED);
							score = score.subtract(new BigDecimal(decision.getMark()));
							areaResult.addDecisionResult(result);
						}
					}
				}
				// 记录性能监控
				SchemaPerformanceHelper.recordTotalExecutionTime(schema, detailLabels, startMillis);
				schemaResult.setAreaResults(areaResultList);
				// Only the score analysis mode reports a number, rounded half-up to an integer
				// (96.5 becomes 97). Any other mode stores -1.
				if (AnalysisMode.SCORE.getType().equals(schema.getAnalysisMode())) {
					score = score.setScale(0, RoundingMode.HALF_UP);
					schemaResult.setScore(score.intValue());
				} else {
					schemaResult.setScore(-1);
				}
				// The status is set only on failure; otherwise it keeps whatever value a new
				// SchemaResult holds.
				if (hasException) {
					schemaResult.setStatus("failed");
				}
				return schemaResult;
			} finally {
				// Runs on both return and exception: it clears the script engine and deletes the
				// "lc" cache entry keyed by the current trace id.
				ScriptEngine.getEngine().clear();
				String requestNo = RequestContext.get().getTraceId();
				CacheManager.del("lc", requestNo);
			}
		}
	}

	@Override
	protected Map<String, Object> achieveCustomParamMap() {
		Map<String, Object> paramMap = super.achieveCustomParamMap();
		// Flags the parameters passed to the smart panel as test execution; a missing schemaId
		// stops the panel with a business exception.
		paramMap.put("executeModel", "test");
		if(StringUtils.isEmpty((String) paramMap.get("schemaId"))) {
			throw new KDBizException(ResManager.loadKDString("方案id不存在", "IDISchemaTestFormPlugin_0", "data-idi-formplugin", new Object[0]));
		}
		return paramMap;
	}
	/*
	 * 选择单据
	 * */
	private void chooseBill() {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String entityNumber = (String) fsp.getCustomParam(CustomParam_ENTITY_NUMBER);
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
		// The action id lets closedCallBack tell this picker's return apart from other closed
		// forms.
		CloseCallBack closeCallBack = new CloseCallBack(this, CallBackActionId_ObjectId);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}
	
	@Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        if (CallBackActionId_ObjectId.equals(closedCallBackEvent.getActionId())) {
            final ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // Only the first selected row is used; an empty or cancelled selection leaves both
            // fields unchanged.
            if (rows != null && !rows.isEmpty()) {
                this.getModel().setValue(KEY_OBJECTID, rows.get(0).getPrimaryKeyValue());
                this.getModel().setValue(KEY_OBJECTBILLNO, rows.get(0).getBillNo());
            }
        }
    }
	/*
	 * 在新页签打开方案测试
	 * */
	public static void openNewTag(IFormView view,Map<String,Object> map) {
		// Opens the test form in a new main tab, with the caller's map becoming the custom
		// parameters that executeSchema and chooseBill read.
		FormShowParameter showParameter=new FormShowParameter();
		showParameter.setFormId("idi_schematest");
		showParameter.setCustomParams(map);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(showParameter);

	}
	
	@Override
	public void customEvent(CustomEventArgs e)
	{
	    String eventName = e.getEventName();
	    switch (eventName)
	    {
	    	// All three panel events simply run the schema again for the current record.
	    	case "asyncExecute":// 异步执行
	    	case "refreshResult":// 刷新结果
	    	case "parallelResult":// 重新执行
	    		executeSchema();
	    	break;
		    case "filterResult":// 过滤风控方案结果
		    {
		        // The event argument is the status to filter by. The stored JSON is converted
		        // again with that status, so no decision is executed.
		        String status = (String)e.getEventArgs();
		        String schemaResultStr = (String)this.getModel().getValue(KEY_SCHEMARESULT);
		        if(StringUtils.isNotEmpty(schemaResultStr)){
		        	
		        	SchemaResult sr = IDIJSONUtils.cast(schemaResultStr, SchemaResult.class);
		        	if(sr != null) {
			            IDISchemaResultDataConvert converter=new IDISchemaResultStatisticDataConvert(status,false,false);
			    		Map<String, Object> htmlMap=(Map<String, Object>) converter.convertObject(sr, sr.getSchema());
			            
						CustomControl control=this.getControl(this.getSmartPanelKey());
						if(control != null && htmlMap != null) {
							htmlMap.put("needRefreshBtn", needRefreshBtn());
							htmlMap.put("version", System.nanoTime());
				            control.setData(htmlMap);
		            
						}
		            }
		        }
		        break;
		    }
			case "filterResultByAi":{
				String statusAI = (String)e.getEventArgs();
				String schemaResultStr = (String)this.getModel().getValue(KEY_SCHEMARESULT);
				if(StringUtils.isNotEmpty(schemaResultStr)){
					SchemaResult sr = IDIJSONUtils.cast(schemaResultStr, SchemaResult.class);
					if(sr != null) {
						// Differs from filterResult only in passing true as the converter's second
						// flag.
						IDISchemaResultDataConvert converter=new IDISchemaResultStatisticDataConvert(statusAI,true,false);
						Map<String, Object> htmlMap=(Map<String, Object>) converter.convertObject(sr, sr.getSchema());
						CustomControl control=this.getControl(this.getSmartPanelKey());
						if(control != null && htmlMap != null) {
							htmlMap.put("needRefreshBtn", needRefreshBtn());
							htmlMap.put("version", System.nanoTime());
							control.setData(htmlMap);

						}
					}

				}
				break;
			}
			// These panel events are handled here as no-ops and are not passed to the parent.
			case "linkBillHeightVisible" ://联动单据得高度变化
			case "highLightDecision"://联动单据得高亮
			case "rightSwitch" ://向前得确定
			case "leftSwitch" ://向后的确定
			case "canelHighLight" ://高亮取消
				break;
		// Any other event name is left to the parent panel plugin.
		default:
			super.customEvent(e);
		}
	}

	@Override
	protected boolean needViewRefreshBtn() {
		// Both hooks return true, so the panel data always carries needRefreshBtn set to true.
		return true;
	}
	protected boolean needRefreshBtn() {
		return true;
	}
}
