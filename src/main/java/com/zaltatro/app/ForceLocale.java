/*
 * Applies a language chosen in the app's settings over the system locale by rewriting the resource
 * configuration of a given context. getForcedLanguage maps the stored key_language choice to a
 * language code. changeLocale applies that code only when it is non-empty, so otherwise the device
 * language stays.
 */
package com.zaltatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;

public abstract class ForceLocale {
    public static void changeLocale(Context context) {
        try {
            String lang = getForcedLanguage();
            if (!TextUtils.isEmpty(lang))
                forceLoacle(lang, context);
        } catch (Throwable e) {
            // Any failure is reported and swallowed, leaving the current locale in place.
            Helper.reportError(e, null);
            e.printStackTrace();
        }
    }

    public static void forceLoacle(String lang, Context context) {
        Locale myLocale = new Locale(lang);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Only this Resources object is updated; other contexts keep their own configuration.
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    public static String getForcedLanguage() {
        SharedPreferences settings;
        // The setting is read through the application context, not the context whose locale is
        // being changed.
        settings = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        String lang = settings.getString("key_language", "");
        // "0", "7" and any value not listed below all give an empty code, which means no override.
        if ("0".equals(lang)) // Системный
        {
            return "";
        }
        if ("1".equals(lang)) //Русский
        {
            return "ru";
        }
        if ("2".equals(lang)) // Украинский
        {
            return "uk";
        }
        if ("3".equals(lang)) // Английский
        {
            return "en";
        }
        if ("4".equals(lang)) //Белорусский
        {
            return "be";
        }
        if ("5".equals(lang)) //Татарский
        {
            return "tt";
        }
        if ("6".equals(lang)) //Турецкий
        {
            return "tr";
        }
        if ("7".equals(lang)) // По умолчанию
        {
            return "";
        }
        if ("8".equals(lang)) //Итальянский
        {
            return "it";
        }
        if ("9".equals(lang)) //Казахский
        {
            return "kk";
        }
        if ("10".equals(lang)) //Португальский
        {
            return "pt";
        }
        
        return "";
    }
}
