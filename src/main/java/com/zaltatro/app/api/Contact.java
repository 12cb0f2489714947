package com.zaltatro.app.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A community contact: a member (user_id) or a bare phone or e-mail, with its position text.
 */
public class Contact implements Serializable {
    private static final long serialVersionUID = 1L;
    public Long user_id;
    public String desc;
    public String phone;
    public String email;

    public static Contact parse(JSONObject o) {
        Contact contact = new Contact();
        // user_id stays null for contacts that are not members.
        if (o.has("user_id")) {
            contact.user_id = o.optLong("user_id");
        }
        contact.desc = Api.unescape(o.optString("desc"));
        contact.phone = o.optString("phone", null);
        contact.email = o.optString("email", null);
        return contact;
    }

    public static ArrayList<Contact> parseContacts(JSONArray array) throws JSONException {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                contacts.add(parse(array.getJSONObject(i)));
            }
        }
        return contacts;
    }
}
