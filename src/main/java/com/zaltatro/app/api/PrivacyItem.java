/*
 * Parses one privacy setting entry: key, title, the current value as Privacy.parseNew tokens,
 * section, type and the allowed choices. parseArray parses a whole array of entries. It leaves out
 * four specific keys, and it reports and drops any entry that fails, so one bad entry does not
 * lose the rest.
 */
package com.zaltatro.app.api;

import com.zaltatro.utils.ErrorReporter;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public String key, title;
    public String section;
    /**
     * After parse, supported_values is never null; it is empty when no categories were given.
     */
    public ArrayList<String> value, supported_values;
    public String type;

    public static PrivacyItem parse(final JSONObject o) throws JSONException {
        PrivacyItem item = new PrivacyItem();
        item.key = o.getString("key");
        item.title = o.getString("title");
        item.value = Privacy.parseNew(o.getJSONObject("value"));
        JSONArray sv = o.optJSONArray("supported_categories");
        item.supported_values = new ArrayList<>();
        for (int i = 0; sv != null && i < sv.length(); i++) item.supported_values.add(sv.getString(i));
        item.section = o.optString("section");
        item.type = o.optString("type");
        // Binary settings gain the choices "true" and "false" after any listed categories,
        // matching the tokens parseNew writes for "is_enabled".
        if (item.type.equals("binary")) {
            item.supported_values.add("true");
            item.supported_values.add("false");
        }
        return item;
    }

    public static ArrayList<PrivacyItem> parseArray(JSONArray array) {
        if (array == null) return null;
        ArrayList<PrivacyItem> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                PrivacyItem item = PrivacyItem.parse(array.getJSONObject(i));
                if (item.key.equals("page_access") || item.key.equals("company_messages") || item.key.equals("contact_avatar") || item.key.equals("calls_from_community"))
                    continue;
                result.add(item);
            } catch (Throwable e) {
                e.printStackTrace();
                ErrorReporter.report(e);
            }
        }
        return result;
    }
}
