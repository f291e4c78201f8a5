/*
 * Runs schemas against the test bills through the real form plug-ins and checks the statuses,
 * scores and counts they report. The test form, the mobile sample form and the third-party panel
 * are each driven through Host. setUp resets Host and reloads the same in-memory Store before
 * every test. The helpers build a Schema of areas and decisions and store it as JSON in idi_schema
 * rows, then open a form with custom parameters. Each test clicks or raises events and reads the
 * panel's custom-control data back as "pk:status" lists. Some tests also count the result rows
 * left in Store.
 */
package kd.data.idi.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.client.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.Area;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.Decision;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.Schema;
import kd.data.idi.util.IDIJSONUtils;

/** Running a schema on bills (test form, panel, mobile) and the engine's rules, through the plug-ins as the host runs them. */
class SchemaRunTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Store.clear();
        // The JSON is written with single quotes and each one is turned into a double quote, so no
        // value here may contain an apostrophe. The bills drive every expected status below. Bill
        // 1 has amount 500, an empty remark and one entry with qty 2. Bill 2 has amount 5000,
        // remark URGENT and entries with qty 2 (M1) and qty 50 (M9).
        Store.load(new ByteArrayInputStream(("{'bos_org': [{'id': 100, 'number': 'ORG1', 'name': '总部'}],"
                + "'bos_entityobject': [{'id': 'test_bill', 'number': 'test_bill', 'name': '测试单据'}],"
                + "'test_bill': [{'id': 1, 'billno': 'B-001', 'amount': 500, 'org': 100, 'remark': '',"
                + "  'entryentity': [{'material': 'M1', 'qty': 2}]},"
                + " {'id': 2, 'billno': 'B-002', 'amount': 5000, 'org': 100, 'remark': 'URGENT',"
                + "  'entryentity': [{'material': 'M1', 'qty': 2}, {'material': 'M9', 'qty': 50}]}],"
                + "'idi_param_config': [{'id': 1, 'param_key': 'showSignInMobile', 'param_val': 'true'}]}")
                .replace('\'', '"').getBytes(StandardCharsets.UTF_8)));
    }

    private static SimpleFilterRow row(String field, String compareType, Object value) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(compareType);
        // The value is wrapped in a one-element mutable list; List.of rejects null, so a null
        // compare value throws here.
        row.setValue(new ArrayList<>(List.of(value)));
        return row;
    }

    private static IDICondition condition(String expression) {
        IDICondition condition = new IDICondition();
        condition.setExpression(expression);
        return condition;
    }

    /**
     * Every decision is enabled; only an ALARM item gets filter rows, a start condition and the
     * texts "<pk> ok" / "<pk> failed", so for other match types the rows and start are ignored.
     * mark is the item's points and control may be null.
     */
    private static Decision item(String pk, String matchType, int mark, BillControlTypeEnum control, String start, SimpleFilterRow... rows) {
        Decision decision = new Decision();
        decision.setPk(pk);
        decision.setName("item " + pk);
        decision.setMatchType(matchType);
        decision.setMark(mark);
        decision.setEnabled(true);
        decision.setBillControl(control);
        if ("ALARM".equals(matchType)) {
            AlarmConfig alarm = new AlarmConfig();
            FilterCondition filter = new FilterCondition();
            filter.setFilterRow(new ArrayList<>(Arrays.asList(rows)));
            alarm.setFilterCondition(filter);
            alarm.setLocalSuccessText(new LocaleString(pk + " ok"));
            alarm.setLocalFailText(new LocaleString(pk + " failed"));
            alarm.setStartCondition(start == null ? null : condition(start));
            decision.setAlarm(alarm);
        }
        return decision;
    }

    private static Area area(String title, String start, Decision... decisions) {
        Area area = new Area();
        area.setPk(title);
        area.setLocaleTitle(new LocaleString(title));
        // A null start leaves the area with no start condition, so its items always run once the
        // schema's own start holds.
        area.setStartCondition(start == null ? null : condition(start));
        area.setDecision(new ArrayList<>(Arrays.asList(decisions)));
        return area;
    }

    /** Stores a schema (id 10, number S1) and, when released, its version row (id 11). */
    private static void schema(String mode, String start, boolean released, Area... areas) {
        schema(10, "S1", mode, start, released, areas);
    }

    /** Stores a schema (id, number) and, when released, its version row (id + 1). */
    private static void schema(long schemaId, String number, String mode, String start, boolean released, Area... areas) {
        Schema schema = new Schema();
        schema.setAnalysisMode(mode);
        schema.setStartCondition(start == null ? null : condition(start));
        schema.setArea(new ArrayList<>(Arrays.asList(areas)));
        // An unreleased schema is one master row; a released one adds a version row with id + 1
        // whose masterid points back and whose executeversion is 1. For example, id 10 gives rows
        // 10 and 11, and the mobile test expects results to point at 11. Both rows carry the same
        // number and the same JSON in rule_tag.
        for (long id : released ? new long[]{schemaId, schemaId + 1} : new long[]{schemaId}) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("idi_schema");
            row.set("id", id);
            row.set("number", number);
            row.set("enable", true);
            row.set("masterid", id == schemaId ? 0L : schemaId);
            row.set("executeversion", id == schemaId ? 0 : 1);
            row.set("rule_tag", IDIJSONUtils.toJsonString(schema));
            Store.save(row);
        }
    }

    /** The standard schema: D1 amount > 1000 (no control), D2 an entry qty >= 10 when org.number is ORG1 (forbid),
     *  D3 an invoice item; category B (start remark == 'URGENT') with D4 (mark 0). */
    private static void standardSchema(String mode) {
        // Both bills pass the start "amount > 0". Bill 2 traces to D1 warn (5000 > 1000, no
        // control), D2 error (qty 50 >= 10 under FORBID) and D3 none. Category B runs because the
        // remark is URGENT, so D4 is warn. Bill 1 traces to D1 and D2 success, D3 none, and
        // category B skipped. The marks total 100.
        schema(mode, "amount > 0", true,
                area("A", null,
                        item("D1", "ALARM", 40, BillControlTypeEnum.NOCONTROL, null, row("amount", "GREATER", 1000)),
                        item("D2", "ALARM", 30, BillControlTypeEnum.FORBID, "org.number == 'ORG1'", row("entryentity.qty", "GREATEROREQUAL", 10)),
                        item("D3", "INVOICE", 30, null, null)),
                area("B", "remark == 'URGENT'",
                        item("D4", "ALARM", 0, null, null, row("remark", "EQUAL", "URGENT"))));
    }

    private static IFormView open(String formId, String... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // The parameters are name/value pairs taken two at a time; an odd count throws on params[i
        // + 1].
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam(params[i], params[i + 1]);
        }
        return Host.open(p);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> panel(IFormView view) {
        // The panel data is whatever the plug-in put into the custom control;
        // panelShowsTheStoredResultOrNothing expects null when no result is stored.
        return (Map<String, Object>) ((CustomControl) view.getControl("customcontrolap")).getData();
    }

    /** "pk:status" of the panel's items, in order. */
    private static List<String> items(Map<String, Object> panel) {
        return items(panel, "status");
    }

    @SuppressWarnings("unchecked")
    private static List<String> items(Map<String, Object> panel, String key) {
        // Items are flattened area by area in display order. The key picks the item field, for
        // example "showText", and an area without an "items" list would throw here.
        return ((List<Map<String, Object>>) panel.get("areas")).stream()
                .flatMap(a -> ((List<Map<String, Object>>) a.get("items")).stream())
                .map(i -> i.get("pk") + ":" + i.get(key)).collect(Collectors.toList());
    }

    /**
     * billId "10" names the schema, not the bill; the bill goes into objectid. The schema need not
     * be released for this form, and each call opens a fresh view.
     */
    private static Map<String, Object> test(String billId) {
        IFormView view = open("idi_schematest", "entitynumber", "test_bill", "billId", "10");
        Host.set(view, "objectid", billId, -1);
        Host.click(view, "execute");
        return panel(view);
    }

    @Test
    void testFormRunsTheSchemaOnTheChosenBillAndFiltersByStatus() {
        standardSchema("score");
        IFormView view = open("idi_schematest", "entitynumber", "test_bill", "billId", "10");
        // With no bill chosen, execute only shows a tip.
        Host.click(view, "execute");
        assertTrue(Host.effects().contains("tip: 请选择单据。"));
        Host.click(view, "objectbillno");
        IFormView list = Host.current();
        // Row 1 of the lookup list is bill 2, so objectid becomes "2".
        Host.select(list, "billlistap", 1);
        Host.click(list, "btnok");
        assertEquals("2", view.getModel().getValue("objectid"));
        Host.click(view, "execute");
        Map<String, Object> data = panel(view);
        assertEquals(List.of("D1:warn", "D2:error", "D3:none", "D4:warn"), items(data));
        // Score mode loses every mark that bill 2 did not pass: D1 40, D2 30 and unchecked D3 30,
        // so 100 - 100 = 0. The warn count of 2 is D1 and D4.
        assertEquals(0, data.get("score"));
        assertEquals("failed", data.get("status"));
        assertEquals(2, data.get("warn"));

        Host.event(view, null, "filterResult", "warn");
        assertEquals(List.of("D1:warn", "D4:warn"), items(panel(view)));
        // The AI filter with "all" is expected to leave no items and a total of 0, since this
        // schema has no AI items.
        Host.event(view, null, "filterResultByAi", "all");
        assertEquals(List.of(), items(panel(view)));
        assertEquals(0, panel(view).get("total"));
        // The test form is expected to show results without writing any idi_schemaresultfile row.
        assertTrue(Store.rows("idi_schemaresultfile").isEmpty(), "a test run stores nothing");
    }

    @Test
    void mobileRunsTheReleasedSchemaByBillNumberAndSignFormCounts() {
        standardSchema("score");
        IFormView view = open("idi_sample_mobile");
        Host.set(view, "objecttype", "test_bill", -1);
        Host.set(view, "objectnumber", "B-002", -1);
        // The first click has no schema number set, and the panel meta is expected to carry the
        // "no released schema applies" message.
        Host.click(view, "btn_ok");
        assertTrue(Host.effects().stream().anyMatch(e -> e.startsWith("control meta dynamicpanel:")
                && e.contains("没有适用于该单据的已发布方案。")), Host.effects().toString());
        Host.set(view, "objectnumber", "B-404", -1);
        Host.set(view, "schemanumber", 10L, -1);
        Host.click(view, "btn_ok");
        assertTrue(Host.effects().contains("tip: 单据不存在。"));
        Host.set(view, "objectnumber", "B-002", -1);
        // Effects are cleared so that the checks below see only the successful run.
        Host.clearEffects();
        Host.click(view, "btn_ok");
        List<String> effects = Host.effects();
        assertTrue(effects.stream().anyMatch(e -> e.startsWith("control meta dynamicpanel:") && e.contains("\"clickable\":true")
                && e.contains("共检查4项：错误1项，预警2项，通过0项，异常1项。") && e.contains("0分")), effects.toString());
        assertTrue(effects.contains("show: idi_mobilesign {\"entitynumber\":\"test_bill\",\"billid\":\"2\",\"schemenumber\":\"S1\"} status=ADDNEW"));
        assertTrue(effects.containsAll(List.of("control data total: 4", "control data error: 1", "control data warn: 2",
                "control data success: 0", "control data exception: 1", "control meta success: {\"id\":\"success\",\"fc\":\"#999999\"}")));
        // The stored result points at the released version row 11, not master row 10, and one item
        // result row is written per item D1–D4.
        assertEquals(11L, Store.rows("idi_schemaresultfile").get(0).getDynamicObject("schema").getPkValue());
        assertEquals(4, Store.rows("idi_itemresultfile").size());
    }

    @Test
    void panelShowsTheStoredResultOrNothing() {
        standardSchema("score");
        IFormView none = open("idi_thirdpart_panel", "billType", "test_bill", "billId", "2", "isomerismTaskId", "7", "isomerismBillId", "8");
        // No result is stored yet, so the panel gets no data.
        assertNull(panel(none));
        IFormView mobile = open("idi_sample_mobile");
        Host.set(mobile, "objecttype", "test_bill", -1);
        Host.set(mobile, "objectnumber", "B-002", -1);
        Host.set(mobile, "schemanumber", 10L, -1);
        // A mobile run stores the result that the panel below reads back.
        Host.click(mobile, "btn_ok");

        IFormView view = open("idi_thirdpart_panel", "billType", "test_bill", "billId", "2", "isomerismTaskId", "7",
                "isomerismBillId", "8", "schemaId", "10");
        Map<String, Object> data = panel(view);
        assertEquals(List.of("D1:warn", "D2:error", "D3:none", "D4:warn"), items(data));
        assertEquals(true, data.get("notNeedInquiriesAi"));
        // The panel caches the pk of the result row it shows under schemaResultId.
        assertEquals(String.valueOf(Store.rows("idi_schemaresultfile").get(0).getPkValue()), view.getService(kd.bos.form.IPageCache.class).get("schemaResultId"));
        Host.clearEffects();
        Host.event(view, null, "viewAuditElement", null);
        assertTrue(Host.effects().stream().anyMatch(e -> e.contains("\"action\":\"viewAuditElement\"") && e.contains("\"viewNeedRefreshBtn\":false")));
    }

    @Test
    void mobileBillPickerListsTheEnteredTypeAndFillsTheBill() {
        standardSchema("score");
        IFormView view = open("idi_sample_mobile");
        Host.click(view, "btn_objectid");
        // The picker needs the business object type first, so a click without it only shows a tip.
        assertTrue(Host.effects().contains("tip: 请先输入业务对象类型。"));
        Host.set(view, "objecttype", "test_bill", -1);
        Host.set(view, "schemanumber", 10L, -1);
        Host.click(view, "btn_objectid");
        IFormView list = Host.current();
        Host.select(list, "billlistap", 1);
        Host.click(list, "btnok");
        // Picking row 1 fills the bill number (B-002), not the id; the run then stores billid 2.
        assertEquals("B-002", view.getModel().getValue("objectnumber"));
        Host.click(view, "btn_ok");
        assertEquals(2L, Store.rows("idi_schemaresultfile").get(0).get("billid"));
    }

    @Test
    void panelShowsTheLatestResultOfTheSchemaItIsAskedFor() {
        standardSchema("score");
        // Schema 20 is stored with version row 21. E1 has no control, so a hit on bill 2 (amount
        // 5000 > 0) is expected as warn.
        schema(20, "S2", "noscore", null, true, area("A", null, item("E1", "ALARM", 0, null, null, row("amount", "GREATER", 0))));
        IFormView mobile = open("idi_sample_mobile");
        Host.set(mobile, "objecttype", "test_bill", -1);
        Host.set(mobile, "objectnumber", "B-002", -1);
        for (long schemaId : new long[]{10, 20}) {
            Host.set(mobile, "schemanumber", schemaId, -1);
            Host.click(mobile, "btn_ok");
        }
        for (String schemaId : new String[]{"10", "20"}) {
            IFormView view = open("idi_thirdpart_panel", "billType", "test_bill", "billId", "2", "isomerismTaskId", "7",
                    "isomerismBillId", "8", "schemaId", schemaId);
            // With results of both schemas on the same bill, each panel must show its own schema's
            // result: D1 first for 10, E1 first for 20.
            assertEquals("10".equals(schemaId) ? "D1:warn" : "E1:warn", items(panel(view)).get(0));
        }
    }

    @Test
    void bareEntryFieldsResolveThroughTheBillTypeAndEntriesWithNoRowsReadAsEmpty() {
        // This adds bill 3 with no entryentity rows, for the "entries with no rows" case.
        Store.load(new ByteArrayInputStream("{\"test_bill\": [{\"id\": 3, \"billno\": \"B-003\", \"remark\": \"X\"}]}"
                .getBytes(StandardCharsets.UTF_8)));
        SimpleFilterRow or = row("entryentity.material", "EQUAL", "M9");
        // Logic "1" joins this row to the one before it as OR. For example, bill 2 has remark
        // URGENT, not X, yet its M9 entry still makes D2 an error.
        or.setLogic("1");
        // The bare field "qty" must resolve to entryentity.qty. Bill 2 (qty 50) errors, bill 1
        // (qty 2) passes, and bill 3 (no entries) passes.
        schema("noscore", null, false, area("A", null,
                item("D1", "ALARM", 10, BillControlTypeEnum.FORBID, null, row("qty", "GREATEROREQUAL", 10)),
                item("D2", "ALARM", 10, BillControlTypeEnum.FORBID, null, row("remark", "EQUAL", "X"), or)));
        assertEquals(List.of("D1:error", "D2:error"), items(test("2")));
        assertEquals(List.of("D1:success", "D2:success"), items(test("1")));
        assertEquals(List.of("D1:success", "D2:error"), items(test("3")));
    }

    @Test
    void scoreLosesTheWholeMarkOfFailedAndUncheckedItemsOnlyInScoreMode() {
        standardSchema("score");
        Map<String, Object> bill1 = test("1");
        assertEquals(List.of("D1:success", "D2:success", "D3:none"), items(bill1));
        // Bill 1 passes D1 and D2 and only unchecked D3 loses its 30, so 100 - 30 = 70.
        assertEquals(70, bill1.get("score"));
        // Storing the schema again under the same id is expected to replace it, and noscore mode
        // leaves no score key at all.
        standardSchema("noscore");
        assertFalse(test("2").containsKey("score"));
    }

    @Test
    void startConditionsOfSchemaCategoryAndAlarmDecideWhatRuns() {
        schema("score", "amount > 1000", false,
                area("A", "org.number == 'ORG2'", item("D1", "ALARM", 50, null, null, row("amount", "GREATER", 0))),
                area("B", null, item("D2", "ALARM", 50, null, "entryentity.qty > 100", row("amount", "GREATER", 0))));
        // Bill 1's amount of 500 fails the schema start, so nothing runs and the status is
        // unmatched.
        assertEquals("unmatched", test("1").get("status"));
        Map<String, Object> data = test("2");
        // For bill 2, category A's start (org ORG2) is false, so D1 is not listed. D2's alarm
        // start (qty > 100, the largest qty being 50) is false, so D2 counts as success with its
        // success text. Nothing is lost, so the score is 100.
        assertEquals(List.of("D2:success"), items(data));
        assertEquals(List.of("D2:D2 ok"), items(data, "showText"));
        assertEquals(100, data.get("score"));
    }

    @Test
    void statusFollowsControlTypeAndFilterRowsWithLogicAndEntryRows() {
        SimpleFilterRow or = row("amount", "LESS", 100);
        or.setLogic("1");
        SimpleFilterRow sameRow = row("entryentity.material", "EQUAL", "M9");
        Decision disabled = item("D5", "ALARM", 10, null, null);
        disabled.setEnabled(false);
        // The expected results show several rules. A WARN control turns a hit into error, and a
        // missing control gives warn. Filter rows on the same entry must hold on one entry row: D2
        // hits on bill 2's second entry, while D3 fails because its qty 2 row is M1. A KEYWORD
        // item is none with an explanatory text, and disabled D5 is not listed.
        schema("noscore", null, false, area("A", null,
                item("D1", "ALARM", 10, BillControlTypeEnum.WARN, null, row("remark", "EQUAL", "URGENT"), or),
                item("D2", "ALARM", 10, null, null, row("entryentity.qty", "GREATER", 10), sameRow),
                item("D3", "ALARM", 10, null, null, row("entryentity.qty", "LESS", 10), sameRow),
                item("D4", "KEYWORD", 10, null, null), disabled));
        Map<String, Object> data = test("2");
        assertEquals(List.of("D1:error", "D2:warn", "D3:success", "D4:none"), items(data));
        assertEquals(List.of("D1:success", "D2:success", "D3:success", "D4:none"), items(test("1")));
        assertTrue(items(data, "showText").contains("D4:item D4:检查项类型“KEYWORD”不在此处执行。"), data.toString());
    }
}
