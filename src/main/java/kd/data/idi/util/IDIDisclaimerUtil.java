/*
 * Tracks whether the data-security disclaimer has been accepted, and drives the dialog that
 * records the acceptance. disclaimerStatus reads the config row by its fixed id. acceptDisclaimer
 * loads that same row, sets it to the accepted value and saves it. showDisclaimer opens the modal
 * form, whose close callback reports back to the calling plug-in. isNewsAndEnabled parses each
 * schema's stored rule JSON, so a caller can tell whether enabling must go through the disclaimer
 * first.
 */
package kd.data.idi.util;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;

/**
 * Data-security disclaimer: its text and its acceptance live in the disclaimer parameter of idi_param_config
 * (param_val "true" once accepted).
 */
public class IDIDisclaimerUtil {

    private static final String FORMID_PARAM_CONFIG = "idi_param_config";
    /**
     * Primary key of the disclaimer row in idi_param_config; the test fixture seeds its row under
     * this same id, so the two must change together.
     */
    private static final Long ID_DISCLAIMER = 1330244124133102592L;
    private static final String FORMID_DISCLAIMER = "idi_disclaimer";
    /**
     * Action id that the plug-in's closedCallBack receives; callers compare against this string to
     * tell the disclaimer's close from other dialogs.
     */
    private static final String CLOSED_CALLBACK_DISCLAIMER = "closedCallbackDisclaimer";
    private static final String ACCEPTED = "true";

    public static boolean disclaimerStatus() {
        DynamicObject param = QueryServiceHelper.queryOne(FORMID_PARAM_CONFIG, "param_val",
                new QFilter[]{new QFilter("id", "=", ID_DISCLAIMER)});
        // A missing row counts as not accepted. Comparing from the constant's side keeps a null
        // param_val false instead of throwing, and only the exact lowercase "true" counts.
        return param != null && ACCEPTED.equals(param.getString("param_val"));
    }

    public static void acceptDisclaimer() {
        // Loads the full entity by the same id, so the save writes back the very row that
        // disclaimerStatus reads.
        DynamicObject param = BusinessDataServiceHelper.loadSingle(ID_DISCLAIMER, FORMID_PARAM_CONFIG);
        param.set("param_val", ACCEPTED);
        // Persists the one-element array through the "save" operation; a later disclaimerStatus
        // call then reads the accepted value.
        new OperationServiceImpl().localInvokeOperation("save", new DynamicObject[]{param}, OperateOption.create());
    }

    /** Opens the disclaimer; the plug-in's closedCallBack gets "closedCallbackDisclaimer" with "true" once accepted. */
    public static void showDisclaimer(IFormView view, AbstractFormPlugin plugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_DISCLAIMER);
        // Modal, so the caller's flow continues only in its close callback, after the user has
        // answered.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, CLOSED_CALLBACK_DISCLAIMER));
        view.showForm(showParameter);
    }

    /** True when any of the schemas holds an enabled news item. */
    public static boolean isNewsAndEnabled(Object[] schemaIds) {
        // With no ids, no schema can need the disclaimer, and building an empty "in" filter is
        // skipped.
        if (schemaIds == null || schemaIds.length == 0) {
            return false;
        }
        for (DynamicObject row : QueryServiceHelper.query("idi_schema", "rule_tag",
                new QFilter[]{new QFilter("id", "in", schemaIds)})) {
            // cast yields null for null, blank or "null" text, and the null checks below treat a
            // missing schema, area list or decision list as empty; e.g.
            // {"area":[{"decision":[{"matchType":"NEWS","enabled":true}]}]} makes the method
            // return true.
            Schema schema = IDIJSONUtils.cast(row.getString("rule_tag"), Schema.class);
            List<Area> areas = schema == null ? null : schema.getArea();
            for (Area area : areas == null ? List.<Area>of() : areas) {
                for (Decision decision : area.getDecision() == null ? List.<Decision>of() : area.getDecision()) {
                    // The match type is compared to the NEWS type case-insensitively; a disabled
                    // news item does not count, and the first hit ends the whole scan.
                    if (decision.isEnabled() && MatchType.NEWS.getType().equalsIgnoreCase(decision.getMatchType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
