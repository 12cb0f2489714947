/*
 * Tints a SeekBar's progress drawable and thumb with one colour, first adjusted by
 * ThemeColorsHelper. It uses SRC_IN filters, which keep each drawable's shape and alpha but
 * replace its colour.
 */
package com.zaltatro.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.widget.SeekBar;

import com.zaltatro.app.Helper;
import com.zaltatro.app.theme.ThemeColorsHelper;

public abstract class SeekBarHelper
{
	/**
	 * Set SeekBar progress bar colors
	 */	 
	public static void setSeekBarColor(SeekBar seek, int color)
	{
		// Any Throwable is printed and reported rather than passed to the caller, so tinting may
		// stop partway.
		try
		{
			color = ThemeColorsHelper.getSeekBarColor(color);

			Drawable drawable = seek.getProgressDrawable();

			if (drawable != null)
			{
				LayerDrawable layerDrawable = null;

				if (drawable instanceof LayerDrawable)
					layerDrawable = (LayerDrawable) drawable;

				else if (drawable instanceof StateListDrawable)
				{
					// Only the drawable for the current state is tinted; other states keep their
					// colours.
					Drawable progressDrawable = ((StateListDrawable) drawable).getCurrent();

					if (progressDrawable != null && progressDrawable instanceof LayerDrawable)
						layerDrawable = (LayerDrawable) progressDrawable;
				}

				if (layerDrawable != null)
				{
					int numberOfLayers = layerDrawable.getNumberOfLayers();

					// The last layer is taken as the progress foreground.
					Drawable foreground = layerDrawable.getDrawable(numberOfLayers - 1);
					foreground.setColorFilter(color, PorterDuff.Mode.SRC_IN);

					// Before API 21, a three-layer drawable also gets its middle layer tinted.
					if (Build.VERSION.SDK_INT < 21 && numberOfLayers == 3)
						layerDrawable.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_IN);

				}
				else
				{
					// A drawable that is neither a layer list nor a state list is tinted as a
					// whole.
					drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
			}

			Drawable thumb = seek.getThumb();
			if (thumb != null)
				thumb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		catch (Throwable ex)
		{ ex.printStackTrace(); Helper.reportError(ex); }
	}
}
