// Stand-in of the social network's server: the adsint.* methods (ads of the news feed).
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the client tells about ads is kept: hidden ads in table "hidden_ads" (user_id, ad_data,
 * objects_type: "ad" for the one ad, "source" for all of its advertiser), impressions and clicks
 * in "ad_events", complaints in "reports" with the other complaints.
 */
final class Adsint {
    private Adsint() {
    }

    static void register(Registry r) {
        r.add("adsint.hideAd", Adsint::hideAd);
        r.add("adsint.registerAdEvents", Adsint::registerAdEvents);
        r.add("adsint.reportAd", Adsint::reportAd);
    }

    private static Object hideAd(Request r) throws ApiError {
        String type = r.strOr("objects_type", "ad");
        if (!type.equals("ad") && !type.equals("source"))
            throw ApiError.param("objects_type");
        r.store.insert("hidden_ads", Json.o("user_id", r.userId(), "ad_data", r.need("ad_data"), "objects_type", type,
                "date", r.store.now()));
        return 1;
    }

    /** events is a JSON array of event objects; each is kept with who sent it. */
    private static Object registerAdEvents(Request r) throws ApiError {
        long me = r.userId();
        JSONArray events;
        try {
            events = new JSONArray(r.need("events"));
        } catch (JSONException e) {
            throw ApiError.param("events");
        }
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            if (e == null)
                throw ApiError.param("events");
            r.store.insert("ad_events", Json.o("user_id", me, "event", e, "date", r.store.now()));
        }
        return 1;
    }

    private static Object reportAd(Request r) throws ApiError {
        r.store.insert("reports", Json.o("reporter_id", r.userId(), "type", "ad", "ad_data", r.need("ad_data"),
                "reason", r.strOr("reason", ""), "date", r.store.now()));
        return 1;
    }
}
