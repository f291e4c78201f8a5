/*
 * Drives the dialog that edits one alarm configuration for a source entity, whose number arrives
 * in the "entitynumber" custom parameter. On open, afterCreateNewData builds and prunes the
 * filter-grid columns and fills the model from a serialized AlarmConfig passed as "detailConfig".
 * afterBindData then restores that filter condition and the start-condition text. Child dialogs
 * for hover fields, start condition and point deduction report back through closedCallBack, and
 * two hidden model fields keep their JSON until OK is pressed. On OK the form validates, may ask
 * for confirmation of the per-entry row limits, then serializes a new AlarmConfig back to the
 * parent view.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.statistics.AlarmHoverSettingRow;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.ai.service.ServerInfo;
import kd.data.idi.util.CompareColumnHelper;
import kd.data.idi.util.ExprDescUtils;
import kd.data.idi.util.FilterGridHelper;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;
import kd.data.idi.util.TranFormulaHelper;

/**
 * Form plugin that also listens for F7 clicks on the filter grid, so it can suppress the grid's
 * default lookup.
 */
public class IDIAlarmFormPlugin extends AbstractFormPlugin implements FilterGridF7ClickListener {

    private static final String CUSTPARAMKEY_ENTITY_NUMBER = "entitynumber";
    private static final String CUSTPARAMKEY_ONLYHEADFIELD = "onlyheadfield";
    private static final String CUSTOMPARAM_DETAIL_CONFIG = "detailConfig";
    private static final String CUSTOMPARAM_ANALYSISMODE = "analysis_mode";
    private static final String KEY_FAIL_TEXT = "fail_text";
    private static final String KEY_FILTERGRID = "filtergridap";
    private static final String KEY_SUCCESS_TEXT = "success_text";
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_CHECK_VOTE = "checkvote";
    /**
     * Model field that shows the human-readable description of the start condition; the JSON that
     * is actually saved lives in KEY_STARTCONDITIONJSON_TAG.
     */
    private static final String KEY_STARTCONDITION = "startcondition";
    /**
     * Hidden model field holding the start condition as JSON; buildAlarmConfig reads it back, and
     * it is passed as "formula" to the condition editor.
     */
    private static final String KEY_STARTCONDITIONJSON_TAG = "startconditionjson_tag";
    /**
     * Display field that only shows whether point-deduction grades are filled in; the grades
     * themselves are stored as JSON in POINT_DEDUCT_CONFIG_VALUE.
     */
    private static final String POINT_DEDUCT_CONFIG = "point_deduct_config";
    private static final String POINT_DEDUCT_CONFIG_VALUE = "point_deduct_config_value";
    private static final String FORMID_IDI_CONDITION_EDIT = "idi_condition_edit";

    /**
     * Action id of the close callback from the start-condition editor, matched in closedCallBack.
     */
    private static final String ACTIONID_SET_START_CONDITION = "setStartCondition";

    /**
     * Serves as both the form id of the point-deduction dialog and the action id of its close
     * callback.
     */
    private static final String FORMID_IDI_GENERAL_POINT_DEDUCT = "general_point_deduct";

    private static final String KEY_ANALYSIS_MODE = "analysis_mode";

    private static final String KEY_LIMITTIP = "limittip";

    /**
     * Callback id of the row-limit confirmation box, matched in confirmCallBack before the config
     * is returned.
     */
    private static final String KEY_LIMITOK = "limitok";

    /**
     * Registers the OK button and the hover-field picker, and hooks this plugin into the filter
     * grid's F7 events.
     */
    @Override
    public void initialize() {
        addClickListeners(KEY_BTNOK, "propdisplayname");
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        filterGrid.addFilterGridF7ClickEvents(this);
    }

    /**
     * Prunes and rewrites, in place, the compare types offered for each filter column. It removes
     * any column whose compareTypes is not a List or ends up empty, and keeps only the groups
     * handled below. The caller passes the same list straight to the filter grid, so each change
     * here is what the user sees. Precondition: the entity number parameter is set, because it is
     * compared against each column's entry entity.
     */
    private void checkFilterColumns(List<Map<String, Object>> cols, String billStatusField) {

        Iterator<Map<String, Object>> colsIterator = cols.iterator();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);

