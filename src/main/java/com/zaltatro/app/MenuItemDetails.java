/*
 * Describes one menu entry as literal text or a string resource id, plus a code. toArray turns a
 * list of these into labels in the same order. Text is preferred over the resource id, and an
 * entry with neither becomes an empty string.
 */
package com.zaltatro.app;

import java.util.ArrayList;

public class MenuItemDetails {
    public int textId;
    public CharSequence text;
    public final int code;

    public MenuItemDetails(int textId, int code){
        this.textId = textId;
        this.code = code;
    }

    public MenuItemDetails(CharSequence text, int code){
        this.text = text;
        this.code = code;
    }

    /**
     * Each list element must be a MenuItemDetails, or the cast throws.
     */
    public static CharSequence[] toArray(ArrayList list){
        CharSequence[] array = new CharSequence[list.size()];
        for (int i =0; i<list.size(); i++) {
            MenuItemDetails menuItemDetails = (MenuItemDetails) list.get(i);
            if(menuItemDetails.text != null)
                array[i] = menuItemDetails.text;
            else if(menuItemDetails.textId != 0)
                array[i] = KApplication.current.getText(menuItemDetails.textId);
            else
                array[i] = "";
        }
        return array;
    }
}
