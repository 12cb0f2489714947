/*
 * Reads and writes custom theme colors in shared preferences as a ';'-separated string of decimal
 * ints, stored under "key_theme_colors_" plus a theme id. The writers and the one-argument
 * getIsCustomTheme resolve that id from "key_theme" through checkSystemTheme, while
 * getThemeColors, loadThemeColors and the two-argument getIsCustomTheme take the id as given.
 */
package com.zaltatro.app.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.zaltatro.utils.PrefsCache;

public abstract class ThemeSettingsHelper {
    public static String checkSystemTheme(Context context, String theme) {
        // Only the id "13" is remapped: to the "key_night_theme" preference (default "11") when
        // the configuration's night bit is set, and to "10" otherwise; other ids pass through
        // unchanged.
        if ("13".equals(theme)) {
            if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                theme = preferences.getString("key_night_theme", "11");
            } else {
                theme = "10";
            }
        }
        return theme;
    }

    public static boolean getIsCustomTheme(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String theme_id = preferences.getString("key_theme", "0");
        String theme_id1 = checkSystemTheme(context, theme_id);
        String themes = preferences.getString("key_theme_colors_" + theme_id1, "");
        // An empty string, which setThemeColors writes for an empty array, counts as not
        // customized.
        boolean ret = (themes != null && !themes.isEmpty());
        return ret;
    }

    public static boolean getIsCustomTheme(String theme_id, Context context) {
        // Reads through PrefsCache and uses theme_id as given, without the system-theme remap.
        String themes = PrefsCache.getPrefs().getString("key_theme_colors_" + theme_id, "");
        boolean ret = (themes != null && !themes.isEmpty());
        return ret;
    }

    public static int[] getThemeColors(Context context, String theme_id) {
        String themestring = ThemeSettingsHelper.loadThemeColors(context, theme_id);
        if (themestring == null || themestring.isEmpty()) return null;
        String[] array = themestring.split(";");
        if (array != null && array.length > 0) {
            int[] arr = new int[array.length];
            int i = -1;
            for (String a : array) {
                i++;
                // Integer.parseInt throws NumberFormatException for any piece that is not a
                // decimal int, e.g. the empty segment in "1;;2".
                arr[i] = Integer.parseInt(a);
            }
            return arr;
        }
        return null;
    }

    public static String loadThemeColors(Context context, String theme_id){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("key_theme_colors_" + theme_id, "");
    }

    public static void resetCustomTheme(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String theme_id = preferences.getString("key_theme", "0");
        String theme_id1 = checkSystemTheme(context, theme_id);
        // Removing the key makes later loads return null, so the defaults apply.
        preferences.edit().remove("key_theme_colors_" + theme_id1).apply();
    }

    public static void saveThemeColors(Context context, String colors_str){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String theme_id = preferences.getString("key_theme", "0");
        String theme_id1 = checkSystemTheme(context, theme_id);
        preferences.edit().putString("key_theme_colors_" + theme_id1, colors_str).apply();
    }

    public static void setThemeColors(Context context, int[] colors){
        String themestring = "";
        // Values are written signed, e.g. 0xFF000000 becomes "-16777216", which parseInt reads
        // back unchanged; null or empty input stores an empty string.
        if (colors != null && colors.length > 0){
            for (int t : colors) {
                if (!themestring.isEmpty()) themestring += ";";
                themestring += String.valueOf(t);
            }
        }
        saveThemeColors(context, themestring);
    }
}
