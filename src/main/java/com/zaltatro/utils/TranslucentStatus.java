/*
 * Makes an activity's status bar translucent and tints it with the header color, unless the
 * translucent_status preference is false (it defaults to true). The color comes from the theme's
 * attr_header_bg attribute, or from the current ColorTheme when color is true. Any failure is
 * printed and reported, not thrown.
 */
package com.zaltatro.utils;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.theme.ColorTheme;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public abstract class TranslucentStatus {
	public static void makeTranslucentStatus(Activity context, boolean color)
	{
		try
		{
			if (PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("translucent_status", true) == false)
				return;

			Window w = context.getWindow();
			w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			ViewGroup cs = (ViewGroup) context.getWindow().getDecorView().findViewById(android.R.id.content);

			// Lets the first content view pad itself below the translucent status bar. The content
			// view must be set already; otherwise getChildAt(0) is null and the exception is only
			// reported.
			cs.getChildAt(0).setFitsSystemWindows(true);

            int color_res = 0;
			if (!color)
            {
                TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.attr_header_bg, typedValue, true);
                color_res = typedValue.data;
            }
            else
            {
                color_res = ColorTheme.getColorTheme().getHeaderBgColor();
            }
            SystemBarTintManager tintManager = new SystemBarTintManager(context);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(color_res);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
}
