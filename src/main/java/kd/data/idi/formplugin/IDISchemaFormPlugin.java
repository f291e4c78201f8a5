/*
 * Runs the editing form for an idi_schema record as a two-level editor. The category entry
 * (c_panel) keeps each category's check items as a JSON string, and the check-item entry (d_panel)
 * shows the selected category's items as editable rows. Switching categories, saving and releasing
 * first write the visible rows back into the category JSON. After that, preSaveVerity validates,
 * createSaveData rebuilds the rule JSON and version fields, and doDataSave runs the platform save
 * operation. Detail, grade and start-condition settings are edited in modal child forms whose
 * results return through closedCallBack, keyed by action id. Version records are extra idi_schema
 * rows whose masterid points at the edited schema; page-cache flags and a thread-local carry state
 * between events.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.BillFlowConfig;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.BudgetConfig;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.FasindexConfig;
import kd.data.idi.data.GeneralLedger;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.InvoiceConfig;
import kd.data.idi.data.KeywordConfig;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.NewsConfig;
import kd.data.idi.data.Relation;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SourceEntityType;
import kd.data.idi.data.StatisticsConfig;
import kd.data.idi.data.TimeLine;
import kd.data.idi.data.attachment.AIAttachmentConfig;
import kd.data.idi.data.attachment.AttachmentConfig;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.decision.service.DecisionTypeExtInfoService;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.ExpressionTranslator;
import kd.data.idi.util.IDIDisclaimerUtil;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;
import kd.data.idi.util.LicenseChecker;
import kd.data.idi.util.Pair;
import kd.data.idi.util.TranFormulaHelper;

/***
 * @Description idi方案设置页面
 */
public class IDISchemaFormPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener, SelectRowsEventListener {

    /**
     * Close-callback ids handed to child forms through CloseCallBack; closedCallBack switches on
     * these exact strings to route the returned data, so each id must stay unique and in step with
     * its case there.
     */
    private static final String ActionId_GRADECONFIG = "gradeconfig";
    private static final String ActionId_SET_ALARM = "setAlarm";
    private static final String ActionId_SET_FUTURE = "setFuture";
    private static final String ActionId_SET_GENAL = "setGeneralLedger";
    private static final String ActionId_SET_NEWS = "setNews";
    private static final String ActionId_SET_RULE = "setRule";
    private static final String ActionId_SET_START_CONDITION = "setStartCondition";

    /**
     * Passed as the callback id when the keyword detail form is opened; its result is stored
     * unchanged as the row's detail JSON and also sets the keyword_modify page-cache flag.
     */
    private static final String ActionId_SET_KEYWORD = "setKeyWord";

    private static final String ActionId_SET_INVOICE = "setInvoice";

    private static final String ActionId_SET_BUDGET = "setBudget";

    /**
     * Callback id of the "enable now?" confirm shown after saving a disabled schema;
     * confirmCallBack enables the record on Yes and shows a notice on No.
     */
    private static final String ActionId_SET_ENABLE = "setEnable";

    private static final String ActionId_SET_BILL_FLOW = "setBillFlow";

    private static final String ActionId_SET_STATISTICS = "setStatistics";

    private static final String ActionId_SET_FASINDEX = "setFasindex";

    /**
     * Confirm id used when the user changes the source bill type of a schema that already had one;
     * Yes clears all categories and items, No restores the cached previous value.
     */
    private static final String ActionId_CHANGE_SOURCENUMBER = "CHANGE_SOURCE_NUMBER_CALLBACK";

    /**
     * Custom-parameter keys under which values are put into the show parameters of the child forms
     * opened here; the key strings are what those forms receive.
     */
    private static final String CustomParam_BILL_ID = "billId";
    private static final String CustomParam_BILL_NAME = "billName";
    private static final String CustomParam_DETAIL_CONFIG = "detailConfig";
    private static final String CustomParam_ENTITY_NUMBER = "entitynumber";
    private static final String CustomParam_FORMULA = "formula";
    private static final String CustomParam_FRONTEND_CONFIG = "rule_frontend_config";
    private static final String CustomParam_GRADE_LIST_CONTENT = "gradeListContent";

    /**
     * These three keys are read from this form's own show parameters: copy mode, view-only mode
     * and whether to show the execute version on open.
     */
    private static final String CustomParam_ISCOPY = "iscopy";

    private static final String CustParamKey_ONLYVIEW = "onlyview";

    private static final String CustParamKey_SHOWVERSION = "showVersion";

    /**
     * Keys for the rule form: the matched bill's entity number and the linked-bill display switch;
     * the same matchBill key is read back from the rule form's returned map.
     */
    private static final String CustomParam_MATCH_BILL = "matchBill";
    private static final String CustomParam_SHOW_WITHOUTLUB = "isShowWithoutLUB_config";

    /*
        通用属性
    */
    protected static final String Key_ANALYSIS_MODE = "analysis_mode";
    /**
     * Field and control keys of this form; c_ keys belong to the category entry, d_ keys to the
     * check-item entry, and the rest are header fields or toolbar items.
     */
    protected static final String Key_BAR_C = "bar_c";
    protected static final String Key_BAR_MAIN = "bar_main";
    protected static final String Key_BILL_ID = "bill_id";
    private static final String Key_BTNSAVE = "btnsave";
    protected static final String Key_CREATETIME = "createtime";
    protected static final String Key_CREATOR = "creator";
    private static final String Key_C_BTNADD = "c_btnadd";
    /**
     * Per-category JSON array of Decision objects; the only store for the items of every category
     * that is not currently shown in d_panel.
     */
    private static final String Key_C_DECISION_JSON = "c_decision_json";
    private static final String Key_C_ID = "c_id";
    private static final String Key_C_NAME = "c_name";
    private static final String Key_C_PANEL = "c_panel";
    private static final String Key_DECISIONREMARK = "decisionremark";
    protected static final String Key_IS_ENABLE = "is_enable";
    protected static final String Key_DESC = "desc";
    protected static final String Key_MULTIDESC = "multidesc";
    private static final String Key_D_BTNADD = "d_btnadd";
    protected static final String Key_D_NAME = "d_name";
    protected static final String Key_D_REMARKS = "d_remarks";
    protected static final String Key_D_MULTIREMARKS = "d_multiremarks";
    /**
     * Header field holding the c_id of the category whose items are loaded in d_panel;
     * updateDecisionPanel compares against it to skip reloading the same category.
     */
    private static final String Key_D_SELECTED_CATEGORY = "d_selected_category";
    protected static final String Key_ENABLE = "enable";
    /**
     * Per-row JSON of the linked-bill front-end config, used only for linked-bill rule items.
     */
    private static final String Key_FRONTEND_CONFIG = "frontendconfig";
    private static final String Key_GRADECONFIG = "gradeconfig";
    /**
     * gradeconfigjson holds the grade list JSON, while gradeconfig only shows a filled-in marker;
     * the pair is always written together.
     */
    private static final String Key_GRADECONFIGJSON = "gradeconfigjson";
    private static final String Key_ISSHOW_SWITCH = "isshow_switch";
    private static final String Key_MATCH_BILL = "match_bill";
    protected static final String Key_NAME = "name";
    protected static final String Key_NUMBER = "number";
    protected static final String Key_RULE_TAG = "rule_tag";
    protected static final String Key_SOURCEENTITYNUMBER = "sourceentitynumber";
    private static final String Key_START_CONDITION = "start_condition";
    /**
     * start_condition is the readable text and start_condition_json the condition itself; clearing
     * the text clears the JSON in propertyChanged.
     */
    private static final String Key_START_CONDITION_JSON = "start_condition_json";
    protected static final String Key_STATUS = "status";

    /**
     * Order, preset and highlight are header fields copied through the property lists; a preset
     * schema is locked for editing in afterBindData.
     */
    protected static final String Key_ORDER = "order";
    protected static final String Key_ISPRESET = "ispreset";
    protected static final String Key_HIGHLIGHT = "highlight";

    /**
     * closedCallBack treats a true return under this id as acceptance of the disclaimer and
     * repeats the save.
     */
    private static final String CLOSED_CALLBACK_DISCLAIMER = "closedCallbackDisclaimer";

    /**
     * d_start_condition holds the check item's start condition JSON and d_start_conditiondisplay
     * its readable text on the same row.
     */
    private static final String Key_D_START_CONDITION = "d_start_condition";

    private static final String Key_D_START_CONDITIONDISPLAY = "d_start_conditiondisplay";

    private static final String CustomParam_D_START_CONDITION_JSON = "startConditionJson";

    /**
     * Page-cache key set to "true" when keyword settings of an already saved schema are returned.
     */
    private static final String Key_PAGE_KEYWORDMODIFY = "keyword_modify";

    /**
     * Per-row JSON of the LinkUpBillConfig that the rule form returns; its relation decides
     * whether the control-type column can be edited.
     */
    private static final String Key_LINKUPBILLCONFIG_JSON = "linkupbillconfig_json";

    private static final String CustomParam_LINKUPBILLCONFIG = "linkupbillconfig";

    private static final String CustomParam_CONFIG = "config";

    /**
     * Key of the bill type inside the map returned by the period timeline form; when present it is
     * written into the row's match_bill.
     */
    private static final String CustomParam_BILLTYPE = "billType";

    /***
     * 方案属性列表（属性清单-主要）
     */
    private static final String[] PROPS_ARRAY = new String[]{
            Key_SOURCEENTITYNUMBER, Key_ENABLE, Key_DESC, Key_ANALYSIS_MODE, Key_ORDER, Key_ISPRESET, Key_HIGHLIGHT};

    /***
     * 方案属性列表（属性清单-主要）
     */
    protected static final String[] PROPS_2_ARRAY = new String[]{
            Key_NUMBER, Key_NAME, Key_SOURCEENTITYNUMBER, Key_DESC, Key_ENABLE, Key_ANALYSIS_MODE, Key_ORDER, Key_ISPRESET, Key_HIGHLIGHT, Key_MULTIDESC};

    /**
     * Passes the header analysis mode to the rule form under this key.
     */
    private static final String CustomParam_ANALYSISMODE = "analysisModel";

    private static final Log logger = LogFactory.getLog(IDISchemaFormPlugin.class);

    /**
     * Shared service for plugin-extended check-item types: listing the ones available for a source
     * entity to build the combo, and looking them up by match type during validation.
     */
    private static final DecisionTypeExtInfoService decisionExtInfoService = new DecisionTypeExtInfoService();

    /**
     * Carries the extended decision-type numbers collected in preSaveVerity to doDataSave on the
     * same thread; doDataSave removes the value as soon as it reads it.
     */
    private static final ThreadLocal<HashSet<String>> decisionTypeSetTL = new ThreadLocal();

    /**
     * Per-category count of check items, rewritten whenever rows are added, copied, moved, deleted
     * or saved so it matches the size of the category JSON.
     */
    private static final String KEY_C_DECISIONCOUNT = "decisioncount";

    private static final String ACTIONID_SET_MOVEDECISION = "movedecision";

    /**
     * Label under the check-item grid that shows how many item rows are selected.
     */
    private static final String KEY_C_DECIISONSCRIPT = "deciisonscript";

    private static final String KEY_C_AREASTARTCONDITION = "areastartcondition";

    /**
     * Per-category condition JSON; the sibling areastartcondition field is only its readable text.
     */
    private static final String KEY_C_AREASTARTCONDITION_JSON = "areastartconditionjson";

    /**
     * Tells the condition editor, as the string "true", to offer header fields only when a
     * category start condition is edited.
     */
    private static final String CustParamKey_OnlyHeadField = "onlyheadfield";

    private static final String ActionId_SET_AREACONDITION = "setAreaStartCondition";

    private static final String ActionId_SET_DECISIONCONDITION = "setDecisionStartCondition";

    /**
     * The ordinary attachment form uses its form id "idi_checkattachment" as callback id, while
     * the AI attachment form uses this constant; closedCallBack sends both to the same handler.
     */
    private static final String ActionId_SET_CHECKAIATTACHEMNT = "setCheckAIAttachemnt";

    //-----------------版本管理--------------------------
    // 执行版本
    protected static final String KEY_EXECUTEVERSION = "executeversion";
    // 当前版本
    protected static final String KEY_CURRENTVERSION = "currentversion";
    //母版本ID
    protected static final String KEY_MASTERID = "masterid";
    //最大版本
    protected static final String KEY_MAXVERSION = "maxversion";

    /**
     * Display-only execute version; set to the max version after saves and on load, separate from
     * the executeversion field that is persisted.
     */
    protected static final String KEY_EXECUTEVERSION_VIEW = "executeversion_view";

    //版本发布按钮key
    private static final String KEY_BTNVERSIONRELEASE = "versionrelease";

    //版本记录按钮key
    private static final String KEY_BTNVERSIONRECORD = "versionrecord";

    //删除草稿key
    private static final String KEY_BTNDELETEDRAFT = "deletedraft";

    /**
     * Confirm id of the delete-draft prompt; on Yes, confirmCallBack restores the latest released
     * snapshot and saves it over the draft.
     */
    private static final String ActionId_SET_ACKDELETEDRAFT = "ackdeletedraft";


    /**
     * Toolbar key of the test button, disabled together with save and release for preset schemas.
     */
    private static final String KEY_BTNTEST = "test";

    /**
     * While this page-cache flag is "true", propertyChanged returns at once, so programmatic field
     * writes do not trigger source-change prompts, config clearing or version button updates.
     */
    private static final String PAGECACHE_INTERRUPT = "interrupt";

    /**
     * Header fields copied into the model when an existing schema is opened for editing;
     * maxversion is taken here so setItemEnable in initData sees the stored value.
     */
    private static final String[] INIT_PROPS_ARRAY = new String[]{Key_NUMBER, Key_NAME,
            KEY_EXECUTEVERSION, KEY_MAXVERSION, KEY_CURRENTVERSION
    };

    /**
     * Fields restored from the released snapshot when a draft is deleted.
     */
    private static final String[] DELETE_PROPS_ARRAY = new String[]{Key_NUMBER, Key_NAME, KEY_CURRENTVERSION};

    /**
     * Match types hidden from the type combo by default; getDeleteMatchSet removes from this set
     * any type a saved item already uses, so existing items keep a valid combo value.
     */
    private static final Set<String> deleteMatchSet = new HashSet<>(5);/*刪除的類型*/

    static {
        deleteMatchSet.add(MatchType.NEWS.getType());
        deleteMatchSet.add(MatchType.LOGISTICSINFORMATION.getType());
        deleteMatchSet.add(MatchType.STATISTICS.getType());
        deleteMatchSet.add(MatchType.ATTACHMENT.getType());
        deleteMatchSet.add(MatchType.GENERALLEDGER.getType());
    }