        // Checked once per call instead of once per column, because each check asks ServerInfo for
        // the AI host.
        boolean needSimilar = needSimilar();
        while (colsIterator.hasNext()) {
            Map<String, Object> item = colsIterator.next();
            String fieldEntityNumber = (String) item.get("entryEntity");
            String fieldName = (String) item.get("fieldName");
            // Only the bill-status field keeps its group 10 compare types. Group 10 types on any
            // other field fall through to the removal at the end of the loop.
            final boolean isBillStatus = StringUtils.isNotEmpty(billStatusField) && fieldName.equals(billStatusField);
            Object compareTypes = item.get("compareTypes");
            // A column without a compare-type list cannot be filtered, so it is dropped and the
            // scan moves to the next column.
            if (!(compareTypes instanceof List)) {
                colsIterator.remove();
                continue;
            }
            List compareTypeList = (List)compareTypes;
            boolean containDateGroup = false;
            List<CompareTypeDto> defaultDateCompareType = new ArrayList<>();
            Iterator compareTypesIterator = compareTypeList.iterator();
            while (compareTypesIterator.hasNext()) {
                Object obj = compareTypesIterator.next();
                // Entries that are not CompareTypeDto instances are dropped so the casts below
                // cannot fail.
                if (!(obj instanceof CompareTypeDto)) {
                    compareTypesIterator.remove();
                    continue;
                }
                CompareTypeDto compareType = (CompareTypeDto) obj;
                // Group 0 types stay but need no input value, and EQUAL / NOTEQUAL get this form's
                // own localized labels.
                if (compareType.getGroupId() == 0) {
                    compareType.setInputCtlType(-1);
                    compareType.setNeedInput(false);
                    if (CompareTypeEnum.EQUAL.getId().equals(compareType.getId())) {
                        compareType.setName(new LocaleString(ResManager.loadKDString("相等", "IDIAlarmFormPlugin_0", "data-idi-formplugin", new Object[0])));
                    } else if (CompareTypeEnum.NOTEQUAL.getId().equals(compareType.getId())) {
                        compareType.setName(new LocaleString(ResManager.loadKDString("不相等", "IDIAlarmFormPlugin_1", "data-idi-formplugin", new Object[0])));
                    }
                    continue;
                } else if (compareType.getGroupId() == 5) {
                    containDateGroup = true;
                    if (CompareTypeEnum.TODAY.getId().equals(compareType.getId()) ||
                            CompareTypeEnum.YESTERDAY.getId().equals(compareType.getId())) {
                        //如果时间时候单独特殊处理
                        compareType.setInputCtlType(-1);
                        compareType.setNeedInput(false);
                        defaultDateCompareType.add(compareType);
                    }
                    compareTypesIterator.remove();
                    continue;
                } else if(isBillStatus && compareType.getGroupId() == 10) {
                    if(CompareTypeEnum.CHECKBOXEQUAL.getId().equals(compareType.getId()) ||
                            CompareTypeEnum.CHECKBOXNOTEQUAL.getId().equals(compareType.getId())) {
                        compareTypesIterator.remove();
                        continue;
                    }
                    continue;
                } else if (compareType.getGroupId() == 4) {
                    if ("number".equalsIgnoreCase((String)item.get("type")) &&
                            (CompareTypeEnum.LESS.getId().equals(compareType.getId()) ||
                            CompareTypeEnum.LESSOREQUAL.getId().equals(compareType.getId()) ||
                            CompareTypeEnum.GREATER.getId().equals(compareType.getId()) ||
                            CompareTypeEnum.GREATEROREQUAL.getId().equals(compareType.getId()))) {
                        continue;
                    }
                    compareTypesIterator.remove();
                    continue;
                } else if (compareType.getGroupId() == 7) {
                    compareType.setInputCtlType(-1);
                    compareType.setNeedInput(false);
                    if (CompareTypeEnum.ORGEQUAL.getId().equals(compareType.getId())) {
                        compareType.setName(new LocaleString(ResManager.loadKDString("相等", "IDIAlarmFormPlugin_0", "data-idi-formplugin", new Object[0])));
                    } else if (CompareTypeEnum.ORGNOTEQUAL.getId().equals(compareType.getId())) {
                        compareType.setName(new LocaleString(ResManager.loadKDString("不相等", "IDIAlarmFormPlugin_1", "data-idi-formplugin", new Object[0])));
                    } else {
                        compareTypesIterator.remove();
                    }
                    continue;
                }

                // Any group not matched above is not supported by this form and is removed.
                compareTypesIterator.remove();
            }
            // If the column had any group 5 type, six fixed date-range comparisons in group 5 are
            // inserted. Resulting order: retained TODAY/YESTERDAY first, then 1W, 2W, 1M, 0C, 3M,
            // -3M, then the remaining kept types.
            if (containDateGroup) {
                List<CompareTypeDto> addCompareType = Arrays.asList(
                        new CompareTypeDto("IDI_BETWEEN_1W", new LocaleString(ResManager.loadKDString("1周内", "IDIAlarmFormPlugin_2", "data-idi-formplugin", new Object[0])), false, "", 5, -1, false, false, false, false),
                        new CompareTypeDto("IDI_BETWEEN_2W", new LocaleString(ResManager.loadKDString("2周内", "IDIAlarmFormPlugin_3", "data-idi-formplugin", new Object[0])), false, "", 5, -1, false, false, false, false),
                        new CompareTypeDto("IDI_BETWEEN_1M", new LocaleString(ResManager.loadKDString("1个月内", "IDIAlarmFormPlugin_4", "data-idi-formplugin", new Object[0])), false, "", 5, -1, false, false, false, false),
                        new CompareTypeDto("IDI_BETWEEN_0C", new LocaleString(ResManager.loadKDString("本月内", "IDIAlarmFormPlugin_6", "data-idi-formplugin", new Object[0])), false, "", 5, -1, false, false, false, false),
                        new CompareTypeDto("IDI_BETWEEN_3M", new LocaleString(ResManager.loadKDString("前3个月", "IDIAlarmFormPlugin_7", "data-idi-formplugin", new Object[0])), false, "", 5, -1, false, false, false, false),
                        new CompareTypeDto("IDI_BETWEEN_-3M",new LocaleString(ResManager.loadKDString("后3个月", "IDIAlarmFormPlugin_8", "data-idi-formplugin", new Object[0])), false, "", 5, -1, false, false, false, false));
                for (CompareTypeDto dto : addCompareType) {
                    dto.setVisible(true);
                }
                // Inserted at index 0 so the custom ranges come before the surviving non-date
                // types.
                compareTypeList.addAll(0, addCompareType);
                if (!defaultDateCompareType.isEmpty()) {   // 默认选择单独处理
                    // Inserted at index 0 after the ranges, so the kept TODAY/YESTERDAY entries
                    // end up ahead of them.
                    compareTypeList.addAll(0, defaultDateCompareType);
                }
            }
            // SIMILAR is appended only for text columns of the main entity itself (not of an
            // entry), and only when needSimilar reports that an AI host is available.
            if (needSimilar && "text".equalsIgnoreCase((String) item.get("type")) && entityNumber.equals(fieldEntityNumber)) {
                CompareTypeDto similarType = new CompareTypeDto("SIMILAR", new LocaleString(ResManager.loadKDString("相似", "IDIAlarmFormPlugin_5", "data-idi-formplugin", new Object[0])), false, "", 0, -1, false, false, false, false);
                similarType.setVisible(true);
                compareTypeList.add(similarType);
            }

            // A column whose compare types were all removed has nothing left to offer, so the
            // whole column is dropped.
            if (compareTypeList.isEmpty()) {
                colsIterator.remove();
            }

        }
    }

    /**
     * Treats any exception from ServerInfo.getAIHost as "no AI service" and returns false; the
     * host value itself is not used.
     */
    private boolean needSimilar() {
        try {
            ServerInfo.getAIHost();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds click listeners for the point-deduction and start-condition fields, which open modal
     * child dialogs in click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{POINT_DEDUCT_CONFIG, KEY_STARTCONDITION});
    }

    /**
     * Builds the filter columns, then loads any existing configuration into the model. Filter
     * columns are set only when the entity number is present; field values are set only when
     * detailConfig is present. The filter grid's own value is restored later, in afterBindData.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
        String onlyHeadField = (String) parameter.getCustomParam(CUSTPARAMKEY_ONLYHEADFIELD);
        IDataModel model = this.getModel();
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        // Filter columns come from the entity's metadata plus the extra base-data id columns, and
        // are pruned by checkFilterColumns before the grid sees them.
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // "onlyheadfield" is true only when it parses as "true"; a blank or missing value
            // means entry fields are included.
            boolean isOnlyMainEntityField = !StringUtils.isBlank(onlyHeadField) && Boolean.parseBoolean(onlyHeadField);
            List<Map<String, Object>> cols = FilterGridHelper.getFilterColumns(entityType, isOnlyMainEntityField);

            // Only bill entity types have a bill-status field; for others it is null, so
            // checkFilterColumns handles no column as bill status.
            String billStatusField = entityType instanceof BillEntityType ?
                    ((BillEntityType)entityType).getBillStatus() : null;
            // 补充基础资料ID的比较列
            List<Map<String, Object>> idCols = getBaseDataIdFilterColumns(entityType, isOnlyMainEntityField);
            // The id columns are appended before pruning, so they go through the same compare-type
            // filtering as the metadata columns.
            cols.addAll(idCols);

            // 数据过滤
            checkFilterColumns(cols, billStatusField);
            // 设置列
            filterGrid.setFilterColumns(cols);
            //数据来源单默认设置
            filterGrid.setEntityNumber(entityNumber);
        }
        final String detailConfig = (String) parameter.getCustomParam(CUSTOMPARAM_DETAIL_CONFIG);
        final String analysisMode = (String) parameter.getCustomParam(CUSTOMPARAM_ANALYSISMODE);
        // NOSCORE mode is checked against the "analysis_mode" parameter; in that mode the vote
        // checkbox is hidden at the end of this method.
        boolean isNoScore = AnalysisMode.NOSCORE.getType().equals(analysisMode);
        if(StringUtils.isNotEmpty(detailConfig)) {
            // detailConfig is the JSON that buildAlarmConfig produced for an earlier save, read
            // back into an AlarmConfig.
            final AlarmConfig alarmConfig = IDIJSONUtils.cast(detailConfig, AlarmConfig.class);
            this.getModel().setValue(KEY_SUCCESS_TEXT, alarmConfig.getLocalSuccessText());
            this.getModel().setValue(KEY_FAIL_TEXT, alarmConfig.getLocalFailText());
            this.getModel().setValue(KEY_CHECK_VOTE, alarmConfig.isCheckVote());

            List<AlarmHoverSettingRow> hoverSetting = alarmConfig.getHoverSetting();
            // Existing hover rows are replaced wholesale: entries are cleared, then one row is
            // created per saved setting and its three fields are filled by index.
            if (CollectionUtils.isNotEmpty(hoverSetting)) {
                this.getModel().deleteEntryData("entryentity");
                this.getModel().batchCreateNewEntryRow("entryentity", hoverSetting.size());
                for (int i = 0; i < hoverSetting.size(); ++i) {
                    AlarmHoverSettingRow alarmHoverSettingRow = hoverSetting.get(i);
                    // The saved row object is stamped with the current entity number; only its
                    // prop name, display name and localized label are written to the model.
                    alarmHoverSettingRow.setEntityNumber(entityNumber);
                    this.getModel().setValue("propname", alarmHoverSettingRow.getPropName(), i);
                    this.getModel().setValue("propdisplayname", alarmHoverSettingRow.getPropDisplayName(), i);
                    this.getModel().setValue("displayname", alarmHoverSettingRow.getLocalDisplayName(), i);
                }
            }

            IDICondition startCondition = alarmConfig.getStartCondition();
            if (startCondition != null) {
                // Both representations are stored: the hidden JSON used for saving and reopening
                // the editor, and the readable description shown on the form.
                model.setValue(KEY_STARTCONDITIONJSON_TAG, IDIJSONUtils.toJsonString(startCondition)); // 表单内隐藏存储json值
                model.setValue(KEY_STARTCONDITION, String.format(ResManager.loadKDString("%s", "IDIAlarmFormPlugin_14", "data-idi-formplugin", new Object[0]),
                        ExprDescUtils.getExprDesc(startCondition))); // 显示文本
            }

            // 显示扣分等级配置
            List<DeductionGradeConfig> deductionGradeConfigList = alarmConfig.getDeductionGradeConfigList();
            // Only a non-empty grade list marks the display field as filled; its JSON goes into
            // the hidden value field that buildAlarmConfig reads.
            if (deductionGradeConfigList != null && !deductionGradeConfigList.isEmpty()) {
                // 显示配置的内容
                model.setValue(POINT_DEDUCT_CONFIG, ResManager.loadKDString("已填写", "IDIAlarmFormPlugin_16", "data-idi-formplugin", new Object[0]));
                model.setValue(POINT_DEDUCT_CONFIG_VALUE, IDIJSONUtils.toJsonString(deductionGradeConfigList));
            }
        }

        if (isNoScore) {
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_CHECK_VOTE});
        }
    }

    /**
     * Collects extra "id" filter columns for base-data fields at the root of the main entity or of
     * an entry, as returned by CompareColumnHelper. Nested paths below a base-data field are
     * skipped.
     */
    private List<Map<String, Object>> getBaseDataIdFilterColumns(MainEntityType entityType, boolean isOnlyMainEntityField){
        EntityTypeUtil helper = new EntityTypeUtil();
        List<Map<String, Object>> cols = new ArrayList<>(10);
        List<FilterField> filterFields = helper.getFilterFields(entityType, isOnlyMainEntityField);
        Iterator<FilterField> filterFieldIterator = filterFields.iterator();
        // One set is shared by all helper calls within this method, letting the helper carry state
        // from one base-data field to the next.
        Set<String> entityIdSet = new HashSet<>(10);

        while (filterFieldIterator.hasNext()) {
            final FilterField filterField = filterFieldIterator.next();
            final String entityKey = filterField.getEntityKey();
            final String fieldName = filterField.getFieldName();
            final String fullFieldName = filterField.getFullFieldName();
            // 只获取根节点的基础资料
            if (filterField.getLatestParent() instanceof IBasedataField &&
                    (String.format("%s.%s", entityKey, fieldName).equals(fullFieldName) || fieldName.equals(fullFieldName))) {
                // Reached only when the field's latest parent is a base-data field and the full
                // name is either the bare field name or "entityKey.fieldName", e.g.
                // "entry1.material" with entity key "entry1" and field "material".
                Map<String, Object> idColumn = CompareColumnHelper.genIdColumnMapOrigin(filterField, entityIdSet, entityType);
                if (idColumn != null) {
                    cols.add(idColumn);
                }
            }
        }
        return cols;
    }

    /**
     * Restores the saved filter condition into the grid, then rebuilds the start-condition text
     * and the entry row-limit tip. Failures inside the try block are only logged, so the form
     * still opens without them.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        final String detailConfig = (String) parameter.getCustomParam(CUSTOMPARAM_DETAIL_CONFIG);
        if(StringUtils.isNotEmpty(detailConfig)) {
            final AlarmConfig alarmConfig = IDIJSONUtils.cast(detailConfig, AlarmConfig.class);
            // Done here rather than in afterCreateNewData; the columns for the grid were already
            // set there.
            filterGrid.SetValue(alarmConfig.getFilterCondition());
            try {
                IDICondition startCondition = alarmConfig.getStartCondition();
                String entityNumber = (String) parameter.getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
                // Converts the stored condition against the source entity before its description
                // is generated for display.
                TranFormulaHelper.tranFormula(startCondition, entityNumber, new FormShowParameter());
                getModel().setValue(KEY_STARTCONDITION, String.format(ResManager.loadKDString("%s", "IDIAlarmFormPlugin_14", "data-idi-formplugin", new Object[0]),
                        ExprDescUtils.getExprDesc(startCondition)));
                this.getView().updateView("flexpanelap");

                // 处理限制提示文本
                MainEntityType billType = EntityMetadataCache.getDataEntityType(entityNumber);
                Map<String, EntityType> allEntities = billType.getAllEntities();
                // Groups the saved filter rows by source entry, so the tip lists a row limit for
                // each entry the condition touches.
                Map<String, List<String>> entryMap = parseEntryField(entityNumber, allEntities, alarmConfig.getFilterCondition().getFilterRow());
                String limitTips = genLimitTips(billType.getDisplayName().toString(), allEntities, entryMap, false);
                if (StringUtils.isNotBlank(limitTips)) {
                    getModel().setValue(KEY_LIMITTIP, limitTips);
                    this.getView().updateView(KEY_LIMITTIP);
                }
            } catch (Exception ignore) {
                // Any exception, including a missing entity or null condition, ends here; the
                // start-condition text and limit tip are then left as they were.
                SchemaExecutorLogger.info("IDI multi-language exception" + Arrays.toString(ignore.getStackTrace()));
            }
        }
    }

    /**
     * Builds the row-limit text for each entry that the filter touches, or "" when no entry fields
     * are used. With isConfirm the intro explains the 1600 limit on condition fields × rows;
     * otherwise a short heading is used. Each entry's limit is 1600 divided by its field count,
     * using integer division: 3 fields give 533 rows.
     */
    private String genLimitTips(String entityCaption, Map<String, EntityType> allEntities, Map<String, List<String>> entryMap, boolean isConfirm) {
        // No entry fields means no limit applies, and callers treat a blank result as "no tip".
        if (entryMap.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (isConfirm) {
            String msg = ResManager.loadKDString("当检查项为【事件重复】时，限制同一个分录体的【条件字段个数】×【分录行数】≤1600，因此%s分录体在该检查项下可支持检查的行数如下：", "IDIAlarmFormPlugin_18", "data-idi-formplugin", new Object[0]);
            sb.append(String.format(msg, entityCaption));
        } else {
            sb.append(entityCaption);
            sb.append(ResManager.loadKDString("分录体可检查行数如下：", "IDIAlarmFormPlugin_20", "data-idi-formplugin", new Object[0]));
        }
        // 1600 is the product limit stated in the confirm message: condition fields of one entry ×
        // its row count.
        int maxRow = 1600;
        for(Map.Entry<String, List<String>> entry : entryMap.entrySet()) {
            List<String> entryFields = entry.getValue();
            String entryName = entry.getKey();
            EntityType entryType = allEntities.get(entryName);

            // Falls back to the entry key when the entry has no display name.
            String entryDisplayName = entryType.getDisplayName().toString();
            if (StringUtils.isBlank(entryDisplayName)) {
                entryDisplayName = entryName;
            }
            String entryTips =ResManager.loadKDString("【%1$s】%2$d行；", "IDIAlarmFormPlugin_19", "data-idi-formplugin", new Object[0]);
            // Example: entry "Details" with fields [qty, price] yields "【Details】800行；" from the
            // default text.
            String entryTipsFormat = String.format(entryTips, entryDisplayName, (maxRow/entryFields.size()));
            sb.append(entryTipsFormat);
        }
        // Swaps the trailing separator of the last entry tip for a full stop, so the text reads as
        // one sentence.
        sb.replace(sb.length() - 1, sb.length(), "。");
        return sb.toString();
    }

    /** 获取存在分录体的字段, 分录体 => 字段名 */
    private Map<String, List<String>> parseEntryField(String entityNumber, Map<String, EntityType> allEntities,
                                                      List<SimpleFilterRow> filterRows) {
        // LinkedHashMap keeps entries in the order their first filter row appears, which is the
        // order the tips are listed in.
        Map<String, List<String>> entryMap = new LinkedHashMap<>(10);
        if (CollectionUtils.isEmpty(filterRows)) {
            return entryMap;
        }
        // Reverse index from property name to the key of the entry that owns it, built over entry
        // types only. If two entries share a property name, the entry iterated later wins.
        Map<String, String> entryMarkMap = new HashMap<>(50);

        for (Map.Entry<String, EntityType> typeEntry : allEntities.entrySet()) {
            if (typeEntry.getValue() instanceof EntryType) {
                for(IDataEntityProperty property : typeEntry.getValue().getProperties()) {
                    entryMarkMap.put(property.getName(), typeEntry.getKey());
                }
            }
        }

        // For each row, only the first non-empty segment of its dotted name is looked up. For
        // example, "material.number" is keyed by "material", and "qty" maps straight to its entry.
        for (SimpleFilterRow filterRow : filterRows) {
            String fieldName = filterRow.getFieldName();
            String[] prop = fieldName.split("\\.");
            // 可能是多级字段结构，只取第一层的字段
            String key = null;
            for (String s : prop) {
                if (StringUtils.isNotEmpty(s)) {
                    key = entryMarkMap.get(s);
                    break;
                }
            }
            // Rows on main-entity fields, or whose first segment is not a known entry property,
            // are skipped, so only real entry fields are counted.
            if (entityNumber.equals(key) || StringUtils.isBlank(key)) {
                continue;
            }
            // The full dotted field name is kept in the list, so the list size is the number of
            // condition rows on that entry.
            if (entryMap.get(key) == null) {
                entryMap.put(key, new ArrayList<>(Collections.singletonList(fieldName)));
            } else {
                entryMap.get(key).add(fieldName);
            }
        }
        return entryMap;
    }

    /**
     * Keeps the hidden values in step with their display fields when the user clears them.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        // Only the first change in the set is looked at.
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        // Clearing the hover display name also clears the underlying prop name, so validate will
        // then demand a field for that row.
        if ("propdisplayname".equals(name)) {
            if (ObjectUtils.isEmpty(changeData.getNewValue())) {
                model.setValue("propname", null);
            }
        } else if(POINT_DEDUCT_CONFIG.equals(name)) {
            String pointDeductConfig = (String) this.getModel().getValue(POINT_DEDUCT_CONFIG);
            if (kd.bos.util.StringUtils.isEmpty(pointDeductConfig)) {
                this.getModel().setValue(POINT_DEDUCT_CONFIG_VALUE, "");
            }
        }
    }


    /**
     * Routes clicks. OK validates, checks entry usage, may confirm, then returns the config; the
     * other keys open their child dialogs.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        // Order matters: validate first, so the filter rows read below are known to be non-empty
        // and bracket-balanced.
        if ("btnok".equalsIgnoreCase(key)) {
            if (this.validate()) {

                FormShowParameter parameter = this.getView().getFormShowParameter();
                String entityNumber = (String) parameter.getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
                // 处理限制提示文本
                MainEntityType billType = EntityMetadataCache.getDataEntityType(entityNumber);
                Map<String, EntityType> allEntities = billType.getAllEntities();

                FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
                FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                FilterCondition filterCondition = filterGridState.getFilterCondition();

                // Entries are derived from the live grid state, not from the saved config, because
                // the user may have edited the condition.
                Map<String, List<String>> entryMap = parseEntryField(entityNumber, allEntities, filterCondition.getFilterRow());
                // Conditions spanning two or more source entries are rejected before anything is
                // returned.
                if (entryMap.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("条件配置不支持配置源单的多个分录。",
                            "IDIAlarmFormPlugin_21", "data-idi-formplugin", new Object[0]));
                    return;
                }

                // Both texts are built: the longer confirm text goes in the dialog, the short one
                // into the limittip field.
                String confirmLimitTips = genLimitTips(billType.getDisplayName().toString(), allEntities, entryMap, true);
                String limitTips = genLimitTips(billType.getDisplayName().toString(), allEntities, entryMap, false);
                // When an entry is involved, returning the data waits for the user's answer in
                // confirmCallBack; otherwise it happens at once.
                if (StringUtils.isNotBlank(limitTips)) {
                    getModel().setValue(KEY_LIMITTIP, limitTips);
                    this.getView().showConfirm(confirmLimitTips,
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(KEY_LIMITOK, this));
                } else {
                    // No entry fields in the condition, so no row limit applies and the config is
                    // returned and the dialog closed right away.
                    AlarmConfig alarmObj = this.buildAlarmConfig();
                    this.getView().returnDataToParent(SerializationUtils.toJsonString(alarmObj));
                    this.getView().close();
                }
            }
        } else if ("propdisplayname".equals(key)) {
            this.showFieldSelectList();
        } else if (KEY_STARTCONDITION.equals(key)) {
            this.showStartConditionForm();
        }else if(POINT_DEDUCT_CONFIG.equals(key)){
            this.showPointDeductConfig();
        }
    }

    /**
     * Assembles the AlarmConfig from the current grid state and model. The entity number of each
     * hover row is set to "", and the start condition and deduction grades come from the hidden
     * JSON fields.
     */
    private AlarmConfig buildAlarmConfig() {
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();

        AlarmConfig alarmObj = new AlarmConfig();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        alarmObj.setFilterCondition(filterCondition);
        alarmObj.setLocalSuccessText(IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) getModel().getValue(KEY_SUCCESS_TEXT)));
        alarmObj.setLocalFailText(IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) getModel().getValue(KEY_FAIL_TEXT)));
        alarmObj.setCheckVote((Boolean) getModel().getValue(KEY_CHECK_VOTE));

        // One hover row per entry row, in entry order; validate has already required every row to
        // have a prop name.
        List<AlarmHoverSettingRow> hoverSettingRows = new ArrayList<>();
        for (DynamicObject dynamicObject : getModel().getEntryEntity("entryentity")) {
            String propName = dynamicObject.getString("propname");
            String propDisplayName = dynamicObject.getString("propdisplayname");
            LocaleString displayname = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) dynamicObject.get("displayname"));

            AlarmHoverSettingRow addRow = new AlarmHoverSettingRow(propName, propDisplayName, "", displayname);
            hoverSettingRows.add(addRow);
        }
        alarmObj.setHoverSetting(hoverSettingRows);

        // 保存扣分等级配置
        String generalPointDeduct = (String) this.getModel().getValue(POINT_DEDUCT_CONFIG_VALUE);
        // The stored JSON may be blank when no grades were configured; the list is passed on as
        // the helper returns it.
        List<DeductionGradeConfig> deductionGradeConfigList =
                IDIJSONUtils.jsonCastToList(generalPointDeduct, DeductionGradeConfig.class);
        alarmObj.setDeductionGradeConfigList(deductionGradeConfigList);
        // 如果有启动条件
        IDICondition startCondition = null;
        // A blank hidden JSON means no start condition, and null is stored in the config.
        String startConditionJson = (String) getModel().getValue(KEY_STARTCONDITIONJSON_TAG);
        if(kd.bos.util.StringUtils.isNotEmpty(startConditionJson)) {
            startCondition = IDIJSONUtils.cast(startConditionJson, IDICondition.class);
        }
        alarmObj.setStartCondition(startCondition);
        return alarmObj;
    }

    /**
     * Opens the point-deduction dialog modally, passing the current grades JSON and the caller's
     * analysis mode so it can adapt to scoring or no-scoring.
     */
    private void showPointDeductConfig() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_IDI_GENERAL_POINT_DEDUCT);
        showParameter.setCloseCallBack(new CloseCallBack(this, FORMID_IDI_GENERAL_POINT_DEDUCT));
        showParameter.getCustomParams().put(POINT_DEDUCT_CONFIG_VALUE, this.getModel().getValue(POINT_DEDUCT_CONFIG_VALUE));
        // 区分此时对应的分析模式
        showParameter.getCustomParams().put(KEY_ANALYSIS_MODE, this.getView().getFormShowParameter().getCustomParam(KEY_ANALYSIS_MODE));
        // Modal, so the result comes back only through closedCallBack with the form id as action
        // id.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the condition editor for the source entity, seeded with the current start-condition
     * JSON; the result arrives through ACTIONID_SET_START_CONDITION.
     */
    private void showStartConditionForm() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
        // Without a source entity there are no fields to build a condition on, so the user is told
        // to choose the document type first.
        if (entityNumber == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源单的“单据类型”。", "IDIAlarmFormPlugin_15", "data-idi-formplugin", new Object[0]));
            return;
        }

        String conditionJson = (String) getModel().getValue(KEY_STARTCONDITIONJSON_TAG);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_IDI_CONDITION_EDIT);
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_SET_START_CONDITION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Checks the dialog before saving and shows the first problem found. The filter must have rows
     * with balanced brackets, and each hover row must name a field that is either on the main
     * entity or in an entry used by the filter.
     */
    private boolean validate() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
        // Entries the filter condition uses; hover fields may come from these entries or from the
        // main entity.
        List<String> limitSelectEntryNumbers = getLimitSelectEntryNumbers();
        // Every other entry key of the source entity is forbidden for hover fields, e.g. with
        // entries A and B and a filter only on A, B is forbidden.
        Set<String> inValidEntryEntityNumbers = EntityMetadataCache
            .getDataEntityType(entityNumber)
            .getAllEntities()
                .keySet().stream().filter(number -> !number.equals(entityNumber)).filter(number -> !limitSelectEntryNumbers.contains(number)).collect(Collectors.toSet());
        final FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        final FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();

        // An empty condition cannot define an alarm, so saving stops here.
        if (CollectionUtils.isEmpty(filterCondition.getFilterRow())) {
            this.getView().showErrorNotification(ResManager.loadKDString("“条件配置”不能为空。", "IDIAlarmFormPlugin_17", "data-idi-formplugin", new Object[0]));
            return false;
        }

        //左右括号匹配
        int leftBracketCount = 0;
        // Only totals are compared, so "(a" + ")b" passes while the order of brackets is not
        // checked.
        int rightBracketCount = 0;
        for (SimpleFilterRow simpleFilterRow : filterCondition.getFilterRow()) {
            leftBracketCount += simpleFilterRow.getLeftBracket().length();
            rightBracketCount += simpleFilterRow.getRightBracket().length();
        }
        if (leftBracketCount != rightBracketCount) {
            this.getView().showErrorNotification(ResManager.loadKDString("表达式有语法错误：左括号与右括号不匹配，请重新设置。", "IDIAlarmFormPlugin_12", "data-idi-formplugin", new Object[0]));
            return false;
        }

        // 1-based row number used in the message so it matches what the user sees.
        int index = 1;
        for (DynamicObject hoverSetting : getModel().getEntryEntity("entryentity")) {
            String propName = hoverSetting.getString("propname");
            if(StringUtils.isBlank(propName)) {
                this.getView().showTipNotification(ResManager.loadKDString("请完整录入悬停展示字段。", "IDIAlarmFormPlugin_13", "data-idi-formplugin", new Object[0]));
                return false;
            }

            // The first segment of a dotted prop name is the entry key for entry fields;
            // main-entity names never match, because the main entity was excluded from the set.
            if (inValidEntryEntityNumbers.contains(propName.split("\\.")[0])) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("悬停信息第%d行所选择的字段不在检查条件的分录字段范围内，请重新选择。", "IDIAlarmFormPlugin_10", "data-idi-formplugin", new Object[0]), index));
                return false;
            }
            index ++;
        }
        return true;
    }

    /**
     * Opens the field picker for the current hover row, passing the row's current selection and
     * the entries the filter allows.
     */
    private void showFieldSelectList() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("idi_fieldlist");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam(CUSTPARAMKEY_ENTITY_NUMBER, entityNumber);
        // 当前选定信息
        String selectedPropName = (String) getModel().getValue("propname", getModel().getEntryCurrentRowIndex("entryentity"));
        // For entry fields the picker expects the name without the entry prefix. For example,
        // "entry1.qty" becomes "qty" when "entry1" is an EntryProp of the source entity.
        if (StringUtils.isNotBlank(selectedPropName)) {
            DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(selectedPropName.split("\\.")[0]);
            if (property instanceof EntryProp) {
                int pointIndex = selectedPropName.indexOf(".");
                // The prefix is cut only when at least two characters follow the dot.
                if (pointIndex > -1 && pointIndex + 1 < selectedPropName.length() - 1) {
                    selectedPropName = selectedPropName.substring(pointIndex + 1);
                }
            }
        }
        fsp.setCustomParam("currentSelectField", selectedPropName);
        // Restricts the picker to the same entries that validate accepts.
        fsp.setCustomParam("limitfields", getLimitSelectEntryNumbers());

        fsp.setCloseCallBack(new CloseCallBack(this, "fieldSelectPageCloseBack"));
        getView().showForm(fsp);
    }

    /**
     * Lists, without duplicates and in first-use order, the entry keys whose fields appear in the
     * filter rows; rows on main-entity fields add nothing.
     */
    private List<String> getLimitSelectEntryNumbers() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);

        List<String> limitEntryEntityNumberList = new ArrayList<>(4);
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
        List<SimpleFilterRow> filterRows = ((FilterGrid)this.getControl(KEY_FILTERGRID)).getFilterGridState().getFilterCondition().getFilterRow();
        for (SimpleFilterRow filterRow : filterRows) {
            String fieldName = filterRow.getFieldName().split("\\.")[0];
            // The first dotted segment is looked up in the entity's full field map, and its parent
            // type decides which entry it belongs to.
            IDataEntityType parentEntityType = allFields.get(fieldName).getParent();
            String parentNumber = parentEntityType.getName();
            if (!limitEntryEntityNumberList.contains(parentNumber) && parentEntityType instanceof EntryType) {
                limitEntryEntityNumberList.add(parentNumber);
            }
        }

        return limitEntryEntityNumberList;
    }

    /**
     * Caps the hover entry at four rows by cancelling "newentry" once four exist.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate)args.getSource();
        String keyName = operateInfo.getOperateKey();
        if ("newentry".equals(keyName)) {
            int entryRowCount = getModel().getEntryRowCount("entryentity");
            if (entryRowCount >= 4) {
                this.getView().showTipNotification(ResManager.loadKDString("悬停信息只支持新增4行分录。", "IDIAlarmFormPlugin_11", "data-idi-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Handles results from the three child dialogs; each one is applied only when it returns data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        // The picker returns an array of rows; the first non-null one fills prop name and display
        // name of the current hover row, and the rest are ignored.
        if ("fieldSelectPageCloseBack".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            String[][] returnData = (String[][]) closedCallBackEvent.getReturnData();
            int currentIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            for (String[] field : returnData) {
                if (field == null) {
                    continue;
                }
                this.getModel().setValue("propname", field[0], currentIndex);
                this.getModel().setValue("propdisplayname", String.format(ResManager.loadKDString("%s", "IDIAlarmFormPlugin_9", "data-idi-formplugin", new Object[0]), field[1]), currentIndex);
                break;
            }
        } else if (ACTIONID_SET_START_CONDITION.equals(actionId)) {
            // A non-null result is passed on as text for parsing and display.
            if (result != null) {
                dealReturnStartCondition(result.toString());
            }
        } else if(FORMID_IDI_GENERAL_POINT_DEDUCT.equals(actionId) && result != null) {
            //判断等级设置是否填写
            List<DeductionGradeConfig> resultList = IDIJSONUtils.jsonCastToList((String) result, DeductionGradeConfig.class);
            // An empty list clears the label, which also clears the stored JSON through
            // propertyChanged; the raw result is then written back anyway.
            if (resultList.isEmpty()) {
                this.getModel().setValue(POINT_DEDUCT_CONFIG, "");
            } else {
                // 显示配置的内容
                this.getModel().setValue(POINT_DEDUCT_CONFIG, ResManager.loadKDString("已填写", "IDIAlarmFormPlugin_16", "data-idi-formplugin", new Object[0]));
            }
            this.getModel().setValue(POINT_DEDUCT_CONFIG_VALUE, result);
        }
    }

    /**
     * Applies the JSON returned by the condition editor. An empty string leaves both fields
     * unchanged, and JSON that parses to null clears both.
     */
    private void dealReturnStartCondition(String conditionJson) {
        if (kd.bos.util.StringUtils.isNotEmpty(conditionJson)) {
            IDICondition condition = IDIJSONUtils.cast(conditionJson, IDICondition.class);
            if (condition == null) {
                getModel().setValue(KEY_STARTCONDITION, "");
                getModel().setValue(KEY_STARTCONDITIONJSON_TAG, "");
                return;
            }


            // The readable description and the raw JSON are stored together, so the display and
            // the saved value stay in sync.
            String exprTran = ExprDescUtils.getExprDesc(condition);
            getModel().setValue(KEY_STARTCONDITION, String.format(ResManager.loadKDString("%s", "IDIAlarmFormPlugin_14", "data-idi-formplugin", new Object[0]), exprTran));
            getModel().setValue(KEY_STARTCONDITIONJSON_TAG, conditionJson);
        }
    }

    /**
     * Cancels the default F7 lookup of the filter grid, so no base-data list opens from it.
     */
    @Override
    public void filterGridF7Click(FilterGridF7ClickEvent filterGridF7ClickEvent) {

        // 取消默认的F7事件
        filterGridF7ClickEvent.setCancel(true);
    }

    /**
     * Completes the OK flow after the row-limit confirmation; only Yes builds, returns and closes,
     * while Cancel leaves the dialog open for edits.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (KEY_LIMITOK.equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                AlarmConfig alarmObj = this.buildAlarmConfig();
                this.getView().returnDataToParent(SerializationUtils.toJsonString(alarmObj));
                this.getView().close();
            }
        }
    }
}
