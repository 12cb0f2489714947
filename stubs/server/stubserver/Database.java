// Stand-in of the social network's server: the database.* methods (countries, cities, universities).
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Places are rows of tables "countries" (id, title; "minor": true for those listed only with
 * need_all), "country_codes" (country_id, code: ISO 3166 alpha-2), "cities" (id, country_id,
 * title, area, region) and "universities" (id, country_id, city_id, title).
 */
final class Database {
    private Database() {
    }

    static void register(Registry r) {
        r.add("database.getCountries", Database::getCountries);
        r.add("database.getCountriesById", req -> byId(req, "countries", "country_ids"));
        r.add("database.getCities", Database::getCities);
        r.add("database.getCitiesById", req -> byId(req, "cities", "city_ids"));
        r.add("database.getUniversities", Database::getUniversities);
    }

    private static JSONObject place(JSONObject row) {
        JSONObject o = Json.o("id", row.optLong("id"), "title", row.optString("title"));
        for (String f : new String[] { "area", "region" })
            if (row.has(f))
                Json.put(o, f, row.optString(f));
        return o;
    }

    /** The rows of ids in the order asked; unknown ids are left out. */
    private static Object byId(Request r, String table, String param) throws ApiError {
        JSONArray out = new JSONArray();
        for (long id : r.longs(param)) {
            JSONObject row = r.store.get(table, id);
            if (row != null)
                out.put(place(row));
        }
        return out;
    }

    /** code ("RU,UA") picks countries by ISO code in that order; else the main ones, or all with need_all=1. */
    private static Object getCountries(Request r) throws ApiError {
        List<JSONObject> found = new ArrayList<>();
        List<String> codes = r.strs("code");
        if (!codes.isEmpty()) {
            for (String code : codes)
                for (JSONObject c : r.store.table("country_codes"))
                    if (c.optString("code").equalsIgnoreCase(code)) {
                        JSONObject row = r.store.get("countries", c.optLong("country_id"));
                        if (row != null && !found.contains(row))
                            found.add(row);
                    }
        } else {
            boolean all = r.bool("need_all");
            for (JSONObject c : r.store.table("countries"))
                if (all || !c.optBoolean("minor"))
                    found.add(c);
        }
        JSONArray items = new JSONArray();
        for (JSONObject c : r.page(found, 100))
            items.put(place(c));
        return Json.list(found.size(), items);
    }

    /** Whether a word of title starts with q (case ignored); an absent q matches all. */
    private static boolean startsWith(String title, String q) {
        if (q == null)
            return true;
        String t = title.toLowerCase(Locale.ROOT), p = q.toLowerCase(Locale.ROOT).trim();
        return t.startsWith(p) || t.contains(" " + p) || t.contains("-" + p);
    }

    /**
     * The cities of a country matching q; the ones most users live in first, so without q the
     * main cities lead the list.
     */
    private static Object getCities(Request r) throws ApiError {
        long country = r.lng("country_id");
        if (r.store.get("countries", country) == null)
            throw ApiError.param("country_id");
        String q = r.str("q");
        List<JSONObject> found = r.store.where("cities", c -> c.optLong("country_id") == country && startsWith(c.optString("title"), q));
        found.sort((a, b) -> {
            int c = Integer.compare(residents(r.store, b.optLong("id")), residents(r.store, a.optLong("id")));
            return c != 0 ? c : a.optString("title").compareTo(b.optString("title"));
        });
        JSONArray items = new JSONArray();
        for (JSONObject c : r.page(found, 100))
            items.put(place(c));
        return Json.list(found.size(), items);
    }

    private static int residents(Store s, long cityId) {
        return s.where("users", u -> u.optJSONObject("city") != null && u.optJSONObject("city").optLong("id") == cityId).size();
    }

    /** The universities of a city (or country) whose title has q. */
    private static Object getUniversities(Request r) throws ApiError {
        Long city = r.longOrNull("city_id"), country = r.longOrNull("country_id");
        String q = r.str("q");
        List<JSONObject> found = r.store.where("universities", u -> (city == null || u.optLong("city_id") == city)
                && (country == null || u.optLong("country_id") == country) && Content.matches(q, u.optString("title")));
        JSONArray items = new JSONArray();
        for (JSONObject u : r.page(found, 100))
            items.put(Json.o("id", u.optLong("id"), "title", u.optString("title")));
        return Json.list(found.size(), items);
    }
}
