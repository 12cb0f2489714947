// Stand-in of the social network's server: the market.* methods (goods and services of communities).
package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Items are rows of table "market" (id, owner_id, title, description, price {amount in hundredths
 * as text, currency {id, name}, text}, category_id, date, album_ids, main_photo_id, photo_ids,
 * likes, service: true for a service), albums rows of "market_albums" (id, owner_id, title,
 * photo_id, updated_time), categories rows of "market_categories" (id, name, section,
 * parent_id for a subcategory). Photos are rows of "photos" of the same owner (the market upload
 * saves them there). Comments are the "market" rows of table "comments" (ItemComments).
 */
final class Market {
    private Market() {
    }

    static void register(Registry r) {
        r.add("market.get", req -> items(req, false));
        r.add("market.getServices", req -> items(req, true));
        r.add("market.getById", Market::getById);
        r.add("market.add", Market::add);
        r.add("market.edit", Market::edit);
        r.add("market.delete", Market::delete);
        r.add("market.getAlbums", Market::getAlbums);
        r.add("market.addAlbum", Market::addAlbum);
        r.add("market.editAlbum", Market::editAlbum);
        r.add("market.deleteAlbum", Market::deleteAlbum);
        r.add("market.addToAlbum", req -> albumLinks(req, true));
        r.add("market.removeFromAlbum", req -> albumLinks(req, false));
        r.add("market.getCategories", Market::getCategories);
        r.add("market.getComments", req -> ItemComments.list(req, "market", "item_id", false));
        r.add("market.createComment", Market::createComment);
        r.add("market.editComment", req -> ItemComments.edit(req, "market"));
        r.add("market.deleteComment", req -> ItemComments.delete(req, "market"));
        r.add("market.reportComment", req -> ItemComments.report(req, "market"));
        Json.addAttachment("market", (req, o, id) -> {
            JSONObject row = req.store.get("market", o, id);
            return row == null ? null : item(req, row, true);
        });
        Json.addAttachment("market_album", (req, o, id) -> {
            JSONObject row = req.store.get("market_albums", o, id);
            return row == null ? null : album(req, row);
        });
    }

    // ------------------------------------------------------------------ objects

    /** A market item; extended adds its photos, albums and likes. */
    static JSONObject item(Request r, JSONObject row, boolean extended) {
        Store s = r.store;
        long owner = row.optLong("owner_id"), id = row.optLong("id");
        List<JSONObject> photos = photos(s, row);
        String thumb = Media.img(s, "mk" + owner + "_" + id, 400, 400);
        if (!photos.isEmpty()) {
            JSONArray sizes = Json.photo(r, photos.get(0)).optJSONArray("sizes");
            for (int i = 0; sizes != null && i < sizes.length(); i++)
                if (i == 0 || sizes.optJSONObject(i).optInt("width") <= 604)
                    thumb = sizes.optJSONObject(i).optString("url");
        }
        JSONObject o = Json.o("id", id, "owner_id", owner, "title", row.optString("title"),
                "description", row.optString("description", ""), "price", row.optJSONObject("price"),
                "category", category(s, row.optLong("category_id")), "thumb_photo", thumb, "date", row.optLong("date"),
                "availability", 0, "can_comment", 1, "can_repost", 1);
        if (extended) {
            JSONArray ph = new JSONArray();
            for (JSONObject p : photos)
                ph.put(Json.photo(r, p));
            Json.put(o, "photos", ph);
            Json.put(o, "albums_ids", row.optJSONArray("album_ids") == null ? new JSONArray() : row.optJSONArray("album_ids"));
            Json.put(o, "likes", Json.likes(r, row));
            Json.put(o, "reposts", Json.o("count", 0, "user_reposted", 0));
        }
        return o;
    }

    /** The main photo first, then the others, as rows of "photos". */
    private static List<JSONObject> photos(Store s, JSONObject row) {
        List<JSONObject> out = new ArrayList<>();
        long owner = row.optLong("owner_id");
        List<Long> ids = new ArrayList<>();
        if (row.optLong("main_photo_id") != 0)
            ids.add(row.optLong("main_photo_id"));
        for (long p : Store.ids(row.optJSONArray("photo_ids")))
            if (!ids.contains(p))
                ids.add(p);
        for (long p : ids) {
            JSONObject ph = s.get("photos", owner, p);
            if (ph != null)
                out.add(ph);
        }
        return out;
    }

