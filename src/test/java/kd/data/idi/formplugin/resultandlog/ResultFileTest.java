/*
 * Checks the stored result records, both as bos_list lists and as the record form, against the
 * records loaded from example/result-records.json before every test. The helpers open a list or a
 * record and read a column of shown rows. They also click a link after clearing effects, so that
 * only that click's effects come back. Each test asserts the forms, custom parameters and tips
 * those clicks produce, including branches chosen by task kind, item type, licence and permission.
 */
package kd.data.idi.formplugin.resultandlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.client.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Store;

/** The stored result records (example/result-records.json), their lists, links and the record form. */
class ResultFileTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Store.clear();
        // Permissions are reset in every setUp because attachmentPreProcessing denies one, and no
        // deny should reach the next test.
        PermissionServiceHelper.reset();
        Store.load("example/result-records.json");
    }

    private static IFormView list(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        return Host.open(p);
    }

    private static IFormView record(long pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("idi_schemaresultfile");
        p.setPkId(pk);
        return Host.open(p);
    }

    private static List<Object> column(IFormView list, String key) {
        // Values are read from the rows as shown; the pk column comes back as text, such as
        // "1001".
        return Host.billList(list).getShownRows().stream().map(r -> r.get(key)).collect(Collectors.toList());
    }

    /** The effects of a link click on the row. */
    private static List<String> link(IFormView list, String field, int row) {
        // Effects are cleared first, so the list returned holds only this click's effects.
        Host.clearEffects();
        Host.link(list, field, row);
        return Host.effects();
    }

    private static void set(String entity, long pk, String field, Object value) {
        // Store.find must find the row, or the set throws; the changed row is saved back for the
        // next read.
        DynamicObject row = Store.find(entity, pk);
        row.set(field, value);
        Store.save(row);
    }

    @Test
    void resultListsShowRecordsAndLinksOpenApprovalSchemaAndItemConfig() {
        IFormView files = list("idi_schemaresultfile");
        // Rows 0–2 carry node names, the third being the shared-service label, and rows 3–4 are
        // blank.
        assertEquals(List.of("部门经理审批", "财务审核", "共享审批", "", ""), column(files, "worknodename"));
        assertEquals("1001", column(files, "pk").get(0));
        assertTrue(link(files, "billno", 0).get(0).startsWith("show: wf_approvalpage {\"taskId\":3001"));
        // The approval page opened by the link is closed, so the list is the current form again.
        Host.close(Host.current());
        assertTrue(link(files, "schema_name", 0).get(0).startsWith("show: idi_schema_config {\"billId\":21,\"onlyview\":true"));

        IFormView items = list("idi_itemresultfile");
        // Item row 2 opens its keyword config in VIEW with the detail config passed as a JSON
        // string.
        assertEquals("show: idi_keyword_config {\"is_enable\":false,\"detailConfig\":\"{\\\"startCondition\\\":null}\","
                + "\"entitynumber\":\"test_bill\"} status=VIEW", link(items, "item", 2).get(0));
    }

    @Test
    void nodeNamesAndVersionColumn() {
        // a version below 0 is blank; the shared-service label wins over a workflow node
        assertEquals(1, column(list("idi_schemaresultfile"), "schema.executeversion").get(0));
        // Host.current() is the list just opened; its row 1 has a version below 0 and so shows
        // null.
        assertEquals(null, column(Host.current(), "schema.executeversion").get(1));
        IFormView form = record(1003);
        assertEquals("共享审批", form.getModel().getValue("worknodename"));
        // Filling the node name on load must not mark record 1003 as changed.
        assertFalse(form.getModel().getDataChanged());
        assertEquals("部门经理审批", record(1001).getModel().getValue("worknodename"));
    }

    @Test
    void approvalLinkBranches() {
        IFormView files = list("idi_schemaresultfile");
        // the shared-service task comes first: its approve page, with the bind form of the task bill's child
        String approve = link(files, "billno", 2).get(0);
        // Row 2 is a shared-service task, so it opens task_approve with bind form test_bill and
        // the sscid of the task's bill.
        assertTrue(approve.startsWith("show: task_approve {\"taskid\":4001,\"tasktypeid\":70,\"billtypeid\":50,"), approve);
        assertTrue(approve.contains("\"bindform\":\"test_bill\"") && approve.contains("\"sscid\":\"9\""), approve);
        Host.close(Host.current());
        assertEquals(List.of("tip: 不支持查看异构系统单据"), link(files, "billno", 3));
        assertEquals(List.of("tip: 当前这条数据可能已经变更，请刷新后再查看。"), link(files, "billno", 4));
        // a task in neither the tasks nor their history
        Store.delete("task_task", 4001L);
        // After task 4001 is deleted from the tasks, the same link falls back to the "task data
        // missing" tip.
        assertEquals(List.of("tip: 任务数据不存在，可能已被删除。"), link(files, "billno", 2));
    }

    @Test
    void recordFormEmbedsItsItemsAndShowsDetail() {
        IFormView form = record(1001);
        // The record form embeds an item list whose page id it caches under listPageId.
        ListView items = (ListView) Host.page(form.getService(IPageCache.class).get("listPageId"));
        assertEquals(5, items.getBillList().getRows().size());
        // a refresh of the record re-reads its embedded items
        set("idi_itemresultfile", 5006, "schemaresultfileid", 1001L);
        Host.item(form, "refresh");
        assertEquals(6, items.getBillList().getRows().size());
        Host.clearEffects();
        Host.item(form, "showdetail");
        assertEquals("show: idi_checknopass_detail {\"nodeType\":\"IDIAutoSmartApprove\",\"taskId\":\"3001\"} status=ADDNEW",
                Host.effects().get(0));
        Host.close(Host.current());
        Host.clearEffects();
        // The record's own billno and schema fields open the same approval and schema forms as the
        // list links.
        Host.click(form, "billno");
        assertTrue(Host.effects().get(0).startsWith("show: wf_approvalpage"));
        Host.close(Host.current());
        Host.clearEffects();
        Host.click(form, "schema");
        assertTrue(Host.effects().get(0).startsWith("show: idi_schema_config {\"billId\":21"));
        Host.clearEffects();
        Host.item(form, "attachmentpre");
        assertEquals(List.of("show: fgptas_modal_pre_new {} pkId=8001 status=VIEW"), Host.effects());
    }

    @Test
    void itemLinksAndColumns() {
        IFormView items = list("idi_itemresultfile");
        // Only row 1 carries a trace id and only row 2 has exception text to view.
        assertEquals(List.of("", "T-1", "", "", "", ""), column(items, "traceid"));
        assertEquals(List.of("", "", "【查看】", "", "", ""), column(items, "exceptionmsg"));
        assertEquals("已核实", column(items, "adjustreson").get(0));
        // rule type: the rule form with the show-without flag as text; extension type: no detail config
        String rule = link(items, "item", 3).get(0);
        // For a rule-type item, the show-without flag is passed as the text "true", not a boolean.
        assertTrue(rule.startsWith("show: idi_condition_config") && rule.contains("\"isShowWithoutLUB_config\":\"true\""), rule);
        Host.close(Host.current());
        assertEquals(List.of("tip: 该检查项类型不支持详情配置。"), link(items, "item", 4));
        // the AI attachment item stays behind its licence
        assertFalse(link(items, "item", 1).stream().anyMatch(l -> l.startsWith("show:")));
        assertEquals("show: ide_largertextedit {\"lock\":true,\"largeTextValue\":\"关键词库不存在：KW-01\"} status=ADDNEW",
                link(items, "exceptionmsg", 2).get(0));
        Host.close(Host.current());
        // Row 1's trace id opens the AI decision record 7001 in VIEW, while row 5 has no AI result
        // and only gets a tip.
        assertTrue(link(items, "traceid", 1).get(0).startsWith("show: fgptas_decision {} pkId=7001 status=VIEW"));
        Host.close(Host.current());
        assertEquals(List.of("tip: 无相关AI附件检查项结果"), link(items, "traceid", 5));
    }

    @Test
    void attachmentPreProcessing() {
        IFormView files = list("idi_schemaresultfile");
        // Effects are not cleared between these three clicks. The list gets, in order: a tip with
        // no row selected, a tip for row 1, which has no pre-processing record, and the form for
        // row 0's record 8001.
        Host.item(files, "attachmentpre");
        Host.select(files, "billlistap", 1);
        Host.item(files, "attachmentpre");
        Host.select(files, "billlistap", 0);
        Host.item(files, "attachmentpre");
        assertEquals(List.of("tip: 请先选择数据", "tip: 无相关附件预处理信息",
                "show: fgptas_modal_pre_new {} pkId=8001 status=VIEW"), Host.effects());
        Host.close(Host.current());
        Host.clearEffects();
        // With query permission on the pre-processing form denied, the click reports an error and
        // opens nothing.
        PermissionServiceHelper.deny("fgptas_modal_pre_new", "47150e89000000ac");
        Host.item(files, "attachmentpre");
        assertEquals(List.of("error: 无“多模态预处理结果（新）”的“查询”权限，请联系管理员。"), Host.effects());
    }
}
