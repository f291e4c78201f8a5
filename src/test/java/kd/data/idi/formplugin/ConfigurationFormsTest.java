/*
 * Drives the configuration forms end to end through the test host. Each test opens a form or list,
 * sets values, fires operations or clicks, and checks the host's recorded effect strings and the
 * rows in Store. setUp resets host and store before every test. It also seeds idi_param_config
 * with the disclaimer row, set to "false", and three other parameters, so every test starts with
 * the disclaimer unaccepted. Helpers open a form or bill, open a list standalone or from a parent,
 * read a shown list column and match effect prefixes.
 */
package kd.data.idi.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.client.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.util.IDIDisclaimerUtil;
import kd.data.idi.util.IDIEncryptUtils;

/** The configuration forms (AI audit record, API config, disclaimer, keyword library, parameter list, version list,
 * template list) through their plug-ins, as the host runs them. */
class ConfigurationFormsTest {

    /**
     * Must equal the id IDIDisclaimerUtil looks up, so the seeded row is the one that
     * disclaimerStatus reads and acceptDisclaimer saves.
     */
    private static final long DISCLAIMER = 1330244124133102592L;

    @BeforeEach
    void setUp() {
        Host.reset();
        Store.clear();
        // Seeds ids DISCLAIMER, 2, 3 and 4 in this order; the param-list test relies on the
        // disclaimer showing as row 0 and news_url as row 1 once botp_interface is hidden.
        load("{'idi_param_config': ["
                + "{'id': " + DISCLAIMER + ", 'param_key': 'Data_Disclaimer_V01', 'param_val': 'false', 'param_desc': '免责', 'param_muldesc': '免责声明正文'},"
                + "{'id': 2, 'param_key': 'news_url', 'param_desc': '新闻地址'},"
                + "{'id': 3, 'param_key': 'botp_interface', 'param_desc': '接口'},"
                + "{'id': 4, 'param_key': 'lcAppMarketUrl', 'param_val': 'https://market.example.com/lc', 'param_desc': '订购地址'}]}");
    }