    private static JSONObject category(Store s, long id) {
        JSONObject c = s.get("market_categories", id);
        if (c == null)
            return Json.o("id", id, "name", "");
        return Json.o("id", id, "name", c.optString("name"), "section", c.optJSONObject("section"));
    }

    /** An album with its item count; updated_time is that of its newest change. */
    static JSONObject album(Request r, JSONObject a) {
        long owner = a.optLong("owner_id"), id = a.optLong("id");
        List<JSONObject> in = r.store.where("market", m -> m.optLong("owner_id") == owner && Store.contains(m.optJSONArray("album_ids"), id));
        long updated = a.optLong("updated_time");
        for (JSONObject m : in)
            updated = Math.max(updated, m.optLong("date"));
        JSONObject o = Json.o("id", id, "owner_id", owner, "title", a.optString("title"), "count", in.size(), "updated_time", updated);
        JSONObject photo = a.optLong("photo_id") != 0 ? r.store.get("photos", owner, a.optLong("photo_id")) : null;
        if (photo != null)
            Json.put(o, "photo", Json.photo(r, photo));
        return o;
    }

    // ------------------------------------------------------------------ reading

    /** The owner's market; a community needs its market turned on. */
    private static void needMarket(Request r, long owner) throws ApiError {
        Content.needOwner(r, owner);
        if (owner < 0) {
            JSONObject g = r.store.group(-owner);
            JSONObject m = g.optJSONObject("market");
            if ((m == null || m.optInt("enabled") != 1) && !Groups.manages(r, g))
                throw new ApiError(1400, "Market is not enabled for this community");
            Groups.needSee(r, g);
        }
    }

    /** Goods (or services) of an owner, newest first; album_id narrows to one album. */
    private static Object items(Request r, boolean services) throws ApiError {
        long owner = r.lng("owner_id");
        needMarket(r, owner);
        long album = r.longOr("album_id", 0);
        List<JSONObject> rows = r.store.where("market", m -> m.optLong("owner_id") == owner && m.optBoolean("service") == services
                && (album == 0 || Store.contains(m.optJSONArray("album_ids"), album)));
        Content.newestFirst(rows, "date");
        JSONArray items = new JSONArray();
        for (JSONObject m : r.page(rows, 100))
            items.put(item(r, m, r.bool("extended")));
        return Json.list(rows.size(), items);
    }

    /** item_ids is "owner_id_item_id,..."; items that don't exist or can't be seen are left out. */
    private static Object getById(Request r) throws ApiError {
        JSONArray items = new JSONArray();
        for (long[] p : Content.pairs(r, "item_ids")) {
            JSONObject row = r.store.get("market", p[0], p[1]);
            if (row != null && Content.canSee(r, p[0]))
                items.put(item(r, row, r.bool("extended")));
        }
        return Json.list(items.length(), items);
    }

    /** The category tree: rows without parent_id are the roots, children[] their subcategories. */
    private static Object getCategories(Request r) throws ApiError {
        List<JSONObject> roots = r.store.where("market_categories", c -> c.optLong("parent_id") == 0);
        JSONArray items = new JSONArray();
        for (JSONObject c : r.page(roots, 10))
            items.put(categoryTree(r.store, c, 0));
        return Json.list(roots.size(), items);
    }

    private static JSONObject categoryTree(Store s, JSONObject c, int depth) {
        JSONObject o = Json.o("id", c.optLong("id"), "name", c.optString("name"));
        JSONArray children = new JSONArray();
        if (depth < 10)
            for (JSONObject k : s.where("market_categories", x -> x.optLong("parent_id") == c.optLong("id")))
                children.put(categoryTree(s, k, depth + 1));
        if (children.length() > 0)
            Json.put(o, "children", children);
        return o;
    }

    // ------------------------------------------------------------------ items

