/*
 * Evaluates ${...} expressions with the Rhino script engine, either as one value (parseValue) or
 * spliced into a text (contentParser). Each evaluation builds fresh standard objects under a
 * VariablesScriptable scope. Names resolve to the caller's map, then the variable scope, then the
 * business object as model. toScript wraps business objects and maps so scripts read their
 * properties by name, and toJava turns script results back into plain Java values. getKeywords and
 * getFieldValue are separate helpers that read display formats and bill fields without any script.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;

/**
 * Evaluates the engine's expressions: {@code ${...}} holds a script expression over the
 * variables of a scope, with {@code model} standing for the business object.
 */
public class ExpressionCalculatorUtil {

    /**
     * Non-greedy and DOTALL, so a script may span lines but ends at the first closing brace: "${a}
     * and ${b}" gives two matches, "a" and "b".
     */
    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{(.*?)\\}", Pattern.DOTALL);
    /**
     * No brace may appear inside, so "{{a}}" yields only "a" and "{}" yields the empty keyword.
     */
    private static final Pattern KEYWORD = Pattern.compile("\\{([^{}]*)\\}");

    private ExpressionCalculatorUtil() {
    }

    /**
     * The value of an expression "${...}"; any other text is its own value.
     */
    public static Object parseValue(DynamicObject model, VariableScope variableScope, String expression,
            Map<String, Object> variables) {
        if (expression == null) {
            return null;
        }
        // Trimmed only for the match: "  ${x}  " is evaluated, while "a ${x}" does not match as a
        // whole and comes back untouched, spaces included.
        Matcher m = EXPRESSION.matcher(expression.trim());
        if (m.matches()) {
            // Group 1 is the script between the braces, so "${amount * 2}" evaluates "amount * 2".
            return evaluate(m.group(1), model, variableScope, variables);
        }
        return expression;
    }

    public static Object parseValue(DynamicObject model, VariableScope variableScope, String expression,
            Map<String, Object> variables, boolean cacheable) {
        return parseValue(model, variableScope, expression, variables);
    }

