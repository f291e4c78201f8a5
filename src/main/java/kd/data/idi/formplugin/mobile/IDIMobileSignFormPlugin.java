/*
 * Fills a mobile result form with counts returned by the IDISchemaService business service. When
 * the new data is created, it reads the entity number, the bill id and a scheme number string from
 * the form's custom parameters. It splits the scheme string into a list and calls
 * statisticMobileResult. The returned JSON is parsed into a map whose total, error, warn, success
 * and exception entries fill the labels with the same keys. A count that is missing, empty or "0"
 * has its number label and unit label restyled by setZeroStyle, and all four are restyled when the
 * service returns nothing.
 */
package kd.data.idi.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;

/**
 * 移动端体检界面
 */
public class IDIMobileSignFormPlugin extends AbstractMobFormPlugin {
    private static final String LABEL_TOTAL = "total";
    private static final String LABEL_ERROR = "error";
    /**
     * Each unit label pairs with the count label declared just above it, so setZeroStyle can
     * restyle a number and its unit together.
     */
    private static final String LABEL_ERRORUNIT = "labelap4";
    private static final String LABEL_WARN = "warn";
    private static final String LABEL_WARNUNIT = "labelap41";
    private static final String LABEL_SUCCESS = "success";
    private static final String LABEL_SUCCESSUNIT = "labelap42";
    private static final String LABEL_EXCEPTION = "exception";
    private static final String LABEL_EXCEPTIONUNIT = "labelap411";
    /**
     * The opener must supply these exact custom parameter keys, including the spelling
     * schemenumber; a missing one reaches the service as null.
     */
    private static final String KEY_CUSTOME_ENTITYNUMBER = "entitynumber";
    private static final String KEY_CUSTOME_BILLID = "billid";
    private static final String KEY_CUSTOME_SCHEMANUMBER = "schemenumber";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String entityNumber = (String) fsp.getCustomParam(KEY_CUSTOME_ENTITYNUMBER);
        String billId = (String) fsp.getCustomParam(KEY_CUSTOME_BILLID);
        String schemaNumber = (String) fsp.getCustomParam(KEY_CUSTOME_SCHEMANUMBER);
        List<String> schemaNumberList = IDIStringUtils.strSplite(schemaNumber);
        // The service receives this argument order: bill id, entity number, scheme list, and then
        // a new empty map.
        Object[] params = new Object[]{billId, entityNumber, schemaNumberList, new HashMap<>()};
        String result = (String) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "statisticMobileResult", params);
        // A null or empty result skips parsing, leaves every label text unchanged and greys the
        // four non-total counts.
        if (StringUtils.isNotEmpty(result)) {
            Map<String, String> resultMap = IDIJSONUtils.cast(result, Map.class);
            Label totalLabel = this.getControl(LABEL_TOTAL);
            // String.valueOf turns whatever type the parsed map holds into label text.
            totalLabel.setText(String.valueOf(resultMap.get(LABEL_TOTAL)));
            Label errorLabel = this.getControl(LABEL_ERROR);
            // A key absent from the map shows as "0". For example, {total:5,error:2} shows 2
            // errors in normal style, while warn, success and exception show 0 and are restyled.
            String error = resultMap.containsKey(LABEL_ERROR) ? String.valueOf(resultMap.get(LABEL_ERROR)) : "0";
            errorLabel.setText(error);
            if (StringUtils.isEmpty(error) || "0".equals(error)) {
                setZeroStyle(LABEL_ERROR, LABEL_ERRORUNIT);
            }
            Label warnLabel = this.getControl(LABEL_WARN);
            String warn = resultMap.containsKey(LABEL_WARN) ? String.valueOf(resultMap.get(LABEL_WARN)) : "0";
            warnLabel.setText(warn);
            if (StringUtils.isEmpty(warn) || "0".equals(warn)) {
                setZeroStyle(LABEL_WARN, LABEL_WARNUNIT);
            }
            Label successLabel = this.getControl(LABEL_SUCCESS);
            String success = resultMap.containsKey(LABEL_SUCCESS) ? String.valueOf(resultMap.get(LABEL_SUCCESS)) : "0";
            successLabel.setText(success);
            if (StringUtils.isEmpty(success) || "0".equals(success)) {
                setZeroStyle(LABEL_SUCCESS, LABEL_SUCCESSUNIT);
            }
            Label exceptionLabel = this.getControl(LABEL_EXCEPTION);
            String exception = resultMap.containsKey(LABEL_EXCEPTION) ? String.valueOf(resultMap.get(LABEL_EXCEPTION)) : "0";
            exceptionLabel.setText(exception);
            if (StringUtils.isEmpty(exception) || "0".equals(exception)) {
                setZeroStyle(LABEL_EXCEPTION, LABEL_EXCEPTIONUNIT);
            }
        } else {
            setZeroStyle(LABEL_ERROR, LABEL_ERRORUNIT);
            setZeroStyle(LABEL_WARN, LABEL_WARNUNIT);
            setZeroStyle(LABEL_SUCCESS, LABEL_SUCCESSUNIT);
            setZeroStyle(LABEL_EXCEPTION, LABEL_EXCEPTIONUNIT);
        }
    }

    /**
     * Sends two metadata updates, one per control, each keyed by id with fc set to #999999, so the
     * count and its unit change together.
     */
    private void setZeroStyle(String numLabel, String unitLabel) {
        Map<String, Object> numStyleMap = new HashMap<>();
        numStyleMap.put("id", numLabel);
        numStyleMap.put("fc", "#999999");
        this.getView().updateControlMetadata(numLabel, numStyleMap);
        Map<String, Object> unitStyleMap = new HashMap<>();
        unitStyleMap.put("id", unitLabel);
        unitStyleMap.put("fc", "#999999");
        this.getView().updateControlMetadata(unitLabel, unitStyleMap);
    }
}
