/*
 * Drives the schema list (idi_schema rows): it releases versions, opens the version history,
 * launches the configuration form for new, copy, modify and view, and shapes what the list shows
 * and filters. Releasing reads the selected masters, raises their version counters and saves each
 * one together with a new version record that points back to it through masterid; setFilter then
 * keeps those version records out of this list. The enable operation is cancelled in
 * beforeDoOperation while a disclaimer is shown, and closedCallBack runs enable again once the
 * disclaimer is accepted. A modify that cannot get the data lock shows a confirm whose Yes answer
 * runs view instead. The only fields are constants, so the hooks pass state only through the view,
 * the selected rows and the saved data.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.lang.Lang;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIDisclaimerUtil;
import kd.data.idi.util.LicenseChecker;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * 方案列表插件
 */
public class IDISchemaListPlugin extends AbstractListPlugin {

    /**
     * Custom parameter key that carries the chosen schema's primary key to the configuration form
     * for copy, modify and view.
     */
    private static final String CustParamKey_BillId = "billId";

    /**
     * Flag set to true only when the configuration form is opened as a copy of the selected
     * schema.
     */
    private static final String CustParamKey_ISCOPY = "iscopy";

    /**
     * Flag set only by the view branch of afterDoOperation, which tells view apart from modify
     * because both open with EDIT status.
     */
    private static final String CustParamKey_ONLYVIEW = "onlyview";

    /**
     * Form opened for every editing operation; the function permission check in afterDoOperation
     * is also made against this form id.
     */
    private static final String FormId_Schema_Config = "idi_schema_config";

    /**
     * Tab container where the configuration form opens as a main new tab page.
     */
    private static final String Key_TABAP = "tabap";

    /**
     * List control whose selection and current filter parameter are read by the helpers below.
     */
    private static final String Key_BILLLISTAP = "billlistap";

    private static final String OperateKey_Copy = "copy";

    private static final String OperateKey_New = "new";

    /**
     * After this operation succeeds, afterDoOperation clears the stored execution records through
     * SchemaExeResultHelper.
     */
    private static final String OperateKey_DELETERESULT = "deleteresult";

    /**
     * closedCallBack only re-runs enable, or warns, when the returned action id equals this value.
     */
    private static final String CLOSED_CALLBACK_DISCLAIMER = "closedCallbackDisclaimer";

    private static final String OPERATION_ENABLE = "enable";

    /**
     * Callback id of the confirm shown when the modify lock fails; confirmCallBack answers a Yes
     * on it by running view.
     */
    private static final String ActionId_LockedConfirm = "lockedConfirm";

    /**
     * Toolbar item keys that itemClick sends to versionRelease and showVersionRecord.
     */
    private static final String KEY_BTNVERSIONRELEASE = "versionrelease";