    /**
     * Registers listeners for the three toolbars, both entry grids' row selection, model changes
     * and the clickable text fields; click, itemClick and selectRowsChange depend on these
     * registrations.
     */
    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners(Key_BAR_MAIN, Key_BAR_C, "bar_d");
        EntryGrid categoryPanel = this.getView().getControl(Key_C_PANEL);
        categoryPanel.addSelectRowsListener(this);
        this.getModel().addDataModelChangeListener(this);
        addClickListeners("detailconfig", "gradeconfig", Key_START_CONDITION, KEY_C_AREASTARTCONDITION,
                Key_D_START_CONDITIONDISPLAY);
        EntryGrid decisionPanel = this.getView().getControl("d_panel");
        decisionPanel.addSelectRowsListener(this);
    }

    /**
     * Fills a new form either from an existing schema (edit or copy) or as a blank schema, then
     * assigns uuid keys to every preset category and item row so each row has a pk before it is
     * serialized.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Long billId = (Long) this.getView().getFormShowParameter().getCustomParam(CustomParam_BILL_ID);
        if (billId != null) {
            Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam(CustomParam_ISCOPY);
            isCopy = isCopy != null ? isCopy : Boolean.FALSE;

            // The bill id comes from a custom parameter, not from the form's own data, so the
            // record is loaded by hand through the idi_schema entity type.
            DynamicObjectType billType = EntityMetadataCache.getDataEntityType("idi_schema");
            DynamicObject idiSchema = BusinessDataServiceHelper.loadSingle(billId, billType);

            if (idiSchema != null) {
                // initData applies the shared rule JSON; this callback only handles the header
                // fields that differ between copy and edit and runs before initData fills the
                // other fields.
                initData(idiSchema, isCopy, (schemaObj, argCopy) -> {
                    if (argCopy) {
                        // A copy keeps the source name with a localized suffix appended, writing
                        // through ILocaleString when the name is multi-language so only the
                        // current language is changed.
                        String copyStr = ResManager.loadKDString("(复制)", "IDISchemaFormPlugin_1", "data-idi-formplugin");
                        Object o = schemaObj.get(Key_NAME);
                        if (o instanceof ILocaleString) {
                            ILocaleString name = (ILocaleString) o;
                            name.setLocaleValue(name.getLocaleValue() + copyStr);
                            this.getModel().setValue(Key_NAME, name);
                        } else {
                            this.getModel().setValue(Key_NAME, o + copyStr);
                        }
                        // A copy starts with no version history: execute, display and max versions
                        // are zero, and bill_id stays empty so the first save creates a new
                        // record.
                        this.getModel().setValue(KEY_EXECUTEVERSION, 0);
                        this.getModel().setValue(KEY_EXECUTEVERSION_VIEW, 0);
                        this.getModel().setValue(KEY_MAXVERSION, 0);
                    } else {
                        this.getModel().setValue(Key_BILL_ID, billId);
                        for (String prop : INIT_PROPS_ARRAY
                        ) {
                            this.getModel().setValue(prop, schemaObj.get(prop));
                        }

                        // For edits the display version follows the stored max version; zero or
                        // negative (never released, or a snapshot record) shows 0.
                        int maxversion = schemaObj.getInt(KEY_MAXVERSION);
                        if (maxversion > 0) {
                            this.getModel().setValue(KEY_EXECUTEVERSION_VIEW, maxversion);
                        } else {
                            this.getModel().setValue(KEY_EXECUTEVERSION_VIEW, 0);
                        }
                    }
                });

                // With showVersion set, the form shows the record's execute version rather than
                // its max version, overwriting both the max and current version fields in the
                // model.
                if (!isCopy) {
                    Boolean  showVersion = (Boolean)this.getView().getFormShowParameter().getCustomParam(CustParamKey_SHOWVERSION);
                    if(showVersion!=null && showVersion){
                        int executorVersion = idiSchema.getInt(KEY_EXECUTEVERSION);
                        if (executorVersion > 0) {
                            this.getModel().setValue(KEY_MAXVERSION, executorVersion);
                            this.getModel().setValue(KEY_EXECUTEVERSION_VIEW, executorVersion);
                            this.getModel().setValue(KEY_CURRENTVERSION, String.valueOf(executorVersion));
                        } else {
                            this.getModel().setValue(KEY_EXECUTEVERSION_VIEW, 0);
                        }
                    }
                    // Clearing the changed flag after loading matters because createSaveData only
                    // bumps the pending version number when getDataChanged is true.
                    this.getModel().setDataChanged(false);
                    setItemVisible((Boolean) this.getModel().getValue("enable"));
                    // Editing (not copying) records the edit lock, unless the form is
                    // view-only; view-only keeps release and delete draft hidden.
                    checkSchemaMutex(billId);
                } else {
                    setItemVisible(true);
                }
            } else {
                // A bill id that no longer loads is treated like a blank schema: default combo and
                // fresh row ids.
                refreshMatchTypeCombo(deleteMatchSet);
                int rowCount = this.getModel().getEntryRowCount(Key_C_PANEL);
                for (int index = 0; index < rowCount; ++index) {
                    this.getModel().setValue(Key_C_ID, Uuid16.create().toString(), index);
                }

                rowCount = this.getModel().getEntryRowCount("d_panel");
                for (int index = 0; index < rowCount; ++index) {
                    this.getModel().setValue("d_id", Uuid16.create().toString(), index);
                }
            }
        } else {//新增的，只有一个空的显示不出来的分录，这里补齐ID
            // A brand-new schema has no versions: the empty current version and zero max version
            // disable the delete-draft and version-record buttons.
            this.setItemEnable("", 0);
            this.getModel().setValue(KEY_EXECUTEVERSION, 0);
            this.getModel().setValue(KEY_MAXVERSION, 0);
            this.getModel().setValue(KEY_EXECUTEVERSION_VIEW, 0);
            refreshMatchTypeCombo(deleteMatchSet);
            int rowCount = this.getModel().getEntryRowCount(Key_C_PANEL);
            for (int index = 0; index < rowCount; ++index) {
                this.getModel().setValue(Key_C_ID, Uuid16.create().toString(), index);
            }

            rowCount = this.getModel().getEntryRowCount("d_panel");
            for (int index = 0; index < rowCount; ++index) {
                this.getModel().setValue("d_id", Uuid16.create().toString(), index);
            }
        }

    }

    /**
     * Copies a stored schema into the form. The optional callback runs first, then button states,
     * the main header properties, and finally the rule JSON is expanded into category rows. The
     * first category's items are loaded into d_panel. Used when opening and when a draft is rolled
     * back to its snapshot.
     */
    private void initData(DynamicObject initSchema, boolean isCopy, BiConsumer<DynamicObject, Boolean> consumer){
        if (consumer != null) {
            consumer.accept(initSchema, isCopy);
        }
        // Runs before the property loop, so the button states reflect the loaded record's versions
        // even if the callback changed the model fields.
        this.setItemEnable(initSchema.getString(KEY_CURRENTVERSION), initSchema.getInt(KEY_MAXVERSION));
        for (String prop : PROPS_ARRAY
        ) {
            this.getModel().setValue(prop, initSchema.get(prop));
            // Preset status is never copied: a copied schema is always editable.
            if (Key_ISPRESET.equals(prop) && isCopy) {//复制不能复制预定义的
                this.getModel().setValue(Key_ISPRESET, Boolean.FALSE);
            }
        }
        // When the multi-language description is empty, the single-language desc is turned into a
        // zh_CN locale string so older records still show their description.
        String multiDesc = initSchema.getString(Key_MULTIDESC);
        this.getModel().setValue(Key_MULTIDESC, StringUtils.isNotEmpty(multiDesc) ?
                initSchema.getLocaleString(Key_MULTIDESC) :
                new LocaleString(Lang.zh_CN.toString(), initSchema.getString(Key_DESC)));

        String ruleJson = initSchema.getString(Key_RULE_TAG);
        if (!StringUtils.isBlank(ruleJson)) {
            // Both entries are emptied before rebuilding so rows from default data or a previous
            // load do not survive next to the parsed categories.
            this.getModel().deleteEntryData(Key_C_PANEL);
            this.getModel().deleteEntryData("d_panel");

            Schema schema = IDIJSONUtils.cast(ruleJson, Schema.class);
            List<Area> areaList = schema.getArea();
            List<GradeItem> gradeItemList = schema.getGrade();
            areaList = areaList == null ? Collections.emptyList() : areaList;
            // The grade field shows a filled-in marker only when the schema has grade items;
            // otherwise the JSON is stored as "[]".
            if (gradeItemList != null && !gradeItemList.isEmpty()) {
                this.getModel().setValue(Key_GRADECONFIG, ResManager.loadKDString("已填写",
                        "IDISchemaFormPlugin_14", "data-idi-formplugin"));
            } else {
                gradeItemList = Collections.emptyList();
                this.getModel().setValue(Key_GRADECONFIG, null);
            }
            this.getModel().setValue(Key_GRADECONFIGJSON, IDIJSONUtils.toJsonString(gradeItemList));
            if (schema.getStartCondition() != null) {
                this.getModel().setValue(Key_START_CONDITION_JSON, IDIJSONUtils.toJsonString(schema.getStartCondition()));
                this.getModel().setValue(Key_START_CONDITION,
                        String.format(ResManager.loadKDString("%s", "IDISchemaFormPlugin_2", "data-idi-formplugin"),
                                getExprDesc(schema.getStartCondition())));
            }
            // The type combo is refreshed before any rows are created so each item's match_type
            // value can be found in the combo.
            Set<String> deleteSet = getDeleteMatchSet(areaList);
            refreshMatchTypeCombo(deleteSet);
            for (Area area : areaList) {
                int row = this.getModel().createNewEntryRow(Key_C_PANEL);
                // Categories saved without a pk get a new uuid here; saved pks are kept so moves
                // and selections keep matching by c_id.
                this.getModel().setValue(Key_C_ID, StringUtils.isEmpty(area.getPk()) ? Uuid16.create().toString() : area.getPk(), row);
                this.getModel().setValue(Key_C_NAME, area.getLocaleTitle(), row);
                List<Decision> decisionList = area.getDecision();
                // When copying, items without a pk are given one, while items that have one keep
                // it; the list is then reserialized into the category JSON.
                if (isCopy && decisionList != null) {
                    for (Decision decision : decisionList
                    ) {
                        String decisionPk = StringUtils.isEmpty(decision.getPk()) ? Uuid16.create().toString() : decision.getPk();
                        decision.setPk(decisionPk);
                    }
                }
                this.getModel().setValue(Key_C_DECISION_JSON, IDIJSONUtils.toJsonString(decisionList), row);
                this.getModel().setValue(KEY_C_DECISIONCOUNT, CollectionUtils.isNotEmpty(decisionList) ?
                        decisionList.size() : 0, row);

                IDICondition areaStartCondition = area.getStartCondition();
                if (areaStartCondition != null) {
                    this.getModel().setValue(KEY_C_AREASTARTCONDITION, String.format(ResManager.loadKDString("%s",
                                    "IDISchemaFormPlugin_2", "data-idi-formplugin"),
                            areaStartCondition.getExprTran()), row);
                    this.getModel().setValue(KEY_C_AREASTARTCONDITION_JSON, IDIJSONUtils.toJsonString(areaStartCondition), row);
                }
            }
            // Only the first category is expanded into d_panel; the rest stay as JSON until
            // selected.
            if (!areaList.isEmpty()) {
                updateDecisionPanel(0);
            }
            // In no-score mode the mark column is hidden and the grade configuration field is
            // locked, matching what changeAnalysisMode does when the mode is switched.
            if (AnalysisMode.NOSCORE.getType().equals(schema.getAnalysisMode())) {
                this.getView().setVisible(Boolean.FALSE, Key_DECISIONREMARK);
                this.getView().setEnable(Boolean.FALSE, Key_GRADECONFIG);
            }
        } else {
            refreshMatchTypeCombo(deleteMatchSet);
        }
    }

    /**
     * Returns which default-hidden types to keep out of the combo: every enabled type in
     * deleteMatchSet that no item of any category uses. Example: if one category has a statistics
     * item, statistics is left out of the result and stays selectable, while news, logistics,
     * attachment and general ledger (if enabled) are still hidden. Null decisions count as the
     * empty type and never match.
     */
    private Set<String> getDeleteMatchSet(List<Area> areaList) {
        Set<String> noDeleteSet = new HashSet(3);
        for (Area area : areaList) {
            List<Decision> decisionList = area.getDecision();
            if (CollectionUtils.isNotEmpty(decisionList)) {
                int decisionListSize = decisionList.size();
                for (int row = 0; row < decisionListSize; row++) {
                    Decision decision = decisionList.get(row);
                    String matchType = decision == null ? "" : decision.getMatchType();
                    if (deleteMatchSet.contains(matchType)) {
                        noDeleteSet.add(matchType);
                    }
                }
            }
        }
        return Arrays.stream(MatchType.values())
                .filter(type -> type.isEnable() && deleteMatchSet.contains(type.getType()) && (noDeleteSet.isEmpty() || !noDeleteSet.contains(type.getType())))
                .map(MatchType::getType)
                .collect(Collectors.toSet());
    }

    private  void  checkSchemaMutex(Long billId){
        Boolean onlyView = (Boolean) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ONLYVIEW);
        if (onlyView != null && onlyView) {
            this.getView().setVisible(false,Key_BTNSAVE,KEY_BTNVERSIONRELEASE,KEY_BTNDELETEDRAFT);
        } else {
            //设置当前窗口互斥数据
            IPageCache pageCache = this.getPageCache();
            pageCache.put("MUTEX_ENTITY_KEY", "idi_schema");
            pageCache.put("MUTEX_OBJ_ID", String.valueOf(billId));
            pageCache.put("MUTEX_OPER_KEY", "modify");
        }
    }

    /**
     * Builds the text shown for a condition: the handwritten description if it has one, else the
     * translated expression, else the raw expression; a null condition gives "". Example: an empty
     * description with exprTran "amount > 100" shows that text.
     */
    private String getExprDesc(IDICondition condition) {
        String handDesc = "";
        if (condition != null) {
            handDesc = condition.getDescription().toString();
            if (StringUtils.isEmpty(handDesc)) {
                handDesc = StringUtils.isNotEmpty(condition.getExprTran()) ? condition.getExprTran() : condition.getExpression();
            }
        }
        return handDesc;
    }


    /**
     * After the model is bound: locks preset schemas, selects the first category, remembers the
     * source bill type and refreshes the header start-condition text for the current language.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam(CustomParam_ISCOPY);
        if (isCopy == null || !isCopy) {
            Object isPreset = this.getModel().getValue(Key_ISPRESET);
            // A preset schema can be viewed but not saved, released, tested or browsed by version;
            // the tip tells the user to copy it instead.
            if (isPreset != null && (Boolean) isPreset) {
                this.getView().setEnable(Boolean.FALSE, Key_BTNSAVE, KEY_BTNVERSIONRELEASE, KEY_BTNVERSIONRECORD, KEY_BTNTEST);
                this.getView().showTipNotification(ResManager.loadKDString("预置检查方案不允许修改。如需修改，请先复制检查方案。",
                        "IDISchemaFormPlugin_31", "data-idi-formplugin"));
            }
        }
        // Selecting row 0 puts a category in the grid's selected state, which
        // saveDecisionToCategory and the d_btnadd check rely on.
        int rowCount = this.getModel().getEntryRowCount(Key_C_PANEL);
        if (rowCount > 0) {
            EntryGrid entryGrid = this.getView().getControl(Key_C_PANEL);
            entryGrid.selectRows(0);
        }

        // The cached source entity number is what confirmCallBack writes back when the user
        // declines a source change, and is refreshed whenever a change is accepted.
        DynamicObject sourceNumberObj = getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
        if (sourceNumberObj != null) {
            getPageCache().put("sourceentitynumber", (String) sourceNumberObj.getPkValue());
        }
        // The stored condition is translated again against the source bill so its text matches the
        // user's language; any failure only logs the stack trace and keeps the old text.
        try {
            BillEntityType sourceBill = this.getSourceBillType();
            String conditionJson = (String) this.getModel().getValue(Key_START_CONDITION_JSON);
            if (StringUtils.isNotEmpty(conditionJson) && sourceBill != null) {
                IDICondition formulaObj = TranFormulaHelper.deserialize(conditionJson);
                IDICondition idiCondition = TranFormulaHelper.tranFormula(formulaObj, sourceBill.getName(), new FormShowParameter());

                this.getModel().setValue(Key_START_CONDITION,
                        String.format(ResManager.loadKDString("%s", "IDISchemaFormPlugin_2", "data-idi-formplugin"),
                                getExprDesc(idiCondition)));
                this.getView().updateView("fieldsetpanelap");
            }
        } catch (Exception ignore) {
            SchemaExecutorLogger.info("IDI multi-language exception" + Arrays.toString(ignore.getStackTrace()));
        }
    }

    /**
     * Guards item-entry operations before they run: copy and add are cancelled when the category
     * would exceed the per-category limit, and move needs a selection before the target-category
     * picker opens.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("copyentryrow".equalsIgnoreCase(operateKey)) {
            EntryGrid entryGrid = this.getControl("d_panel");
            int[] selectIndexes = entryGrid.getSelectRows();
            // Copy fails when the rows after copying would exceed the limit. Example: limit 20, 18
            // rows and 3 selected gives 18 + 3 = 21 > 20, so the copy is cancelled with the
            // category name in the tip.
            int decisionCountLimit = ParamFactory.getNumbClassification();
            int dRowCount = this.getModel().getEntryRowCount("d_panel");
            if (selectIndexes != null && selectIndexes.length > 0) {
                if (decisionCountLimit < dRowCount + selectIndexes.length) {
                    String errorMesg = ResManager.loadKDString("复制失败，“%1$s”分类最多支持配置%2$s个检查项。",
                            "IDISchemaFormPlugin_33", "data-idi-formplugin");
                    int cIndex = this.getModel().getEntryCurrentRowIndex(Key_C_PANEL);
                    String areaName = this.getModel().getValue(Key_C_NAME, cIndex).toString();
                    String msg = String.format(errorMesg, areaName, decisionCountLimit);
                    getView().showTipNotification(msg);
                    e.setCancel(true);
                }
            }
        } else if ("newentry".equalsIgnoreCase(operateKey)) {
            // Adding is refused once the row count has reached the limit; with limit 20 and 20
            // rows nothing more can be added.
            int decisionCountLimit = ParamFactory.getNumbClassification();
            int dRowCount = this.getModel().getEntryRowCount("d_panel");
            if (dRowCount >= decisionCountLimit) {
                String errorMesg = ResManager.loadKDString("新增失败，“%1$s”分类最多支持配置%2$s个检查项。",
                        "IDISchemaFormPlugin_34", "data-idi-formplugin");
                int cIndex = this.getModel().getEntryCurrentRowIndex(Key_C_PANEL);
                String areaName = this.getModel().getValue(Key_C_NAME, cIndex).toString();
                String msg = String.format(errorMesg, areaName, decisionCountLimit);
                getView().showTipNotification(msg);
                e.setCancel(true);
            }
        } else if("move".equalsIgnoreCase(operateKey)){
            // Move needs at least one selected item; otherwise the operation is cancelled before
            // the picker opens.
            EntryGrid entryGrid = this.getControl("d_panel");
            int[] selectIndexes = entryGrid.getSelectRows();
            if(selectIndexes == null || selectIndexes.length <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择“检查项”。",
                        "IDISchemaFormPlugin_32", "data-idi-formplugin"));
                e.setCancel(true);
                return;
            }
            // The picker returns the target category's c_id under this action id, which
            // closedCallBack passes to dealMoveDecision.
            IDIMoveDecisionFormPlugin.openF7(this,ACTIONID_SET_MOVEDECISION);
        }
    }



    /**
     * Tidies rows after item-entry operations: copied and added rows receive fresh uuid keys and
     * field locks, counts are updated, and the selected-count label is reset.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("copyentryrow".equalsIgnoreCase(operateKey)) {
            int dRowCount = this.getModel().getEntryRowCount("d_panel");
            EntryGrid entryGrid = this.getControl("d_panel");
            int[] selectRows = entryGrid.getSelectRows();
            // Copies are appended at the end, so the last row is the copy; it keeps the source
            // row's d_id unless replaced, and field locks are set per row, so setEnable runs
            // again.
            if(selectRows == null){
                int rowIndex = dRowCount - 1;
                String matchType = (String) this.getModel().getValue("match_type", rowIndex);
                setEnable(matchType, rowIndex);
                this.getModel().setValue("d_id", Uuid16.create().toString(), rowIndex);
                this.getModel().setValue(KEY_C_DECISIONCOUNT, dRowCount);
            } else {
                // With n selected rows the copies are the last n rows, at indexes dRowCount-1 down
                // to dRowCount-n. Example: 10 rows after copying 3 gives indexes 9, 8 and 7.
                for (int i = 1; i <= selectRows.length; i++) {
                    int rowIndex = dRowCount - i;
                    String matchType = (String) this.getModel().getValue("match_type", rowIndex);
                    setEnable(matchType, rowIndex);
                    this.getModel().setValue("d_id", Uuid16.create().toString(), rowIndex);
                    this.getModel().setValue(KEY_C_DECISIONCOUNT, dRowCount );

                }
            }
        }  else if ("c_deleteentry".equals(operateKey)) {
            // After a category is deleted, d_panel is reloaded from whichever category remains
            // selected, or emptied if none.
            updateDecisionPanel();
        }
        else if ("newentry".equalsIgnoreCase(operateKey)) {
            int dRowCount = this.getModel().getEntryRowCount("d_panel");
            int rowIndex = dRowCount - 1;
            this.getModel().setValue("d_id", Uuid16.create().toString(), rowIndex);
            this.getModel().setValue(KEY_C_DECISIONCOUNT, dRowCount );
        } else if("d_deleteentry".equalsIgnoreCase(operateKey)){
            int dRowCount = this.getModel().getEntryRowCount("d_panel");
            this.getModel().setValue(KEY_C_DECISIONCOUNT, dRowCount );
        }

        // Copy, add and delete change the selection, so the label is recomputed from the grid's
        // current selection.
        if ("copyentryrow".equalsIgnoreCase(operateKey) ||
                "newentry".equalsIgnoreCase(operateKey)  ||
                "d_deleteentry".equalsIgnoreCase(operateKey)) {
            EntryGrid entryGrid = this.getControl("d_panel");
            int[] selectRows = entryGrid.getSelectRows();
            setDecisionSelect(selectRows == null ? 0 : selectRows.length);
        }
    }


    /**
     * Routes each child form's return value by action id. Forms whose result is stored unchanged
     * as the current row's detail JSON share dealReturnData; rule, timeline, keyword, grade and
     * condition results need their own parsing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        String returnData = (String) closedCallBackEvent.getReturnData();
        switch (actionId) {
            case ActionId_SET_RULE:
                dealRuleReturnData(returnData);
                break;
            case ActionId_SET_FUTURE:
                dealFutureData(returnData);
                break;
            case ActionId_SET_KEYWORD:
                dealKeyWordData(returnData);
                break;
            case ActionId_SET_STATISTICS:
            case ActionId_SET_ALARM:
            case ActionId_SET_NEWS:
            case ActionId_SET_GENAL:
            case ActionId_SET_INVOICE:
            case ActionId_SET_BUDGET:
            case ActionId_SET_BILL_FLOW:
            case ActionId_SET_FASINDEX:
                dealReturnData(returnData);
                break;
            case ActionId_GRADECONFIG:
                dealReturnGradeConfig(returnData);
                break;
            case ActionId_SET_START_CONDITION:
                dealReturnStartCondition(returnData);
                break;
            // The return value is the string form of a boolean: acceptance repeats the full save,
            // refusal only shows a tip and nothing is stored.
            case CLOSED_CALLBACK_DISCLAIMER:
                if (Boolean.parseBoolean(returnData)) {
                    save((DynamicObject deleteDraft) -> {
                    });
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("未接受免责声明，不允许保存新闻类检查项。",
                            "IDISchemaFormPlugin_22", "data-idi-formplugin"));
                }
                break;
            case "idi_checkattachment":
            case ActionId_SET_CHECKAIATTACHEMNT:
                dealAttachmentReturnData(returnData);
                break;
            case ACTIONID_SET_MOVEDECISION:
                dealMoveDecision(returnData);
                break;
            case ActionId_SET_AREACONDITION:
                dealAreaStartCondition(returnData);
                break;
            case ActionId_SET_DECISIONCONDITION:
                dealDecisionStartCondition(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the selected items of the current category into the category whose c_id matches the
     * returned value. Items are appended to the target's JSON, both counts are adjusted and the
     * moved rows are deleted from d_panel. The current category's own JSON is not rewritten here;
     * it is rebuilt from d_panel the next time saveDecisionToCategory runs.
     */
    private void dealMoveDecision(String result) {
        if (StringUtils.isNotEmpty(result)) {
            int currentEntryIndex = this.getModel().getEntryCurrentRowIndex(Key_C_PANEL);
            int rowCount = this.getModel().getEntryRowCount(Key_C_PANEL);
            for (int i = 0; i < rowCount; i++) {
               if(i!=currentEntryIndex){
                   String areaId = (String) this.getModel().getValue(Key_C_ID, i);
                   if(result.equalsIgnoreCase(areaId)){
                       EntryGrid entryGrid = this.getControl("d_panel");
                       int[] selectIndexes = entryGrid.getSelectRows();
                       // A target with empty JSON starts from a new list; otherwise the moved
                       // items are appended after its existing ones.
                       String targetDecisionListStr = (String) getModel().getValue(Key_C_DECISION_JSON, i);
                       List<Decision> targetDecisionList = StringUtils.isEmpty(targetDecisionListStr)
                               ? new ArrayList(2): IDIJSONUtils.jsonCastToList(targetDecisionListStr, Decision.class);
                       DynamicObjectCollection decisionData = this.getModel().getEntryEntity("d_panel");
                       for(int selectIndex:selectIndexes){
                           DynamicObject data = decisionData.get(selectIndex);
                           Decision decision = createDecision(data);
                           targetDecisionList.add(decision);
                       }
                       // Counts are adjusted by the number of moved rows. Example: moving 2 of 5
                       // items into a category holding 3 gives the target 5 and leaves the current
                       // category at 3.
                       getModel().setValue(KEY_C_DECISIONCOUNT,targetDecisionList.size(),i);
                       int oldCount = (Integer)getModel().getValue(KEY_C_DECISIONCOUNT,currentEntryIndex);
                       getModel().setValue(KEY_C_DECISIONCOUNT,oldCount - selectIndexes.length,currentEntryIndex);
                       getModel().setValue(Key_C_DECISION_JSON, IDIJSONUtils.toJsonString(targetDecisionList),i);
                       // Rows are deleted only after they were copied into the target, because
                       // createDecision reads them from the live entry collection.
                       getModel().deleteEntryRows("d_panel",selectIndexes);
                       getView().showSuccessNotification(ResManager.loadKDString("移动成功。",
                               "IDISchemaFormPlugin_36", "data-idi-formplugin"));
                       // The loop returns after the first match; categories are matched by c_id,
                       // ignoring case, and the current category is skipped.
                       int[] newSelRow = entryGrid.getSelectRows();
                       setDecisionSelect(newSelRow == null ? 0 : newSelRow.length);
                       return;
                   }
               }
            }
        }
    }

    /**
     * The timeline form returns a map: its config part becomes the row's detail JSON, and an
     * optional bill type replaces the row's matched bill.
     */
    private void dealFutureData(String result) {
        int currentEntryRow = getModel().getEntryCurrentRowIndex("d_panel");
        if (StringUtils.isNotEmpty(result)) {
            Map config = IDIJSONUtils.cast(result, Map.class);
            getModel().setValue("detailconfig_json", IDIJSONUtils.toJsonString(config.get(CustomParam_CONFIG)), currentEntryRow);
            getModel().setValue("detailconfig", ResManager.loadKDString("已填写",
                    "IDISchemaFormPlugin_14", "data-idi-formplugin"), currentEntryRow);
            Object confVal = config.get(CustomParam_BILLTYPE);
            if (confVal != null) {
                getModel().setValue(Key_MATCH_BILL, confVal, currentEntryRow);
            }
        }
    }

    /**
     * Keyword settings are stored unchanged. For a schema that has already been saved, the
     * keyword_modify page-cache entry is also set to "true".
     */
    private void dealKeyWordData(String result) {
        int currentEntryRow = getModel().getEntryCurrentRowIndex("d_panel");
        if (StringUtils.isNotEmpty(result)) {
            getModel().setValue("detailconfig_json", result, currentEntryRow);
            getModel().setValue("detailconfig", ResManager.loadKDString("已填写",
                    "IDISchemaFormPlugin_14", "data-idi-formplugin"), currentEntryRow);

            String billIdStr = (String) this.getModel().getValue(Key_BILL_ID);
            if (!StringUtils.isEmpty(billIdStr)) {
                this.getPageCache().put(Key_PAGE_KEYWORDMODIFY, "true");
            }
        }
    }

    /**
     * An empty return leaves the header condition unchanged; a JSON that parses to null clears
     * both the text and the JSON, and anything else stores the JSON with its readable text.
     */
    private void dealReturnStartCondition(String conditionJson) {
        if (StringUtils.isNotEmpty(conditionJson)) {
            IDICondition condition = IDIJSONUtils.cast(conditionJson, IDICondition.class);
            if (condition == null) {
                this.getModel().setValue(Key_START_CONDITION, "");
                this.getModel().setValue(Key_START_CONDITION_JSON, "");
            } else {
                String exprTran = getExprDesc(condition);
                this.getModel().setValue(Key_START_CONDITION, String.format(ResManager.loadKDString("%s",
                        "IDISchemaFormPlugin_2", "data-idi-formplugin"), exprTran));
                this.getModel().setValue(Key_START_CONDITION_JSON, conditionJson);
            }
        }
    }

    /**
     * Attachment and AI attachment results are stored unchanged as the current row's detail JSON,
     * with the filled-in marker.
     */
    private void dealAttachmentReturnData(String result) {
        if (StringUtils.isNotEmpty(result)) {
            IDataModel model = this.getModel();
            int currentEntryRow = model.getEntryCurrentRowIndex("d_panel");
            model.setValue("detailconfig_json", result, currentEntryRow);
            model.setValue("detailconfig", ResManager.loadKDString("已填写",
                    "IDISchemaFormPlugin_14", "data-idi-formplugin"), currentEntryRow);
        }
    }

    /**
     * The rule form returns a map whose parts fill the current row: the rule list, front-end
     * config, show switch, start condition, linked-bill config and matched bill.
     */
    private void dealRuleReturnData(String result) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int currentEntryRow = model.getEntryCurrentRowIndex("d_panel");
        if (StringUtils.isNotEmpty(result)) {
            Map config = IDIJSONUtils.cast(result, Map.class);
            model.setValue("detailconfig_json", IDIJSONUtils.toJsonString(config.get("ruleList")), currentEntryRow);
            model.setValue(Key_FRONTEND_CONFIG, IDIJSONUtils.toJsonString(config.get("frontEndConfig")), currentEntryRow);
            model.setValue(Key_ISSHOW_SWITCH, config.get("isshowWithoutLUB"), currentEntryRow);
            model.setValue(Key_D_START_CONDITION, config.get(CustomParam_D_START_CONDITION_JSON), currentEntryRow);
            Object configVal = config.get(CustomParam_LINKUPBILLCONFIG);
            model.setValue(Key_LINKUPBILLCONFIG_JSON, configVal != null ? IDIJSONUtils.toJsonString(configVal) : "", currentEntryRow);
            Object matchBill = config.get(CustomParam_MATCH_BILL);
            model.setValue(Key_MATCH_BILL, matchBill, currentEntryRow);
            // The linked-bill config is parsed again from the map value to read its relation; a
            // missing value is stored as "" in the row.
            LinkUpBillConfig linkupbillconfig = IDIJSONUtils.cast(IDIJSONUtils.toJsonString(configVal), LinkUpBillConfig.class);
            Relation relation = linkupbillconfig.getRelation();
            // Bill control applies only to SELF and CUSTOM relations; any other relation forces
            // the no-control type and locks the control-type cell.
            if (Relation.SELF == relation || Relation.CUSTOM == relation) {
                view.setEnable(Boolean.TRUE, currentEntryRow, "controltype");
            } else {
                model.setValue("controltype", BillControlTypeEnum.NOCONTROL.getType(), currentEntryRow);
                view.setEnable(Boolean.FALSE, currentEntryRow, "controltype");
            }
            model.setValue("detailconfig",
                    ResManager.loadKDString("已填写",
                            "IDISchemaFormPlugin_14", "data-idi-formplugin"), currentEntryRow);

        }
    }

    /**
     * An empty grade list clears both grade fields, so the no-score check in preSaveVerity sees no
     * grade config.
     */
    private void dealReturnGradeConfig(String result) {
        if (StringUtils.isNotEmpty(result)) {
            List<GradeItem> gradeItemList = IDIJSONUtils.jsonCastToList(result, GradeItem.class);
            if (gradeItemList.isEmpty()) {
                this.getModel().setValue(Key_GRADECONFIGJSON, null);
                this.getModel().setValue(Key_GRADECONFIG, null);
            } else {
                this.getModel().setValue(Key_GRADECONFIGJSON, result);
                this.getModel().setValue(Key_GRADECONFIG, ResManager.loadKDString("已填写",
                        "IDISchemaFormPlugin_14", "data-idi-formplugin"));
            }
        }
    }

    /**
     * Shared handler for forms whose result is stored unchanged: an empty result keeps the
     * previous detail config.
     */
    private void dealReturnData(String result) {
        int currentEntryRow = getModel().getEntryCurrentRowIndex("d_panel");
        if (StringUtils.isNotEmpty(result)) {
            getModel().setValue("detailconfig_json", result, currentEntryRow);
            getModel().setValue("detailconfig", ResManager.loadKDString("已填写",
                    "IDISchemaFormPlugin_14", "data-idi-formplugin"), currentEntryRow);
        }
    }

    /**
     * Handles the toolbar buttons: adding a category, saving, releasing a version, opening version
     * records, deleting a draft and testing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case Key_C_BTNADD:
                BillEntityType billEntityType = this.getSourceBillType();
                if (billEntityType == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“源单”的单据类型。",
                            "IDISchemaFormPlugin_10", "data-idi-formplugin"));
                    return;
                }
                // A new category needs a source bill type because its items are configured against
                // it; the row starts with an empty item JSON and a fresh uuid as c_id.
                int row = this.getModel().createNewEntryRow(Key_C_PANEL);
                this.getModel().setValue(Key_C_DECISION_JSON, "", row);
                this.getModel().setValue(Key_C_ID, Uuid16.create().toString(), row);
                break;
            case Key_BTNSAVE:
                // The no-op callback passed to save changes nothing after the header properties
                // are copied into the record.
                save((DynamicObject deleteDraft) -> {
                });
                break;
            case KEY_BTNVERSIONRELEASE:
                this.versionRelease();
                break;
            case KEY_BTNVERSIONRECORD:
                showVersionRecord();
                break;
            case KEY_BTNDELETEDRAFT:
                this.deleteDraft();
                break;
            case KEY_BTNTEST:
                this.showTest();
                break;
        }
    }

    /**
     * Opens the test tab only for a saved and enabled schema; an unsaved schema is saved instead
     * and the user must press test again.
     */
    private void showTest() {
        String billIdStr = (String) this.getModel().getValue(Key_BILL_ID);
        if (StringUtils.isEmpty(billIdStr)) {
            save((DynamicObject deleteDraft) -> {
            });
            return;
        }

        // The enable field holds a boolean in the model here, unlike the "0"/"1" strings written
        // in other places.
        Boolean enable = (Boolean) this.getModel().getValue(Key_ENABLE);
        if (!enable) {
            this.getView().showTipNotification(ResManager.loadKDString("请先启用方案。", "IDISchemaFormPlugin_40",
                    "data-idi-formplugin"));
            return;
        }

        //查询传入测试方案的样表单据id
        Map<String, Object> map = new HashMap<>(3);
        map.put(CustomParam_BILL_ID, String.valueOf(billIdStr));
        DynamicObject sourceBillType = (DynamicObject) this.getModel().getValue(Key_SOURCEENTITYNUMBER);
        map.put(CustomParam_ENTITY_NUMBER, sourceBillType.getPkValue());

        // The tab receives the bill id as a string and the source entity number; the record is
        // then loaded and passed to the local "test" operation.
        IDISchemaTestFormPlugin.openNewTag(this.getView(), map);
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        DynamicObject[] result = BusinessDataServiceHelper.load(new Object[]{Long.valueOf(billIdStr)}, EntityMetadataCache.getDataEntityType("idi_schema"));
        operationService.localInvokeOperation("test", result, operateOption);
    }


    /**
     * Checks that there is a pending draft to drop, then asks for confirmation; the rollback
     * itself happens in confirmCallBack.
     */
    private void deleteDraft() {
        String billIdStr = (String) this.getModel().getValue(Key_BILL_ID);
        if (StringUtils.isEmpty(billIdStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("新增未保存数据，无需删除草稿",
                    "IDISchemaFormPlugin_41", "data-idi-formplugin"));
            return;
        }

        // No draft exists when nothing has been released yet (max version below 1) or the execute
        // version is negative.
        int maxVersion = (int) this.getModel().getValue(KEY_MAXVERSION);
        int exeVersion = (int) this.getModel().getValue(KEY_EXECUTEVERSION);
        if (exeVersion < 0 || maxVersion < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("未发布数据，无需删除草稿",
                    "IDISchemaFormPlugin_42", "data-idi-formplugin"));
            return;
        }

        String currentVersion = (String) this.getModel().getValue(KEY_CURRENTVERSION);
        // A current version equal to the max version means nothing was edited since the last
        // release, so there is no draft.
        if (StringUtils.isEmpty(currentVersion) || currentVersion.equals(String.valueOf(maxVersion))) {
            this.getView().showTipNotification(ResManager.loadKDString("发布版本后未修改数据，无需删除草稿",
                    "IDISchemaFormPlugin_43", "data-idi-formplugin"));
            return;
        }

        //提示是否删除草稿，并回退到版本
        String message = ResManager.loadKDString("是否删除当前%1$d-待发布版本并回退到%2$d版本",
                "IDISchemaFormPlugin_44", "data-idi-formplugin");
        // The prompt names the draft as max+1 and the rollback target as max. Example: max version
        // 2 with current "3-…" asks to drop version 3 and return to 2.
        message = String.format(message, maxVersion + 1, maxVersion);
        this.getView().showConfirm(message, null,
                MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(ActionId_SET_ACKDELETEDRAFT, this.getPluginName()), null, "");
    }


    /***
     * 功能说明：查看方案版本记录<br>
     */
    private void showVersionRecord() {
        // Version records are the idi_schema rows whose masterid is this schema's id; the list
        // opens filtered on that.
        String billIdStr = (String) this.getModel().getValue(Key_BILL_ID);
        if (StringUtils.isEmpty(billIdStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("新增未保存数据，无版本记录",
                    "IDISchemaFormPlugin_45", "data-idi-formplugin"));
            return;
        }
        long schemaId = Long.parseLong(billIdStr);
        QFilter masterIdFilter = new QFilter(KEY_MASTERID, "=", schemaId);
        IDISchemaVersionList.openVersionList(this.getView(), masterIdFilter);
    }

    /**
     * Publishes the current edit as a new version: writes the master record as enabled with the
     * new version number and saves a version record copied from it in the same save operation. The
     * "versionrelease" operation runs afterwards on the master.
     */
    private void versionRelease() {
        // The visible d_panel rows are first written back into the selected category's JSON so the
        // release includes unsaved edits.
        saveDecisionToCategory();
        String billIdStr = (String) this.getModel().getValue(Key_BILL_ID);
        if (StringUtils.isEmpty(billIdStr)) {
            if (!preSaveVerity()) {
                return;
            }
            // Releasing an unsaved schema makes it version 1 at once: enabled, current "1", max 1,
            // plus a version record holding the same data.
            Pair<DynamicObject, DynamicObject> saveDataPair = createSaveData(null);
            RequestContext requestContext = RequestContext.get();
            DynamicObject idiSchema = saveDataPair.getKey();
            idiSchema.set(Key_ENABLE, "1");
            idiSchema.set(KEY_CURRENTVERSION, "1");
            idiSchema.set(KEY_MAXVERSION, 1);
            // The version record keeps the master's creation time and points to the master's id,
            // which exists already because createBaseData assigns ids before saving.
            DynamicObject upGradeSchema = this.createVersionData(idiSchema.get("id"), requestContext, idiSchema.getDate(Key_CREATETIME));
            this.copyData(idiSchema, upGradeSchema);
            doDataSave(idiSchema, upGradeSchema, op -> {
                this.getModel().setValue(KEY_CURRENTVERSION, idiSchema.get(KEY_CURRENTVERSION));
                this.getView().showSuccessNotification(ResManager.loadKDString("版本发布成功",
                        "IDISchemaFormPlugin_47", "data-idi-formplugin"));
                OperationServiceImpl operationService = new OperationServiceImpl();
                OperateOption operateOption = OperateOption.create();
                operationService.localInvokeOperation("versionrelease", new DynamicObject[]{idiSchema}, operateOption);
            });
        } else {
            int maxVersion = (int) this.getModel().getValue(KEY_MAXVERSION);
            String currentVersion = (String) this.getModel().getValue(KEY_CURRENTVERSION);
            // Nothing is released when the current version already equals the max version.
            // Example: max 3 and current "3" shows the no-change tip.
            if (maxVersion > 0 && currentVersion.equals(String.valueOf(maxVersion))) {
                this.getView().showTipNotification(ResManager.loadKDString("方案没有变化，无需发布。",
                        "IDISchemaFormPlugin_48", "data-idi-formplugin"));
            } else {
                if (!preSaveVerity()) {
                    return;
                }
                int exeVersion = (int) this.getModel().getValue(KEY_EXECUTEVERSION);
                RequestContext requestContext = RequestContext.get();
                Pair<DynamicObject, DynamicObject> saveDataPair = createSaveData(null);
                DynamicObject idiSchema = saveDataPair.getKey();
                idiSchema.set(Key_ENABLE, "1");
                DynamicObject upgradeSchema = saveDataPair.getValue();

                // createSaveData returns a version record only for a history schema (stored
                // execute version -1 or below); release stops there with the no-change tip.
                boolean isHistory = upgradeSchema != null;
                if (upgradeSchema != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("方案没有变化，无需发布。",
                            "IDISchemaFormPlugin_48", "data-idi-formplugin"));
                    return;
                }
                // A schema that was saved but never released becomes version 1 here.
                if (upgradeSchema == null && exeVersion == 0 && maxVersion == 0) {
                    upgradeSchema = createVersionData(idiSchema.get("id"), requestContext, idiSchema.getDate(Key_CREATETIME));
                    idiSchema.set(KEY_CURRENTVERSION, "1");
                    idiSchema.set(KEY_MAXVERSION, 1);
                    copyData(idiSchema, upgradeSchema);
                }

                // For a released schema the version becomes max+1 and the new record's execute
                // version is set to that number. Example: max 2 and current "3-…" become current 3
                // and max 3, with a record whose execute version is 3 and whose masterid is the
                // schema id.
                if (upgradeSchema == null && maxVersion > 0) {
                    //当前版本如果为修改过的版本，当前版本+1
                    if (StringUtils.isNotEmpty(currentVersion)) {
                        idiSchema.set(KEY_CURRENTVERSION, maxVersion + 1);
                        idiSchema.set(KEY_MAXVERSION, maxVersion + 1);
                        upgradeSchema = createVersionData(idiSchema.get("id"), requestContext, idiSchema.getDate(Key_CREATETIME));
                        copyData(idiSchema, upgradeSchema);
                        //发布后执行版本=最新版本
                        upgradeSchema.set(KEY_EXECUTEVERSION, maxVersion + 1);
                    }
                }

                doDataSave(idiSchema, upgradeSchema, op -> {
                    if (isHistory) {
                        this.getModel().setValue(KEY_EXECUTEVERSION, idiSchema.get(KEY_EXECUTEVERSION));
                    }
                    this.getModel().setValue(KEY_CURRENTVERSION, idiSchema.get(KEY_CURRENTVERSION));
                    this.getView().showSuccessNotification(ResManager.loadKDString("版本发布成功",
                            "IDISchemaFormPlugin_47", "data-idi-formplugin"));
                    OperationServiceImpl operationService = new OperationServiceImpl();
                    OperateOption operateOption = OperateOption.create();
                    operationService.localInvokeOperation("versionrelease", new DynamicObject[]{idiSchema}, operateOption);
                });
            }
        }
    }

    /**
     * Saves the master and, if present, a version record in one local "save" operation. On success
     * it refreshes the version fields and the parent list, runs the callback and clears the
     * changed flag. On failure it shows the operation result and runs nothing else.
     */
    private void doDataSave(DynamicObject idiSchema, DynamicObject upGradeSchema,
                            Consumer<OperationResult> resultConsumer) {
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // The set left by preSaveVerity is removed before use, so it is not reused by a later save
        // on the same thread. It is passed as an option variable named "<schema
        // number>.decisionTypeNums".
        HashSet<String> decisionTypeNums = decisionTypeSetTL.get();
        if (decisionTypeNums != null) {
            decisionTypeSetTL.remove();
            operateOption.setVariableValue(idiSchema.getString(Key_NUMBER) + ".decisionTypeNums", SerializationUtils.toJsonString(decisionTypeNums));
        }
        OperationResult opResult = operationService.localInvokeOperation("save", upGradeSchema == null ?
                        new DynamicObject[]{idiSchema} : new DynamicObject[]{idiSchema, upGradeSchema},
                operateOption);
        if (opResult.isSuccess()) {
            // The bill id is set from the saved master so later saves load and update the same
            // record.
            this.getModel().setValue(Key_BILL_ID, idiSchema.getPkValue());
            notifyListViewChanged();
            // The interrupt flag stops the maxversion write from triggering setItemEnable through
            // propertyChanged; it is removed right after the two writes.
            this.getPageCache().put(PAGECACHE_INTERRUPT, "true");
            this.getModel().setValue(KEY_MAXVERSION, idiSchema.get(KEY_MAXVERSION));
            this.getModel().setValue(KEY_EXECUTEVERSION_VIEW, idiSchema.get(KEY_MAXVERSION));
            this.getPageCache().remove(PAGECACHE_INTERRUPT);
            if (resultConsumer != null) {
                resultConsumer.accept(opResult);
            }
            // The changed flag is cleared after the callback so model writes inside the callback
            // do not leave the form marked as edited.
            this.getView().getModel().setDataChanged(false);
        } else {
            this.getView().showOperationResult(opResult);
        }
    }

    /***
     * 保存前校验
     * @return true:校验成功，false：校验失败
     */
    private boolean preSaveVerity() {
        // Checks the whole schema before any save or release and returns false after showing the
        // first problem. As side effects it deletes category rows that have neither a name nor
        // items, and it leaves the extended decision-type numbers in the thread-local for
        // doDataSave.
        String number = (String) this.getModel().getValue(Key_NUMBER);
        String billIdStr = (String) this.getModel().getValue(Key_BILL_ID);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(Key_NUMBER, "=", number));
        // Without these two filters, an existing schema would match its own number and its own
        // version records.
        if (StringUtils.isNotEmpty(billIdStr)) {
            // The schema itself and its version records (masterid is this bill) are left out of
            // the duplicate-number check.
            filters.add(new QFilter("masterid", "!=", Long.valueOf(billIdStr)));
            filters.add(new QFilter("id", "!=", Long.valueOf(billIdStr)));
        }
        boolean exists = QueryServiceHelper.exists("idi_schema", filters.toArray(new QFilter[0]));
        if (exists) {
            this.getView().showErrorNotification(ResManager.loadKDString("“方案编号”重复。",
                    "IDISchemaFormPlugin_6", "data-idi-formplugin"));
            return false;
        }


        // Running totals over all categories: total mark, whether any scored type exists, item
        // count, categories over the limit, and flags for valid, enabled and enabled-news items.
        int totalMark = 0;
        DynamicObjectCollection collection = this.getModel().getEntryEntity(Key_C_PANEL);
        HashSet<String> decisionTypeNums = new HashSet<>(16);
        boolean hasMarkItem = false;
        int i = 0;

        int numbAll = ParamFactory.getNumbAll();
        int numbClassification = ParamFactory.getNumbClassification();

        Map<String, Integer> areaOverLimitMap = new HashMap<>(collection.size());
        List<Integer> list = new ArrayList<>(collection.size());
        int count = 0;
        boolean hasDecision = false;//至少有一条检查项非空
        boolean schemaHasEnableDecision = false;//至少有一条检查项是启用的
        boolean hasNewsAndEnabled = false;//存在启用的新闻类检查项

        for (DynamicObject obj : collection
        ) {
            // Category rows are read from the entry data, so the current category's items must
            // already have been written back by saveDecisionToCategory.
            String areaName = obj.getLocaleString(Key_C_NAME).toString();
            boolean areaNameEmpty = StringUtils.isEmpty(areaName);
            boolean decisionEmpty = false;
            boolean decisionNotIntegrity = false;
            String decisionName = null;
            String decisionJson = obj.getString(Key_C_DECISION_JSON);
            if (StringUtils.isNotEmpty(decisionJson)) {
                DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
                String pkValue = (String) dynamicObject.getPkValue();
                boolean supportLogisticsInformation = true;
                SourceEntityType sourceEntityType = SourceEntityType.convertFromSourceEntityType(pkValue);
                List<Decision> decisionList = IDIJSONUtils.jsonCastToList(decisionJson, Decision.class);
                int total = 0;
                if (decisionList == null || decisionList.isEmpty()) {
                    decisionEmpty = true;
                } else {
                    count += decisionList.size();
                    // A category with more items than the per-category limit is collected by name;
                    // all such categories are reported together after the loop.
                    if (decisionList.size() > numbClassification) {
                        areaOverLimitMap.put(areaName, decisionList.size());
                    }
                    for (Decision decision : decisionList) {
                        // Types unknown to MatchType are extension types; they must exist and be
                        // enabled, and their numbers are collected for the save operation.
                        if (!MatchType.containsType(decision.getMatchType())) {
                            // 插件扩展检查项的存在和启用的验证
                            ExtDecisionInfo extDecisionInfo = decisionExtInfoService.queryByMatchType(decision.getMatchType());
                            if (extDecisionInfo == null || !extDecisionInfo.isEnable()) {
                                String errorMsgTemplate = ResManager.loadKDString("检查项（%s）对应的检查项类型不存在或已禁用。",
                                        "IDISchemaFormPlugin_26", "data-idi-formplugin");
                                getView().showTipNotification(String.format(errorMsgTemplate, decision.getName()));
                                return false;
                            }
                            decisionTypeNums.add(extDecisionInfo.getNumber());
                        }

                        // A disabled item may not keep a mark above zero, because its points would
                        // count toward the total without ever being scored.
                        if (decision.getMark() > 0 && !decision.isEnabled()) {
                            this.getView().showTipNotification(ResManager.loadKDString("存在被禁用的检查项占用方案分数，请将检查项分数重新分配后再保存。",
                                    "IDISchemaFormPlugin_21", "data-idi-formplugin"));
                            return false;
                        }
                        if (MatchType.NEWS.getType().equalsIgnoreCase(decision.getMatchType()) && decision.isEnabled()) {
                            hasNewsAndEnabled = true;
                        }

                        // Linked bill, alarm, keyword, invoice, attachment, AI attachment and
                        // every extension type count as scored types for the score-mode checks
                        // below.
                        if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(decision.getMatchType())
                                || MatchType.ALARM.getType().equalsIgnoreCase(decision.getMatchType())
                                || MatchType.KEYWORD.getType().equalsIgnoreCase(decision.getMatchType())
                                || MatchType.INVOICE.getType().equalsIgnoreCase(decision.getMatchType())
                                || MatchType.ATTACHMENT.getType().equalsIgnoreCase(decision.getMatchType())
                                || MatchType.AIATTACHMENT.getType().equalsIgnoreCase(decision.getMatchType())
                                || !MatchType.containsType(decision.getMatchType())) {
                            hasMarkItem = true;
                        }
                        // Logistics items need a source entity type that SourceEntityType can
                        // convert; the flag is reset for each category and only ever goes from
                        // true to false.
                        if (supportLogisticsInformation && MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(decision.getMatchType())
                                && sourceEntityType == null) {
                            supportLogisticsInformation = false;
                        }
                        // The name of the first incomplete or invalid item is kept for the
                        // message; a null name is shown as "".
                        if (decision.dataIntegrity() && decision.validate()) {
                            hasDecision = true;
                        } else {
                            decisionName = decisionName == null ? (decision.getName() == null ? "" : decision.getName()) : decisionName;
                            decisionNotIntegrity = true;
                        }
                        total += decision.getMark();
                        if (decision.isEnabled()) {
                            schemaHasEnableDecision = true;
                        }
                    }
                }
                totalMark += total;

                // A missing category name is only reported here, for a category that has item
                // JSON; a nameless category without items is deleted instead.
                if (areaNameEmpty) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“分类名”。",
                            "IDISchemaFormPlugin_16", "data-idi-formplugin"));
                    return false;
                }
                if (decisionNotIntegrity) {
                    String message = ResManager.loadKDString("分类”%1$s“有检查项“%2$s”内容未填写。",
                            "IDISchemaFormPlugin_12", "data-idi-formplugin");
                    this.getView().showTipNotification(String.format(message, areaName, decisionName));
                    return false;
                }
                if (!supportLogisticsInformation) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的源单暂不支持查询物流信息。",
                            "IDISchemaFormPlugin_19", "data-idi-formplugin"));
                    return false;
                }
            } else {
                decisionEmpty = true;
            }

            // Categories with neither a name nor items are marked for deletion by their index.
            if (areaNameEmpty && decisionEmpty) {
                list.add(i);
            }
            i++;
        }

        // The selected category counts only when exactly one row is selected; if that row is among
        // those deleted, d_panel is also cleared so it no longer shows items of a removed
        // category.
        if (!list.isEmpty()) {
            EntryGrid grid = this.getView().getControl(Key_C_PANEL);
            int[] selectRows = grid.getEntryState().getSelectedRows();
            int curIndex = selectRows.length == 1 ? selectRows[0] : -1;
            int[] delIndex = new int[list.size()];
            boolean d_delete = false;
            for (i = 0; i < list.size(); i++) {
                delIndex[i] = list.get(i);
                if (curIndex == delIndex[i]) {
                    d_delete = true;//当前分录也被删除
                }
            }
            this.getModel().deleteEntryRows(Key_C_PANEL, delIndex);
            if (d_delete) {
                this.getModel().deleteEntryData("d_panel");//当前分类被删除时，这里也需要删除
            }
        }

        // In score mode, with scored items, the marks of all items across all categories must
        // total exactly 100. Example: marks 40 + 30 + 20 = 90 give the "90 points" tip; 40 + 30 +
        // 40 = 110 gives the over-100 tip. Without scored items the total must be 0.
        String analysisMode = (String) this.getModel().getValue(Key_ANALYSIS_MODE);
        if (AnalysisMode.SCORE.getType().equals(analysisMode)) {
            if (hasMarkItem && totalMark > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("检查项总分已超过100分，请重新分配。",
                        "IDISchemaFormPlugin_4", "data-idi-formplugin"));
                return false;
            }
            if (hasMarkItem && totalMark < 100) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("检查项总分为%d分，暂不满100分，请重新分配。",
                        "IDISchemaFormPlugin_5", "data-idi-formplugin"), totalMark));
                return false;
            }
            if (!hasMarkItem && totalMark != 0) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("没有评分项，总分为0，请重新分配。",
                                "IDISchemaFormPlugin_13", "data-idi-formplugin"), totalMark));
                return false;
            }
            String gradeConfigJson = (String) this.getModel().getValue(Key_GRADECONFIGJSON);
            // Score mode with scored items also needs a grade configuration; both an empty value
            // and "[]" count as missing.
            if (hasMarkItem && (StringUtils.isEmpty(gradeConfigJson) || "[]".equals(gradeConfigJson))) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("请填写“总分配置”。",
                                "IDISchemaFormPlugin_15", "data-idi-formplugin"), totalMark));
                return false;
            }
        }
        // The limit on items across the whole schema is checked after the score rules; the count
        // includes disabled items.
        if (count > numbAll) {
            String msg = ResManager.loadKDString("方案的检查项数量为%1$d个，已超过允许的最大数量%2$d个。", "IDISchemaFormPlugin_27", "data-idi-formplugin");
            msg = String.format(msg, count, numbAll);
            getView().showTipNotification(msg);
            return false;
        }


        // One category over the limit gets a tip with its name and count; several get a message
        // box with one line per category.
        if (!areaOverLimitMap.isEmpty()) {
            boolean onlyOne = areaOverLimitMap.size() == 1;
            Set<Map.Entry<String, Integer>> limitEntrySet = areaOverLimitMap.entrySet();
            if (onlyOne) {
                Map.Entry<String, Integer> entry = limitEntrySet.iterator().next();
                String areaName = entry.getKey();
                String msg = ResManager.loadKDString("分类（%1$s）下的检查项数量为%2$d个，已超过允许的最大数量%3$d个。",
                        "IDISchemaFormPlugin_28", "data-idi-formplugin");
                msg = String.format(msg, areaName, entry.getValue(), numbClassification);
                getView().showTipNotification(msg);
            } else {
                String msg = ResManager.loadKDString("以下分类的检查项数量超过允许的最大数量%d个，无法保存：",
                        "IDISchemaFormPlugin_29", "data-idi-formplugin");
                msg = String.format(msg, numbClassification);
                StringBuilder sb = new StringBuilder();
                String errmsg = ResManager.loadKDString("分类：%1$s，%2$d个；", "IDISchemaFormPlugin_30", "data-idi-formplugin");
                for (Map.Entry<String, Integer> stringIntegerEntry : limitEntrySet) {
                    String areaName = stringIntegerEntry.getKey();
                    int num = stringIntegerEntry.getValue();
                    String err = String.format(errmsg, areaName, num);
                    sb.append(err).append("\r\n");
                }
                getView().showMessage(msg, sb.toString(), MessageTypes.Default);
            }
            return false;
        }
        // If at least one item is complete and valid but every item is disabled, the schema is
        // rejected.
        if(hasDecision && !schemaHasEnableDecision){
           String msg = ResManager.loadKDString("方案的所有检查项都被禁用，请至少启用一个检查项。", "IDISchemaFormPlugin_35",
                    "data-idi-formplugin");
            getView().showTipNotification(msg);
           return false;
        }
        // An enabled news item needs an accepted disclaimer; the disclaimer is shown and the save
        // resumes through the disclaimer callback only when it is accepted.
        if (hasNewsAndEnabled && !IDIDisclaimerUtil.disclaimerStatus()) {
            IDIDisclaimerUtil.showDisclaimer(getView(), this);
            return false;
        }
        // The set is handed to doDataSave through the thread-local rather than a return value, and
        // only when it is not empty and every check has passed.
        if(!decisionTypeNums.isEmpty()){
            decisionTypeSetTL.set(decisionTypeNums);
        }
        return true;
    }

    /***
     * 功能说明：检查项数据保存<br>
     */
    private void save(Consumer<DynamicObject> deleteDraft) {
        // Saving writes the visible rows back first, then validates, builds the records and saves
        // them; any failed step stops the chain with nothing stored.
        saveDecisionToCategory();
        if (!preSaveVerity()) {
            return;
        }
        // A null pair means the stored schema could not be loaded and the error was already shown.
        Pair<DynamicObject, DynamicObject> saveDataPair = createSaveData(deleteDraft);
        if (saveDataPair != null) {
            DynamicObject idiSchema = saveDataPair.getKey();
            DynamicObject upGradeSchema = saveDataPair.getValue();
            doDataSave(idiSchema, upGradeSchema, op -> {
                // A plain save leaves the execute version at 0 in the model and locks the number
                // field, since the number identifies the saved schema.
                this.getModel().setValue(KEY_EXECUTEVERSION, 0);
                this.getModel().setValue(KEY_CURRENTVERSION, idiSchema.get(KEY_CURRENTVERSION));
                this.getView().setEnable(false, Key_NUMBER);
                long userId = Long.parseLong(RequestContext.get().getUserId());
                // A schema saved as disabled offers to enable it at once, but only to users with
                // the specific enable permission on idi_schema; the schema id travels as the
                // confirm's custom value.
                if ("0".equalsIgnoreCase(idiSchema.getString(Key_ENABLE))
                        && PermissionServiceHelper.hasSpecificPerm(userId, "idi",
                        "idi_schema", "4730fc5d000000ac")) {
                    this.getView().showConfirm(ResManager.loadKDString("保存成功，是否马上启用？",
                            "IDISchemaFormPlugin_11", "data-idi-formplugin"), null,
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener(ActionId_SET_ENABLE, getPluginName()),
                            null, String.valueOf(idiSchema.getPkValue()));
                } else {
                    // Saving a history schema also creates its first version record, and the
                    // success tip says the version was upgraded.
                    String msg = upGradeSchema == null ?
                            ResManager.loadKDString("保存成功。", "IDISchemaFormPlugin_8", "data-idi-formplugin")
                            : ResManager.loadKDString("历史方案首次保存后版本升级", "IDISchemaFormPlugin_53", "data-idi-formplugin");
                    this.getView().showSuccessNotification(msg);
                }
            });
        }
    }

    /**
     * Builds the records to store and returns them as (master, version record or null). A new
     * schema gets a fresh master. An existing one is reloaded and its version fields moved on.
     * Header properties from the form are then copied in and the rule JSON is rebuilt from the
     * categories. Returns null only when the saved record is gone.
     */
    private Pair<DynamicObject, DynamicObject> createSaveData(Consumer<DynamicObject> deleteDraft) {
        String billIdStr = (String) this.getModel().getValue(Key_BILL_ID);
        RequestContext requestContext = RequestContext.get();
        DynamicObject upGradeSchema = null;
        DynamicObject idiSchema;
        // Template for a pending version's label, filled with the version number it will get on
        // release.
        String versionMessage = ResManager.loadKDString("%d-待发布", "IDISchemaFormPlugin_39", "data-idi-formplugin");
        if (StringUtils.isBlank(billIdStr)) {
            idiSchema = createNewData(requestContext, versionMessage);
        } else {
            DynamicObject[] result = BusinessDataServiceHelper.load(new Object[]{Long.valueOf(billIdStr)},
                    EntityMetadataCache.getDataEntityType("idi_schema"));
            if (result == null || result.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，方案可能已经被删除。",
                        "IDISchemaFormPlugin_7", "data-idi-formplugin"));
                return null;
            }
            idiSchema = result[0];
            idiSchema.set(Key_STATUS, BillStatus.C);
            int executeVersion = idiSchema.getInt(KEY_EXECUTEVERSION);
            Object originSchemaId = idiSchema.getPkValue();
            int maxVersion = idiSchema.getInt(KEY_MAXVERSION);
            // A stored execute version of -1 or below marks a history schema. Its first save keeps
            // its old data as version record 1 and turns the master into the draft of version 2
            // (execute 0, max 1).
            if (executeVersion <= -1) {
                upGradeSchema = createVersionData(originSchemaId, requestContext, idiSchema.getDate(Key_CREATETIME));
                idiSchema.set(KEY_EXECUTEVERSION, 0);
                idiSchema.set(KEY_CURRENTVERSION, String.format(versionMessage, 2));
                idiSchema.set(KEY_MAXVERSION, 1);
            } else if (maxVersion >= 0 && this.getModel().getDataChanged()) {
                idiSchema.set(KEY_CURRENTVERSION, String.format(versionMessage, maxVersion + 1));
            }
        }
        //赋值给实体
        for (String prop : PROPS_2_ARRAY
        ) {
            // Booleans become 1 or 0 before being written into the record.
            Object val = this.getModel().getValue(prop);
            if (val instanceof Boolean) {
                val = (Boolean) val ? 1 : 0;
            }
            // The version record takes the stored value before the master is overwritten, so it
            // keeps the pre-edit data; the enable state is not copied because version records are
            // always enabled.
            if (upGradeSchema != null  && !Key_ENABLE.equals(prop)) {
                upGradeSchema.set(prop, idiSchema.get(prop));
            }
            idiSchema.set(prop, val);
        }

        // Runs after the header properties are copied, so a value it sets (such as the current
        // version during draft rollback) is not overwritten.
        if (deleteDraft != null) {
            deleteDraft.accept(idiSchema);
        }
        // desc is blanked on both records; the description is kept only in multidesc.
        idiSchema.set(Key_DESC, "");
        if (upGradeSchema != null) {
            upGradeSchema.set(Key_DESC, "");
        }
        // Each category row becomes an Area with its title, items, pk and start condition; item
        // counts are written back to the rows while building.
        DynamicObjectCollection decisionData = this.getModel().getEntryEntity(Key_C_PANEL);
        Schema schemaData = new Schema();
        schemaData.setAnalysisMode((String) this.getModel().getValue(Key_ANALYSIS_MODE));
        schemaData.setHighLight((Boolean) this.getModel().getValue(Key_HIGHLIGHT));
        List<Area> areaList = new ArrayList<>();
        int rowIndex = 0;
        for (DynamicObject data : decisionData
        ) {
            Area area = new Area();
            area.setLocaleTitle(IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) data.getLocaleString(Key_C_NAME)));
            String decisionJson = data.getString(Key_C_DECISION_JSON);
            if (!StringUtils.isEmpty(decisionJson)) {
                List<Decision> decisionList = IDIJSONUtils.jsonCastToList(decisionJson, Decision.class);
                area.setDecision(decisionList);
                //添加检查项数量
                this.getModel().setValue(KEY_C_DECISIONCOUNT, CollectionUtils.isNotEmpty(decisionList) ? decisionList.size() : 0, rowIndex);
            } else {
                //添加检查项数量
                this.getModel().setValue(KEY_C_DECISIONCOUNT, 0, rowIndex);
            }
            area.setPk(data.getString(Key_C_ID));
            String conditionJson = data.getString(KEY_C_AREASTARTCONDITION_JSON);
            if (!StringUtils.isEmpty(conditionJson)) {
                IDICondition areaStartCondition = IDIJSONUtils.cast(conditionJson, IDICondition.class);
                area.setStartCondition(areaStartCondition);
            }
            areaList.add(area);
            rowIndex++;
        }
        schemaData.setArea(areaList);
        List<GradeItem> gradeItemList = null;
        String gradeConfigJson = (String) this.getModel().getValue(Key_GRADECONFIGJSON);
        if (StringUtils.isNotEmpty(gradeConfigJson)) {
            gradeItemList = IDIJSONUtils.jsonCastToList(gradeConfigJson, GradeItem.class);
        }
        schemaData.setGrade(gradeItemList);
        IDICondition startCondition = null;
        String startConditionJson = (String) this.getModel().getValue(Key_START_CONDITION_JSON);
        if (StringUtils.isNotEmpty(startConditionJson)) {
            startCondition = IDIJSONUtils.cast(startConditionJson, IDICondition.class);
        }
        schemaData.setStartCondition(startCondition);
        // The master gets the new rule JSON while the version record keeps the one loaded from
        // storage.
        String ruleJson = IDIJSONUtils.toJsonString(schemaData);
        if (upGradeSchema != null) {
            upGradeSchema.set(Key_RULE_TAG, idiSchema.get(Key_RULE_TAG));
        }
        idiSchema.set(Key_RULE_TAG, ruleJson);
        return new Pair<>(idiSchema, upGradeSchema);
    }

    /**
     * Sets the model's enable to "0" before the property loop in createSaveData copies it, so a
     * new schema is always stored disabled.
     */
    private DynamicObject createNewData(RequestContext requestContext, String versionMessage) {
        DynamicObject idiSchema = createBaseData(requestContext);
        this.getModel().setValue(Key_ENABLE, "0");
        idiSchema.set(KEY_EXECUTEVERSION, 0);
        idiSchema.set(KEY_MAXVERSION, 0);
        idiSchema.set(KEY_CURRENTVERSION, String.format(versionMessage, 1));
        return idiSchema;
    }

    /**
     * A version record is marked by max version -1 and masterid pointing at the master. Its
     * execute version starts at 1; releases after the first set it to the new version number,
     * which is how confirmCallBack finds a version's snapshot.
     */
    private DynamicObject createVersionData(Object originSchemaId, RequestContext requestContext, Date oldDate) {
        DynamicObject upGradeSchema = createBaseData(requestContext);
        upGradeSchema.set(KEY_EXECUTEVERSION, 1);
        upGradeSchema.set(KEY_MAXVERSION, -1);
        upGradeSchema.set(KEY_MASTERID, originSchemaId);
        upGradeSchema.set(Key_CREATETIME, oldDate);
        upGradeSchema.set(Key_ENABLE,"1");
        return upGradeSchema;
    }

    /**
     * Assigns the id from the platform id generator before saving, so a version record can refer
     * to the master in the same save.
     */
    private DynamicObject createBaseData(RequestContext requestContext) {
        DynamicObject baseData = BusinessDataServiceHelper.newDynamicObject("idi_schema");
        baseData.set(Key_STATUS, BillStatus.C);
        baseData.set(Key_CREATOR, requestContext.getCurrUserId());
        baseData.set("modifytime", new Date());
        long[] ids = DBServiceHelper.genLongIds("idi_schema", 1);
        baseData.set("id", ids[0]);
        return baseData;
    }

    /**
     * Copies the header properties except enable, and the rule JSON, from the master into a
     * version record.
     */
    private void copyData(DynamicObject originalData, DynamicObject versionData) {
        for (String prop : PROPS_2_ARRAY
        ) {
            if(!Key_ENABLE.equals(prop)){
                versionData.set(prop, originalData.get(prop));
            }
        }
        versionData.set(Key_RULE_TAG, originalData.get(Key_RULE_TAG));
    }

    /**
     * Marks the parent list page as changed through its page cache; nothing happens when this form
     * was not opened from a list.
     */
    private void notifyListViewChanged() {
        IFormView pView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (pView instanceof IListView) {
            IPageCache pageCache = pView.getService(IPageCache.class);
            pageCache.put("listdatachanged", "1");
        }
    }

    /**
     * Opens the editor that matches the clicked field: the item's detail settings, the grade
     * config, or one of the three start conditions.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        switch (key) {
            case "detailconfig":
                int currentRow = getModel().getEntryCurrentRowIndex("d_panel");
                String matchType = (String) getModel().getValue("match_type", currentRow);
                if (StringUtils.isEmpty(matchType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“检查项类型”。",
                            "IDISchemaFormPlugin_9", "data-idi-formplugin"));
                    return;
                }
                BillEntityType sourceBill = getSourceBillType();
                if (sourceBill == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“源单”的单据类型。",
                            "IDISchemaFormPlugin_10", "data-idi-formplugin"));
                    return;
                }
                // The matched bill is read for every type but used only by the timeline and rule
                // forms.
                BillEntityType matchBill = getMatchBillType(currentRow);

                if (MatchType.NEWS.getType().equalsIgnoreCase(matchType)) {
                    showNewsForm(sourceBill);
                } else if (MatchType.ALARM.getType().equalsIgnoreCase(matchType)) {
                    showAlarmForm(sourceBill);
                } else if (MatchType.GENERALLEDGER.getType().equalsIgnoreCase(matchType)) {
                    showGeneralLedger(sourceBill);
                } else if (MatchType.FUTURE.getType().equalsIgnoreCase(matchType)) {
                    showFutureForm(matchBill);
                } else if (MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)) {
                    showKeyWordForm(sourceBill);
                } else if (MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
                    showInvoiceForm(sourceBill);
                } else if (MatchType.BUDGET.getType().equalsIgnoreCase(matchType)) {
                    showBudgetForm(sourceBill);
                } else if (MatchType.BILLFLOW.getType().equalsIgnoreCase(matchType)) {
                    showBillflowKeyNodeForm(sourceBill);
                } else if (MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(matchType)) {
                    //物流信息类无详情配置界面
                } else if (MatchType.STATISTICS.getType().equalsIgnoreCase(matchType)) {
                    showStatisticsForm(sourceBill);
                } else if (MatchType.FASINDEX.getType().equalsIgnoreCase(matchType)) {
                    showFasindexForm(sourceBill);
                } else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                    showCheckAttachment(sourceBill);
                } else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                    showCheckAIAttachment(sourceBill);
                } else if (MatchType.containsType(matchType)) {
                    showRuleForm(matchBill, sourceBill);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("该检查项类型不支持详情配置。",
                            "IDISchemaFormPlugin_25", "data-idi-formplugin"));
                }

                break;
            case "gradeconfig":
                showGradeForm();
                break;
            case "start_condition":
                showStartConditionForm();
                break;
            case KEY_C_AREASTARTCONDITION:
                showAreaStartCondition();
                break;
            case Key_D_START_CONDITIONDISPLAY:
                showDecisionStartCondition();
                break;
        }
    }

    /**
     * Every child form opens modally with a caption chosen by form id, and its result comes back
     * to closedCallBack under the given action id.
     */
    private void showForm(String formId, Map<String, Object> customParam, String closeCallBackActionID) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCaption(getConfigFormCaption(formId));
        showParameter.setCustomParams(customParam);
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackActionID));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /***
     * 显示需要源单信息的详情配置表单
     * @param formId 需要打开的表单ID
     * @param closeCallBackActionID 关闭回调标识
     */
    private void showFormAboutBillType(String formId, String closeCallBackActionID, BillEntityType sourceBill, boolean needAnalysisMode, boolean needBillName) {
        // Opens a detail form that needs the source bill: it passes the entity number, the row's
        // current detail JSON and enable flag, and optionally the analysis mode and bill display
        // name. Does nothing when no source bill is given.
        if (sourceBill == null) {
            return;
        }
        IDataModel model = getModel();
        int currentEntityRow = model.getEntryCurrentRowIndex("d_panel");
        String rules = (String) model.getValue("detailconfig_json", currentEntityRow);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put(CustomParam_ENTITY_NUMBER, sourceBill.getName());
        customParams.put(CustomParam_DETAIL_CONFIG, rules);
        customParams.put(Key_IS_ENABLE, model.getValue(Key_IS_ENABLE, currentEntityRow));
        if (needAnalysisMode) {
            customParams.put(Key_ANALYSIS_MODE, model.getValue(Key_ANALYSIS_MODE));
        }
        if (needBillName) {
            customParams.put(CustomParam_BILL_NAME, sourceBill.getDisplayName().toString());
        }
        showForm(formId, customParams, closeCallBackActionID);
    }

    private void showStatisticsForm(BillEntityType sourceBill) {
        showFormAboutBillType("idi_statistics_config", ActionId_SET_STATISTICS, sourceBill, false, false);
    }

    private void showFasindexForm(BillEntityType sourceBill) {
        showFormAboutBillType("idi_fasindex_config", ActionId_SET_FASINDEX, sourceBill, false, false);
    }

    /***
     * 功能说明：启动条件配置界面显示<br>
     */
    private void showStartConditionForm() {
        // The header start condition is edited against the source bill; the current JSON is passed
        // so the editor opens prefilled.
        BillEntityType sourceBill = getSourceBillType();
        if (sourceBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“源单”的单据类型。",
                    "IDISchemaFormPlugin_10", "data-idi-formplugin"));
            return;
        }
        String conditionJson = (String) this.getModel().getValue(Key_START_CONDITION_JSON);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put(CustomParam_FORMULA, conditionJson);
        customParams.put(CustomParam_ENTITY_NUMBER, sourceBill.getName());
        showForm("idi_condition_edit", customParams, ActionId_SET_START_CONDITION);
    }

    /***
     * 功能说明：检查项启动项条件配置界面显示<br>
     */
    private void showDecisionStartCondition() {
        BillEntityType sourceBill = getSourceBillType();
        if (sourceBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“源单”的单据类型。",
                    "IDISchemaFormPlugin_10", "data-idi-formplugin"));
            return;
        }

        // Item start conditions are allowed only for built-in types; extension types get a tip and
        // the editor is not opened.
        int currentRow = getModel().getEntryCurrentRowIndex("d_panel");
        String matchType = (String) getModel().getValue("match_type", currentRow);
        if (StringUtils.isEmpty(matchType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“检查项类型”。",
                    "IDISchemaFormPlugin_9", "data-idi-formplugin"));
            return;
        }
        if (!MatchType.containsType(matchType)) {
            this.getView().showTipNotification(ResManager.loadKDString("该检查项类型不支持配置“启动条件”。",
                    "IDISchemaFormPlugin_38", "data-idi-formplugin"));
            return;
        }

        String conditionJson = (String) getModel().getValue(Key_D_START_CONDITION, getModel().getEntryCurrentRowIndex("d_panel"));
        IDIConditionEdit.openCondition(conditionJson, sourceBill.getName(),
                ActionId_SET_DECISIONCONDITION, this);


    }

    /***
     * 功能说明：分类启动条件配置界面显示<br>
     */
    private void showAreaStartCondition() {
        BillEntityType sourceBill = getSourceBillType();
        if (sourceBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“源单”的单据类型。",
                    "IDISchemaFormPlugin_10", "data-idi-formplugin"));
            return;
        }

        // Category conditions are edited with only header fields offered, and the current category
        // row's condition JSON is passed in.
        String conditionJson = (String) getModel().getValue(KEY_C_AREASTARTCONDITION_JSON, getModel().getEntryCurrentRowIndex(Key_C_PANEL));
        Map<String, Object> customParams = new HashMap<>();
        customParams.put(CustomParam_FORMULA, conditionJson);
        customParams.put(CustomParam_ENTITY_NUMBER, sourceBill.getName());
        customParams.put(CustParamKey_OnlyHeadField, Boolean.TRUE.toString());
        showForm("idi_condition_edit", customParams, ActionId_SET_AREACONDITION);
    }

    /***
     * 功能说明：总分配置界面显示<br>
     */
    private void showGradeForm() {
        // The grade editor receives the stored grade JSON and returns the new list through the
        // grade callback.
        String gradeConfigJson = (String) this.getModel().getValue(Key_GRADECONFIGJSON);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put(CustomParam_GRADE_LIST_CONTENT, gradeConfigJson);
        showForm("idi_grade_config_form", customParams, ActionId_GRADECONFIG);
    }

    /***
     * 功能说明：获取配置页面标题<br>
     *
     * @param formId 页面ID
     * @return 页面标题
     */
    private String getConfigFormCaption(String formId) {
        // Condition and grade editors get their own captions; every other form is captioned as
        // detail configuration.
        if ("idi_condition_edit".equals(formId)) {
            return ResManager.loadKDString("启动条件", "IDISchemaFormPlugin_23", "data-idi-formplugin");
        }
        if ("idi_grade_config_form".equals(formId)) {
            return ResManager.loadKDString("总分配置", "IDISchemaFormPlugin_24", "data-idi-formplugin");
        }
        return ResManager.loadKDString("详情配置", "IDISchemaFormPlugin_0", "data-idi-formplugin");
    }

    /***
     * 功能说明：新闻类配置界面显示<br>
     */
    private void showNewsForm(BillEntityType sourceBill) {
        // News settings also receive the bill's display name.
        showFormAboutBillType("idi_news_config", ActionId_SET_NEWS, sourceBill, false, true);
    }

    /***
     * 功能说明：预警类配置界面显示<br>
     */
    private void showAlarmForm(BillEntityType sourceBill) {
        // Alarm settings receive the analysis mode, like invoice settings and, in score mode only,
        // attachment settings.
        showFormAboutBillType("idi_alarm_config", ActionId_SET_ALARM, sourceBill, true, false);
    }

    /***
     * 功能说明：会计凭证检查项配置界面显示<br>
     */
    private void showGeneralLedger(BillEntityType sourceBill) {
        showFormAboutBillType("idi_general_ledger_config", ActionId_SET_GENAL, sourceBill, false, false);
    }

    /***
     * 功能说明：期间时间轴配置界面显示<br>
     */
    private void showFutureForm(BillEntityType matchBill) {
        // The timeline form works on the matched bill rather than the source bill; without a
        // matched bill no entity number is passed.
        int currentEntityRow = getModel().getEntryCurrentRowIndex("d_panel");
        String rules = (String) getModel().getValue("detailconfig_json", currentEntityRow);
        Map<String, Object> customParams = new HashMap<>();
        if (matchBill != null) {
            customParams.put(CustomParam_ENTITY_NUMBER, matchBill.getName());
        }
        customParams.put(CustomParam_DETAIL_CONFIG, rules);
        showForm("idi_future_config", customParams, ActionId_SET_FUTURE);
    }

    /***
     * 功能说明：关键字配置界面显示<br>
     */
    private void showKeyWordForm(BillEntityType sourceBill) {
        showFormAboutBillType("idi_keyword_config", ActionId_SET_KEYWORD, sourceBill, false, false);
    }

    /***
     * 功能说明：发票类配置界面显示<br>
     */
    private void showInvoiceForm(BillEntityType sourceBill) {
        showFormAboutBillType("idi_invoice_config", ActionId_SET_INVOICE, sourceBill, true, false);
    }

    /***
     * 功能说明：单据流程关键节点配置界面显示<br>
     */
    private void showBillflowKeyNodeForm(BillEntityType sourceBill) {
        showFormAboutBillType("idi_billflow_config", ActionId_SET_BILL_FLOW, sourceBill, false, true);
    }

    /***
     * 功能说明：预算配置界面显示<br>
     */
    private void showBudgetForm(BillEntityType sourceBill) {
        showFormAboutBillType("idi_budget_config", ActionId_SET_BUDGET, sourceBill, false, false);
    }

    /***
     * 功能说明：单据关联配置界面显示<br>
     * @param billEntityType 单据是指检查类别类型
     * @param sourceBillEntityType 单据是指源单对应的样表
     */
    private void showRuleForm(BillEntityType billEntityType, BillEntityType sourceBillEntityType) {
        // Passes every part of the row that the rule form edits, and the form returns them all
        // together to dealRuleReturnData.
        int currentEntityRow = getModel().getEntryCurrentRowIndex("d_panel");
        String rules = (String) getModel().getValue("detailconfig_json", currentEntityRow);
        String frontEndConfig = (String) getModel().getValue(Key_FRONTEND_CONFIG, currentEntityRow);
        String isShowWithoutLUB = (String) getModel().getValue(Key_ISSHOW_SWITCH, currentEntityRow);
        String linkupBillConfigJson = (String) getModel().getValue(Key_LINKUPBILLCONFIG_JSON, currentEntityRow);
        String dStartConditionJson = (String) getModel().getValue(Key_D_START_CONDITION, currentEntityRow);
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
        String analysisMode = (String) getModel().getValue(Key_ANALYSIS_MODE);
        customParams.put(CustomParam_ANALYSISMODE, analysisMode);
        showForm("idi_condition_config", customParams, ActionId_SET_RULE);
    }

    /***
     *@Description 介绍获取检查类别类型
     *@Return BillEntityType
     **/
    private BillEntityType getMatchBillType(int row) {
        // The matched bill's base data has the entity number as its pk, which is resolved to the
        // bill metadata; an empty field gives null.
        DynamicObject target = (DynamicObject) this.getModel().getValue(Key_MATCH_BILL, row);
        if (target == null) {
            return null;
        }
        String entityNumber = (String) target.getPkValue();
        return (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /***
     * 功能说明：获取源单对应的样表<br>
     */
    private BillEntityType getSourceBillType() {
        // Returns the source bill's metadata, or null when no source is chosen; most editors
        // refuse to open on null.
        DynamicObject target = (DynamicObject) this.getModel().getValue(Key_SOURCEENTITYNUMBER);
        if (target == null) {
            return null;
        }
        String entityNumber = (String) target.getPkValue();
        return (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * Builds the item's matched-bill reference from entity number and display name; null when the
     * row has no matched bill.
     */
    private BillInfo genBillInfo(DynamicObject target) {
        if (target == null) {
            return null;
        }
        String entityNumber = (String) target.getPkValue();

        MainEntityType tgtMainType = EntityMetadataCache.getDataEntityType(entityNumber);
        BillInfo billInfo = new BillInfo();
        billInfo.setEntityNumber(entityNumber);
        billInfo.setBillDisplayName(tgtMainType.getDisplayName().toString());
        return billInfo;
    }

    /**
     * Saves the items of the category being left before loading the new category's items, so row
     * edits are not lost when switching; item-grid selection only updates the count label.
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        Control ctl = (Control) evt.getSource();
        if (Key_C_PANEL.equals(ctl.getKey())) {
            List<Integer> oldRows = evt.getOldRows();//多选设置为单选，这个放的永远只有一个选中的
            if (oldRows != null && oldRows.size() == 1) {
                saveDecisionToCategory(oldRows.get(0));
            }
            List<Integer> newRows = evt.getNewRows();
            if (newRows != null && newRows.size() == 1) {
                Integer selectedCategory = newRows.get(0);
                updateDecisionPanel(selectedCategory);
            }
        } else if ("d_panel".equals(ctl.getKey())) {
            List<Integer> rows = evt.getNewRows();
            int count = CollectionUtils.isEmpty(rows) ? 0 : rows.size();
            setDecisionSelect(count);
        }
    }

    /**
     * Writes the selected-row count into the label, for example "3" when three item rows are
     * selected.
     */
    private void setDecisionSelect(int count) {
        Label label = this.getControl(KEY_C_DECIISONSCRIPT);
        String mesg = ResManager.loadKDString("选中%d条数据", "IDISchemaFormPlugin_37",
                "data-idi-formplugin");
        mesg = String.format(mesg,count);
        label.setText(mesg);
    }

    /***
     * 功能说明：切换检查项分类面板时的数据保存<br>
     */
    private void saveDecisionToCategory() {
        // Writes back only when exactly one category is selected; with none selected, d_panel has
        // no category to belong to.
        EntryGrid grid = this.getView().getControl(Key_C_PANEL);
        int[] selectRows = grid.getEntryState().getSelectedRows();//获得是是选中的行
        if (selectRows.length == 1) {
            saveDecisionToCategory(selectRows[0]);
        }
    }

    /**
     * Rebuilds the given category's item JSON and count from all rows of d_panel. Rows whose
     * Decision reports isNull are dropped and logged, so blank rows vanish on the next switch or
     * save.
     */
    private void saveDecisionToCategory(int categoryRow) {
        DynamicObjectCollection decisionData = this.getModel().getEntryEntity("d_panel");
        List<Decision> dataList = new ArrayList<>();
        for (int i = 0; i < decisionData.size(); i++) {
            DynamicObject data = decisionData.get(i);
            Decision decision = createDecision(data);
            if(!decision.isNull()){
                dataList.add(decision);
            } else {
                logger.warn("检查项数据为空，自动删除。序号为：{}",i);
            }
        }
        logger.info("保存检查项分类数据，分类序号："+categoryRow+"，行数："+dataList.size());
        this.getModel().setValue(Key_C_DECISION_JSON, IDIJSONUtils.toJsonString(dataList), categoryRow);
        this.getModel().setValue(KEY_C_DECISIONCOUNT, dataList.size(), categoryRow);
    }

    /**
     * Turns one d_panel row into a Decision. Common fields are copied first, then the detail JSON
     * is parsed into the config type that belongs to the row's match type. Depending on the type,
     * the row's start condition is attached to that config or to the decision itself; budget and
     * fasindex items carry none.
     */
    private Decision createDecision(DynamicObject data) {
        Decision decision = new Decision();
        decision.setName(data.getString("d_multiname"));
        decision.setLocaleName(IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) data.getLocaleString("d_multiname")));
        decision.setMark(data.getInt(Key_DECISIONREMARK));
        decision.setEnabled(data.getBoolean("is_enable"));
        decision.setMatchBill(genBillInfo(data.getDynamicObject(Key_MATCH_BILL)));
        decision.setRemarks(data.getString(Key_D_MULTIREMARKS));
        decision.setLocaleRemarks(IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) data.getLocaleString(Key_D_MULTIREMARKS)));
        String matchType = data.getString("match_type");
        decision.setMatchType(matchType);
        String detailConfig = data.getString("detailconfig_json");
        String frontEndConfig = data.getString(Key_FRONTEND_CONFIG);
        String isShowWithoutLUB = data.getString(Key_ISSHOW_SWITCH);
        String startConditionJson = data.getString(Key_D_START_CONDITION);
        IDICondition decisionStartCondition = StringUtils.isEmpty(startConditionJson) ? null : IDIJSONUtils.cast(startConditionJson, IDICondition.class);
        String linkupbillconfigJson = data.getString(Key_LINKUPBILLCONFIG_JSON);
        String controlType = data.getString("controltype");
        // The control type string is converted through BillControlTypeEnum and stored on every
        // item, whatever its type.
        BillControlTypeEnum controlTypeEnum = BillControlTypeEnum.convert(controlType);
        decision.setBillControl(controlTypeEnum);
        decision.setPk(data.getString("d_id"));
        // With no detail JSON only a logistics item keeps its start condition; other types are
        // left without config.
        if (StringUtils.isNotEmpty(detailConfig)) {
            if (MatchType.ALARM.getType().equalsIgnoreCase(matchType)) {
                AlarmConfig alarmConfig = IDIJSONUtils.cast(detailConfig, AlarmConfig.class);
                alarmConfig.setStartCondition(decisionStartCondition);
                decision.setAlarm(alarmConfig);
            } else if (MatchType.NEWS.getType().equalsIgnoreCase(matchType)) {
                decision.setNews(IDIJSONUtils.cast(detailConfig, NewsConfig.class));
                decision.setStartCondition(decisionStartCondition);
            } else if (MatchType.GENERALLEDGER.getType().equalsIgnoreCase(matchType)) {
                GeneralLedger generalLedger = IDIJSONUtils.cast(detailConfig, GeneralLedger.class);
                generalLedger.setStartCondition(decisionStartCondition);
                decision.setGeneralLedger(generalLedger);
            } else if (MatchType.FUTURE.getType().equalsIgnoreCase(matchType)) {
                decision.setTimeLine(IDIJSONUtils.cast(detailConfig, TimeLine.class));
                decision.setStartCondition(decisionStartCondition);
            } else if (MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)) {
                KeywordConfig keywordConfig = IDIJSONUtils.cast(detailConfig, KeywordConfig.class);
                keywordConfig.setStartCondition(decisionStartCondition);
                decision.setKeywordConfig(keywordConfig);
            } else if (MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
                InvoiceConfig invoiceConfig = IDIJSONUtils.cast(detailConfig, InvoiceConfig.class);
                invoiceConfig.setStartCondition(decisionStartCondition);
                decision.setInvoiceConfig(invoiceConfig);
            } else if (MatchType.BUDGET.getType().equalsIgnoreCase(matchType)) {
                decision.setBudgetConfig(IDIJSONUtils.cast(detailConfig, BudgetConfig.class));
            } else if (MatchType.BILLFLOW.getType().equalsIgnoreCase(matchType)) {
                decision.setBillFlowConfig(IDIJSONUtils.cast(detailConfig, BillFlowConfig.class));
                decision.setStartCondition(decisionStartCondition);
            } else if (MatchType.STATISTICS.getType().equalsIgnoreCase(matchType)) {
                decision.setStatisticsConfig(IDIJSONUtils.cast(detailConfig, StatisticsConfig.class));
                decision.setStartCondition(decisionStartCondition);
            } else if (MatchType.FASINDEX.getType().equalsIgnoreCase(matchType)) {
                decision.setFasindexConfig(IDIJSONUtils.cast(detailConfig, FasindexConfig.class));
            } else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                AttachmentConfig attachmentConfig  = IDIJSONUtils.cast(detailConfig, AttachmentConfig.class);
                attachmentConfig.setStartCondition(decisionStartCondition);
                decision.setAttachmentConfig(attachmentConfig );
            } else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                AIAttachmentConfig aiAttachmentConfig  = IDIJSONUtils.cast(detailConfig, AIAttachmentConfig.class);
                aiAttachmentConfig.setStartCondition(decisionStartCondition);
                decision.setAiAttachmentConfig(aiAttachmentConfig );
            } else if (MatchType.containsType(matchType)) {
                decision.setRules(IDIJSONUtils.jsonCastToList(detailConfig, DecisionRule.class));
                decision.setFrontEndConfig(IDIJSONUtils.cast(frontEndConfig, DecisionFrontEndConfig.class));
                decision.setShowWithoutLUB(Boolean.parseBoolean(isShowWithoutLUB));
                decision.setStartCondition(decisionStartCondition);
                decision.setLinkUpBillConfig(IDIJSONUtils.cast(linkupbillconfigJson, LinkUpBillConfig.class));
            }
        } else {
            if (MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(matchType)) {
                decision.setStartCondition(decisionStartCondition);
            }
        }
        return decision;
    }

    /**
     * After categories are deleted, shows the first still-selected category, or clears the
     * selected-category marker and d_panel when nothing is selected.
     */
    private void updateDecisionPanel() {
        EntryGrid grid = this.getView().getControl(Key_C_PANEL);
        int[] selectRows = grid.getEntryState().getSelectedRows();//获得是是选中的行
        if (selectRows.length >= 1) {
            updateDecisionPanel(selectRows[0]);
        } else {
            this.getModel().setValue(Key_D_SELECTED_CATEGORY, null);//删除完更新下检查选择项
            this.getModel().deleteEntryData("d_panel");//右边检查项面板
        }
    }

    /***
     * @Description 更新右边的检查项列表面板
     **/
    private void updateDecisionPanel(int selectedCategory) {
        // Loads a category's item JSON into d_panel: one row per item with type-dependent locks,
        // the item's config JSON, its translated start condition and the filled-in marker. It is
        // the reverse of createDecision.
        IDataModel model = this.getModel();
        String categoryId = (String) model.getValue(Key_C_ID, selectedCategory);
        String decisionJson = (String) model.getValue(Key_C_DECISION_JSON, selectedCategory);
        Object oldSelectedCategory = model.getValue(Key_D_SELECTED_CATEGORY);
        DynamicObject sourceNumberObj = getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
        String srcEntityNum = sourceNumberObj != null ? (String) sourceNumberObj.getPkValue() : null;

        // Skips reloading when the category is already shown, so reselecting the same row does not
        // discard rows not yet written back.
        if (Objects.equals(categoryId, oldSelectedCategory)) {
            return;
        }
        /**
         * 关闭模型更新
         */
        model.beginInit();

        model.setValue(Key_D_SELECTED_CATEGORY, categoryId);
        model.deleteEntryData("d_panel");
        if (!StringUtils.isEmpty(decisionJson)) {
            List<Decision> decisionList = IDIJSONUtils.jsonCastToList(decisionJson, Decision.class);
            if (decisionList != null && !decisionList.isEmpty()) {
                int decisionListSize = decisionList.size();
                // All rows are created in one batch first, then filled by index inside
                // beginInit/endInit, and the grid is refreshed once with updateView at the end.
                model.batchCreateNewEntryRow("d_panel", decisionListSize);
                for (int row = 0; row < decisionListSize; row++) {
                    Decision decision = decisionList.get(row);
                    BillInfo matchBill = decision.getMatchBill();
					
					/*设置检查项到分录*/
                    IDICondition startCondition = decision.getStartCondition();

                    // Items without a stored control type show no-control.
                    getModel().setValue("controltype", decision.getBillControl() == null ? BillControlTypeEnum.NOCONTROL.getType() : decision.getBillControl().getType(), row);
                    // Field locks are set per row, so they are applied for each loaded item
                    // according to its type.
                    setEnable(decision.getMatchType(), row);
                    getModel().setValue("d_multiname", decision.getLocaleName(), row);
                    if (matchBill != null) {
                        getModel().setValue(Key_MATCH_BILL, matchBill.getEntityNumber(), row);
                    }
                    getModel().setValue("match_type", decision.getMatchType(), row);
                    Object ruleObj = null;

                    // Alarm, general ledger, keyword, invoice, attachment and AI attachment items
                    // keep their start condition inside their config, so it is read from there
                    // when the config exists.
                    if (MatchType.ALARM.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getAlarm();
                        if (ruleObj != null) {
                            startCondition = decision.getAlarm().getStartCondition();
                        }
                    } else if (MatchType.NEWS.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getNews();
                    } else if (MatchType.GENERALLEDGER.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getGeneralLedger();
                        if (ruleObj != null) {
                            startCondition = decision.getGeneralLedger().getStartCondition();
                        }
                    } else if (MatchType.FUTURE.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getTimeLine();
                    } else if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getRules();
                        DecisionFrontEndConfig frontendConfig = decision.getFrontEndConfig();
                        if (frontendConfig == null) {
                            getModel().setValue(Key_FRONTEND_CONFIG, "", row);
                        } else {
                            getModel().setValue(Key_FRONTEND_CONFIG, IDIJSONUtils.toJsonString(frontendConfig), row);
                        }
                        boolean isShow = decision.isShowWithoutLUB();
                        getModel().setValue(Key_ISSHOW_SWITCH, String.valueOf(isShow), row);
                        LinkUpBillConfig linkUpBillConfig = decision.getLinkUpBillConfig();
                        if (linkUpBillConfig == null) {
                            getModel().setValue(Key_LINKUPBILLCONFIG_JSON, "", row);
                        } else {
                            getModel().setValue(Key_LINKUPBILLCONFIG_JSON, IDIJSONUtils.toJsonString(linkUpBillConfig), row);
                            if (Relation.SELF != linkUpBillConfig.getRelation() && Relation.CUSTOM != linkUpBillConfig.getRelation()) {
                                getModel().setValue("controltype", BillControlTypeEnum.NOCONTROL.getType(), row);
                                getView().setEnable(Boolean.FALSE, row, "controltype");
                            }
                        }
                    } else if (MatchType.KEYWORD.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getKeywordConfig();
                        if (ruleObj != null) {
                            startCondition = decision.getKeywordConfig().getStartCondition();
                        }
                    } else if (MatchType.INVOICE.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getInvoiceConfig();
                        if (ruleObj != null) {
                            startCondition = decision.getInvoiceConfig().getStartCondition();
                        }
                    } else if (MatchType.BUDGET.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getBudgetConfig();
                    } else if (MatchType.BILLFLOW.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getBillFlowConfig();
                    } else if (MatchType.STATISTICS.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getStatisticsConfig();
                    } else if (MatchType.FASINDEX.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getFasindexConfig();
                    } else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getAttachmentConfig();
                        if(ruleObj != null){
                            startCondition =  decision.getAttachmentConfig().getStartCondition();
                        }
                    } else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getAiAttachmentConfig();
                        if (ruleObj != null) {
                            startCondition = decision.getAiAttachmentConfig().getStartCondition();
                        }
                    }

                    if (startCondition == null) {
                        getModel().setValue(Key_D_START_CONDITION, "", row);
                    } else {
                        // The stored condition is translated against the source entity before its
                        // JSON and readable text are written, so both reflect the same translated
                        // form.
                        ExpressionTranslator.tranFilterCondition(startCondition, srcEntityNum, srcEntityNum, "", Boolean.FALSE, false, "");
                        getModel().setValue(Key_D_START_CONDITION, IDIJSONUtils.toJsonString(startCondition), row);

                        getModel().setValue(Key_D_START_CONDITIONDISPLAY, getExprDesc(startCondition), row);
                    }

                    // The filled-in marker is written only when the item has a config; items
                    // without one keep the field empty.
                    if (ruleObj == null) {
                        getModel().setValue("detailconfig_json", "", row);
                    } else {
                        getModel().setValue("detailconfig_json", IDIJSONUtils.toJsonString(ruleObj), row);

                        model.setValue("detailconfig",
                                ResManager.loadKDString("已填写",
                                        "IDISchemaFormPlugin_14", "data-idi-formplugin"), row);
                    }
                    getModel().setValue(Key_DECISIONREMARK, decision.getMark(), row);
                    getModel().setValue(Key_IS_ENABLE, decision.isEnabled(), row);
                    // Items saved without a pk get a uuid while loading, so a later write-back
                    // stores a stable id.
                    getModel().setValue("d_id", StringUtils.isEmpty(decision.getPk()) ? Uuid16.create().toString() : decision.getPk(), row);
                    getModel().setValue(Key_D_MULTIREMARKS, decision.getLocaleRemarks(), row);
                }


            }
        }
        /**
         * 打开此开关即更新模型
         */
        model.endInit();
        this.getView().updateView("d_panel");
        // The reloaded grid starts with no selection, so the count label is reset to 0.
        setDecisionSelect(0);
    }


    /**
     * Resets the type-dependent values of a row: mark 0, no matched bill and empty detail, start
     * condition and linked-bill config.
     */
    private void setNull(int rowIndex) {
        getModel().setValue(Key_DECISIONREMARK, 0, rowIndex);
        getModel().setValue(Key_MATCH_BILL, null, rowIndex);
        getModel().setValue("detailconfig_json", "", rowIndex);
        getModel().setValue(Key_D_START_CONDITION, "", rowIndex);
        getModel().setValue(Key_LINKUPBILLCONFIG_JSON, "", rowIndex);
    }

    private void changeField(String matchType, int rowIndex) {
        setEnable(matchType, rowIndex);
        setNull(rowIndex);
    }

    /**
     * Sets which cells of a row can be edited for a match type. Types that cannot be scored or
     * bill-controlled lock mark, matched bill and control type and force no-control. Alarm locks
     * only the matched bill; the timeline type unlocks the matched bill and locks the rest.
     * Keyword and invoice unlock only control type, AI attachment changes none of these three
     * cells, and other types unlock all three.
     */
    private void setEnable(String matchType, int rowIndex) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (MatchType.NEWS.getType().equalsIgnoreCase(matchType) ||
                MatchType.GENERALLEDGER.getType().equalsIgnoreCase(matchType) ||
                MatchType.BUDGET.getType().equalsIgnoreCase(matchType) ||
                MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(matchType) ||
                MatchType.BILLFLOW.getType().equalsIgnoreCase(matchType) ||
                MatchType.STATISTICS.getType().equalsIgnoreCase(matchType) ||
                MatchType.FASINDEX.getType().equalsIgnoreCase(matchType)) {
            view.setEnable(Boolean.FALSE, rowIndex, Key_DECISIONREMARK, Key_MATCH_BILL, "controltype");
            model.setValue("controltype", BillControlTypeEnum.NOCONTROL.getType(), rowIndex);
        } else if (MatchType.ALARM.getType().equalsIgnoreCase(matchType)) {
            view.setEnable(Boolean.FALSE, rowIndex, Key_MATCH_BILL);
            view.setEnable(Boolean.TRUE, rowIndex, Key_DECISIONREMARK);
            view.setEnable(Boolean.TRUE, rowIndex, "controltype");
        } else if (MatchType.FUTURE.getType().equalsIgnoreCase(matchType)) {
            view.setEnable(Boolean.TRUE, rowIndex, Key_MATCH_BILL);
            view.setEnable(Boolean.FALSE, rowIndex, Key_DECISIONREMARK, "controltype");
            model.setValue("controltype", BillControlTypeEnum.NOCONTROL.getType(), rowIndex);
        } else if (!MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)
                && !MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
            if (!MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                view.setEnable(Boolean.TRUE, rowIndex, Key_DECISIONREMARK, Key_MATCH_BILL, "controltype");
            }
        } else {
            view.setEnable(Boolean.TRUE, rowIndex, "controltype");
        }
        // Start conditions can be edited for built-in types except budget and fasindex; extension
        // types, and an empty type, always have it locked.
        boolean startConditionEnabled = MatchType.containsType(matchType) && !MatchType.BUDGET.getType().equalsIgnoreCase(matchType)
                && !MatchType.FASINDEX.getType().equalsIgnoreCase(matchType);
        view.setEnable(Boolean.valueOf(startConditionEnabled), rowIndex, Key_D_START_CONDITIONDISPLAY);
    }

    /***
     * 功能说明：属性变化事件 –修改源单，需要清空原数据 <br>
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to field edits. It clears config that a new item type or source bill makes
        // invalid, keeps the JSON fields in step with their text fields, and updates the version
        // buttons. Everything is skipped while the interrupt flag is set.
        String interrupt = getPageCache().get(PAGECACHE_INTERRUPT);
        if (StringUtils.isNotEmpty(interrupt) && Boolean.parseBoolean(interrupt)) {
            return;
        }
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        // A new item type locks and unlocks the row's cells for that type and resets its values;
        // the detail, front-end, start-condition and linked-bill JSON are cleared even when the
        // type is emptied.
        if ("match_type".equalsIgnoreCase(propertyName)) {
            ChangeData[] changeData = e.getChangeSet();
            if (changeData.length > 0) {
                String newMatchType = (String) changeData[0].getNewValue();
                int rowIndex = changeData[0].getRowIndex();
                if (!StringUtils.isEmpty(newMatchType)) {
                    changeField(newMatchType, changeData[0].getRowIndex());
                }
                getModel().setValue("detailconfig_json", "", rowIndex);
                getModel().setValue(Key_FRONTEND_CONFIG, "", rowIndex);
                getModel().setValue(Key_D_START_CONDITION, "", rowIndex);
                getModel().setValue(Key_LINKUPBILLCONFIG_JSON, "", rowIndex);
            }
        } else if (Key_SOURCEENTITYNUMBER.equalsIgnoreCase(propertyName)) {
            // The first choice of a source bill (old value null) needs no confirmation: it is
            // cached and the type combo is rebuilt with the extension types for that source.
            if (e.getChangeSet()[0].getOldValue() == null && e.getChangeSet()[0].getNewValue() != null) {
                DynamicObject currentSourceObj = getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
                getPageCache().put("sourceentitynumber", currentSourceObj == null ? "" : (String) currentSourceObj.getPkValue());
                refreshMatchTypeCombo(deleteMatchSet);
            } else {
                // editType "system" marks the revert written by confirmCallBack after the user
                // declines; that change must not prompt again. Afterwards the flag goes back to
                // "user", so the next real change prompts. Example: A to B, answer No, the field
                // returns to A without a second prompt.
                String editType = getPageCache().get("editType");
                if (!"system".equalsIgnoreCase(editType)) {
                    String message = ResManager.loadKDString("修改源单后，原方案的配置内容将被清空。是否确认修改？",
                            "IDISchemaFormPlugin_20", "data-idi-formplugin");
                    this.getView().showConfirm(message, MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, new ConfirmCallBackListener(ActionId_CHANGE_SOURCENUMBER, this));
                }
            }
            getPageCache().put("editType", "user");
        } else if (Key_ANALYSIS_MODE.equals(propertyName)) {
            ChangeData[] changeData = e.getChangeSet();
            // Switching the analysis mode adjusts marks and grade config in all categories.
            changeAnalysisMode((String) changeData[0].getNewValue());
        } else if (Key_START_CONDITION.equals(propertyName)) {
            // Clearing a condition's text also clears its JSON, so a cleared condition is not
            // saved; the category and item conditions do the same on their current rows.
            String startConditionStr = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(startConditionStr)) {
                getModel().setValue(Key_START_CONDITION_JSON, "");
            }
        } else if (KEY_C_AREASTARTCONDITION.equals(propertyName)) {
            String areaStartConditionStr = (String) e.getChangeSet()[0].getNewValue();
            int currentEntryRow = getModel().getEntryCurrentRowIndex(Key_C_PANEL);
            if (StringUtils.isEmpty(areaStartConditionStr)) {
                getModel().setValue(KEY_C_AREASTARTCONDITION_JSON, "", currentEntryRow);
            }
        } else if (Key_D_START_CONDITIONDISPLAY.equals(propertyName)) {
            String decisionStartConditionStr = (String) e.getChangeSet()[0].getNewValue();
            int currentEntryRow = getModel().getEntryCurrentRowIndex("d_panel");
            if (StringUtils.isEmpty(decisionStartConditionStr)) {
                getModel().setValue(Key_D_START_CONDITION, "", currentEntryRow);
            }
        } else if ("detailconfig".equals(propertyName)) {
            // Clearing the detail marker drops the row's detail, front-end and linked-bill JSON
            // and the start-condition text.
            String decisionConfigStr = (String) e.getChangeSet()[0].getNewValue();
            int currentEntryRow = getModel().getEntryCurrentRowIndex("d_panel");
            if (StringUtils.isEmpty(decisionConfigStr)) {
                getModel().setValue("detailconfig_json", "", currentEntryRow);
                getModel().setValue(Key_FRONTEND_CONFIG, "", currentEntryRow);
                getModel().setValue(Key_LINKUPBILLCONFIG_JSON, "", currentEntryRow);
                getModel().setValue(Key_D_START_CONDITIONDISPLAY, "", currentEntryRow);
            }
        } else if (KEY_CURRENTVERSION.equals(propertyName)) {
            // Either version field changing refreshes the delete-draft and version-record buttons
            // with the other field's current value.
            this.setItemEnable((String) e.getChangeSet()[0].getNewValue(),
                    (int) this.getModel().getValue(KEY_MAXVERSION));
        } else if (KEY_MAXVERSION.equals(propertyName)) {
            this.setItemEnable((String) this.getModel().getValue(KEY_CURRENTVERSION),
                    (int) e.getChangeSet()[0].getNewValue());
        }
    }

    /**
     * 功能说明：切换分析模型时，处理分录中的评分模式
     */
    private void changeAnalysisMode(String analysisMode) {
        // Moving to no-score mode strips all scoring: marks become 0, vote and deduction settings
        // are turned off, the mark column is hidden and the grade config is cleared and locked.
        // The shown category is changed through its rows, the others through their JSON, because
        // only the shown category lives in d_panel.
        if (AnalysisMode.NOSCORE.getType().equals(analysisMode)) {
            IDataModel dataModel = getModel();
            //当前分类的处理
            processCurrentAreaForAnalysisModel(dataModel);
            //其他分录的处理
            processOtherAreaForAnalysisModel(dataModel);
            getView().setVisible(Boolean.FALSE, Key_DECISIONREMARK);
            dataModel.setValue(Key_GRADECONFIGJSON, null);
            dataModel.setValue(Key_GRADECONFIG, null);
            getView().setEnable(Boolean.FALSE, Key_GRADECONFIG);
        } else if (AnalysisMode.SCORE.getType().equals(analysisMode)) {
            getView().setVisible(Boolean.TRUE, Key_DECISIONREMARK);
            getView().setEnable(Boolean.TRUE, Key_GRADECONFIG);
        }
    }


    /**
     * For each row of the shown category, linked-bill rules lose voting and deduction percentage,
     * the linked-bill config loses its deduction list, alarm config loses voting, and every row's
     * mark becomes 0.
     */
    private void processCurrentAreaForAnalysisModel(IDataModel dataModel) {
        int rowCount = dataModel.getEntryRowCount("d_panel");
        if (rowCount > 0) {
            //清除投票、扣分配置及分数
            for (int i = 0; i < rowCount; i++) {
                String matchType = (String) dataModel.getValue("match_type", i);
                if (MatchType.LINKUP_BILL.getType().equals(matchType)) {
                    String detailConfig = (String) dataModel.getValue("detailconfig_json", i);
                    if (StringUtils.isNotEmpty(detailConfig)) {
                        List<DecisionRule> ruleList = IDIJSONUtils.jsonCastToList(detailConfig, DecisionRule.class);
                        if (ruleList != null) {
                            for (DecisionRule rule : ruleList) {
                                rule.setCheckVote(false);
                                rule.setDeductionGradePercent(0);
                            }
                        }
                        dataModel.setValue("detailconfig_json", IDIJSONUtils.toJsonString(ruleList), i);
                    }
                    String linkupBillConfigJson = (String) dataModel.getValue(Key_LINKUPBILLCONFIG_JSON, i);
                    if (StringUtils.isNotEmpty(linkupBillConfigJson)) {
                        LinkUpBillConfig linkUpBillConfig = IDIJSONUtils.cast(linkupBillConfigJson, LinkUpBillConfig.class);
                        linkUpBillConfig.setDeductionGradeConfigList(Collections.emptyList());
                        dataModel.setValue(Key_LINKUPBILLCONFIG_JSON, IDIJSONUtils.toJsonString(linkUpBillConfig), i);
                    }
                } else if (MatchType.ALARM.getType().equals(matchType)) {
                    String detailConfig = (String) dataModel.getValue("detailconfig_json", i);
                    if (StringUtils.isNotEmpty(detailConfig)) {
                        AlarmConfig alarmConfig = IDIJSONUtils.cast(detailConfig, AlarmConfig.class);
                        alarmConfig.setCheckVote(false);
                        dataModel.setValue("detailconfig_json", IDIJSONUtils.toJsonString(alarmConfig), i);
                    }
                }
                dataModel.setValue(Key_DECISIONREMARK, 0, i);
            }
        }
    }

    /**
     * Applies the same scoring reset to every category other than the selected one by rewriting
     * its item JSON; categories with empty JSON are skipped.
     */
    private void processOtherAreaForAnalysisModel(IDataModel dataModel) {
        int areaCount = dataModel.getEntryRowCount(Key_C_PANEL);
        if (areaCount > 0) {
            int areaIndex = dataModel.getEntryCurrentRowIndex(Key_C_PANEL);
            for (int i = 0; i < areaCount; i++) {
                if (i != areaIndex) {
                    String decisionJson = (String) getModel().getValue(Key_C_DECISION_JSON, i);
                    if (StringUtils.isNotEmpty(decisionJson)) {
                        List<Decision> decisionList = IDIJSONUtils.jsonCastToList(decisionJson, Decision.class);
                        for (Decision decision : decisionList) {
                            if (MatchType.LINKUP_BILL.getType().equals(decision.getMatchType())) {
                                // 关联单据的处罚、投票检查项
                                List<DecisionRule> ruleList = decision.getRules();
                                if (ruleList != null && !ruleList.isEmpty()) {
                                    for (DecisionRule rule : ruleList) {
                                        rule.setDeductionGradePercent(0);
                                        rule.setCheckVote(false);
                                    }
                                }
                                LinkUpBillConfig linkUpBillConfig = decision.getLinkUpBillConfig();
                                if (linkUpBillConfig != null) {
                                    linkUpBillConfig.setDeductionGradeConfigList(Collections.emptyList());
                                }
                            } else if (MatchType.ALARM.getType().equals(decision.getMatchType()) && decision.getAlarm() != null) {
                                // 预警类的投票检查项
                                decision.getAlarm().setCheckVote(false);
                            }
                            // 评分
                            decision.setMark(0);
                        }
                        decisionJson = IDIJSONUtils.toJsonString(decisionList);
                        getModel().setValue(Key_C_DECISION_JSON, decisionJson, i);
                    }
                }
            }
        }
    }

    /***
     * 功能说明：确认框回调 -修改源单，需要清空原数据 / 保存成功是否启用 / 删除草稿<br>
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the answers to the three confirms: source-bill change, enable after saving, and
        // delete draft.
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes == messageBoxResult) {
            // Accepting a source change caches the new source, clears the header start condition
            // and every category and item, and rebuilds the type combo for the new source.
            if (ActionId_CHANGE_SOURCENUMBER.equalsIgnoreCase(actionId)) {
                DynamicObject currentSourceObj = getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
                getPageCache().put("sourceentitynumber", currentSourceObj == null ? "" : (String) currentSourceObj.getPkValue());
                this.getModel().setValue(Key_START_CONDITION, null);
                this.getModel().deleteEntryData(Key_C_PANEL);
                this.getModel().deleteEntryData("d_panel");
                refreshMatchTypeCombo(deleteMatchSet);
            } else if (ActionId_SET_ENABLE.equalsIgnoreCase(actionId)) {
                // The schema id comes from the confirm's custom value set in save; on success the
                // model is marked enabled and unchanged and the release and test buttons are
                // shown.
                String billIdStr = (String) messageBoxClosedEvent.getCustomVaule();
                OperationResult enableResult = OperationServiceHelper.executeOperate("enable", "idi_schema", new Object[]{billIdStr}, OperateOption.create());
                if (enableResult != null && enableResult.isSuccess()) {
                    this.getModel().setValue(Key_ENABLE, "1");
                    this.getView().getModel().setDataChanged(false);
                    this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。",
                            "IDISchemaFormPlugin_17", "data-idi-formplugin"));
                    setItemVisible(true);
                }
            } else if (ActionId_SET_ACKDELETEDRAFT.equalsIgnoreCase(actionId)) {
                //以最大执行版本 的数据，一健还原，草稿数据被删除
                String billIdStr = (String) this.getModel().getValue(Key_BILL_ID);
                int maxVersion = (int) this.getModel().getValue(KEY_MAXVERSION);
                // The snapshot to restore is the version record of this master whose execute
                // version equals the max version, the one written by the latest release; if it is
                // gone, nothing changes.
                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("idi_schema", new QFilter[]
                                {
                                        new QFilter("masterid", "=", Long.parseLong(billIdStr)),
                                        new QFilter("executeversion", "=", maxVersion)
                                },
                        null, 1);
                if (CollectionUtils.isEmpty(idList)) {
                    this.getView().showTipNotification(ResManager.loadKDString("版本数据被删除",
                            "IDISchemaFormPlugin_49", "data-idi-formplugin"));
                    return;
                }

                Object schemaId = idList.get(0);
                DynamicObject schemaObj = BusinessDataServiceHelper.loadSingle(schemaId, "idi_schema");
                // Version records store max version -1, so the master's max version is copied onto
                // the loaded snapshot before it is used to fill the form.
                schemaObj.set(KEY_MAXVERSION, this.getModel().getValue(KEY_MAXVERSION));

                // The interrupt flag keeps the writes made while restoring (source bill, item
                // types, version fields) from triggering the source-change prompt, config clearing
                // or version button updates.
                this.getPageCache().put(PAGECACHE_INTERRUPT, "true");
                initData(schemaObj, false, (obj, isCopy) -> {
                    // Clearing the selected-category marker stops updateDecisionPanel from
                    // skipping the reload when the first category has the same id as the one
                    // shown.
                    this.getModel().setValue(Key_D_SELECTED_CATEGORY, null);
                    for (String prop : DELETE_PROPS_ARRAY
                    ) {
                        this.getModel().setValue(prop, schemaObj.get(prop));
                    }
                });
                this.getModel().setDataChanged(false);
                this.getPageCache().remove(PAGECACHE_INTERRUPT);
                // The restored data then goes through the normal write-back, validation and save,
                // with the current version forced to the max version so the draft label
                // disappears.
                saveDecisionToCategory();
                if (!preSaveVerity()) {
                    return;
                }
                Pair<DynamicObject, DynamicObject> saveDataPair = createSaveData(saveData -> saveData.set(KEY_CURRENTVERSION, this.getModel().getValue(KEY_MAXVERSION))  );
                if (saveDataPair != null) {
                    DynamicObject idiSchema = saveDataPair.getKey();
                    DynamicObject upGradeSchema = saveDataPair.getValue();
                    doDataSave(idiSchema, upGradeSchema, op -> {
                        this.getModel().setValue(KEY_EXECUTEVERSION, 0);
                        this.getModel().setValue(KEY_CURRENTVERSION, idiSchema.get(KEY_MAXVERSION));
                        this.getView().setEnable(false, Key_NUMBER);
                        OperationServiceImpl operationService = new OperationServiceImpl();
                        OperateOption operateOption = OperateOption.create();
                        // The master gets the "deletedraft" operation only after the restored data
                        // was saved.
                        operationService.localInvokeOperation("deletedraft", new DynamicObject[]{idiSchema}, operateOption);
                    });
                }
            }
        } else if (ActionId_CHANGE_SOURCENUMBER.equalsIgnoreCase(actionId)) {
            // Declining a source change restores the cached previous value; the "system" edit type
            // keeps that write from prompting again.
            getPageCache().put("editType", "system");
            this.getModel().setValue(Key_SOURCEENTITYNUMBER, getPageCache().get("sourceentitynumber"));
        } else if (ActionId_SET_ENABLE.equalsIgnoreCase(actionId)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("已保存为禁用状态，需手动启用。",
                    "IDISchemaFormPlugin_18", "data-idi-formplugin"));
        }
    }

    /**
     * 功能说明：打开页面前校验产品许可
     **/
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Cancels opening the form when the license check fails, using the checker's message and
        // cancel form. With isXK false, the check runs only when the product version is not "1.0".
        boolean isXK = LicenseChecker.isXK();
        if (isXK) {
            LicenseCheckResult checkResult = LicenseChecker.checkLicense(isXK);
            boolean hasLicense = checkResult.getHasLicense();
            e.setCancel(!hasLicense);
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        } else {
            String version = LicenseServiceHelper.getProductVersion();
            if (!"1.0".equals(version)) {
                LicenseCheckResult checkResult = LicenseChecker.checkLicense(isXK);
                boolean hasLicense = checkResult.getHasLicense();
                e.setCancel(!hasLicense);
                e.setCancelMessage(checkResult.getMsg());
                e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Adding an item needs a selected category, because the new row belongs to whatever
        // category d_panel is showing.
        if ("d_btnadd".equals(evt.getItemKey())) {
            EntryGrid entryGrid = this.getView().getControl(Key_C_PANEL);
            int[] selectedRow = entryGrid.getSelectRows();
            if (selectedRow.length == 0) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择分类。", "IDISchemaFormPlugin_3", "data-idi-formplugin"));
            }
        }
    }

    /***
     * 功能说明：检查项 - 附件配置界面显示<br>
     *
     */
    private void showCheckAttachment(BillEntityType sourceBill) {
        // The attachment form's callback id is its form id, which closedCallBack matches
        // literally; the analysis mode is passed only in score mode.
        String analysisMode = (String) getModel().getValue(Key_ANALYSIS_MODE);
        showFormAboutBillType("idi_checkattachment", "idi_checkattachment", sourceBill,
                AnalysisMode.SCORE.getType().equals(analysisMode), true);
    }

    /***
     * 功能说明：检查项 - AI检查附件界面显示<br>
     *
     */
    private void showCheckAIAttachment(BillEntityType sourceBill) {
        //校验产品license
        if(IDIAISchemaFormPlugin.checkFgptasLicense(this.getView())){
            // Opened only when the license check in IDIAISchemaFormPlugin passes; otherwise
            // nothing is opened here.
            String analysisMode = (String) getModel().getValue(Key_ANALYSIS_MODE);
            showFormAboutBillType("idi_checkaiattachment", ActionId_SET_CHECKAIATTACHEMNT, sourceBill,
                    AnalysisMode.SCORE.getType().equals(analysisMode), true);
        }
    }

    /***
     * 刷新检查项类型列表
     *
     */
    private void refreshMatchTypeCombo(Set<String> noNeedMatchSet) {
        // Rebuilds the type combo from the enabled built-in types and, once a source bill is
        // chosen, the extension types available for it; an extension item's combo value is its id
        // as a string.
        ComboEdit matchTypeCe = this.getControl("match_type");
        if (matchTypeCe != null) {
            DynamicObject sourceNumberObj = getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
            String srcEntityNum = sourceNumberObj != null ? (String) sourceNumberObj.getPkValue() : null;
            List<ComboItem> comboItems = new ArrayList<>(buildBaseDecisionTypeCombos(noNeedMatchSet));
            if (srcEntityNum != null) {
                // 插件扩展检查项
                List<ExtDecisionInfo> extInfos = decisionExtInfoService.findAvailableExtInfo(srcEntityNum);
                for (ExtDecisionInfo extInfo : extInfos) {
                    comboItems.add(new ComboItem(new LocaleString(extInfo.getName()), String.valueOf(extInfo.getId())));
                }
            }
            matchTypeCe.setComboItems(comboItems);
        }
    }

    /**
     * @Description 构建检查项类型下拉框静态数据
     **/
    private List<ComboItem> buildBaseDecisionTypeCombos(Set<String> noNeedMatch) {
        // The given types are excluded only when isXK is true; otherwise every enabled built-in
        // type is offered. Example: with isXK false, news stays in the combo even if it is in the
        // given set.
        boolean isXK = LicenseChecker.isXK();
        return Arrays.stream(MatchType.values())
                .filter(type -> {
                    return type.isEnable() && (isXK && !noNeedMatch.contains(type.getType()) || !isXK);
                })
                .map(matchType -> new ComboItem(new LocaleString(matchType.getName()), matchType.getType()))
                .collect(Collectors.toList());
    }

    /***
     * 功能说明：分类启动条件回写<br>
     */
    private void dealAreaStartCondition(String result) {
        // Category and item start conditions share one handler that writes the text field and the
        // JSON field on the current row of the given entry.
        dealEntryStartCondition(result, Key_C_PANEL, KEY_C_AREASTARTCONDITION,
                KEY_C_AREASTARTCONDITION_JSON);
    }

    private void dealDecisionStartCondition(String result) {
        dealEntryStartCondition(result, "d_panel", Key_D_START_CONDITIONDISPLAY,
                Key_D_START_CONDITION);
    }

    /**
     * An empty result changes nothing; a JSON that parses to null clears both fields, otherwise
     * the JSON is stored as returned next to its readable text.
     */
    private void dealEntryStartCondition(String result,String entryName, String startConditionDisplayField,
                                         String startConditionField) {
        int currentEntryRow = getModel().getEntryCurrentRowIndex(entryName);
        if (StringUtils.isNotEmpty(result)) {
            IDICondition condition = IDIJSONUtils.cast(result, IDICondition.class);
            if (condition == null) {
                this.getModel().setValue(startConditionField, "", currentEntryRow);
                this.getModel().setValue(startConditionDisplayField, "", currentEntryRow);
            } else {
                String exprTran = getExprDesc(condition);
                this.getModel().setValue(startConditionDisplayField, String.format(ResManager.loadKDString("%s",
                        "IDISchemaFormPlugin_2", "data-idi-formplugin"), exprTran), currentEntryRow);
                this.getModel().setValue(startConditionField, result, currentEntryRow);
            }
        }
    }


    /**
     * Delete draft is enabled only when a version exists and the current label differs from the
     * max version. Example: max 2 with current "3-…" enables it, current "2" does not. Version
     * records are available once the max version is above 0.
     */
    private void setItemEnable(String currentVersion, int maxVersion) {
        this.getView().setEnable(Boolean.valueOf(maxVersion > 0 && StringUtils.isNotEmpty(currentVersion) &&
                !currentVersion.equals(String.valueOf(maxVersion))), KEY_BTNDELETEDRAFT);
        this.getView().setEnable(Boolean.valueOf(maxVersion > 0), KEY_BTNVERSIONRECORD);
    }

    /**
     * Release, test and delete-draft buttons are shown or hidden together.
     */
    private void setItemVisible(boolean enable) {
        this.getView().setVisible(enable,
                KEY_BTNVERSIONRELEASE, KEY_BTNTEST, KEY_BTNDELETEDRAFT);
    }

}
