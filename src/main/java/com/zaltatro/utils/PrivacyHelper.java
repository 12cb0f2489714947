/*
 * Classifies privacy setting strings as named types, "true"/"false" flags, or numeric ids
 * optionally marked with a leading '-' or the word "list". It also decides which friend pickers to
 * show for each kind.
 */
package com.zaltatro.utils;

import android.text.TextUtils;

import com.zaltatro.app.Helper;

public abstract class PrivacyHelper {

    public static Long getId(String privacy) {
        if (!TextUtils.isEmpty(privacy)) {
            // Strips every "list" and "-", so "-list12" gives 12. A named type such as "friends"
            // fails to parse, is reported and yields null.
            privacy = privacy.replace("list", "").replace("-", "");
            try {
                return Long.parseLong(privacy);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }
        return null;
    }

    /**
     * Same as getId, but returns 0 for empty or unparsable input.
     */
    public static long getId0(String privacy) {
        Long res = getId(privacy);
        if (res != null)
            return res;
        else
            return 0;
    }

    public static boolean isExcept(String privacy) {
        return !TextUtils.isEmpty(privacy) && privacy.startsWith("-");
    }

    public static boolean isList(String privacy) {
        return !TextUtils.isEmpty(privacy) && privacy.contains("list");
    }

    public static boolean isBinary(String privacy) {
        return !TextUtils.isEmpty(privacy) && (privacy.equals("true") || privacy.equals("false"));
    }

    public static boolean isType(String privacy) {
        if (TextUtils.isEmpty(privacy))
            return false;
        return "all".equals(privacy) || "friends".equals(privacy) || "friends_of_friends".equals(privacy) ||
                "only_me".equals(privacy) || "nobody".equals(privacy) ||
                "some".equals(privacy) || "friends_of_friends_only".equals(privacy) || "hidden_friends_only".equals(privacy) ||
                "friends_and_contacts".equals(privacy) || "bday_visibility_day_month".equals(privacy) || "see_all_friends".equals(privacy);
    }

    /**
     * True for anything that is neither a named type nor a flag, such as "list3" or "-42".
     */
    public static boolean showAllowedFriends(String privacy) {
        return !PrivacyHelper.isType(privacy) && !PrivacyHelper.isBinary(privacy);
    }

    public static boolean showDeniedFriends(String privacy) {
        // This reduces to: not a flag, and not "only_me" or "nobody". So "friends" shows denied
        // friends but "nobody" does not.
        return (!PrivacyHelper.isType(privacy) || (PrivacyHelper.isType(privacy) && !"only_me".equals(privacy) && !"nobody".equals(privacy)))
                && !PrivacyHelper.isBinary(privacy);
    }

}
