/*
 * Reads editable profile fields from a JSON object into nullable fields, so a caller can tell
 * which fields the response omitted. Names are passed through Api.unescape. City and country are
 * reduced to their ids, with the city title kept, and a relation partner object contributes its id
 * and names. A "name_request" value goes to NameRequest.parse.
 */
package com.zaltatro.app.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String first_name, last_name, maiden_name, birthdate, title_city, home_town, relation_partner_last_name, relation_partner_first_name;
    public int birthdate_visibility;
    /**
     * Boxed so they stay null when the key is absent or holds JSON null.
     */
    public Integer sex = null, city = null, country = null, relation;
    public Long relation_partner_id;
    public NameRequest nameRequest = null;

    public static ProfileInfo parse(final JSONObject o) throws JSONException {
        ProfileInfo pi = new ProfileInfo();
        // isNull is true for both a missing key and an explicit null, so either case leaves the
        // field null.
        if (!o.isNull("first_name")) pi.first_name = Api.unescape(o.getString("first_name"));
        if (!o.isNull("last_name")) pi.last_name = Api.unescape(o.getString("last_name"));
        if (!o.isNull("maiden_name")) pi.maiden_name = Api.unescape(o.optString("maiden_name"));
        if (!o.isNull("sex")) pi.sex = o.optInt("sex");
        if (!o.isNull("bdate")) pi.birthdate = o.optString("bdate");
        // Not guarded, so a missing value gives 0.
        pi.birthdate_visibility = o.optInt("bdate_visibility");
        // Unlike the isNull checks, this requires the value to be an object whenever the key
        // exists, because getJSONObject throws otherwise.
        if (o.has("city")) {
            pi.city = o.getJSONObject("city").optInt("id");
            pi.title_city = o.getJSONObject("city").optString("title");
        }
        if (o.has("country")) {
            pi.country = o.getJSONObject("country").optInt("id");
        }
        if (!o.isNull("home_town")) {
            pi.home_town = o.optString("home_town");
        }
        if (!o.isNull("relation")) {
            pi.relation = o.optInt("relation");
        }
        if (!o.isNull("relation_partner")) {
            // A non-object value passes the isNull check but gives null here, leaving the partner
            // fields unset.
            JSONObject relation_partner = o.optJSONObject("relation_partner");
            if (relation_partner != null) {
                pi.relation_partner_id = relation_partner.optLong("id");
                pi.relation_partner_first_name = relation_partner.optString("first_name");
                pi.relation_partner_last_name = relation_partner.optString("last_name");
            }
        }
        if (!o.isNull("name_request")) {
            pi.nameRequest = NameRequest.parse(o.optJSONObject("name_request"));
        }
        return pi;
    }
}
