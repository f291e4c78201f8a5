/*
 * Drives the schema list and the schema form against rows loaded from example/schema-config.json.
 * The helpers open forms with Host.openBehindCheck, past the licence checks, while forms the list
 * opens itself still meet those checks. newSchema builds a score-mode schema through the UI: one
 * category with a 100-mark alarm item whose dialog is filled in, one with a news item whose dialog
 * may chain to the disclaimer, and a grade list. run records only the effects of one action, and
 * has, schemas and master read effects and idi_schema rows back. The tests then check saving,
 * enabling, version release and rollback, list operations, copying, moving items and the rule repo
 * picker.
 */
package kd.data.idi.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.client.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Store;
import kd.data.idi.data.Decision;
import kd.data.idi.data.Schema;
import kd.data.idi.data.attachment.AIAttachmentConfig;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.util.IDIJSONUtils;

/** The schema list and the schema form (example/schema-config.json), begun behind the licence checks. */
class IDISchemaConfigTest {

    /**
     * One alarm row, amount greater than 1000, set straight into the alarm dialog's grid.
     */
    private static final String ALARM = "{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\"GREATER\",\"value\":[1000]}]}";

    /**
     * One grade band from 90 to 100, handed back by the grade child form.
     */
    private static final String GRADE = "[{\"name\":\"优\",\"min\":90,\"max\":100}]";

    @BeforeEach
    void setUp() {
        Host.reset();
        Store.clear();
        PermissionServiceHelper.reset();
        CacheManager.del("param", "decision_numb_all");
        CacheManager.del("param", "decision_numb_classification");
        Store.load("example/schema-config.json");
    }

