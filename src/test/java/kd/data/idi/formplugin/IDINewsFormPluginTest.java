/*
 * Exercises the news and business-information dialog with the Host stub and the alarm test's open
 * helper: fields are set, OK is clicked, and the JSON handed back to the parent is read from the
 * recorded effects. The tests cover how the field and count combos are filled, how a saved config
 * round-trips unchanged, which selections OK refuses, and how an enabled item waits for the
 * disclaimer. The disclaimer test depends on an idi_param_config row loaded into Store.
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
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.stub.Store;

/** The news / business-information config (idi_news_config) on the source bill test_bill. */
class IDINewsFormPluginTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Store.clear();
    }

    private static IFormView open(Object... params) {
        return IDIAlarmFormPluginTest.open("idi_news_config", params);
    }

    private static String returned() {
        // Only return effects whose payload starts with "{" count, so a returned non-object value
        // is ignored; substring(8) removes "return: ".
        return Host.effects().stream().filter(l -> l.startsWith("return: {")).map(l -> l.substring(8)).findFirst().orElse(null);
    }

    private static List<String> values(IFormView view, String key) {
        // Lists a combo's item values in the order the plugin added them.
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void listFieldOfTextFieldsAndConfigReturned() {
        // is_enable false keeps the disclaimer out of the flow, so OK returns directly.
        IFormView view = open("entitynumber", "test_bill", "is_enable", Boolean.FALSE);
        assertEquals(List.of("number", "billno", "org.number", "org.name", "creator.number", "creator.name", "remark",
                "entryentity.material", "payentry.payee"), values(view, "list_field"), "text fields only, entry fields qualified");
        assertEquals(List.of("1", "2", "3"), values(view, "newscount"));
        Host.set(view, "list_field", "org.name", -1);
        Host.set(view, "news", true, -1);
        Host.set(view, "newsurl", "https://news.example.com", -1);
        Host.set(view, "newscount", "2", -1);
        Host.click(view, "btnok");
        // The returned JSON keeps the key filedName as it stands. businessCatalogs is null when no
        // business info is checked, and newsType lists only checked types.
        assertEquals("{\"entityNumber\":\"test_bill\",\"filedName\":\"org.name\",\"newsType\":[{\"newsType\":\"news\","
                + "\"url\":\"https://news.example.com\",\"newsCount\":\"2\"}],\"businessCatalogs\":null}", returned());
        assertTrue(Host.effects().contains("close: idi_news_config"));
    }

    @Test
    void savedConfigIsRestoredAndReturnedUnchanged() {
        // The two newsType entries restore each type's url and the news count. The
        // businessCatalogs names map back to checkboxes, so the listed penalty item is checked and
        // the unlisted branch is not.
        String saved = "{\"entityNumber\":\"test_bill\",\"filedName\":\"entryentity.material\",\"newsType\":["
                + "{\"newsType\":\"news\",\"url\":\"https://n\",\"newsCount\":\"3\"},"
                + "{\"newsType\":\"businfo\",\"url\":\"https://b\",\"newsCount\":null}],\"businessCatalogs\":[\"股东信息\",\"行政处罚\"]}";
        IFormView view = open("entitynumber", "test_bill", "is_enable", Boolean.FALSE, "detailConfig", saved);
        assertEquals("entryentity.material", view.getModel().getValue("list_field"));
        assertEquals("3", view.getModel().getValue("newscount"));
        assertEquals("https://b", view.getModel().getValue("businfourl"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("penalty"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("branch"));
        Host.click(view, "btnok");
        // OK with no edits must return the exact saved string, which pins key order and the null
        // newsCount.
        assertEquals(saved, returned());
    }

    @Test
    void okIsRefusedByTheChecks() {
        // The checks run in order: no type chosen, business info without a catalog, then more than
        // five catalogs. Six are checked here, so unchecking penalty lets OK pass with the five
        // listed in checkbox order.
        IFormView view = open("entitynumber", "test_bill", "is_enable", Boolean.FALSE);
        Host.click(view, "btnok");
        assertTrue(Host.effects().contains("error: 请选择“资讯类型”。"));
        Host.set(view, "businfo", true, -1);
        Host.click(view, "btnok");
        assertTrue(Host.effects().contains("tip: 请选择“工商信息类型”。"));
        for (String f : new String[] {"shareholder", "keyperson", "changerecord", "investment", "branch", "penalty"}) {
            Host.set(view, f, true, -1);
        }
        Host.click(view, "btnok");
        assertTrue(Host.effects().contains("tip: “展示工商信息”最多勾选5项。"));
        assertEquals(null, returned());
        Host.set(view, "penalty", false, -1);
        Host.click(view, "btnok");
        assertTrue(returned().contains("\"businessCatalogs\":[\"股东信息\",\"主要人员\",\"变更记录\",\"对外投资\",\"分支机构\"]"));
    }

    @Test
    void anEnabledItemNeedsTheDisclaimerAccepted() {
        // The stored parameter row marks the disclaimer as not accepted, so OK on an enabled news
        // item must show idi_disclaimer first.
        Store.load(new ByteArrayInputStream(("{\"idi_param_config\": [{\"id\": 1330244124133102592, \"param_key\": \"Data_Disclaimer_V01\","
                + " \"param_val\": \"false\", \"param_muldesc\": \"免责声明正文\"}]}").getBytes(StandardCharsets.UTF_8)));
        IFormView view = open("entitynumber", "test_bill", "is_enable", Boolean.TRUE);
        Host.set(view, "news", true, -1);
        Host.click(view, "btnok");
        assertTrue(Host.effects().stream().anyMatch(l -> l.startsWith("show: idi_disclaimer")));
        // Closing the disclaimer without returning data counts as refusal: a tip is shown and the
        // dialog stays open.
        Host.close(Host.current());
        assertTrue(Host.effects().contains("tip: 未接受免责声明，不允许保存新闻类检查项。"));
        assertFalse(Host.effects().contains("close: idi_news_config"));
        Host.click(view, "btnok");
        // Returning "true" from the disclaimer lets the same OK go on to return the config and
        // close.
        Host.returnData(Host.current(), "true");
        assertTrue(returned().contains("\"newsType\":\"news\""));
        assertTrue(Host.effects().contains("close: idi_news_config"));
    }
}
