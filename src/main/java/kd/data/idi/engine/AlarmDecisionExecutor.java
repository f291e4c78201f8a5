/*
 * Decides an ALARM item on the run's bill. The script engine matches the start condition; then
 * each filter row is reduced to true or false in Java, and the engine evaluates the joined
 * expression. Field names resolve through a lookup function that reads head fields from the bill
 * and entry fields from one entry row at a time. Values are normalized to pks or text, then
 * compared as booleans, decimals, days or strings.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaContext;

/**
 * The ALARM item: when its start condition holds, a bill meeting its filter rows fails with the
 * fail text and loses the item's whole mark ("warn" without bill control, else "error"); any other
 * bill passes with the success text. With entry fields in the rows, one entry row meeting them
 * (with the head fields) is enough.
 */
public class AlarmDecisionExecutor implements DecisionExecutor {

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        AlarmConfig config = decision.getAlarm();
        DynamicObject bill = context.getSelfBill();
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        // A null config short-circuits to success, which is why the success text is also
        // null-guarded.
        if (config != null && ScriptEngine.getEngine().match(config.getStartCondition(), bill)
                && meets(config.getFilterCondition(), bill, context.getEntityType())) {
            BillControlTypeEnum control = decision.getBillControl();
            // A null bill control is treated as none, so it gives warn.
            result.setStatus(control == null || control == BillControlTypeEnum.NOCONTROL ? "warn" : "error");
            result.setShowText(text(config.getLocalFailText()));
            result.setDeductPercent(DecisionResult.HUNDRED);
        } else {
            result.setStatus("success");
            result.setShowText(config == null ? "" : text(config.getLocalSuccessText()));
            result.setDeductPercent(BigDecimal.ZERO);
        }
        return result;
    }

    private static String text(ILocaleString text) {
        return text == null ? "" : text.toString();
    }

    private static boolean meets(FilterCondition filter, DynamicObject bill, MainEntityType type) {
        // No filter or no rows means every bill meets it, which leaves the decision to the start
        // condition.
        List<SimpleFilterRow> rows = filter == null ? null : filter.getFilterRow();
        if (rows == null || rows.isEmpty()) {
            return true;
        }
        for (SimpleFilterRow row : rows) {
            // Only the first row that names an entry field picks the entry. Fields of other
            // entries are then read through the bill.
            String entry = entryOf(row.getFieldName(), type);
            if (entry != null) {
                DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(entry);
                for (DynamicObject entryRow : entryRows) {
                    // Fields of this entry lose their prefix and are read from the current entry
                    // row. The first entry row that satisfies the whole expression returns true.
                    if (meets(rows, f -> entry.equals(entryOf(f, type)) ? entryRow.get(inEntry(f, entry)) : bill.get(f))) {
                        return true;
                    }
                }
                // With no rows the entry fields read as empty, so the head part of an "or" still holds.
                return entryRows.isEmpty() && meets(rows, f -> entry.equals(entryOf(f, type)) ? null : bill.get(f));
            }
        }
        return meets(rows, bill::get);
    }

    /** The entry holding the field ("entry.field", or a bare entry field as the filter columns name it); null on the head. */
    private static String entryOf(String name, MainEntityType type) {
        // A head property wins over an entry field of the same name. Among entries, the first one
        // found in getAllEntities order is taken.
        String first = name.split("\\.")[0];
        EntityType owner = type.getAllEntities().get(first);
        if (owner instanceof EntryType) {
            return first;
        }
        if (type.getProperty(first) != null) {
            return null;
        }
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity instanceof EntryType && entity.getProperty(first) != null) {
                return entity.getName();
            }
        }
        return null;
    }

    private static String inEntry(String name, String entry) {
        // For example, "entry.qty" with entry "entry" gives "qty", and a bare name is returned
        // unchanged.
        return name.startsWith(entry + ".") ? name.substring(entry.length() + 1) : name;
    }

    /** The rows joined by their logic ("1" = or, else and) and brackets. */
    private static boolean meets(List<SimpleFilterRow> rows, Function<String, Object> field) {
        StringBuilder expression = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            if (i > 0) {
                // The first row's logic is never read. For example, rows a, b with "1" and c with
                // any other logic give "a || b && c".
                expression.append("1".equals(row.getLogic()) ? " || " : " && ");
            }
            // Each row is compared here, so the engine only sees true/false literals, operators
            // and brackets.
            expression.append(row.getLeftBracket()).append(compare(row, field.apply(row.getFieldName())))
                    .append(row.getRightBracket());
        }
        return ScriptEngine.getEngine().evaluate(expression.toString(), null);
    }

    private static boolean compare(SimpleFilterRow row, Object fieldValue) {
        Object value = plain(fieldValue);
        List<Object> values = row.getValue();
        // Only the first value is used for ordering, while equality checks scan the whole list.
        Object expected = values == null || values.isEmpty() ? null : plain(values.get(0));
        String type = "";
        // Maps the id to the enum name for the switch. An unknown id leaves the type empty and
        // reaches the default, which throws.
        for (CompareTypeEnum t : CompareTypeEnum.values()) {
            if (t.getId().equals(row.getCompareType())) {
                type = t.name();
            }
        }
        switch (type) {
            case "EQUAL":
            case "CHECKBOXEQUAL":
            case "ORGEQUAL":
            case "IN":
                // A match with any listed value counts. With a null list, the equal group is false
                // and the not-equal group is true.
                return values != null && values.stream().anyMatch(v -> same(value, plain(v)));
            case "NOTEQUAL":
            case "CHECKBOXNOTEQUAL":
            case "ORGNOTEQUAL":
            case "NOTIN":
                return values == null || values.stream().noneMatch(v -> same(value, plain(v)));
            case "GREATER":
                // A null field value fails every ordering comparison.
                return value != null && order(value, expected) > 0;
            case "GREATEROREQUAL":
                return value != null && order(value, expected) >= 0;
            case "LESS":
                return value != null && order(value, expected) < 0;
            case "LESSOREQUAL":
                return value != null && order(value, expected) <= 0;
            case "TODAY":
            case "YESTERDAY":
                // The time of day is ignored, because the date becomes a local day in the system
                // default zone.
                return value instanceof Date && ((Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                        .equals("TODAY".equals(type) ? LocalDate.now() : LocalDate.now().minusDays(1));
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的比较方式：%s",
                        "AlarmDecisionExecutor_0", "data-idi-core"), row.getCompareType()));
        }
    }

    /** A reference as its pk, a multilingual text as its text. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof ILocaleString ? v.toString() : v;
    }

    private static boolean same(Object value, Object expected) {
        if (value instanceof Boolean) {
            // True matches an expected "1" or "true" in any case, and false matches anything else.
            return (Boolean) value == ("1".equals(String.valueOf(expected)) || "true".equalsIgnoreCase(String.valueOf(expected)));
        }
        BigDecimal x = decimal(value);
        BigDecimal y = decimal(expected);
        // Numbers compare by value, so 5 and "5.00" are equal. Otherwise both sides compare as
        // text, with null read as empty.
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return String.valueOf(value == null ? "" : value).equals(String.valueOf(expected == null ? "" : expected));
    }

    private static int order(Object value, Object expected) {
        if (value instanceof Date) {
            LocalDate day = ((Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // The first ten characters of the expected value are parsed as an ISO yyyy-MM-dd day.
            return day.compareTo(LocalDate.parse(String.valueOf(expected).substring(0, 10)));
        }
        BigDecimal x = decimal(value);
        BigDecimal y = decimal(expected);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        // Non-numeric values fall back to lexicographic string order.
        return String.valueOf(value).compareTo(String.valueOf(expected));
    }

    private static BigDecimal decimal(Object v) {
        // Only plain decimal text counts, after trimming: "-1.5" qualifies, while "1e3", "+5" and
        // ".5" do not.
        if (v instanceof Number || v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(v.toString().trim());
        }
        return null;
    }
}
