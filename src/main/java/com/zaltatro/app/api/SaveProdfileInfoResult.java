/*
 * Reads the result of a profile save: the "changed" value as an integer and an optional name
 * request.
 */
package com.zaltatro.app.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveProdfileInfoResult {
    public int changed;
    public NameRequest nameRequest;

    public static SaveProdfileInfoResult parse(final JSONObject o) throws JSONException {
        SaveProdfileInfoResult res = new SaveProdfileInfoResult();
        // parseInt throws NumberFormatException unless the text is a decimal integer; "1" gives 1.
        res.changed = Integer.parseInt(o.getString("changed"));
        if (!o.isNull("name_request")) {
            res.nameRequest = NameRequest.parse(o.optJSONObject("name_request"));
        }
        return res;
    }
}
