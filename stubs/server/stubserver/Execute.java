// Stand-in of the social network's server: the "execute" method, running the small scripts the client sends.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * execute(code, args...) runs the code with Args bound to the other parameters. The language is
 * the part of the API's script language the client's codes use: statements "var x = e;",
 * "x = e;", "x.f = e;", "return e;"; expressions: numbers, strings, true/false/null, object and
 * array literals, Args.name, variables, e.f, e@.f (f of each element), e[i], and
 * API.section.method({...}) calls, which run the registered method with the same token. A call
 * that fails with an API error gives false, as the real execute does.
 */
final class Execute {
    private Execute() {
    }

    static void register(Registry r) {
        r.add("execute", req -> new Execute.Run(req, req.need("code")).run());
    }

    static final class Run {
        private final Request req;
        private final List<String> tokens = new ArrayList<>();
        private int pos;
        private final Map<String, Object> vars = new HashMap<>();

        Run(Request req, String code) throws ApiError {
            this.req = req;
            tokenize(code);
        }

        Object run() throws ApiError {
            while (pos < tokens.size()) {
                String t = next();
                if (t.equals(";"))
                    continue;
                if (t.equals("return")) {
                    Object v = expr();
                    return v == null ? JSONObject.NULL : v;
                }
                if (t.equals("var")) {
                    String name = next();
                    expect("=");
                    vars.put(name, expr());
                } else {
                    // assignment: name = e; or name.f = e;
                    Object target = null;
                    String field = t;
                    while (peek(".")) {
                        next();
                        target = target == null ? vars.get(field) : get(target, field);
                        field = next();
                    }
                    expect("=");
                    Object v = expr();
                    if (target == null)
                        vars.put(field, v);
                    else if (target instanceof JSONObject)
                        Json.put((JSONObject) target, field, v == null ? JSONObject.NULL : v);
                }
                if (pos < tokens.size())
                    expect(";");
            }
            return JSONObject.NULL;
        }

        private Object expr() throws ApiError {
            Object v = primary();
            while (pos < tokens.size()) {
                if (peek(".")) {
                    next();
                    v = get(v, next());
                } else if (peek("@")) {
                    next();
                    expect(".");
                    String f = next();
                    JSONArray out = new JSONArray();
                    if (v instanceof JSONArray)
                        for (int i = 0; i < ((JSONArray) v).length(); i++)
                            out.put(nullToJson(get(((JSONArray) v).opt(i), f)));
                    v = out;
                } else if (peek("[")) {
                    next();
                    Object idx = expr();
                    expect("]");
                    v = v instanceof JSONArray && idx instanceof Number ? ((JSONArray) v).opt(((Number) idx).intValue())
                            : get(v, String.valueOf(idx));
                } else {
                    break;
                }
            }
            return v;
        }

        private Object primary() throws ApiError {
            String t = next();
            if (t.equals("{")) {
                JSONObject o = new JSONObject();
                while (!peek("}")) {
                    String k = unquote(next());
                    expect(":");
                    Json.put(o, k, nullToJson(expr()));
                    if (peek(","))
                        next();
                }
                next();
                return o;
            }
            if (t.equals("[")) {
                JSONArray a = new JSONArray();
                while (!peek("]")) {
                    a.put(nullToJson(expr()));
                    if (peek(","))
                        next();
                }
                next();
                return a;
            }
            if (t.startsWith("\"") || t.startsWith("'"))
                return unquote(t);
            if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-')
                return t.contains(".") ? (Object) Double.parseDouble(t) : (Object) Long.parseLong(t);
            switch (t) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                case "Args": {
                    expect(".");
                    return req.str(next());
                }
                case "API": {
                    StringBuilder name = new StringBuilder();
                    while (peek(".")) {
                        next();
                        if (name.length() > 0)
                            name.append('.');
                        name.append(next());
                    }
                    expect("(");
                    Object arg = peek(")") ? new JSONObject() : expr();
                    expect(")");
                    return call(name.toString(), arg instanceof JSONObject ? (JSONObject) arg : new JSONObject());
                }
                default:
                    return vars.get(t);
            }
        }

        private Object call(String method, JSONObject args) throws ApiError {
            Method m = req.server.registry().get(method);
            if (m == null)
                throw new ApiError(ApiError.UNKNOWN_METHOD, "Unknown method passed: " + method + " (in execute)");
            Map<String, String> p = new LinkedHashMap<>();
            java.util.Iterator<String> it = args.keys();
            while (it.hasNext()) {
                String k = it.next();
                Object v = args.opt(k);
                if (v == null || v == JSONObject.NULL)
                    continue;
                if (v instanceof JSONArray) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < ((JSONArray) v).length(); i++)
                        sb.append(i > 0 ? "," : "").append(((JSONArray) v).opt(i));
                    p.put(k, sb.toString());
                } else if (v instanceof Boolean) {
                    p.put(k, (Boolean) v ? "1" : "0");
                } else {
                    p.put(k, String.valueOf(v));
                }
            }
            try {
                return m.call(req.sub(method, p));
            } catch (ApiError e) {
                if (e.code == ApiError.UNKNOWN_METHOD)
                    throw e;
                return Boolean.FALSE;
            }
        }

        private static Object get(Object v, String field) {
            if (v instanceof JSONObject) {
                Object x = ((JSONObject) v).opt(field);
                return x == JSONObject.NULL ? null : x;
            }
            if (v instanceof JSONArray && field.equals("length"))
                return (long) ((JSONArray) v).length();
            return null;
        }

        private static Object nullToJson(Object v) {
            return v == null ? JSONObject.NULL : v;
        }

        private static String unquote(String t) {
            if (t.length() >= 2 && (t.startsWith("\"") || t.startsWith("'")))
                return t.substring(1, t.length() - 1);
            return t;
        }

        private String next() throws ApiError {
            if (pos >= tokens.size())
                throw new ApiError(12, "Unable to compile code: unexpected end");
            return tokens.get(pos++);
        }

        private boolean peek(String t) {
            return pos < tokens.size() && tokens.get(pos).equals(t);
        }

        private void expect(String t) throws ApiError {
            String got = next();
            if (!got.equals(t))
                throw new ApiError(12, "Unable to compile code: '" + t + "' expected, got '" + got + "'");
        }

        private void tokenize(String code) throws ApiError {
            int i = 0;
            while (i < code.length()) {
                char c = code.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int j = i;
                    while (j < code.length() && (Character.isLetterOrDigit(code.charAt(j)) || code.charAt(j) == '_' || code.charAt(j) == '$'))
                        j++;
                    tokens.add(code.substring(i, j));
                    i = j;
                } else if (Character.isDigit(c) || c == '-' && i + 1 < code.length() && Character.isDigit(code.charAt(i + 1))) {
                    int j = i + 1;
                    while (j < code.length() && (Character.isDigit(code.charAt(j)) || code.charAt(j) == '.'))
                        j++;
                    tokens.add(code.substring(i, j));
                    i = j;
                } else if (c == '"' || c == '\'') {
                    int j = code.indexOf(c, i + 1);
                    if (j < 0)
                        throw new ApiError(12, "Unable to compile code: unterminated string");
                    tokens.add(code.substring(i, j + 1));
                    i = j + 1;
                } else if ("{}()[];:,.=@".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else {
                    throw new ApiError(12, "Unable to compile code: unexpected '" + c + "'");
                }
            }
        }
    }
}
