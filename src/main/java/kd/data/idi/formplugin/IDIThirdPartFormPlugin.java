/*
 * Shows a stored parse result in a custom panel for a bill linked to an external (isomerism) task,
 * and adds that task's ids to the parameters sent to the parse service. afterBindData needs
 * billType, billId, isomerismTaskId and isomerismBillId from the show parameters. It caches these
 * ids, and the schema details when given, then asks IDISchemaParallelService for an existing
 * result and pushes it to the panel. processResult and viewAuditElement send later payloads to the
 * smart panel. The refresh-button flags in every payload come from the cached "isFile" value.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.data.idi.formplugin.AISmartPanelPlugin;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class IDIThirdPartFormPlugin extends AISmartPanelPlugin {

    /**
     * 是否需要呼出AI直接解析
     */
    protected static final String KEY_NOTNEEDINQUIRIESAI = "notNeedInquiriesAi";
    private static final Log logger = LogFactory.getLog(IDIThirdPartFormPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String schemaResultId = (String) formShowParameter.getCustomParam("schemaResultId");
        String isFile = (String) formShowParameter.getCustomParam("isFile");
        String billType = (String) formShowParameter.getCustomParam("billType");
        String billId = (String) formShowParameter.getCustomParam("billId");

        String isomerismTaskId = (String) formShowParameter.getCustomParam("isomerismTaskId");
        String isomerismBillId = (String) formShowParameter.getCustomParam("isomerismBillId");
        String schemaIdStr = (String) formShowParameter.getCustomParam("schemaId");

        // All four ids must be non-empty. If any is missing, nothing is cached and the panel stays
        // empty.
        if (!StringUtils.isNotEmpty(billType) || !StringUtils.isNotEmpty(billId)
                || !StringUtils.isNotEmpty(isomerismTaskId) || !StringUtils.isNotEmpty(isomerismBillId)) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        if (StringUtils.isNotEmpty(schemaResultId)) {
            pageCache.put("schemaResultId", schemaResultId);
        }
        if (StringUtils.isNotEmpty(isFile)) {
            pageCache.put("isFile", isFile);
        }
        pageCache.put("billId", billId);
        pageCache.put("billType", billType);

        if (StringUtils.isNotEmpty(schemaIdStr)) {
            // schemaIdStr must be numeric, or Long.valueOf throws. The schema number is cached
            // only when a matching idi_schema row exists.
            pageCache.put("realExeSchemaId", schemaIdStr);
            DynamicObject schemaObj = QueryServiceHelper.queryOne("idi_schema", "number",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(schemaIdStr))});
            if (schemaObj != null) {
                pageCache.put("schemaNumber", schemaObj.getString("number"));
            }
        }

        Map<String, Object> paramMap = this.achieveCustomParamMap();
        // 查询是否为已解析的结果
        Object[] params = {Long.parseLong(billId), billType, "", paramMap};
        String result = (String) DispatchServiceHelper.invokeBizService("data", "idi",
                "IDISchemaParallelService", "querySchemaResult", params);
        CustomControl customControl = this.getView().getControl("customcontrolap");
        if (result != null && !result.isEmpty()) {
            Map<String, Object> resultMap = SerializationUtils.fromJsonString(result, Map.class);
            // 获取参数
            cacheParam(resultMap);
            // nanoTime gives a different version on each call, so successive payloads never carry
            // the same version. needRefreshBtn is read after isFile was cached above.
            resultMap.put("version", System.nanoTime());
            resultMap.put("needRefreshBtn", this.needRefreshBtn());
            resultMap.put("isHighLight", false);
            resultMap.put(KEY_NOTNEEDINQUIRIESAI, true);
            customControl.setData(resultMap);
        }
    }

    @Override
    protected Map<String, Object> achieveCustomParamMap() {
        Map<String, Object> extParamMap = super.achieveCustomParamMap();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String isomerismTaskId = (String) formShowParameter.getCustomParam("isomerismTaskId");
        String isomerismBillId = (String) formShowParameter.getCustomParam("isomerismBillId");
        // The isomerism ids are added to the superclass map only when non-empty, so absent ids
        // never appear as keys.
        if (StringUtils.isNotEmpty(isomerismBillId)) {
            extParamMap.put("isomerismBillId", isomerismBillId);
        }
        if (StringUtils.isNotEmpty(isomerismTaskId)) {
            extParamMap.put("isomerismTaskId", isomerismTaskId);
        }
        return extParamMap;
    }

    protected boolean needRefreshBtn() {
        String isFile = this.getPageCache().get("isFile");
        // True only when isFile is cached and does not parse as true, ignoring case. "false" gives
        // true, "TRUE" gives false, and a missing value gives false.
        return isFile != null ? !Boolean.parseBoolean(isFile) : false;
    }

    protected boolean needViewRefreshBtn() {
        return needRefreshBtn() && super.needViewRefreshBtn();
    }

    /**
     * 获取结果处理
     *
     * @param result 结果
     */
    protected boolean processResult(String result) {
        logger.info(result);
        CustomControl headControl = this.getView().getControl(this.getSmartPanelKey());
        boolean success = false;
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(result)) {
            this.visibleCustomControl(true);
            // 处理返回结果
            try {
                Map map = SerializationUtils.fromJsonString(result, Map.class);
                // 获取参数
                this.cacheParam(map);
                // Only a status of "success" (any case) sets the return value to true and adds a
                // version. The refresh and highlight flags are sent either way, and a JSON parse
                // failure is only logged, so the method returns false.
                if ("success".equalsIgnoreCase((String) map.get("status"))) {
                    map.put("version", System.nanoTime());
                    success = true;
                }
                map.put("needRefreshBtn", this.needRefreshBtn());
                map.put("isHighLight", false);
                map.put(KEY_NOTNEEDINQUIRIESAI, true);
                headControl.setData(map);
            } catch (Exception ex) {
                logger.error(ex);
            }

        }
        return success;
    }


    protected boolean isApproval() {
        return true;
    }

    @Override
    protected void viewAuditElement() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billId = (String) formShowParameter.getCustomParam("billId");

        // billId must be present and numeric, or Long.valueOf throws before the query runs.
        QFilter filter = new QFilter("billid", "=", Long.valueOf(billId));
        QFilter[] qFilters = new QFilter[]{filter};
        boolean exists = QueryServiceHelper.exists("fgptas_modal_pre_new", qFilters);
        // Without an fgptas_modal_pre_new row for the bill, a local payload is sent instead of the
        // superclass behaviour.
        if (!exists) {
            Map<String, Object> result = new HashMap<>(3);
            result.put("action", "viewAuditElement");

            CustomControl headControl = this.getView().getControl(this.getSmartPanelKey());
            if (headControl != null) {
                result.put("version", System.nanoTime());
                String defaultValue = "none";
                result.put("needRefreshBtn", this.needRefreshBtn());
                String ctrlParam = queryIDIParam("reprocessDataScope", defaultValue);
                // The view refresh button is shown only when the reprocessDataScope value differs
                // from "none", which is also the default passed in.
                result.put("viewNeedRefreshBtn", !defaultValue.equals(ctrlParam));
                headControl.setData(result);
            }
        } else {
            super.viewAuditElement();
        }
    }
}
