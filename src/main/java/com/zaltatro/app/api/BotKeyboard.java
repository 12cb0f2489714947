package com.zaltatro.app.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A bot keyboard: rows of buttons. An inline keyboard belongs to its message, the other kind
 * replaces the input keyboard of the dialog; a one_time keyboard is hidden after one press.
 */
public class BotKeyboard implements Serializable {
    private static final long serialVersionUID = 1L;
    public Long author_id;
    public boolean one_time;
    public boolean inline;
    public ArrayList<ArrayList<BotButton>> buttons = new ArrayList<ArrayList<BotButton>>();

    // A null object (no keyboard) gives null.
    public static BotKeyboard parse(JSONObject o) {
        if (o == null) return null;
        BotKeyboard keyboard = new BotKeyboard();
        if (o.has("author_id")) keyboard.author_id = o.optLong("author_id");
        keyboard.one_time = o.optBoolean("one_time");
        keyboard.inline = o.optBoolean("inline");
        JSONArray rows = o.optJSONArray("buttons");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONArray row = rows.optJSONArray(i);
                if (row == null) continue;
                ArrayList<BotButton> buttons = new ArrayList<BotButton>();
                for (int j = 0; j < row.length(); j++) {
                    JSONObject button = row.optJSONObject(j);
                    if (button != null) buttons.add(BotButton.parse(button));
                }
                // Empty rows are left out so that an empty list means no keyboard.
                if (!buttons.isEmpty()) keyboard.buttons.add(buttons);
            }
        }
        return keyboard;
    }
}
