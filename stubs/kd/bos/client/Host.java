// Stand-in of the host platform: the host API that opens forms and plays the user's actions; it records every effect.
package kd.bos.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Host {
    private static final List<String> STANDARD_OPERATIONS = Arrays.asList("save", "delete", "submit", "audit", "unaudit",
            "enable", "disable", "new", "copy", "modify", "view", "refresh", "close");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final List<String> EFFECTS = new ArrayList<>();
    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static final Map<String, JsonNode> META = new HashMap<>();

    private Host() {
    }

    public static void effect(String line) {
        EFFECTS.add(line.replace("\r\n", "\\n").replace("\n", "\\n"));
    }

    public static List<String> effects() {
        return new ArrayList<>(EFFECTS);
    }

    public static void clearEffects() {
        EFFECTS.clear();
    }

    /** Forgets open pages, locks and effects. */
    public static void reset() {
        EFFECTS.clear();
        PAGES.clear();
        MutexHelper.clear();
    }

    /** Opens a root form or list the platform's way; null when preOpenForm cancelled it. */
    public static IFormView open(FormShowParameter p) {
        return openChild(p, null);
    }

    /** Opens a form or list, running every event after preOpenForm (behind a licence check). */
    public static IFormView openBehindCheck(FormShowParameter p) {
        return openBehindCheck(p, null);
    }

    /** The same, as a child of the parent (null: a root form). */
    public static IFormView openBehindCheck(FormShowParameter p, IFormView parent) {
        FormView v = create(p, (FormView) parent);
        v.openAfterPreOpen();
        return v;
    }

    /** Opens a child of the parent (a list when the parameter names an entity with metadata, else the form or a blank one). */
    public static FormView openChild(FormShowParameter p, FormView parent) {
        FormView v = create(p, parent);
        return v.open() ? v : null;
    }

    private static FormView create(FormShowParameter p, FormView parent) {
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                && EntityMetadataCache.exists(((ListShowParameter) p).getBillFormId())) {
            return new ListView((ListShowParameter) p, parent);
        }
        return new FormView(p, parent);
    }

    public static void register(FormView view) {
        PAGES.put(view.getPageId(), view);
    }

    /** The open page of the id, or null. */
    public static FormView page(String pageId) {
        FormView v = PAGES.get(pageId);
        return v == null || v.isClosed() ? null : v;
    }

    /** The current form: the last opened, not closed and not embedded in another. */
    public static FormView current() {
        FormView current = null;
        for (FormView v : PAGES.values()) {
            if (!v.isClosed() && !v.isEmbedded()) {
                current = v;
            }
        }
        return current;
    }

    /** A click: a base-data field shows its referenced row, a filter grid its F7, a list filter path its lookup; else beforeClick and click. */
    public static void click(IFormView view, String key) {
        if (view instanceof ListView && key.contains(".")) {
            ((ListView) view).filterF7(key);
            return;
        }
        Control c = view.getControl(key);
        if (c instanceof BasedataEdit) {
            Object v = view.getModel().getValue(key);
            Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            IDataEntityProperty p = EntityMetadataCache.getDataEntityType(view.getEntityId()).getAllFields().get(key);
            if (pk != null && ((BasedataEdit) c).beforeViewDetail(pk) && p instanceof BasedataProp) {
                BillShowParameter b = new BillShowParameter();
                b.setFormId(((BasedataProp) p).getRef());
                b.setPkId(pk);
                b.setStatus(OperationStatus.VIEW);
                view.showForm(b);
            }
            return;
        }
        if (c instanceof FilterGrid) {
            ((FilterGrid) c).f7Click();
            return;
        }
        BeforeClickEvent be = new BeforeClickEvent(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.beforeClick(be);
        }
        if (be.isCancel()) {
            return;
        }
        EventObject e = new EventObject(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(e);
        }
        if (view instanceof ListView) {
            ((ListView) view).afterClick(key);
        }
    }

    /** A toolbar item: beforeItemClick and itemClick to its listeners (a list's plug-ins always), then its operation if it is one
     * (the metadata's "items": {"itemKey": "opKey"} names it, else the item key itself). */
    public static void item(IFormView view, String key) {
        FormView v = (FormView) view;
        List<ItemClickListener> listeners = new ArrayList<>();
        Object source = v;
        for (Control c : v.getControls()) {
            for (ItemClickListener l : c.getItemClickListeners()) {
                if (!listeners.contains(l)) {
                    listeners.add(l);
                    source = c;
                }
            }
        }
        if (v instanceof ListView) {
            for (AbstractFormPlugin p : v.getPlugins()) {
                if (!listeners.contains(p)) {
                    listeners.add(p);
                }
            }
        }
        BeforeItemClickEvent be = new BeforeItemClickEvent(source, key);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(be);
        }
        if (be.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(source, key);
        for (ItemClickListener l : listeners) {
            l.itemClick(e);
        }
        String op = section(view.getEntityId(), "items").getOrDefault(key, key);
        if (STANDARD_OPERATIONS.contains(op) || operations(view.getEntityId()).containsKey(op)) {
            view.invokeOperation(op);
        }
    }

    public static void op(IFormView view, String operateKey) {
        view.invokeOperation(operateKey);
    }

    /** Sets a field (row -1: the head, or the focused entry row) firing propertyChanged; a filter grid takes a condition's JSON. */
    public static void set(IFormView view, String field, Object value, int row) {
        if ("FilterGrid".equals(EntityMetadataCache.getDataEntityType(view.getEntityId()).getControls().get(field))) {
            FilterGrid grid = view.getControl(field);
            try {
                grid.SetValue(JSON.readValue(String.valueOf(value), FilterCondition.class));
            } catch (IOException e) {
                throw new IllegalArgumentException("bad filter condition: " + value, e);
            }
        } else if (row < 0) {
            view.getModel().setValue(field, value);
        } else {
            view.getModel().setValue(field, value, row);
        }
    }

    /** Selects rows of an entry grid or of the list. */
    public static void select(IFormView view, String control, int... rows) {
        Control c = view.getControl(control);
        if (c instanceof EntryGrid) {
            ((EntryGrid) c).select(rows);
        } else if (c instanceof BillList) {
            ((BillList) c).select(rows);
        }
    }

    /** Clicks the hyperlink of a list row's cell (the list of a list view, else the form's list control). */
    public static void link(IFormView view, String field, int row) {
        billList(view).link(field, row);
    }

    public static BillList billList(IFormView view) {
        if (view instanceof ListView) {
            return ((ListView) view).getBillList();
        }
        for (Control c : ((FormView) view).getControls()) {
            if (c instanceof BillList) {
                return (BillList) c;
            }
        }
        return view.getControl(ListView.BILLLIST);
    }

    public static void confirm(IFormView view, MessageBoxResult result) {
        ((FormView) view).answerConfirm(result);
    }

    /** The child returns the data and closes. */
    public static void returnData(IFormView child, Object data) {
        child.returnDataToParent(data);
        child.close();
    }

    /** A child the view's plug-in opened (e.g. a picker) closed with the data: the plug-in named by the callback hears of it. */
    public static void closedCallBack(IFormView view, CloseCallBack callBack, Object returnData) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, callBack.getActionId(), returnData);
        for (AbstractFormPlugin p : ((FormView) view).getPlugins()) {
            if (p.getPluginName().equals(callBack.getPluginName())) {
                p.closedCallBack(e);
            }
        }
    }

    public static void event(IFormView view, String key, String eventName, Object args) {
        CustomEventArgs e = new CustomEventArgs(key == null ? view : view.getControl(key), key, eventName, args);
        for (AbstractFormPlugin p : ((FormView) view).getPlugins()) {
            p.customEvent(e);
        }
    }

    public static void close(IFormView view) {
        view.close();
    }

    /** Lines showing the form's data, or the list's shown rows. */
    public static List<String> print(IFormView view) {
        List<String> lines = new ArrayList<>();
        if (!(view instanceof ListView)) {
            DynamicObject d = view.getModel().getDataEntity();
            Map<String, Object> values = new LinkedHashMap<>();
            d.valueNames().forEach(k -> values.put(k, d.get(k)));
            lines.add("data: " + text(values));
        }
        for (Control c : ((FormView) view).getControls()) {
            if (c instanceof BillList) {
                ((BillList) c).getShownRows().forEach(r -> lines.add("row: " + text(r)));
            }
        }
        return lines;
    }

    /** "formId {custom params}" of a shown form, with the list entity, pk and status when set. */
    public static String describe(FormShowParameter p) {
        StringBuilder b = new StringBuilder(String.valueOf(p.getFormId())).append(' ').append(text(p.getCustomParams()));
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
            b.append(" billFormId=").append(((ListShowParameter) p).getBillFormId());
        }
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            b.append(" pkId=").append(((BillShowParameter) p).getPkId());
        }
        return b.append(" status=").append(p.getStatus()).toString();
    }

    /** Text of a value: strings as they are, the rest as JSON (records by their pk). */
    public static String text(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        try {
            return JSON.writeValueAsString(plain(value));
        } catch (IOException e) {
            return String.valueOf(value);
        }
    }

    private static Object plain(Object v) {
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                Map<String, Object> m = new LinkedHashMap<>();
                r.valueNames().forEach(k -> m.put(k, r.get(k)));
                rows.add(plain(m));
            }
            return rows;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), plain(x)));
            return m;
        }
        if (v instanceof Collection || v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            (v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v)).forEach(x -> l.add(plain(x)));
            return l;
        }
        if (v instanceof DynamicObject) {
            return plain(((DynamicObject) v).getPkValue());
        }
        return v == null || v instanceof Number || v instanceof Boolean || v instanceof String ? v
                : v instanceof Date ? ((Date) v).getTime() : String.valueOf(v);
    }

    /** The operations a metadata file binds ("operations": {"key": "newentry:entry"}). */
    public static Map<String, String> operations(String number) {
        return section(number, "operations");
    }

    /** A top-level text of metadata/<number>.json, or null. */
    public static String value(String number, String name) {
        return META.computeIfAbsent(number, Host::readMeta).path(name).asText(null);
    }

    /** A "name": {"key": "text"} section of metadata/<number>.json (a new map; empty when absent). */
    public static Map<String, String> section(String number, String name) {
        JsonNode n = META.computeIfAbsent(number, Host::readMeta);
        Map<String, String> map = new LinkedHashMap<>();
        n.path(name).fields().forEachRemaining(e -> map.put(e.getKey(), e.getValue().asText()));
        return map;
    }

    private static JsonNode readMeta(String number) {
        try (InputStream in = EntityMetadataCache.open(number)) {
            return in == null ? JSON.createObjectNode() : JSON.readTree(in);
        } catch (IOException e) {
            throw new IllegalStateException("bad metadata of " + number, e);
        }
    }
}