    /**
     * billId is set only when opening an existing row; flag names one boolean custom param, such
     * as iscopy or onlyview, and sets it to true.
     */
    private static IFormView form(Object billId, String flag) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("idi_schema_config");
        if (billId != null) {
            p.setCustomParam("billId", billId);
        }
        if (flag != null) {
            p.setCustomParam(flag, Boolean.TRUE);
        }
        return Host.openBehindCheck(p);
    }

    private static IFormView list() {
        // The list is the generic bos_list over the idi_schema bill.
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("idi_schema");
        return Host.openBehindCheck(p);
    }

    /** Adds a category with one item of the type and mark, its detail config returned by the detail form. */
    private static void addItem(IFormView v, String area, String name, String type, int mark, String config) {
        // The new category is the last row and is selected before d_btnadd, so the item lands in
        // it as its row 0.
        Host.item(v, "c_btnadd");
        int row = v.getModel().getEntryRowCount("c_panel") - 1;
        Host.set(v, "c_name", area, row);
        Host.select(v, "c_panel", row);
        Host.item(v, "d_btnadd");
        Host.set(v, "d_multiname", name, 0);
        Host.set(v, "match_type", type, 0);
        Host.set(v, "decisionremark", mark, 0);
        // detailconfig opens the dialog for the match type; with a null config it stays open as
        // Host.current() for the caller to fill in.
        Host.click(v, "detailconfig");
        if (config != null) {
            Host.returnData(Host.current(), config);
        }
    }

    /** A new score-mode schema of the given number on test_bill: an alarm item (100) and a news item in two categories. */
    private static IFormView newSchema(String number) {
        IFormView v = form(null, null);
        Host.set(v, "number", number, -1);
        Host.set(v, "name", "报销检查", -1);
        Host.set(v, "sourceentitynumber", "test_bill", -1);
        // The alarm item carries all 100 marks and the news item 0, so the total is exactly 100,
        // as save requires.
        addItem(v, "金额", "大额预警", "ALARM", 100, null);
        // the alarm dialog: amount > 1000
        IFormView alarm = Host.current();
        Host.set(alarm, "filtergridap", ALARM, -1);
        Host.set(alarm, "fail_text", "金额超过1000", -1);
        Host.click(alarm, "btnok");
        addItem(v, "外部信息", "供应商新闻", "NEWS", 0, null);
        // the news dialog: two news of the remark; the disclaimer is accepted the first time
        IFormView news = Host.current();
        Host.set(news, "list_field", "remark", -1);
        Host.set(news, "news", true, -1);
        Host.set(news, "newscount", "2", -1);
        Host.click(news, "btnok");
        // If OK left another dialog on top instead of returning to the schema form, that dialog is
        // the disclaimer, and its OK accepts it.
        if (Host.current() != v) {
            Host.click(Host.current(), "btnok");
        }
        Host.click(v, "gradeconfig");
        Host.returnData(Host.current(), GRADE);
        return v;
    }

    private static List<String> run(Runnable action) {
        // Clearing first means the returned list holds only the effects of this action.
        Host.clearEffects();
        action.run();
        return Host.effects();
    }

    private static boolean has(List<String> effects, String start) {
        return effects.stream().anyMatch(e -> e.startsWith(start));
    }

    private static List<DynamicObject> schemas(String number) {
        return Store.rows("idi_schema").stream().filter(r -> number.equals(r.getString("number"))).collect(Collectors.toList());
    }

    private static DynamicObject master(String number) {
        // The master row has masterid 0, and released version rows point their masterid at it;
        // orElseThrow fails the test if the number has no master.
        return schemas(number).stream().filter(r -> r.getLong("masterid") == 0).findFirst().orElseThrow();
    }

    @Test
    void newSchemaSavesItsCategoriesAndIsEnabledAfterSave() {
        IFormView v = newSchema("S001");
        // Reopening the news item passes billName, is_enable true and the saved item JSON as
        // detailConfig custom params.
        List<String> detail = run(() -> Host.click(v, "detailconfig"));
        assertTrue(has(detail, "show: idi_news_config {\"billName\":\"测试单据\",\"is_enable\":true,\"detailConfig\":\"{\\\"entityNumber\\\""),
                detail.toString());
        Host.close(Host.current());

        // Saving a new schema stores the master as version 1 pending release and disabled, then
        // asks whether to enable it.
        List<String> saved = run(() -> Host.item(v, "btnsave"));
        assertTrue(has(saved, "confirm: setEnable 保存成功，是否马上启用？"), saved.toString());
        DynamicObject schema = master("S001");
        assertEquals("1-待发布", schema.getString("currentversion"));
        assertFalse(schema.getBoolean("enable"));
        // rule_tag holds the whole schema JSON: categories keep their order, and each item's
        // dialog result sits on its decision.
        Schema rule = IDIJSONUtils.cast(schema.getString("rule_tag"), Schema.class);
        assertEquals(2, rule.getArea().size());
        assertEquals("金额超过1000", rule.getArea().get(0).getDecision().get(0).getAlarm().getLocalFailText().toString());
        assertEquals("remark", rule.getArea().get(1).getDecision().get(0).getNews().getFiledName());

        // Yes on the setEnable confirm enables the stored master.
        List<String> enabled = run(() -> Host.confirm(v, MessageBoxResult.Yes));
        assertTrue(enabled.contains("success: 启用成功。"), enabled.toString());
        assertTrue(master("S001").getBoolean("enable"));

        // the test button opens the test form on the saved schema
        List<String> test = run(() -> Host.item(v, "test"));
        // test opens idi_schematest with the saved pk as billId and the source entity.
        assertTrue(has(test, "show: idi_schematest {\"billId\":\"" + schema.getPkValue() + "\",\"entitynumber\":\"test_bill\"}"),
                test.toString());
    }

    @Test
    void listOpensTheSchemaFormAndAsksForTheDisclaimerBeforeEnablingNews() {
        IFormView list = list();
        // On open the list fills the items of the source entity name control with entity number
        // and name pairs.
        assertTrue(Host.effects().contains("control meta sourceentitynumber.name: items [test_bill=测试单据]"), Host.effects().toString());
        Host.select(list, "billlistap", 0);
        // new from the list opens the form in ADDNEW; opened this way, the form's own licence
        // check posts an error.
        List<String> created = run(() -> Host.op(list, "new"));
        assertTrue(has(created, "show: idi_schema_config {} status=ADDNEW"), created.toString());
        assertTrue(has(created, "error: "), "the form itself is stopped by the licence: " + created);

        List<String> copied = run(() -> Host.op(list, "copy"));
        // copy passes iscopy with the selected row's id, while modify passes only the id and opens
        // in EDIT.
        assertTrue(has(copied, "show: idi_schema_config {\"iscopy\":true,\"billId\":60} status=ADDNEW"), copied.toString());
        List<String> modified = run(() -> Host.op(list, "modify"));
        assertTrue(has(modified, "show: idi_schema_config {\"billId\":60} status=EDIT"), modified.toString());

        // a second list cannot modify the locked schema and is offered to view it
        IFormView other = list();
        Host.select(other, "billlistap", 0);
        // modify from the first list holds the lock on row 60, so the second list gets
        // lockedConfirm, and Yes opens the row view-only.
        List<String> locked = run(() -> Host.op(other, "modify"));
        assertTrue(has(locked, "confirm: lockedConfirm"), locked.toString());
        List<String> viewed = run(() -> Host.confirm(other, MessageBoxResult.Yes));
        assertTrue(has(viewed, "show: idi_schema_config {\"billId\":60,\"onlyview\":true} status=EDIT"), viewed.toString());

        PermissionServiceHelper.deny("idi_schema_config", "4730fc9f000020ae");
        // After the deny, copy from the list ends in a permission error.
        List<String> denied = run(() -> Host.op(list, "copy"));
        assertTrue(has(denied, "error: 您没有业务对象“决策方案配置”操作“复制”的功能权限"), denied.toString());

        // batch release: the disabled NEWS-001 fails, CLBX-001 (2-待发布 over version 1) becomes version 2
        Host.select(list, "billlistap", 0, 1);
        List<String> released = run(() -> Host.item(list, "versionrelease"));
        assertTrue(has(released, "message: 成功1条，失败1条 | NEWS-001 新闻检查方案：请先重新启用方案后，再发布。"),
                released.toString());
        // The released row's maxversion rises to 2, and exactly one version row records
        // executeversion 2.
        assertEquals(2, Store.find("idi_schema", 61L).getInt("maxversion"));
        assertEquals(1, schemas("CLBX-001").stream().filter(r -> r.getInt("executeversion") == 2).count());

        List<String> exported = run(() -> Host.op(list, "exportlist"));
        // exportlist writes each schema's rule as an escaped JSON string inside the exported JSON.
        assertTrue(has(exported, "export: ") && exported.toString().contains("\"rule\":\"{\\\"analysisMode"), exported.toString());
        Host.op(list, "deleteresult");
        // deleteresult removes every stored result file row.
        assertTrue(Store.rows("idi_schemaresultfile").isEmpty());

        Host.select(list, "billlistap", 0);
        // Enabling row 60 shows the disclaimer first, and the row stays disabled until the
        // disclaimer's OK is clicked.
        List<String> enabling = run(() -> Host.op(list, "enable"));
        assertTrue(has(enabling, "show: idi_disclaimer"), enabling.toString());
        assertFalse(Store.find("idi_schema", 60L).getBoolean("enable"));
        Host.click(Host.current(), "btnok");
        assertTrue(Store.find("idi_schema", 60L).getBoolean("enable"));
    }

    @Test
    void saveRefusesMarksNotTotallingHundredAndDuplicateNumbers() {
        IFormView v = newSchema("S001");
        Host.select(v, "c_panel", 0);
        // Lowering the alarm item to 90 makes the total 90, so save is refused and no row is
        // stored.
        Host.set(v, "decisionremark", 90, 0);
        List<String> short90 = run(() -> Host.item(v, "btnsave"));
        assertTrue(short90.contains("tip: 检查项总分为90分，暂不满100分，请重新分配。"), short90.toString());
        assertTrue(schemas("S001").isEmpty());

        Host.set(v, "decisionremark", 100, 0);
        // Back at 100 the same form saves and stores one row.
        Host.item(v, "btnsave");
        assertEquals(1, schemas("S001").size());

        // A second schema with the same number builds fine, but its save hits the duplicate number
        // error, leaving one row.
        IFormView twin = newSchema("S001");
        List<String> duplicate = run(() -> Host.item(twin, "btnsave"));
        assertTrue(duplicate.contains("error: “方案编号”重复。"), duplicate.toString());
        assertEquals(1, schemas("S001").size());
    }

    @Test
    void releaseWritesAVersionRecordAndDeleteDraftGoesBackToIt() {
        IFormView v = newSchema("S001");
        Host.item(v, "btnsave");
        // Save, then enable through the confirm, before releasing.
        Host.confirm(v, MessageBoxResult.Yes);
        // Release copies the master into a version row whose masterid is the master pk and whose
        // rule_tag is identical, and sets maxversion and currentversion to 1.
        List<String> released = run(() -> Host.item(v, "versionrelease"));
        assertTrue(released.contains("success: 版本发布成功"), released.toString());
        DynamicObject schema = master("S001");
        assertEquals(1, schema.getInt("maxversion"));
        assertEquals("1", schema.getString("currentversion"));
        DynamicObject version = schemas("S001").stream().filter(r -> r.getLong("masterid") != 0).findFirst().orElseThrow();
        assertEquals(schema.getPkValue(), version.getLong("masterid"));
        assertEquals(schema.getString("rule_tag"), version.getString("rule_tag"));

        // With nothing changed since the release, a second release is refused with a tip.
        List<String> again = run(() -> Host.item(v, "versionrelease"));
        assertTrue(again.contains("tip: 方案没有变化，无需发布。"), again.toString());

        // an edit in the second category saved as a draft, then dropped back to version 1
        Host.select(v, "c_panel", 1);
        Host.set(v, "d_multiname", "供应商新闻（改）", 0);
        Host.item(v, "btnsave");
        assertEquals("2-待发布", master("S001").getString("currentversion"));
        // deletedraft asks first; OK puts back version 1's rule_tag and sets currentversion to 1.
        List<String> asked = run(() -> Host.item(v, "deletedraft"));
        assertTrue(has(asked, "confirm: ackdeletedraft 是否删除当前2-待发布版本并回退到1版本"), asked.toString());
        Host.confirm(v, MessageBoxResult.OK);
        assertEquals("1", master("S001").getString("currentversion"));
        assertEquals(version.getString("rule_tag"), master("S001").getString("rule_tag"));

        List<String> records = run(() -> Host.item(v, "versionrecord"));
        assertTrue(has(records, "show: idi_schemaversionlist"), records.toString());
    }

    @Test
    void releaseOfANeverSavedSchemaMakesVersionOneOnce() {
        IFormView v = newSchema("S002");
        // Releasing a schema that was never saved still stores a master at version 1; a repeat
        // release adds no second version row.
        List<String> released = run(() -> Host.item(v, "versionrelease"));
        assertTrue(released.contains("success: 版本发布成功"), released.toString());
        assertEquals(1, master("S002").getInt("maxversion"));
        List<String> again = run(() -> Host.item(v, "versionrelease"));
        assertTrue(again.contains("tip: 方案没有变化，无需发布。"), again.toString());
        assertEquals(1, schemas("S002").stream().filter(r -> r.getLong("masterid") != 0).count());
    }

    @Test
    void copyKeepsACategoryWithoutItemsAndNoScoreModeClearsItemsWithoutDetailConfig() {
        // Single quotes keep the literal readable and are swapped for double quotes before
        // loading. The rule is JSON-encoded once more so that rule_tag holds it as a string.
        String rule = "{'analysisMode': 'score', 'area': [{'pk': 'E1', 'localeTitle': {'zh_CN': '空分类'}}, {'pk': 'E2', "
                + "'localeTitle': {'zh_CN': '关联'}, 'decision': [{'pk': 'L1', 'name': '关联单据', 'mark': 60, 'enabled': true, "
                + "'matchType': 'LINKUP_BILL'}, {'pk': 'L2', 'name': '预警', 'mark': 40, 'enabled': true, 'matchType': 'ALARM'}]}]}";
        Store.load(new ByteArrayInputStream(("{'idi_schema': [{'id': 65, 'number': 'CP-001', 'name': '复制', 'sourceentitynumber': "
                + "'test_bill', 'analysis_mode': 'score', 'masterid': 0, 'rule_tag': " + IDIJSONUtils.toJsonString(rule.replace('\'', '"')) + "}]}")
                .replace('\'', '"').getBytes(StandardCharsets.UTF_8)));
        // Opening as a copy keeps the first category even though it has no decision list, with an
        // item count of 0.
        IFormView v = form(65L, "iscopy");
        assertEquals("空分类", v.getModel().getValue("c_name", 0).toString());
        assertEquals(0, v.getModel().getValue("decisioncount", 0));

        // Switching to noscore sets the mark of both items in the second category to 0, read from
        // that category's stored decision JSON.
        Host.set(v, "analysis_mode", "noscore", -1);
        List<Decision> other = IDIJSONUtils.jsonCastToList((String) v.getModel().getValue("c_decision_json", 1), Decision.class);
        assertEquals("0,0", other.get(0).getMark() + "," + other.get(1).getMark());
    }

    @Test
    void viewOnlyFormOfAnEnabledSchemaKeepsReleaseAndDeleteDraftHidden() {
        // For each button the last visibility effect must be false, since a later effect could
        // undo an earlier hide.
        List<String> opened = run(() -> form(61L, "onlyview"));
        for (String button : new String[]{"versionrelease", "deletedraft"}) {
            assertEquals("visible " + button + ": false", opened.stream().filter(e -> e.startsWith("visible " + button + ":"))
                    .reduce((a, b) -> b).orElseThrow(), opened.toString());
        }
    }

    @Test
    void selectedItemsMoveToTheCategoryChosenInTheMovePicker() {
        IFormView v = newSchema("S001");
        Host.select(v, "c_panel", 0);
        Host.select(v, "d_panel", 0);
        // c_id of row 1 is the second category's id, which the picker's area combo uses as its
        // value.
        String target = (String) v.getModel().getValue("c_id", 1);
        // The picker's area combo lists only the other category.
        List<String> shown = run(() -> Host.item(v, "d_btnmove"));
        assertTrue(shown.contains("control meta area: items [" + target + "=外部信息]"), shown.toString());
        IFormView picker = Host.current();
        Host.set(picker, "area", target, -1);
        List<String> moved = run(() -> Host.click(picker, "btnok"));
        assertTrue(moved.contains("success: 移动成功。"), moved.toString());
        // Moving the selected item empties the first category and brings the second to two items.
        assertEquals(0, v.getModel().getEntryRowCount("d_panel"));
        assertEquals(2, v.getModel().getValue("decisioncount", 1));
    }

    @Test
    void categoryStartConditionIsTypedInTheConditionEditorAndClearedWhenEmptied() {
        IFormView v = newSchema("S001");
        Host.select(v, "c_panel", 0);
        List<String> shown = run(() -> Host.click(v, "areastartcondition"));
        // The category editor is told to offer only head fields.
        assertTrue(shown.stream().anyMatch(e -> e.startsWith("show: idi_condition_edit") && e.contains("\"onlyheadfield\":\"true\"")),
                shown.toString());
        // The expression is typed straight into the editor, and the form shows it with the field
        // names translated.
        Host.set(Host.current(), "expression", "amount > 100 && remark == 'A'", -1);
        Host.click(Host.current(), "btnok");
        assertEquals("金额 > 100 && 备注 == 'A'", v.getModel().getValue("areastartcondition", 0));

        Host.click(v, "areastartcondition");
        // Reopening loads the stored expression back; saving it empty then clears both the JSON
        // and the text.
        assertEquals("amount > 100 && remark == 'A'", Host.current().getModel().getValue("expression"));
        Host.set(Host.current(), "expression", "", -1);
        Host.click(Host.current(), "btnok");
        assertEquals("", v.getModel().getValue("areastartconditionjson", 0));
        assertEquals("", v.getModel().getValue("areastartcondition", 0));
    }

    @Test
    void ruleRepoPickerIsRefusedByTheLicenceAndAPickedRepoBecomesAnAiAttachmentItem() {
        IFormView v = form(null, null);
        Host.set(v, "sourceentitynumber", "test_bill", -1);
        List<String> refused = run(() -> Host.item(v, "rulerepo"));
        // Without the check bypass, the rulerepo button only posts the licence message.
        assertEquals(List.of("message: 没有fgptas的许可。"), refused);

        // behind the check: the picker closes with rule repo 90 confirmed
        ListSelectedRowCollection picked = new ListSelectedRowCollection(List.of(new ListSelectedRow(90L)));
        // Calls the close callback the picker would trigger, with action id setRuleRepo and repo
        // 90 selected. The plugin then adds an AIATTACHMENT item named from stored data, whose
        // detail config holds two templates, the repo and three exception tips.
        Host.closedCallBack(v, new CloseCallBack(IDIAISchemaFormPlugin.class.getName(), "setRuleRepo"), picked);
        assertEquals("AIATTACHMENT", v.getModel().getValue("match_type", 0));
        assertEquals("差旅报销语料", v.getModel().getValue("d_multiname", 0).toString());
        AIAttachmentConfig config = IDIJSONUtils.cast((String) v.getModel().getValue("detailconfig_json", 0), AIAttachmentConfig.class);
        assertEquals("TPL-HOTEL,TPL-TAXI", config.getFgptasTemplate()[0].getNumber() + "," + config.getFgptasTemplate()[1].getNumber());
        assertEquals("RR-001", config.getRuleRepoList().get(0).getRuleRepo().getNumber());
        assertEquals(3, config.getExceptionTipList().size());
    }
}