    /**
     * The content with each "${...}" replaced by the text of its value.
     */
    public static String contentParser(String content, DynamicObject model, VariableScope variableScope,
            boolean escape) {
        if (content == null) {
            return null;
        }
        // Unlike parseValue, this finds every expression anywhere in the text and trims nothing.
        Matcher m = EXPRESSION.matcher(content);
        // StringBuffer because this form of appendReplacement and appendTail takes one.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // No extra variables here, so names resolve only through the scope, model and standard
            // objects.
            Object value = evaluate(m.group(1), model, variableScope, null);
            // A null result leaves nothing in place: "${model.nofield}" reads an absent property,
            // gets undefined, and toJava turns that into null.
            String str = value == null ? "" : text(value);
            // quoteReplacement keeps "$" and "\" in the value literal, so a value holding "$1" is
            // not read as a group reference; escaping is applied before quoting.
            m.appendReplacement(sb, Matcher.quoteReplacement(escape ? escapeMarkup(str) : str));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String contentParser(String content, String businessKey, String entityNumber,
            BusinessModelVariableScope variableScope, String lang, boolean escape) {
        // With a scope its model is used and nothing is fetched; without one the bill is looked up
        // and, the scope being null, only model and standard names resolve.
        DynamicObject model = variableScope != null ? variableScope.getModel()
                : WfUtils.findBusinessObject(businessKey, entityNumber);
        return contentParser(content, model, variableScope, escape);
    }

    /**
     * Works one character at a time, so an "&" is never escaped twice: "a<b & c" becomes "a&lt;b
     * &amp; c".
     */
    private static String escapeMarkup(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String text(Object value) {
        // Script numbers come back as Double, so "${1+1}" yields 2.0 and prints "2" through
        // longValue; 2.5 keeps "2.5", and NaN fails the test and prints "NaN".
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return String.valueOf(value);
    }

    private static Object evaluate(String script, DynamicObject model, VariableScope variableScope,
            Map<String, Object> variables) {
        // enter binds a context to the current thread; the finally pairs it with exit even when
        // the script throws, and the script's error still reaches the caller.
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            // Standard objects are built per call, so nothing a script defines carries over to the
            // next evaluation.
            ScriptableObject standard = cx.initStandardObjects();
            Scriptable scope = new VariablesScriptable(standard, model, variableScope, variables);
            return toJava(cx.evaluateString(scope, script, "expression", 1, null));
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /**
     * Only wrappers that Rhino or this class made are undone; numbers, booleans, strings and
     * script arrays or objects pass through as they are.
     */
    private static Object toJava(Object value) {
        if (value instanceof NativeJavaObject) {
            return ((NativeJavaObject) value).unwrap();
        }
        // ConsString is Rhino's form of a concatenation such as "a" + b; toString flattens it into
        // one String.
        if (value instanceof ConsString) {
            return value.toString();
        }
        if (value instanceof Undefined) {
            return null;
        }
        // Gives back the business object itself, so "${model}" yields the DynamicObject rather
        // than its id text.
        if (value instanceof DynamicObjectScriptable) {
            return ((DynamicObjectScriptable) value).obj;
        }
        return value;
    }

    private static Object toScript(Object value, Scriptable scope) {
        // A new wrapper is made on each read of a property, over the same object.
        if (value instanceof DynamicObject) {
            return new DynamicObjectScriptable(scope, (DynamicObject) value);
        }
        if (value instanceof ILocaleString) {
            // Multilingual text reaches scripts as the text of the current locale only.
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Map) {
            return new MapScriptable(scope, (Map<?, ?>) value);
        }
        // These become Rhino's Java wrappers, so scripts call their Java methods such as size() or
        // getTime(); a Date does not become a script Date.
        if (value instanceof DynamicObjectCollection || value instanceof Date) {
            return org.mozilla.javascript.Context.javaToJS(value, scope);
        }
        return value;
    }

    /**
     * The top-level names of an expression: standard objects, then the given variables, then the
     * scope's variables, then "model".
     */
    private static class VariablesScriptable extends ScriptableObject {

        private static final long serialVersionUID = 1L;

        private final transient DynamicObject model;
        private final transient VariableScope variableScope;
        private final transient Map<String, Object> variables;

        VariablesScriptable(Scriptable standard, DynamicObject model, VariableScope variableScope,
                Map<String, Object> variables) {
            setPrototype(standard);
            this.model = model;
            this.variableScope = variableScope;
            this.variables = variables;
        }

        @Override
        public String getClassName() {
            return "Variables";
        }

        @Override
        public boolean has(String name, Scriptable start) {
            // Visible names are those the script itself set on this scope plus those lookup finds;
            // standard objects come through the prototype set in the constructor.
            return super.has(name, start) || lookup(name) != null;
        }

        @Override
        public Object get(String name, Scriptable start) {
            // Rhino asks this object before its prototype, so the order is script-set names, then
            // lookup, then standard objects: a variable named "Math" hides the standard Math.
            if (super.has(name, start)) {
                return super.get(name, start);
            }
            Object value = lookup(name);
            // A null value counts as absent, so Rhino goes on to the standard objects and, if the
            // name is not there, reports it as not defined rather than yielding null.
            return value == null ? NOT_FOUND : toScript(value, this);
        }

        private Object lookup(String name) {
            // containsKey, not a null check: with variables {amount: null} and a scope holding
            // amount = 5, the result is null, not 5.
            if (variables != null && variables.containsKey(name)) {
                return variables.get(name);
            }
            Object value = variableScope == null ? null : variableScope.getVariable(name);
            // model is a fallback: a variable of the scope or map named model takes its place.
            if (value == null && "model".equals(name)) {
                value = model;
            }
            return value;
        }
    }

    /**
     * A business object seen from a script: its properties by name.
     */
    private static class DynamicObjectScriptable extends ScriptableObject {

        private static final long serialVersionUID = 1L;

        private final transient DynamicObject obj;

        DynamicObjectScriptable(Scriptable scope, DynamicObject obj) {
            setParentScope(scope);
            this.obj = obj;
        }

        @Override
        public String getClassName() {
            return "DynamicObject";
        }

        @Override
        public boolean has(String name, Scriptable start) {
            // Only declared properties are visible; any other name reads as undefined in the
            // script and as null after toJava.
            return obj.containsProperty(name);
        }

        @Override
        public Object get(String name, Scriptable start) {
            return obj.containsProperty(name) ? toScript(obj.get(name), getParentScope()) : NOT_FOUND;
        }

        @Override
        public Object getDefaultValue(Class<?> typeHint) {
            // Used when a script needs a primitive, as in "id " + model: the object stands for its
            // primary key as text, "null" if it has none.
            return String.valueOf(obj.getPkValue());
        }
    }

    /**
     * A map (such as a JSON object) seen from a script: its entries by key.
     */
    private static class MapScriptable extends ScriptableObject {

        private static final long serialVersionUID = 1L;

        private final transient Map<?, ?> map;

        MapScriptable(Scriptable scope, Map<?, ?> map) {
            setParentScope(scope);
            this.map = map;
        }

        @Override
        public String getClassName() {
            return "Map";
        }

        @Override
        public boolean has(String name, Scriptable start) {
            // Names are looked up as String keys, so entries with keys of other types cannot be
            // read from a script.
            return map.containsKey(name);
        }

        @Override
        public Object get(String name, Scriptable start) {
            return map.containsKey(name) ? toScript(map.get(name), getParentScope()) : NOT_FOUND;
        }
    }

    /**
     * The keywords of a display format, in order and each once: "{name}|{position}" gives "name"
     * and "position".
     */
    public static List<String> getKeywords(String format) {
        // Never null: a null format gives an empty list.
        List<String> keys = new ArrayList<>();
        if (format == null) {
            return keys;
        }
        Matcher m = KEYWORD.matcher(format);
        while (m.find()) {
            // contains keeps first-seen order and drops repeats: "{a}-{b}-{a}" gives [a, b].
            if (!keys.contains(m.group(1))) {
                keys.add(m.group(1));
            }
        }
        return keys;
    }

    /**
     * The value of a field of the bill: a referenced object gives its id, rows of referenced
     * objects the list of their ids.
     */
    public static Object getFieldValue(String entityNumber, String businessKey, String field) {
        // The bill is loaded on each call; nothing is kept between calls.
        DynamicObject bill = WfUtils.findBusinessObject(businessKey, entityNumber);
        Object value = bill.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                // A row holding its referenced object under fbasedataid gives that object's key,
                // any other row its own key; three selected records give three ids in row order.
                Object ref = row.get("fbasedataid");
                ids.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : row.getPkValue());
            }
            return ids;
        }
        return value;
    }
}
