/*
 * Stores one post position string for each home-screen widget in the default SharedPreferences,
 * under the widget id followed by "_widget_post_key". For example, widget "7" uses
 * "7_widget_post_key". Writes use apply, so they are saved in the background.
 */
package com.zaltatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class WidgetPreferences {
    public static void Delete(Context ctx, String appWidgetId)
    {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        prefs.remove(appWidgetId + "_widget_post_key");
        prefs.apply();
    }
    public static String GetPostPosition(Context ctx, String appWidgetId) {
        // Returns "0" when nothing is stored, including after Delete.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(appWidgetId + "_widget_post_key", "0");
    }
    public static void SetPostPosition(Context ctx, String appWidgetId, String value) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        prefs.putString(appWidgetId + "_widget_post_key", value);
        prefs.apply();
    }
}
