/*
 * Combines the privacy items and section headers parsed from one response object. It then appends
 * the description of the "others" section to the title of the "closed_profile" item. Both
 * "settings" and "sections" are required arrays. A failure in the title step is reported, and the
 * already-parsed result is still returned.
 */
package com.zaltatro.app.api;

import com.zaltatro.utils.ErrorReporter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacySettings {
    public ArrayList<PrivacyItem> settings;
    public ArrayList<PrivacySection> sections;

    public static PrivacySettings parse(JSONObject o) throws JSONException {
        if (o == null) return null;
        PrivacySettings result = new PrivacySettings();
        result.settings = PrivacyItem.parseArray(o.getJSONArray("settings"));
        result.sections = PrivacySection.parseArray(o.getJSONArray("sections"));
        try {
            for (PrivacyItem item : result.settings) {
                if (item.key.equals("closed_profile")) {
                    // "sections" is read again from the raw JSON because PrivacySection keeps no
                    // description.
                    JSONArray sections = o.getJSONArray("sections");
                    for (int i = 0; i < sections.length(); i++) {
                        JSONObject section = sections.getJSONObject(i);
                        if ("others".equals(section.optString("name"))) {
                            // E.g. title "Closed profile" and description "Only friends" give
                            // "Closed profile. Only friends".
                            item.title += ". " + section.optString("description");
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }
        return result;
    }
}
