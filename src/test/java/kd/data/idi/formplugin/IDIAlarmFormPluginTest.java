/*
 * Drives the alarm condition dialog through the Host stub: each test opens idi_alarm_config with
 * custom params, sets fields, clicks buttons and reads back the effect lines Host records, such as
 * visibility changes, errors, tips, confirms, shown child forms and the value returned to the
 * parent. The static open helper turns its varargs into key/value custom params, and the news
 * dialog test reuses it. grid writes a whole filter grid state built from row strings. returned
 * parses the first return effect back into an AlarmConfig, and compareIds reads the compare types
 * the plugin put on each filter column. setUp resets Host and Store before each test.
 */
package kd.data.idi.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.client.Host;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.stub.Store;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.util.IDIJSONUtils;

/** The alarm condition dialog (idi_alarm_config) on the source bill test_bill. */
class IDIAlarmFormPluginTest {

    /**
     * Wrapper of the filter grid JSON; %s takes the comma-joined row objects, so passing no rows
     * gives an empty filterRow array.
     */
    private static final String ROWS = "{\"filterRow\":[%s]}";

    @BeforeEach
    void setUp() {
        // Host and Store keep static state, so both are reset first to stop effects and stored
        // rows from one test showing up in the next.
        Host.reset();
        Store.clear();
    }

    /**
     * Params alternate key and value: open(id, "a", 1, "b", 2) sets custom params a=1 and b=2.
     * Keys must be Strings, and an odd count reads past the end of the array and throws.
     */
    static IFormView open(String formId, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(p);
    }

    /**
     * Builds one filterRow object; left and right carry bracket strings such as "((" or ")", which
     * the bracket check reads.
     */
    private static String row(String field, String compare, String left, String right) {
        return String.format("{\"fieldName\":\"%s\",\"compareType\":\"%s\",\"leftBracket\":\"%s\",\"rightBracket\":\"%s\"}",
                field, compare, left, right);
    }

    private static void grid(IFormView view, String... rows) {
        // Replaces the grid state in one call; -1 as the row index is how every head field is set
        // in these tests, while entry fields get a row number.
        Host.set(view, "filtergridap", String.format(ROWS, String.join(",", rows)), -1);
    }

    /** The value returned to the parent, or null. */
    private static AlarmConfig returned() {
        // Effect lines look like "return: {json}"; substring(8) drops the eight characters of
        // "return: " before the cast. Only the first return counts, and null means nothing was
        // returned.
        return Host.effects().stream().filter(l -> l.startsWith("return: ")).findFirst()
                .map(l -> IDIJSONUtils.cast(l.substring(8), AlarmConfig.class)).orElse(null);
    }

    /**
     * Maps each filter column's fieldName to its compare type ids in column order, which the
     * LinkedHashMap keeps. The casts expect fieldName as a String and compareTypes as a list of
     * CompareTypeDto.
     */
    private static Map<String, List<String>> compareIds(IFormView view) {
        Map<String, List<String>> ids = new LinkedHashMap<>();
        for (Map<String, Object> col : ((FilterGrid) view.getControl("filtergridap")).getFilterColumns()) {
            @SuppressWarnings("unchecked")
            List<CompareTypeDto> types = (List<CompareTypeDto>) col.get("compareTypes");
            ids.put((String) col.get("fieldName"), types.stream().map(CompareTypeDto::getId).collect(Collectors.toList()));
        }
        return ids;
    }

    @Test
    void conditionOnTheHeadIsReturnedAtOnce() {
        // With noscore the dialog hides checkvote on open. One condition on the head field amount
        // passes every OK check, so the config is returned and the dialog closes without any
        // confirm.
        IFormView view = open("idi_alarm_config", "entitynumber", "test_bill", "analysis_mode", "noscore");
        assertTrue(Host.effects().contains("visible checkvote: false"), "no-score mode hides the vote (analysis_mode as sent)");
        grid(view, row("amount", "EQUAL", "", ""));
        Host.set(view, "success_text", "通过", -1);
        Host.click(view, "btnok");
        AlarmConfig config = returned();
        assertEquals("amount", config.getFilterCondition().getFilterRow().get(0).getFieldName());
        assertEquals("通过", config.getLocalSuccessText().getLocaleValue());
        assertTrue(Host.effects().contains("close: idi_alarm_config"));
    }

