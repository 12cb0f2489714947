// Stand-in of the social network's server: one method-API call with its parameters.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters of one call (query string and form body merged, body last) and the account its
 * token belongs to. Getters named like the parameter kinds throw ApiError 100 when a required
 * parameter is missing or malformed, so a Method can read what it needs in one line.
 */
public final class Request {
    public final String method;
    public final Map<String, String> params;
    public final Store store;
    public final StubServer server;
    /** The token's owner: a user id, or -group_id for a community token. 0 before the check. */
    long actor;
    String token;

    Request(String method, Map<String, String> params, StubServer server) {
        this.method = method;
        this.params = params;
        this.server = server;
        this.store = server.store();
    }

    /** A request made in code, e.g. by execute, on behalf of the same token. */
    public Request sub(String method, Map<String, String> p) {
        Map<String, String> m = new LinkedHashMap<>(p);
        Request r = new Request(method, m, server);
        r.actor = actor;
        r.token = token;
        return r;
    }

    public boolean has(String name) {
        String v = params.get(name);
        return v != null && v.length() > 0;
    }

    /** The value, or null when absent or empty. */
    public String str(String name) {
        String v = params.get(name);
        return v == null || v.length() == 0 ? null : v;
    }

    public String strOr(String name, String def) {
        String v = str(name);
        return v == null ? def : v;
    }

    public String need(String name) throws ApiError {
        String v = str(name);
        if (v == null)
            throw ApiError.param(name);
        return v;
    }

    public long lng(String name) throws ApiError {
        String v = need(name);
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw ApiError.param(name);
        }
    }

    public Long longOrNull(String name) throws ApiError {
        return has(name) ? lng(name) : null;
    }

    public long longOr(String name, long def) throws ApiError {
        return has(name) ? lng(name) : def;
    }

    public int intOr(String name, int def) throws ApiError {
        return has(name) ? (int) lng(name) : def;
    }

    /** "1" or "true" give true; absent gives false. */
    public boolean bool(String name) {
        String v = str(name);
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
    }

    /** A comma-separated list; empty when absent. */
    public List<String> strs(String name) {
        List<String> out = new ArrayList<>();
        String v = str(name);
        if (v == null)
            return out;
        for (String s : v.split(","))
            if (s.trim().length() > 0)
                out.add(s.trim());
        return out;
    }

    public List<Long> longs(String name) throws ApiError {
        List<Long> out = new ArrayList<>();
        for (String s : strs(name)) {
            try {
                out.add(Long.parseLong(s));
            } catch (NumberFormatException e) {
                throw ApiError.param(name);
            }
        }
        return out;
    }

    /** The "fields" parameter (or another list of names) as a set. */
    public Set<String> fields() {
        return new LinkedHashSet<>(strs("fields"));
    }

    /** The user the token belongs to; a community token gives ApiError 27-like access error. */
    public long userId() throws ApiError {
        if (actor <= 0)
            throw new ApiError(27, "Group authorization failed: method is unavailable with group auth.");
        return actor;
    }

    /** The token's owner: a user id, or -group_id for a community token. */
    public long actorId() {
        return actor;
    }

    public String token() {
        return token;
    }

    /** offset/count paging of a list already filtered and sorted. */
    public <T> List<T> page(List<T> all, int defCount) throws ApiError {
        int offset = Math.max(0, intOr("offset", 0));
        int count = Math.max(0, intOr("count", defCount));
        if (offset >= all.size())
            return new ArrayList<>();
        return new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + count)));
    }

    /** The base URL of the server, for links in answers (files, upload servers). */
    public String baseUrl() {
        return server.url();
    }

    JSONArray requestParams() throws JSONException {
        JSONArray a = new JSONArray();
        a.put(new JSONObject().put("key", "method").put("value", method));
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().equals("access_token"))
                continue;
            a.put(new JSONObject().put("key", e.getKey()).put("value", e.getValue()));
        }
        return a;
    }
}
