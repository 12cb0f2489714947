/*
 * Sets the activity's recents-screen entry to the app name, icon and theme header color. The
 * description is built once and cached in a static field; resetTaskDescription clears it so the
 * next call rebuilds it with the current color.
 */
package com.zaltatro.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zaltatro.app.Helper;
import com.zaltatro.app.R;
import com.zaltatro.app.theme.ColorTheme;

public abstract class TaskDescriptionWrapper {
	public static ActivityManager.TaskDescription taskDescription;

	@SuppressWarnings("WeakerAccess")
	public static void resetTaskDescription() {
		taskDescription = null;
	}

	public static void setTaskDescription(Activity activity) {
		try {
			final int bgColor = ColorTheme.getColorTheme().getHeaderBgColor();
			// Only alpha 0 or 0xFF passes; a partly transparent header color leaves the task
			// description unchanged, even when one is cached.
			final int alpha = bgColor & 0xFF000000;
			// только полностью прозрачный или полностью непрозрачный цвет
			if (alpha != 0 && alpha != 0xFF000000) return;

			if (taskDescription == null) {
				final String app_name = activity.getString(R.string.app_name);
				Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon);
				taskDescription = new ActivityManager.TaskDescription(
						app_name, icon, bgColor);
			}
			activity.setTaskDescription(taskDescription);
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}
}
