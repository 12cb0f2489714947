/*
 * Reports the screen orientation from the resource configuration. When the configuration says
 * undefined or square, it falls back to comparing the default display's width and height, and it
 * logs each result.
 */
package com.zaltatro.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public final class ScreenOrientationHelper 
{	 
	public int getOrientation(Context context)
	{
		int res = getOrientationFromResources(context);
		if (res==Configuration.ORIENTATION_UNDEFINED ||
			res==Configuration.ORIENTATION_SQUARE)res = getOrientationManually(context);
		return res;
	}
	
	public final int getOrientationFromResources(Context context)
	{
		int res = context.getResources().getConfiguration().orientation;
		
		Log.i("Kate.ScreenOrientationH", "Orientation from resources " + res);
		
		return res;
	}
	
	public final int getOrientationManually(Context context)
	{
		int res = Configuration.ORIENTATION_UNDEFINED;
		
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// Equal sides give square; otherwise exactly one of the two comparisons holds, so this
		// method never returns undefined.
		if (display.getWidth() == display.getHeight()) {
			res = Configuration.ORIENTATION_SQUARE;
		} else { 
			if (display.getWidth() < display.getHeight())
				res = Configuration.ORIENTATION_PORTRAIT;
			else if (display.getWidth() > display.getHeight()) 
				res = Configuration.ORIENTATION_LANDSCAPE;
		}
		
		Log.i("Kate.ScreenOrientationH", "Orientation manually " + res);
		return res;
	}
}
