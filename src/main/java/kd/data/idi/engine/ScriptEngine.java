package kd.data.idi.engine;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.util.StringUtils;
import kd.data.idi.data.IDICondition;

/**
 * Evaluates start conditions: the condition's expression (JEXL syntax, e.g.
 * {@code amount > 1000 && org.number == 'A'}) over the fields of a bill. Dotted names read through
 * references and entries (an entry gives its first row). Compiled expressions are kept per thread
 * until {@link #clear()}.
 */
public class ScriptEngine {

    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).create();
    private static final ThreadLocal<ScriptEngine> ENGINE = ThreadLocal.withInitial(ScriptEngine::new);

    private final Map<String, JexlExpression> expressions = new HashMap<>();

    public static ScriptEngine getEngine() {
        return ENGINE.get();
    }

    /** True when the condition holds on the bill; no condition or an empty expression always holds. */
    public boolean match(IDICondition condition, DynamicObject bill) {
        if (condition == null || StringUtils.isBlank(condition.getExpression())) {
            return true;
        }
        return evaluate(condition.getExpression(), bill);
    }

    /** True when the expression gives true over the bill's fields (no bill: no variables). */
    public boolean evaluate(String expression, DynamicObject bill) {
        JexlExpression script = expressions.computeIfAbsent(expression, JEXL::createExpression);
        return Boolean.TRUE.equals(script.evaluate(bill == null ? new MapContext() : new BillContext(bill)));
    }

    public void clear() {
        expressions.clear();
    }

    /** The bill's fields as script variables. A reference or entry is no value itself, so "org.number" is read as one path. */
    private static class BillContext implements JexlContext {

        private final DynamicObject bill;

        BillContext(DynamicObject bill) {
            this.bill = bill;
        }

        @Override
        public Object get(String name) {
            Object value = bill.get(name);
            if (value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
                return null;
            }
            return value instanceof ILocaleString ? value.toString() : value;
        }

        @Override
        public void set(String name, Object value) {
            throw new UnsupportedOperationException(name);
        }

        @Override
        public boolean has(String name) {
            Object value = bill.get(name);
            if (value == null) {
                return bill.containsProperty(name) || name.indexOf('.') > 0;
            }
            return !(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection);
        }
    }
}