    @Test
    void filterColumnsKeepOnlyTheSupportedCompareTypes() {
        // The property is set only while the form opens and is cleared in finally, so a failing
        // open cannot leave it set for later tests.
        System.setProperty("idi.ai.host", "http://localhost:1");
        IFormView view;
        try {
            view = open("idi_alarm_config", "entitynumber", "test_bill", "analysis_mode", "score");
        } finally {
            System.clearProperty("idi.ai.host");
        }
        assertFalse(Host.effects().contains("visible checkvote: false"));
        Map<String, List<String>> ids = compareIds(view);
        // The expected lists show the compare types are filtered by field kind: the number field
        // gets the six order comparisons, the org number column gets org comparisons plus SIMILAR,
        // and the org id column only equality.
        assertEquals(List.of("EQUAL", "NOTEQUAL", "GREATER", "GREATEROREQUAL", "LESS", "LESSOREQUAL"), ids.get("amount"));
        assertEquals(List.of("EQUAL", "NOTEQUAL", "IN", "NOTIN"), ids.get("billstatus"), "option types only on the bill status");
        assertEquals(List.of("ORGEQUAL", "ORGNOTEQUAL", "SIMILAR"), ids.get("org.number"));
        assertEquals(List.of("EQUAL", "NOTEQUAL"), ids.get("org.id"), "id column of a base-data field");
        assertEquals(List.of("EQUAL", "NOTEQUAL", "SIMILAR"), ids.get("remark"), "similar on head text fields");
        assertEquals(List.of("EQUAL", "NOTEQUAL"), ids.get("material"), "no similar on entry fields");
        // The date field gets the relative date types first and equality last, in exactly this
        // order.
        assertEquals(List.of("TODAY", "YESTERDAY", "IDI_BETWEEN_1W", "IDI_BETWEEN_2W", "IDI_BETWEEN_1M", "IDI_BETWEEN_0C",
                "IDI_BETWEEN_3M", "IDI_BETWEEN_-3M", "EQUAL", "NOTEQUAL"), ids.get("bizdate"));
        // Reads the first compare type of the first column. The test expects a localized name and
        // isNeedInput false for it.
        @SuppressWarnings("unchecked")
        CompareTypeDto equal = ((List<CompareTypeDto>) ((FilterGrid) view.getControl("filtergridap")).getFilterColumns().get(0)
                .get("compareTypes")).get(0);
        assertEquals("相等", equal.getName().getLocaleValue());
        assertFalse(equal.isNeedInput());
    }

    @Test
    void savedConfigIsRestoredTranslatedAndReturnedAfterTheLimitConfirm() {
        // The saved config has two conditions on entry fields, one hover row, one grade and a
        // start condition whose stored exprTran is stale text.
        String saved = "{\"filterCondition\":" + String.format(ROWS, row("qty", "EQUAL", "", "") + "," + row("price", "EQUAL", "", ""))
                + ",\"localSuccessText\":{\"zh_CN\":\"通过\"},\"checkVote\":true,"
                + "\"hoverSetting\":[{\"propName\":\"entryentity.material\",\"propDisplayName\":\"明细.物料\",\"localDisplayName\":{\"zh_CN\":\"物料\"}}],"
                + "\"deductionGradeConfigList\":[{\"grade\":\"A\",\"point\":5}],"
                + "\"startCondition\":{\"expression\":\"amount > 100 && qty == 'amount'\",\"exprTran\":\"old text\"}}";
        IFormView view = open("idi_alarm_config", "entitynumber", "test_bill", "analysis_mode", "score", "detailConfig", saved);
        assertEquals("通过", view.getModel().getValue("success_text").toString());
        assertEquals(Boolean.TRUE, view.getModel().getValue("checkvote"));
        assertEquals("entryentity.material", view.getModel().getValue("propname", 0));
        // The text is rebuilt from expression, so the stale exprTran never shows. Only bare field
        // names are translated, and the quoted 'amount' is left as it is.
        assertEquals("金额 > 100 && 数量 == 'amount'", view.getModel().getValue("startcondition"), "text rebuilt from the expression");
        // Any saved grade list shows as the filled-in marker text, not as the grades themselves.
        assertEquals("已填写", view.getModel().getValue("point_deduct_config"));
        // qty and price sit on the entry 明细, so the limit tip names that entry and its 800-row
        // cap.
        assertEquals("测试单据分录体可检查行数如下：【明细】800行。", view.getModel().getValue("limittip"));
        FilterGrid grid = view.getControl("filtergridap");
        assertEquals(2, grid.getFilterGridState().getFilterCondition().getFilterRow().size());

        // Because the conditions are on an entry, OK first raises the limitok confirm quoting that
        // row count instead of returning.
        Host.click(view, "btnok");
        assertTrue(Host.effects().stream().anyMatch(l -> l.startsWith("confirm: limitok ") && l.contains("【明细】800行")));
        // Cancel leaves the dialog open with nothing returned; the next OK asks again, and Yes
        // returns the config.
        Host.confirm(view, MessageBoxResult.Cancel);
        assertNull(returned(), "only Yes returns");
        Host.click(view, "btnok");
        Host.confirm(view, MessageBoxResult.Yes);
        AlarmConfig config = returned();
        assertEquals("amount > 100 && qty == 'amount'", config.getStartCondition().getExpression());
        assertEquals(1, config.getDeductionGradeConfigList().size());
        // Grade keys other than grade land in getOthers, so point comes back as the integer 5.
        assertEquals(5, config.getDeductionGradeConfigList().get(0).getOthers().get("point"));
        assertEquals("明细.物料", config.getHoverSetting().get(0).getPropDisplayName());
        assertTrue(config.isCheckVote());
    }

