// Stand-in of the social network's server: the store.* methods (sticker packs and keywords).
package stubserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sticker packs are the "sticker_packs" table; a pack is active for the users in its
 * "active_for" list and purchased by those in "purchased_by" (active implies purchased).
 */
final class Stickers {
    private Stickers() {
    }

    static void register(Registry r) {
        r.add("store.getProducts", Stickers::getProducts);
        r.add("store.getStockItems", Stickers::getStockItems);
        r.add("store.getStickersKeywords", Stickers::getStickersKeywords);
    }

    private static boolean active(JSONObject pack, long uid) {
        return Store.contains(pack.optJSONArray("active_for"), uid);
    }

    private static boolean purchased(JSONObject pack, long uid) {
        return active(pack, uid) || Store.contains(pack.optJSONArray("purchased_by"), uid);
    }

    /** The packs the filters ("active", "purchased") and product_ids keep, in table order. */
    private static List<JSONObject> packs(Request r) throws ApiError {
        long me = r.userId();
        List<String> filters = r.strs("filters");
        List<Long> ids = r.longs("product_ids");
        String type = r.strOr("type", "stickers");
        if (!type.equals("stickers"))
            return new java.util.ArrayList<>();
        return r.store.where("sticker_packs", p -> (ids.isEmpty() || ids.contains(p.optLong("id")))
                && (!filters.contains("active") || active(p, me))
                && (!filters.contains("purchased") || purchased(p, me)));
    }

    static JSONObject product(Request r, JSONObject pack, boolean withStickers) {
        long me = r.actorId();
        JSONObject p = Json.o("id", pack.optLong("id"), "type", "stickers", "title", pack.optString("title"),
                "purchased", purchased(pack, me) ? 1 : 0, "active", active(pack, me) ? 1 : 0, "promoted", 0,
                "purchase_date", purchased(pack, me) ? r.store.started : null);
        if (withStickers) {
            JSONArray st = new JSONArray();
            for (long id : Store.ids(pack.optJSONArray("stickers"))) {
                JSONObject s = Json.sticker(r, id);
                Json.put(s, "is_allowed", purchased(pack, me));
                st.put(s);
            }
            Json.put(p, "stickers", st);
        }
        return p;
    }

    private static Object getProducts(Request r) throws ApiError {
        JSONArray items = new JSONArray();
        for (JSONObject pack : packs(r))
            items.put(product(r, pack, true));
        return Json.list(items.length(), items);
    }

    private static Object getStockItems(Request r) throws ApiError {
        JSONArray items = new JSONArray();
        for (JSONObject pack : packs(r)) {
            long id = pack.optLong("id");
            // The product always lists its stickers: a pack the client installs from here is
            // shown in its keyboard by them.
            JSONObject item = Json.o("product", product(r, pack, true),
                    "title", pack.optString("title"), "author", pack.optString("author", ""),
                    "description", pack.optString("description", ""), "can_purchase", purchased(pack, r.userId()) ? 0 : 1,
                    "free", 1, "photo_35", Media.img(r.store, "pack" + id, 35, 35), "photo_70", Media.img(r.store, "pack" + id, 70, 70),
                    "photo_140", Media.img(r.store, "pack" + id, 140, 140), "background", Media.img(r.store, "packbg" + id, 480, 200));
            items.put(item);
        }
        return Json.list(items.length(), items);
    }

    /**
     * One dictionary entry per word: the stickers the packs tie to it; user_stickers are those the
     * account can send.
     */
    private static Object getStickersKeywords(Request r) throws ApiError {
        long me = r.userId();
        boolean all = r.bool("all_products");
        java.util.Map<String, JSONArray> byWord = new java.util.TreeMap<>();
        java.util.Map<String, JSONArray> mine = new java.util.TreeMap<>();
        for (JSONObject pack : r.store.table("sticker_packs")) {
            if (!all && !purchased(pack, me))
                continue;
            JSONObject words = pack.optJSONObject("words");
            if (words == null)
                continue;
            java.util.Iterator<String> it = words.keys();
            while (it.hasNext()) {
                String w = it.next();
                for (long sid : Store.ids(words.optJSONArray(w))) {
                    byWord.computeIfAbsent(w, k -> new JSONArray()).put(Json.o("sticker_id", sid, "pack_id", pack.optLong("id")));
                    if (purchased(pack, me))
                        mine.computeIfAbsent(w, k -> new JSONArray()).put(Json.sticker(r, sid));
                }
            }
        }
        JSONArray dict = new JSONArray();
        for (java.util.Map.Entry<String, JSONArray> e : byWord.entrySet())
            dict.put(Json.o("words", new JSONArray().put(e.getKey()), "stickers", e.getValue(),
                    "user_stickers", mine.getOrDefault(e.getKey(), new JSONArray())));
        String hash = Integer.toHexString(dict.toString().hashCode());
        return Json.o("count", dict.length(), "dictionary", dict, "chunks_count", 1, "chunks_hash", hash);
    }
}