    private static void load(String json) {
        // Fixtures use single quotes, and every one becomes a double quote before parsing, so
        // nested JSON written as \' turns into an escaped quote inside its string value.
        Store.load(new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8)));
    }

    private static IFormView open(String formId, Object pkId, String... params) {
        // A pk id opens an existing bill through BillShowParameter; null opens a new, unsaved
        // form.
        FormShowParameter p = pkId == null ? new FormShowParameter() : new BillShowParameter();
        if (pkId != null) {
            ((BillShowParameter) p).setPkId(pkId);
        }
        p.setFormId(formId);
        // params alternate name and value, so they must come in pairs or the loop indexes past the
        // end.
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam(params[i], params[i + 1]);
        }
        return Host.open(p);
    }

    private static IFormView list(String entity, IFormView parent) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        // Without a parent the list opens on its own; with one it opens through the parent's
        // showForm, and Host.current() returns the newly shown view.
        if (parent == null) {
            return Host.open(p);
        }
        parent.showForm(p);
        return Host.current();
    }

    private static List<Object> column(IFormView view, String field) {
        // Reads only the rows the list actually shows, so rows the plug-in filters out never
        // appear.
        return Host.billList(view).getShownRows().stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    private static boolean effect(String prefix) {
        // Prefix match, for effects whose tail text varies or is long.
        return Host.effects().stream().anyMatch(e -> e.startsWith(prefix));
    }

    @Test
    void newAuditRecordGetsNumberAndCreateOrg() {
        IFormView v = open("idi_aiaudit_custom", null, "useorgId", "100001");
        // Generated numbers have 16 characters; createOrg comes from the useorgId parameter, or is
        // 100000 when none is passed.
        assertEquals(16, v.getModel().getValue("number").toString().length());
        assertEquals(100001L, ((DynamicObject) v.getModel().getValue("createOrg")).getPkValue());
        v = open("idi_aiaudit_custom", null);
        assertEquals(100000L, ((DynamicObject) v.getModel().getValue("createOrg")).getPkValue());
    }

    @Test
    void apiSecretIsEncryptedOnSaveAndDecryptedOnLoad() {
        load("{'idi_api_config': [{'id': 21, 'number': 'X', 'clientsecret': 'plain-1'}]}");
        // A plain clientsecret already in the store shows in the list's clientsecret_encryted
        // column as its plain text.
        assertEquals(List.of("plain-1"), column(list("idi_api_config", null), "clientsecret_encryted"));

        // a new KDGJ config gets its mobile row and is saved twice
        IFormView v = open("idi_api_config", null);
        Host.set(v, "number", "KDGJ", -1);
        Host.set(v, "url", "https://b.kuaidi100.com", -1);
        Host.set(v, "clientsecret_encryted", "plain-2", -1);
        Host.op(v, "newentry");
        Host.set(v, "paramname", "mobile", 0);
        Host.set(v, "paramtype", "13800138000", 0);
        Host.op(v, "save");
        // Saving a second time checks that an already encrypted secret is not encrypted again: the
        // stored value still decrypts to the plain text in one step.
        Host.op(v, "save");
        Object pk = v.getModel().getDataEntity().getPkValue();
        String stored = Store.find("idi_api_config", pk).getString("clientsecret_encryted");
        assertNotEquals("plain-2", stored);
        assertEquals("plain-2", IDIEncryptUtils.aesDecrypt(stored, IDIEncryptUtils.getKey()));
        // Reopening the saved bill shows the decrypted secret in the field.
        assertEquals("plain-2", open("idi_api_config", pk).getModel().getValue("clientsecret_encryted"));
    }

    @Test
    void apiConfigWhoseSecretCannotBeDecryptedIsRefusedWithTheCodesMessage() {
        load("{'idi_api_config': [{'id': 22, 'number': 'X', 'clientsecret_encryted': 'not-cipher-text'}]}");
        // "not-cipher-text" is not valid Base64, so aesDecrypt raises its decryption-failure
        // exception, and that exception escapes the open.
        KDBizException e = assertThrows(KDBizException.class, () -> open("idi_api_config", 22L));
        assertTrue(e.getMessage().startsWith("解密失败："), e.getMessage());
    }

    @Test
    void apiConfigSaveChecksUrlRowsAndMobile() {
        load("{'idi_api_config': [{'id': 21, 'number': 'KDGJ', 'url': 'https://b.kuaidi100.com/x', 'clientsecret_encryted': '',"
                + " 'paramentryentity': [{'paramname': 'mobile', 'paramtype': '12345'}, {'paramdesc': 'note'}]}]}");
        IFormView v = open("idi_api_config", 21L);
        // The URL carrying an extra path is refused first.
        Host.op(v, "save");
        assertTrue(Host.effects().contains("tip: API配置中的URL配置错误，请修改配置。"));

        Host.set(v, "url", "https://b.kuaidi100.com", -1);
        Host.clearEffects();
        Host.op(v, "save");
        // With the URL fixed, row 2 (only a description) is flagged as incomplete, and 12345 is
        // flagged as not a mobile number.
        assertTrue(Host.effects().contains("tip: 请填写“参数信息”第2行:“参数名”和“参数值”。"));
        assertTrue(Host.effects().contains("tip: 检查API配置中参数名是否为“mobile”，参数值是否为注册手机号。"));
        // Neither save went through, so the store keeps the original url.
        assertEquals("https://b.kuaidi100.com/x", Store.find("idi_api_config", 21L).getString("url"));
    }

    @Test
    void disclaimerShowsTextRecordsAcceptanceAndReturnsTrue() {
        // The seeded param_val is "false", so the status starts unaccepted.
        assertFalse(IDIDisclaimerUtil.disclaimerStatus());
        IFormView v = open("idi_disclaimer", null);
        assertTrue(Host.effects().contains("control data labelap: 免责声明正文"));
        // OK records the acceptance and returns "true" to the caller, as the callback of
        // showDisclaimer expects.
        Host.click(v, "btnok");
        assertTrue(Host.effects().contains("return: true"));
        assertTrue(IDIDisclaimerUtil.disclaimerStatus());
    }

    @Test
    void keywordSaveRemovesDuplicatesAfterConfirmation() {
        IFormView v = open("idi_keywordlibrary", null);
        // '-' is the delimiter here; a and b repeat in keyword, and x repeats in whitelist.
        Host.set(v, "keyword", "a-b-a-b-c", -1);
        Host.set(v, "whitelist", "x-x", -1);
        Host.op(v, "save");
        assertTrue(Host.effects().stream().anyMatch(e -> e.startsWith("confirm: dedup_confirm")
                && e.contains("【敏感词重复项】：a、b") && e.contains("【白名单重复项】：x")));
        // Nothing is saved while the dedup confirmation is open.
        assertTrue(Store.rows("idi_keywordlibrary").isEmpty());
        // Yes keeps the first occurrences, so a-b-a-b-c becomes a-b-c and x-x becomes x, and then
        // saves.
        Host.confirm(v, MessageBoxResult.Yes);
        DynamicObject saved = Store.rows("idi_keywordlibrary").get(0);
        assertEquals("a-b-c", saved.getString("keyword"));
        assertEquals("x", saved.getString("whitelist"));
    }

    @Test
    void keywordSaveRefusesEmptyListsAndPresetLibraryIsReadOnly() {
        IFormView v = open("idi_keywordlibrary", null);
        // Only spaces and delimiters count as no entries, so the keyword check fails; the
        // whitelist "--" fails the same way next.
        Host.set(v, "keyword", " - -", -1);
        Host.op(v, "save");
        assertTrue(effect("tip: 敏感词内容不允许为空"));
        Host.set(v, "keyword", "a", -1);
        Host.set(v, "whitelist", "--", -1);
        Host.op(v, "save");
        assertTrue(effect("tip: 白名单内容不允许为空"));
        assertTrue(Store.rows("idi_keywordlibrary").isEmpty());

        load("{'idi_keywordlibrary': [{'id': 31, 'keyword': 'a', 'ispreset': true, 'desc': '说明'}]}");
        Host.clearEffects();
        v = open("idi_keywordlibrary", 31L);
        // A preset library disables saving; its desc value moves into localedesc, and desc itself
        // reads empty.
        assertTrue(Host.effects().contains("enable bar_save: false"));
        assertEquals("说明", v.getModel().getValue("localedesc").toString());
        assertEquals("", v.getModel().getValue("desc"));
    }

    @Test
    void paramListRefusesBatchAndDisclaimerModifyAndDeleteEvictsCache() {
        IFormView v = list("idi_param_config", null);
        // The botp_interface parameter is hidden from the list.
        assertFalse(column(v, "param_key").contains("botp_interface"));
        assertEquals("新闻地址", String.valueOf(column(v, "param_muldesc").get(1)));
        // Selecting two rows refuses modify; selecting row 0, the disclaimer row, refuses it as
        // well.
        Host.select(v, "billlistap", 0, 1);
        Host.item(v, "modify");
        assertTrue(Host.effects().contains("tip: 不支持批量修改，请重新选择数据。"));
        Host.select(v, "billlistap", 0);
        Host.clearEffects();
        Host.item(v, "modify");
        assertTrue(Host.effects().contains("tip: 不允许修改数据安全免责声明相关的系统参数。"));

        // Deleting news_url must evict its cached value as well as remove its row.
        CacheManager.put("param", "news_url", "cached");
        Host.select(v, "billlistap", 1);
        Host.item(v, "delete");
        assertNull(CacheManager.get("param", "news_url"));
        assertNull(Store.find("idi_param_config", 2L));
    }

    @Test
    void paramListHidesMoreUnderXkEdition() {
        load("{'idi_param_config': [{'id': 5, 'param_key': 'decision_numb_all'}]}");
        // The idi.edition system property switches on the XK edition for this list; clearing it in
        // finally keeps other tests on the default edition.
        System.setProperty("idi.edition", "XK");
        try {
            // Under XK, all four seeded rows of setUp are hidden and only decision_numb_all
            // remains.
            assertEquals(List.of("decision_numb_all"), column(list("idi_param_config", null), "param_key"));
        } finally {
            System.clearProperty("idi.edition");
        }
    }

    @Test
    void versionListShowsVersionsNewestFirstAndOpensOneReadOnly() {
        // Ids 42 and 43 are versions of 41, while 44 belongs to another master, so the filter
        // masterid = 41 yields two rows.
        load("{'idi_schema': [{'id': 41, 'number': 'S1', 'masterid': 0, 'executeversion': 0},"
                + "{'id': 42, 'number': 'S1', 'masterid': 41, 'executeversion': 1},"
                + "{'id': 43, 'number': 'S1', 'masterid': 41, 'executeversion': 2},"
                + "{'id': 44, 'number': 'S2', 'masterid': 40, 'executeversion': 1}]}");
        // Any open form can serve as the parent of the version list.
        IFormView parent = open("idi_disclaimer", null);
        IDISchemaVersionList.openVersionList(parent, new QFilter("masterid", "=", 41L));
        IFormView v = Host.current();
        // Newest version first: executeversion 2 (id 43) comes before 1 (id 42).
        assertEquals(List.of(43L, 42L), Host.billList(v).getRows().stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList()));
        Host.clearEffects();
        // Clicking number on row 1 opens id 42 read-only, with the version shown.
        Host.link(v, "number", 1);
        assertTrue(effect("show: idi_schema_config {\"billId\":42,\"onlyview\":true,\"showVersion\":true} status=VIEW"));
    }

    @Test
    void templateChoiceChecksSigningConfigAndOffersAppMarket() {
        load("{'idi_lctemplate': [{'id': 51, 'number': 'T1', 'lctemplatepic': '/pic/a.png'}, {'id': 52, 'number': 'T2'}]}");
        FormShowParameter attachment = new FormShowParameter();
        attachment.setFormId("idi_checkattachment");
        IFormView v = list("idi_lctemplate", Host.open(attachment));
        // A relative picture path is shown as a full http(s) URL; a row without a path shows
        // empty.
        assertTrue(String.valueOf(column(v, "lctemplatepic").get(0)).matches("https?://.+/pic/a.png"));
        assertEquals("", String.valueOf(column(v, "lctemplatepic").get(1)));
        Host.select(v, "billlistap", 0);
        Host.click(v, "btnok");
        Host.close(v);
        // No signing config exists, so closing asks whether to visit the app market, and Yes opens
        // the URL seeded as lcAppMarketUrl.
        assertTrue(effect("confirm: visitAppMarket 如需使用令才科技模板"));
        Host.confirm(v, MessageBoxResult.Yes);
        assertTrue(Host.effects().contains("url: https://market.example.com/lc"));
    }

    @Test
    void templateChoiceWithCompleteSigningConfigClosesAtOnce() {
        // A signing config whose client id, secret, projectCode and fileSecret have lengths 29,
        // 32, 29 and 32 counts as complete, so closing shows no confirm.
        load("{'idi_api_config': [{'id': 22, 'number': 'lincai_sign', 'clientid': '" + "c".repeat(29) + "', 'clientsecret': '"
                + "s".repeat(32) + "', 'paramentryentity': [{'paramname': 'projectCode', 'paramtype': '" + "p".repeat(29)
                + "'}, {'paramname': 'fileSecret', 'paramtype': '" + "f".repeat(32) + "'}]}],"
                + " 'idi_lctemplate': [{'id': 51, 'number': 'T1'}]}");
        FormShowParameter attachment = new FormShowParameter();
        attachment.setFormId("idi_checkattachment");
        IFormView v = list("idi_lctemplate", Host.open(attachment));
        Host.select(v, "billlistap", 0);
        Host.click(v, "btnok");
        Host.close(v);
        assertFalse(effect("confirm:"));
        assertTrue(effect("close: "));
    }

    @Test
    void enablingSchemaWithEnabledNewsItemAsksForDisclaimerFirst() {
        // The rule JSON holds one enabled NEWS decision, so isNewsAndEnabled is true for this
        // schema.
        load("{'idi_schema': [{'id': 61, 'number': 'N1', 'rule_tag': '{\\'area\\':[{\\'decision\\':[{\\'matchType\\':\\'NEWS\\',\\'enabled\\':true}]}]}'}]}");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("idi_schema");
        IFormView v = Host.openBehindCheck(p);
        Host.select(v, "billlistap", 0);
        Host.item(v, "enable");
        assertTrue(effect("show: idi_disclaimer"));
        // Enabling waits for the disclaimer: the schema stays disabled until OK is clicked on the
        // disclaimer view, and then the enable completes.
        assertFalse(Store.find("idi_schema", 61L).getBoolean("enable"));
        Host.click(Host.current(), "btnok");
        assertTrue(Store.find("idi_schema", 61L).getBoolean("enable"));
    }
}