    @Test
    void okIsRefusedByTheChecks() {
        // Each check is reached by clearing the one before it: empty grid, unmatched brackets (two
        // left, one right), conditions on two entries, an incomplete hover row, and a hover field
        // outside the conditions' entry.
        IFormView view = open("idi_alarm_config", "entitynumber", "test_bill");
        Host.click(view, "btnok");
        assertTrue(Host.effects().contains("error: “条件配置”不能为空。"));

        grid(view, row("amount", "EQUAL", "((", ""), row("remark", "EQUAL", "", ")"));
        Host.click(view, "btnok");
        assertTrue(Host.effects().contains("error: 表达式有语法错误：左括号与右括号不匹配，请重新设置。"));

        grid(view, row("qty", "EQUAL", "", ""), row("payee", "EQUAL", "", ""));
        Host.click(view, "btnok");
        assertTrue(Host.effects().contains("error: 条件配置不支持配置源单的多个分录。"));

        // A single condition on qty passes the grid checks, which leaves only the hover checks.
        grid(view, row("qty", "EQUAL", "", ""));
        Host.op(view, "newentry");
        Host.click(view, "btnok");
        assertTrue(Host.effects().contains("tip: 请完整录入悬停展示字段。"));
        // payentry.payee is on another entry than qty, so the hover row fails the range check.
        Host.set(view, "propname", "payentry.payee", 0);
        Host.click(view, "btnok");
        assertTrue(Host.effects().contains("tip: 悬停信息第1行所选择的字段不在检查条件的分录字段范围内，请重新选择。"));
        // Four more adds on top of the one existing row means five attempts: the count stops at 4
        // and the last add gets the four-row tip.
        for (int i = 0; i < 4; i++) {
            Host.op(view, "newentry");
        }
        assertEquals(4, view.getModel().getEntryRowCount("entryentity"));
        assertTrue(Host.effects().contains("tip: 悬停信息只支持新增4行分录。"));
        assertNull(returned());
    }

    @Test
    void childFormsSetTheStartConditionGradesAndHoverField() {
        IFormView view = open("idi_alarm_config", "entitynumber", "test_bill", "analysis_mode", "score");
        // Each clickable field shows a child form. Host.returnData on Host.current() then hands a
        // value back to this dialog as that child's result.
        Host.click(view, "startcondition");
        assertTrue(Host.effects().stream().anyMatch(l -> l.startsWith("show: idi_condition_edit") && l.contains("test_bill")));
        String cond = "{\"expression\":\"amount > 1\",\"exprTran\":\"金额 > 1\"}";
        // The returned JSON is kept whole in the hidden tag field, and its exprTran becomes the
        // visible text.
        Host.returnData(Host.current(), cond);
        assertEquals("金额 > 1", view.getModel().getValue("startcondition"));
        assertEquals(cond, view.getModel().getValue("startconditionjson_tag"));
        Host.click(view, "startcondition");
        Host.returnData(Host.current(), "null");
        assertEquals("", view.getModel().getValue("startconditionjson_tag"), "a null condition clears it");

        Host.click(view, "point_deduct_config");
        assertTrue(Host.effects().stream().anyMatch(l -> l.startsWith("show: general_point_deduct") && l.contains("score")));
        // Any returned grade list only sets the marker text; the raw list goes to
        // point_deduct_config_value, which clearing the text empties.
        Host.returnData(Host.current(), "[{\"grade\":\"A\"}]");
        assertEquals("已填写", view.getModel().getValue("point_deduct_config"));
        Host.set(view, "point_deduct_config", "", -1);
        assertEquals("", view.getModel().getValue("point_deduct_config_value"), "clearing the text clears the grades");

        Host.op(view, "newentry");
        Host.click(view, "propdisplayname");
        // The hover picker returns [propName, displayName] pairs. Here the first element is null,
        // and only the second pair fills row 0 of the hover entry.
        Host.returnData(Host.current(), new String[][] {null, {"entryentity.qty", "明细.数量"}});
        assertEquals("entryentity.qty", view.getModel().getValue("propname", 0));
        assertEquals("明细.数量", view.getModel().getValue("propdisplayname", 0));
    }
}