    /**
     * The price object of an amount in currency units: the owner's currency (that of its other
     * items, else the community's market settings, else the seed's "market_currency").
     */
    private static JSONObject price(Request r, long owner, String value) throws ApiError {
        BigDecimal amount;
        try {
            amount = new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            throw ApiError.param("price");
        }
        if (amount.signum() < 0)
            throw ApiError.param("price");
        JSONObject currency = null;
        for (JSONObject m : r.store.where("market", m -> m.optLong("owner_id") == owner))
            if (m.optJSONObject("price") != null && m.optJSONObject("price").optJSONObject("currency") != null)
                currency = m.optJSONObject("price").optJSONObject("currency");
        JSONObject g = owner < 0 ? r.store.group(-owner) : null;
        if (currency == null && g != null && g.optJSONObject("market") != null)
            currency = g.optJSONObject("market").optJSONObject("currency");
        if (currency == null)
            currency = r.store.settings().optJSONObject("market_currency");
        if (currency == null)
            throw new ApiError(1400, "Market currency is not set");
        String units = amount.stripTrailingZeros().scale() <= 0 ? amount.toBigInteger().toString()
                : amount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
        return Json.o("amount", amount.movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).toPlainString(),
                "currency", currency, "text", units + " " + currency.optString("name").toLowerCase(Locale.ROOT) + ".");
    }

    private static JSONArray photoIds(Request r, long owner) throws ApiError {
        JSONArray out = new JSONArray();
        for (long p : r.longs("photo_ids")) {
            if (r.store.get("photos", owner, p) == null)
                throw ApiError.param("photo_ids");
            out.put(p);
        }
        return out;
    }

    private static long mainPhoto(Request r, long owner) throws ApiError {
        long p = r.lng("main_photo_id");
        if (r.store.get("photos", owner, p) == null)
            throw ApiError.param("main_photo_id");
        return p;
    }

    private static long category(Request r) throws ApiError {
        long c = r.lng("category_id");
        if (r.store.get("market_categories", c) == null)
            throw ApiError.param("category_id");
        return c;
    }

    /** A new item of the owner's market; answers {market_item_id}. */
    private static Object add(Request r) throws ApiError {
        long owner = r.lng("owner_id");
        Content.needOwner(r, owner);
        Content.needManage(r, owner);
        JSONObject row = Json.o("owner_id", owner, "title", r.need("name"), "description", r.need("description"),
                "category_id", category(r), "price", price(r, owner, r.strOr("price", "0")), "date", r.store.now(),
                "album_ids", new JSONArray(), "main_photo_id", mainPhoto(r, owner), "photo_ids", photoIds(r, owner),
                "likes", new JSONArray());
        r.store.insert("market", row);
        return Json.o("market_item_id", row.optLong("id"));
    }

    private static JSONObject itemOf(Request r, long owner) throws ApiError {
        JSONObject row = r.store.get("market", owner, r.lng("item_id"));
        if (row == null)
            throw new ApiError(1403, "Item not found");
        return row;
    }

    /** Changes what is sent; the rest of the item stays. */
    private static Object edit(Request r) throws ApiError {
        long owner = r.lng("owner_id");
        Content.needManage(r, owner);
        JSONObject row = itemOf(r, owner);
        if (r.has("name"))
            Json.put(row, "title", r.need("name"));
        if (r.has("description"))
            Json.put(row, "description", r.need("description"));
        if (r.has("category_id"))
            Json.put(row, "category_id", category(r));
        if (r.has("price"))
            Json.put(row, "price", price(r, owner, r.need("price")));
        if (r.has("main_photo_id"))
            Json.put(row, "main_photo_id", mainPhoto(r, owner));
        if (r.params.containsKey("photo_ids"))
            Json.put(row, "photo_ids", photoIds(r, owner));
        return 1;
    }

    private static Object delete(Request r) throws ApiError {
        long owner = r.lng("owner_id");
        Content.needManage(r, owner);
        JSONObject row = itemOf(r, owner);
        ItemComments.removeAll(r.store, "market", owner, row.optLong("id"));
        r.store.remove("market", row);
        return 1;
    }

    // ------------------------------------------------------------------ albums

    private static Object getAlbums(Request r) throws ApiError {
        long owner = r.lng("owner_id");
        needMarket(r, owner);
        List<JSONObject> rows = r.store.where("market_albums", a -> a.optLong("owner_id") == owner);
        JSONArray items = new JSONArray();
        for (JSONObject a : r.page(rows, 50))
            items.put(album(r, a));
        return Json.list(rows.size(), items);
    }

    private static JSONObject albumOf(Request r, long owner, long id) throws ApiError {
        JSONObject a = r.store.get("market_albums", owner, id);
        if (a == null)
            throw new ApiError(1402, "Album not found");
        return a;
    }

    private static Long albumPhoto(Request r, long owner) throws ApiError {
        if (!r.has("photo_id"))
            return null;
        long p = r.lng("photo_id");
        if (r.store.get("photos", owner, p) == null)
            throw ApiError.param("photo_id");
        return p;
    }

    /** Answers {market_album_id}. */
    private static Object addAlbum(Request r) throws ApiError {
        long owner = r.lng("owner_id");
        Content.needOwner(r, owner);
        Content.needManage(r, owner);
        JSONObject a = Json.o("owner_id", owner, "title", r.need("title"), "photo_id", albumPhoto(r, owner),
                "updated_time", r.store.now());
        r.store.insert("market_albums", a);
        return Json.o("market_album_id", a.optLong("id"));
    }

    private static Object editAlbum(Request r) throws ApiError {
        long owner = r.lng("owner_id");
        Content.needManage(r, owner);
        JSONObject a = albumOf(r, owner, r.lng("album_id"));
        Json.put(a, "title", r.need("title"));
        Long photo = albumPhoto(r, owner);
        if (photo != null)
            Json.put(a, "photo_id", photo);
        Json.put(a, "updated_time", r.store.now());
        return 1;
    }

    /** The album goes; its items stay in the market. */
    private static Object deleteAlbum(Request r) throws ApiError {
        long owner = r.lng("owner_id");
        Content.needManage(r, owner);
        JSONObject a = albumOf(r, owner, r.lng("album_id"));
        for (JSONObject m : r.store.where("market", m -> m.optLong("owner_id") == owner))
            Store.removeFrom(m, "album_ids", a.optLong("id"));
        r.store.remove("market_albums", a);
        return 1;
    }

    /** addToAlbum / removeFromAlbum: the item (item_id, or item_ids) in or out of each of album_ids. */
    private static Object albumLinks(Request r, boolean add) throws ApiError {
        long owner = r.lng("owner_id");
        Content.needManage(r, owner);
        List<Long> itemIds = r.has("item_id") ? java.util.Collections.singletonList(r.lng("item_id")) : r.longs("item_ids");
        List<Long> albumIds = r.longs("album_ids");
        if (itemIds.isEmpty())
            throw ApiError.param("item_id");
        if (albumIds.isEmpty())
            throw ApiError.param("album_ids");
        List<JSONObject> albums = new ArrayList<>();
        for (long a : albumIds)
            albums.add(albumOf(r, owner, a));
        for (long id : itemIds) {
            JSONObject m = r.store.get("market", owner, id);
            if (m == null)
                throw new ApiError(1403, "Item not found");
            for (JSONObject a : albums) {
                if (add)
                    Store.addTo(m, "album_ids", a.optLong("id"));
                else
                    Store.removeFrom(m, "album_ids", a.optLong("id"));
                Json.put(a, "updated_time", r.store.now());
            }
        }
        return 1;
    }

    // ------------------------------------------------------------------ comments

    /** A comment on an item; a reply tells the author of the comment it answers. */
    private static Object createComment(Request r) throws ApiError {
        JSONObject c = ItemComments.create(r, "market", "item_id");
        long to = c.optLong("reply_to_user");
        if (to > 0 && to != r.userId())
            r.store.insert("notifications", Json.o("to_id", to, "type", "reply_comment_market", "date", c.optLong("date"),
                    "parent", Json.o("type", "comment", "owner_id", c.optLong("owner_id"), "id", c.optLong("reply_to_comment")),
                    "feedback", Json.o("type", "comment", "owner_id", c.optLong("owner_id"), "id", c.optLong("id"))));
        return c.optLong("id");
    }
}
