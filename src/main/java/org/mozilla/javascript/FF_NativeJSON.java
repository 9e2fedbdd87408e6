package org.mozilla.javascript;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The script engine's global JSON object: Rhino's own JSON, whose stringify also writes the Java values that scripts
 * receive (ringo's ScriptableMap and ScriptableList, other wrapped Maps and Lists, wrapped Strings, Numbers, Booleans
 * and Dates) as JSON objects, arrays and values, as it would write the JavaScript equivalents.
 *
 * It lives in Rhino's package because NativeJSON.init is package-private. The serialising itself is Rhino's
 * NativeJSON.stringify, given a replacer that turns each Java value into its JavaScript form as it is reached.
 */
public final class FF_NativeJSON extends BaseFunction {

    private static final long serialVersionUID = 1L;

    public static void init(Scriptable scope, boolean sealed) {
        NativeJSON.init(scope, false);
        ScriptableObject json = (ScriptableObject) ScriptableObject.getProperty(scope, "JSON");
        FF_NativeJSON stringify = new FF_NativeJSON();
        ScriptRuntime.setFunctionProtoAndParent(stringify, scope);
        json.defineProperty("stringify", stringify, ScriptableObject.DONTENUM);
        if (sealed) {
            stringify.sealObject();
            json.sealObject();
        }
    }

    private FF_NativeJSON() {
    }

    @Override
    public String getFunctionName() {
        return "stringify";
    }

    @Override
    public int getArity() {
        return 3;
    }

    @Override
    public int getLength() {
        return 3;
    }

    // JSON.stringify(value, replacer, space)
    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        Object value = args.length > 0 ? args[0] : Undefined.instance;
        Object replacer = args.length > 1 ? args[1] : Undefined.instance;
        Object space = args.length > 2 ? args[2] : Undefined.instance;
        return NativeJSON.stringify(cx, scope, value, new JavaValueReplacer(replacer), space);
    }

    /**
     * Called by NativeJSON for every value it writes (after toJSON): converts Java values, then applies the script's
     * own replacer, a function or a property list.
     */
    private static final class JavaValueReplacer implements Callable {
        private final Callable replacerFunction;
        private final Set<String> propertyList;
        private boolean atRoot = true;

        JavaValueReplacer(Object replacer) {
            replacerFunction = replacer instanceof Callable ? (Callable) replacer : null;
            if (replacer instanceof NativeArray) {
                propertyList = new HashSet<String>();
                NativeArray names = (NativeArray) replacer;
                for (int i = 0; i < names.getLength(); i++) {
                    Object name = names.get(i, names);
                    if (name instanceof CharSequence || name instanceof Number || name instanceof NativeString || name instanceof NativeNumber) {
                        propertyList.add(ScriptRuntime.toString(name));
                    }
                }
            } else {
                propertyList = null;
            }
        }

        public Object call(Context cx, Scriptable scope, Scriptable holder, Object[] args) {
            Object key = args[0];
            Object value = toJSValue(cx, scope, key, args[1]);
            boolean root = atRoot;
            atRoot = false;
            if (replacerFunction != null) {
                return toJSValue(cx, scope, key, replacerFunction.call(cx, scope, holder, new Object[] { key, value }));
            }
            if (propertyList != null && !root && !(holder instanceof NativeArray) && !propertyList.contains(ScriptRuntime.toString(key))) {
                return Undefined.instance;
            }
            return value;
        }
    }

    // The JavaScript form of a Java value; nested values are converted when NativeJSON reaches them
    private static Object toJSValue(Context cx, Scriptable scope, Object key, Object value) {
        Object javaValue;
        if (value instanceof Wrapper) {
            javaValue = ((Wrapper) value).unwrap();
        } else if (value instanceof Scriptable) {
            return value;
        } else {
            javaValue = value;
        }

        if (javaValue instanceof Map) {
            Scriptable obj = cx.newObject(scope);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) javaValue).entrySet()) {
                obj.put(String.valueOf(entry.getKey()), obj, entry.getValue());
            }
            return obj;
        }
        if (javaValue instanceof List) {
            return cx.newArray(scope, ((List<?>) javaValue).toArray());
        }
        if (javaValue instanceof CharSequence || javaValue instanceof Character) {
            return javaValue.toString();
        }
        if (javaValue instanceof Number || javaValue instanceof Boolean) {
            return javaValue;
        }
        if (javaValue instanceof Date) {
            Scriptable date = cx.newObject(scope, "Date", new Object[] { Double.valueOf(((Date) javaValue).getTime()) });
            return ScriptableObject.callMethod(cx, date, "toJSON", new Object[] { key });
        }
        return value;
    }
}
