// Stand-in of the social network's server: the long poll server messages.getLongPollServer names.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * act=a_check&key=...&ts=...&wait=...: answers {"ts": newest, "updates": [...]} with the key
 * owner's events newer than ts from the store's event log, waiting up to wait seconds (at most
 * 90) for one to come. A key the store did not hand out gets {"failed": 2}; a ts from the future
 * gets {"failed": 1, "ts": newest}.
 */
final class LongPollServer {
    private LongPollServer() {
    }

    static void handle(StubServer s, HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex);
        Store store = s.store();
        JSONObject answer = new JSONObject();
        try {
            Long owner = p.get("key") == null ? null : store.pollKeyOwner(p.get("key"));
            long since = parse(p.get("ts"), -1);
            long waitMs = Math.min(90, Math.max(0, parse(p.get("wait"), 25))) * 1000L;
            if (!"a_check".equals(p.get("act")) || owner == null) {
                answer.put("failed", 2);
            } else if (since < 0 || since > store.ts()) {
                answer.put("failed", 1).put("ts", store.ts());
            } else {
                JSONArray updates;
                long ts;
                synchronized (store) {
                    long deadline = System.currentTimeMillis() + waitMs;
                    while (true) {
                        updates = store.eventsSince(owner, since);
                        ts = store.ts();
                        long left = deadline - System.currentTimeMillis();
                        if (updates.length() > 0 || left <= 0)
                            break;
                        try {
                            store.wait(left);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                answer.put("ts", ts).put("updates", updates);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StubServer.sendJson(ex, 200, answer);
    }

    private static long parse(String v, long def) {
        try {
            return v == null ? def : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
