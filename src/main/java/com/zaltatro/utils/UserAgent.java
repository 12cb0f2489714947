/*
 * Builds a User-Agent string from the app version, Android release, SDK level, CPU ABI, maker,
 * model and locale language. init caches the string, and set adds it to connections.
 */
package com.zaltatro.utils;

import android.os.Build;

import com.zaltatro.app.Helper;

import java.net.HttpURLConnection;
import java.util.Locale;

public abstract class UserAgent {
	public static String user_agent = null;

    public static String getUserAgent()
    {
        try
        {
            String language = Locale.getDefault().getLanguage();
            Integer code = 620;
            Integer level = Build.VERSION.SDK_INT;

            return String.format("KateMobileAndroid/%s-%d (Android %s; SDK %d; %s; %s %s; %s)",
                    "133.4", code,
                    Build.VERSION.RELEASE, level,
                    Build.CPU_ABI, Build.MANUFACTURER, Build.MODEL,
                    language);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            Helper.reportError(ex);
            return null;
        }
    }

    public static void init(){
        user_agent = getUserAgent();
    }

	public static void set(HttpURLConnection con){
		// The value is null when init was not called or building failed; the connection then keeps
		// its default User-Agent.
		if(user_agent != null)
			con.setRequestProperty("User-Agent", user_agent);
	}
}