    private static final String KEY_BTNVERSIONRECORD = "versionrecord";

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Other item keys do nothing here; operations such as new or modify reach this plugin
        // through the DoOperation hooks.
        switch (evt.getItemKey()) {
            case KEY_BTNVERSIONRELEASE:
                versionRelease();
                break;
            case KEY_BTNVERSIONRECORD:
                showVersionRecord();
                break;
        }
    }

    /**
     * 发布
     */
    private void versionRelease() {
        // Releases in three steps: sort the selection into disabled, unchanged and releasable
        // schemas; save the releasable ones with a new version record each; then report counts and
        // reasons in one message.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据", "", ""));
            return;
        }
        int success = 0;
        int error = 0;

        // The failure count is taken from this total, so a selected row skipped for being disabled
        // or unchanged counts as a failure.
        int all = selectedRows.size();
        List<Object> idList = new ArrayList<>(all);
        for (ListSelectedRow selectedRow : selectedRows) {
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            idList.add(primaryKeyValue);
        }

        // Only the fields needed to sort the rows are queried here; full objects are loaded later,
        // and only for the schemas that are actually released.
        DynamicObjectCollection schemaObjCols =
            QueryServiceHelper.query("idi_schema", "id,currentversion,maxversion,enable,name,number",
                new QFilter[] {new QFilter("id", "in", idList)});
        // The same list is reused to collect the ids that need a release.
        idList.clear();

        List<DynamicObject> disEnableList = new ArrayList<>(10);
        List<DynamicObject> notNeedReleaseList = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(schemaObjCols)) {
            for (DynamicObject schemaObj : schemaObjCols) {
                String currentVersion = (String)schemaObj.get("currentversion");
                int maxVersion = schemaObj.getInt("maxversion");
                boolean enable = schemaObj.getBoolean("enable");
                if (!enable) {
                    disEnableList.add(schemaObj);
                    continue;
                }
                // A release is needed only when currentversion is non-empty and differs from
                // maxversion as text. For example, "3" against 2 qualifies, while "2" against 2,
                // or an empty currentversion, goes to notNeedReleaseList.
                if (StringUtils.isNotEmpty(currentVersion) && !currentVersion.equals(String.valueOf(maxVersion))) {
                    idList.add(schemaObj.get("id"));
                } else {
                    notNeedReleaseList.add(schemaObj);
                }
            }
        }
        String notNeedReleaseMsg = ResManager.loadKDString("方案没有变化，无需发布。", "IDISchemaFormPlugin_48", "data-idi-formplugin");
        String disEnableMsg = ResManager.loadKDString("请先重新启用方案后，再发布。", "IDISchemaFormPlugin_52", "data-idi-formplugin");
        if (!idList.isEmpty()) {
            // A full load is needed because the version record copies every property in
            // PROPS_2_ARRAY, and the query above did not fetch those.
            DynamicObject[] results = BusinessDataServiceHelper.load(idList.toArray(),
                EntityMetadataCache.getDataEntityType("idi_schema"));

            // One new id is reserved for each loaded schema, and i steps through them in the loop,
            // so each version record gets its own id.
            long[] ids = DBServiceHelper.genLongIds("idi_schema", results.length);
            int i = 0;
            RequestContext requestContext = RequestContext.get();
            List<DynamicObject> saveDataList = new ArrayList<>(results.length * 2);
            for (DynamicObject subSchema : results) {
                int maxVersion = subSchema.getInt("maxversion");

                // Both counters are set to maxversion + 1, so afterwards currentversion equals
                // maxversion. The next release then treats the schema as unchanged until something
                // alters currentversion.
                subSchema.set("currentversion", maxVersion + 1);
                subSchema.set("maxversion", maxVersion + 1);
                Object masterId = subSchema.get("id");
                saveDataList.add(subSchema);

                // 生成版本记录
                DynamicObject versionData = BusinessDataServiceHelper.newDynamicObject("idi_schema");
                versionData.set("status", BillStatus.C);
                versionData.set("creator", requestContext.getCurrUserId());
                versionData.set("createtime", subSchema.getDate("createtime"));
                versionData.set("modifytime", new Date());
                versionData.set("id", ids[i++]);
                versionData.set("executeversion", maxVersion + 1);
                versionData.set("masterid", masterId);
                // Enable is forced on for the record, and the copy loop skips "enable" so the
                // master's flag does not overwrite it.
                versionData.set("enable", "1");

                for (String prop : IDISchemaFormPlugin.PROPS_2_ARRAY) {
                    if (!"enable".equals(prop)) {
                        versionData.set(prop, subSchema.get(prop));
                    }
                }
                // rule_tag is copied separately after the PROPS_2_ARRAY loop.
                versionData.set("rule_tag", subSchema.get("rule_tag"));
                saveDataList.add(versionData);
            }
            // Masters and version records go into one local save call, so getSuccessPkIds can hold
            // ids of both kinds.
            OperationServiceImpl operationService = new OperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            OperationResult opResult =
                operationService.localInvokeOperation("save", saveDataList.toArray(new DynamicObject[] {}),
                    operateOption);
            // Only success ids that match a selected row's key are counted, so version record ids
            // do not inflate the count. For example, with 3 rows selected and 2 released and
            // saved, the result holds 4 ids, 2 of them match, success is 2 and error is 1.
            List<Object> successIds = opResult.getSuccessPkIds();
            for (Object successId : successIds) {
                if (successId != null) {
                    for (ListSelectedRow selectedRow : selectedRows) {
                        if (successId.equals(selectedRow.getPrimaryKeyValue())) {
                            success++;
                        }
                    }
                }
            }
            // error also takes in the rows skipped as disabled or unchanged, because all counts
            // the whole selection.
            error = all - success;

            StringBuilder sb = new StringBuilder();
            if (success > 0) {
                String successMsg = ResManager.loadKDString("成功%d条", "IDISchemaFormPlugin_50", "data-idi-formplugin");
                sb.append(String.format(successMsg, success));
            }
            if (error > 0) {
                String errorsMsg = ResManager.loadKDString("失败%d条", "IDISchemaFormPlugin_51", "data-idi-formplugin");
                // The Chinese comma is added only when a success part already stands before the
                // failure part.
                if (sb.length() > 0) {
                    sb.append("，");
                }
                sb.append(String.format(errorsMsg, error));
            }
            String title = sb.toString();
            StringBuilder detail = new StringBuilder();

            // The detail names only the schemas skipped as disabled or unchanged; rows whose save
            // failed show up only in the failure count.
            detail.append(errorMsg(disEnableList, disEnableMsg));
            detail.append(errorMsg(notNeedReleaseList, notNeedReleaseMsg));

            this.getView().showMessage(title, detail.toString(), MessageTypes.Default);

            // The list is refreshed only when at least one save succeeded.
            if (CollectionUtils.isNotEmpty(opResult.getSuccessPkIds())) {
                ((ListView)getView()).refresh();
            }
        } else {
            // With nothing to release, every selected row is reported as failed, with the reasons
            // for the skipped schemas.
            if (all > 0) {
                String errorsMsg = ResManager.loadKDString("失败%d条", "IDISchemaFormPlugin_51", "data-idi-formplugin");
                String title = String.format(errorsMsg, all);
                StringBuilder detail = new StringBuilder();

                detail.append(errorMsg(disEnableList, disEnableMsg));
                detail.append(errorMsg(notNeedReleaseList, notNeedReleaseMsg));
                this.getView().showMessage(title, detail.toString(), MessageTypes.Default);
            }
        }
    }

    /**
     * 获取错误提示信息
     */
    private String errorMsg(List<DynamicObject> errorDataList, String msg) {
        // A null or empty list gives an empty string, so callers can append the result without
        // checking.
        if (CollectionUtils.isEmpty(errorDataList)) {
            return "";
        }
        StringBuilder detail = new StringBuilder();
        for (DynamicObject dynamicObject : errorDataList) {
            String number = dynamicObject.getString("number");
            String name = dynamicObject.getString("name");
            // Each schema adds one line of the form "number name：msg", ended with CRLF.
            detail.append(number).append(" ").append(name).append("：").append(msg).append("\r\n");
        }
        return detail.toString();
    }

    /**
     * 查看版本记录
     */
    private void showVersionRecord() {
        // 查看 版本记录
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // 选择了 行
        if (selectedRows != null && !selectedRows.isEmpty()) {
            // With exactly one row selected, the version list opens filtered to records whose
            // masterid is that row's key.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("不支持批量操作，请重新选择数据。", "IDISchemaListPlugin_1", "data-idi-formplugin"));
                return;
            }
            IDISchemaVersionList.openVersionList(this.getView(),
                new QFilter("masterid", "=", selectedRows.get(0).getPrimaryKeyValue()));
            return;
        }
        // 未选择 行，查看全部值版本记录
        BillList billList = getControl(Key_BILLLISTAP);
        // With no selection, the list's current filters are used: the first is taken and each
        // later one is passed to and() on it. When the list has no filters, null is passed on.
        FilterParameter fp = billList.getFilterParameter();
        List<QFilter> filterList = fp.getQFilters();
        QFilter filter = null;
        if (CollectionUtils.isNotEmpty(filterList)) {
            filter = filterList.get(0);
            for (int i = 1; i < filterList.size(); i++) {
                filter.and(filterList.get(i));
            }
        }
        IDISchemaVersionList.openVersionList(getView(), filter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only enable and modify are handled here; every other operation goes ahead untouched.
        FormOperate formOperate = (FormOperate)args.getSource();
        if (OPERATION_ENABLE.equals(formOperate.getOperateKey())) {
            Object[] ids = args.getListSelectedData().getPrimaryKeyValues();

            // 新闻类检查项，启用时需要显示免责说明
            if (IDIDisclaimerUtil.isNewsAndEnabled(ids) && !IDIDisclaimerUtil.disclaimerStatus()) {
                // 显示免责声明确认框
                IDIDisclaimerUtil.showDisclaimer(getView(), this);
                // The enable is cancelled at this point; closedCallBack runs it again when the
                // disclaimer dialog returns true under CLOSED_CALLBACK_DISCLAIMER.
                args.setCancel(true);
            }
        }
        // 修改操作时忽略校验
        else if ("modify".equals(formOperate.getOperateKey())) {
            // The option variable is stored as the string "true", not as a Boolean.
            formOperate.getOption().setVariableValue("ignoreValidation", Boolean.TRUE.toString());
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // Fills the multidesc column from the schema's desc field for rows on the current page
        // whose multidesc is blank.
        super.beforePackageData(e);
        try {
            DynamicObjectCollection pageData = e.getPageData();
            // Only the current page's keys are looked up, so the cached load grows with the page
            // size and not with the table.
            Object[] ids = pageData.stream().map(DataEntityBase::getPkValue).toArray();
            Map<Object, DynamicObject> idiSchemaMap = BusinessDataServiceHelper.loadFromCache("idi_schema", "id,desc",
                    new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject row : pageData) {
                DynamicObject schema = idiSchemaMap.get(row.get("id"));
                if (StringUtils.isBlank(row.getString("multidesc")) && schema != null && StringUtils.isNotBlank(schema.getString("desc"))) {
                    // desc is wrapped as a LocaleString under zh_CN only; rows that already have a
                    // multidesc keep it.
                    row.set("multidesc", new LocaleString(Lang.zh_CN.toString(), schema.getString("desc")));
                }
            }
        } catch (Exception ignore) {
            SchemaExecutorLogger
                    .info("IDI multi-language exception" + Arrays.toString(ignore.getStackTrace()));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Operations other than new, modify, view and copy open no form; among them, only a
        // successful deleteresult causes a cleanup.
        if (!(OperateKey_New.equals(args.getOperateKey())) && !("modify".equals(args.getOperateKey()))
            && !"view".equals(args.getOperateKey())
            && !OperateKey_Copy.equals(args.getOperateKey())) {
            if (OperateKey_DELETERESULT.equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
                // 清理执行结果
                SchemaExeResultHelper.deleteRecord();
            }
            return;
        }

        // Each branch below sets the permission code to check, the caption used in the denial
        // message, the form status and the custom parameters.
        FormShowParameter showParameter = new FormShowParameter();
        String permission = null;
        String operateCaption = null;
        if (OperateKey_New.equals(args.getOperateKey())) {
            permission = "47156aff000000ac";
            operateCaption = ResManager.loadKDString("新增", "IDISchemaListPlugin_0", "data-idi-formplugin");
            showParameter.setStatus(OperationStatus.ADDNEW);
        } else if (OperateKey_Copy.equals(args.getOperateKey())) {
            permission = "4730fc9f000020ae";
            operateCaption = ResManager.loadKDString("复制", "IDISchemaListPlugin_2", "data-idi-formplugin");
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam(CustParamKey_ISCOPY, Boolean.TRUE);
            // Copy takes the key from the list selection; more than one selected row shows an
            // error and returns null, and nothing opens.
            Object pkValue = getSelectedPkValue();
            if (pkValue == null) {
                return;
            }
            showParameter.setCustomParam(CustParamKey_BillId, pkValue);

        } else if ("modify".equals(args.getOperateKey())
            || "view".equals(args.getOperateKey())) {
            permission = "4715a0df000000ac";

            operateCaption = ResManager.loadKDString("修改", "IDISchemaListPlugin_4", "data-idi-formplugin");

            // Modify and view take the key from the operation's focus row instead of the
            // selection.
            Object pkValue = getPkValue(args);
            if (pkValue == null) {
                return;
            }
            showParameter.setCustomParam(CustParamKey_BillId, pkValue);
            showParameter.setStatus(OperationStatus.EDIT);
            if ("modify".equals(args.getOperateKey())) {
                // The lock is requested before the permission check; if it fails, the locked
                // confirm is shown and no form opens.
                if (!requireDataMutex(pkValue)) {
                    return;
                }
            } else if ("view".equals(args.getOperateKey())) {
                // View needs no lock; it is also the operation run when the user picks Yes on the
                // locked confirm.
                showParameter.setCustomParam(CustParamKey_ONLYVIEW, true);
            }
        }

        String userID = String.valueOf(RequestContext.get().getCurrUserId());
        // The current user must hold the chosen permission on FormId_Schema_Config; otherwise the
        // caption is put into the error message and the form is not shown.
        if (StringUtils.isNotEmpty(userID) && StringUtils.isNotEmpty(permission) && !PermissionServiceHelper
            .hasSpecificPerm(Long.parseLong(userID), "idi", FormId_Schema_Config, permission)) {
            String errorMesg = ResManager
                .loadKDString("您没有业务对象“决策方案配置”操作“%s”的功能权限，请联系管理员。", "IDISchemaListPlugin_3", "data-idi-formplugin");
            getView().showErrorNotification(String.format(errorMesg, operateCaption));
            return;
        }

        showParameter.setFormId(FormId_Schema_Config);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey(Key_TABAP);
        // Closing the configuration form returns to closedCallBack with action id "listoperation",
        // which matches no branch there but still refreshes the list.
        CloseCallBack closeCallBack = new CloseCallBack(getClass().getName(), "listoperation");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);

    }

    /**
     * 修改时申请数据锁
     */
    private boolean requireDataMutex(Object pkValue) {
        // A null key counts as nothing to lock, and the caller goes on.
        if (pkValue == null) {
            return true;
        }
        StringBuilder failInfo = new StringBuilder();

        // The lock is keyed by the key's string form on idi_schema for "modify"; MutexHelper
        // writes the reason for a failure into failInfo.
        MutexLockInfo lockInfo = new MutexLockInfo(String.valueOf(pkValue), null, null, "idi_schema", "modify", true, null);
        boolean isLockSucceed = MutexHelper.require(this.getView(), lockInfo, failInfo);

        if (!isLockSucceed) {
            showLockedConfirm(failInfo);
        }
        return isLockSucceed;

    }

    private void showLockedConfirm(StringBuilder failInfo) {
        // Gives custom captions to the No and Yes buttons: cancel, and view the record.
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(),
            ResManager.loadKDString("取消", "IDISchemaListPlugin_6", "data-idi-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
            ResManager.loadKDString("查看单据", "IDISchemaListPlugin_7", "data-idi-formplugin"));
        this.getView().showConfirm(failInfo.toString(), null, MessageBoxOptions.YesNo, null,
            new ConfirmCallBackListener(ActionId_LockedConfirm, this), btnNameMaps, "");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes == messageBoxResult) {
            // 锁定单据查看
            if (ActionId_LockedConfirm.equals(actionId)) {
                // Running view sends control back through afterDoOperation's view branch, which
                // opens the schema with onlyview and takes no lock.
                this.getView().invokeOperation("view");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedcallbackevent) {
        String actionId = closedcallbackevent.getActionId();
        // The return value is cast to String; parseBoolean gives false for null or any text other
        // than "true", so closing the dialog without accepting counts as a refusal.
        String returnData = (String)closedcallbackevent.getReturnData();
        if (CLOSED_CALLBACK_DISCLAIMER.equals(actionId)) {
            if (Boolean.parseBoolean(returnData)) {
                // 接受了免责声明，执行启用操作
                this.getView().invokeOperation(OPERATION_ENABLE);
            } else {
                // 未接受免责声明，不允许启用新闻类检查项
                this.getView()
                        .showTipNotification(ResManager.loadKDString("未接受免责声明，不允许启用新闻类检查项。",
                                "IDISchemaListPlugin_5", "data-idi-formplugin"));
            }
        }
        ((IListView)this.getView()).refresh();
    }

    private Object getSelectedPkValue() {
        BillList list = getView().getControl(Key_BILLLISTAP);
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // More than one selected key shows an error and returns null, so the copy branch stops.
        if (pks.length > 1) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("不支持批量操作，请重新选择数据。", "IDISchemaListPlugin_1", "data-idi-formplugin"));
            return null;
        }
        return pks[0];
    }

    private Object getPkValue(AfterDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate formOperate = (FormOperate)source;
            // Returns null when the source is not a FormOperate or no row has focus, and the
            // caller then opens nothing.
            ListSelectedRow row = formOperate.getListFocusRow();
            if (row != null) {
                return row.getPrimaryKeyValue();
            }
        }
        return null;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // The options come from every schema, one per distinct source entity id, and the first
        // name read for an id becomes its caption. For example, three schemas built on two
        // entities give two options.
        CommonFilterColumn entityNumberName =
            (CommonFilterColumn)args.getFilterColumn("sourceentitynumber.name");

        List<ComboItem> comboItems = new ArrayList<>();
        Set<String> newValues = new HashSet<>();
        // A null filter and null order read all idi_schema rows; try-with-resources closes the
        // DataSet on every path.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("IDISchemaListPlugin.filterContainerInit", "idi_schema",
            "number,sourceentitynumber.id,sourceentitynumber.name", null, null)) {
            if (dataSet != null && !dataSet.isEmpty()) {
                for (Row row : dataSet) {
                    String idStr = row.getString("sourceentitynumber.id");
                    if (newValues.add(idStr)) {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(row.getString("sourceentitynumber.name")));
                        item.setValue(idStr);
                        comboItems.add(item);
                    }
                }
            }
        }
        entityNumberName.setComboItems(comboItems);
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if ("sourceentitynumber.id".equals(fieldName)) {
            // The F7 list is narrowed to the entity ids that some schema uses. Duplicates are
            // kept, and an in filter matches the same rows either way.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("IDISchemaListPlugin.filterContainerInit",
                    "idi_schema", "number,sourceentitynumber.id,sourceentitynumber.name", null, null)) {
                if (dataSet != null && !dataSet.isEmpty()) {
                    List<String> idList = new ArrayList<>();
                    for (Row row : dataSet) {
                        idList.add(row.getString("sourceentitynumber.id"));
                    }
                    args.getQfilters().add(new QFilter("id", "in", idList.toArray()));
                }
            }
        }
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] queryValues = e.getQueryValues();
        if (queryValues != null && queryValues.length > 0) {
            // The rule property is looked up once on the first row's type and then applied to
            // every row, so the export shows rule_tag in the rule column.
            IDataEntityType dataEntityType = queryValues[0].getDataEntityType();
            IDataEntityProperty property = dataEntityType.getProperties().get("rule");
            if (property != null) {
                for (DynamicObject dynamicObject : queryValues) {
                    dynamicObject.set("rule", dynamicObject.get("rule_tag"));
                }
            }
        }
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
        // Under XK the license is always checked; otherwise it is checked only when the product
        // version is not "1.0". Opening is cancelled when there is no license, using the checker's
        // message and form parameter.
        boolean isXK = LicenseChecker.isXK();
        if (isXK) {
            LicenseCheckResult checkResult = LicenseChecker.checkLicense(isXK);
            boolean hasLicense = checkResult.getHasLicense();
            e.setCancel(!hasLicense);
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        } else {
            String version= LicenseServiceHelper.getProductVersion();
            if(!"1.0".equals(version)){
                LicenseCheckResult checkResult = LicenseChecker.checkLicense(isXK);
                boolean hasLicense = checkResult.getHasLicense();
                e.setCancel(!hasLicense);
                e.setCancelMessage(checkResult.getMsg());
                e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
            }
        }
    }

    public void setFilter(SetFilterEvent e) {
        if (LicenseChecker.isXK()) {
            // 内置免费方案不显示
            e.addCustomQFilter(new QFilter("number", "not in",
                new String[] {"ZGYS-200907-001", "fi_er_002", "fi_er_001", "fi_er_003", "CWYF-200907-001",
                    "supapprove01", "CWYS-200907-001", "FKSQ-200907-001", "srm_supplier01", "SrmAudit01",
                    "saleorder_pre", "purorder_pre", "ZGYF-200907-001", "fi_er_new07", "fi_er_new08", "fi_er_007",
                    "fi_er_008"}));
        }
        // executeversion <= 0 keeps only master rows and hides the version records that
        // versionRelease creates, whose executeversion is the new version number.
        e.addCustomQFilter(new QFilter("executeversion", "<=", 0));
        // 下拉选择只允许选择发布出去的
        if ("bos_listf7".equals(getView().getFormShowParameter().getFormId())) {
            // In the F7 picker, only schemas with a non-zero maxversion are offered;
            // versionRelease raises that counter by one on each release.
            e.addCustomQFilter(new QFilter("maxversion", "!=", 0));
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // The executeversion_view column shows maxversion in place of its own value: maxversion 3
        // shows 3, and 0 or a negative value shows blank.
        if (e.getSource() instanceof IntegerColumnDesc) {
            IntegerColumnDesc intColumnDesc = (IntegerColumnDesc)e.getSource();
            if ("executeversion_view".equals(intColumnDesc.getFieldKey())) {
                DynamicObject row = e.getRowData();
                int maxVersion = row.getInt("maxversion");
                if (maxVersion > 0) {
                    e.setFormatValue(maxVersion);
                } else {
                    e.setFormatValue(null);
                }
            }
        }
    }
}
