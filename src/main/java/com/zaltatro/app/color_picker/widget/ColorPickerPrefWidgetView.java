/*
 * Draws a white outline rectangle as the widget frame, with its size and stroke width converted
 * from fixed dp values to whole pixels once, in the constructor. onDraw then draws that outline
 * inset by the stroke width.
 */
package com.zaltatro.app.color_picker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerPrefWidgetView extends View
{
	public final float rectSize;
	public final float rectSize2;
	public final float strokeWidth;
	public final Paint paint;
	
	public ColorPickerPrefWidgetView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		final float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before flooring rounds to the nearest pixel: at density 1.5, 56 dp gives
		// floor(84.5) = 84, 28 dp gives 42, and the 1 dp stroke gives floor(2.0) = 2.
		rectSize = (float)Math.floor(56f * density + 0.5f);
		rectSize2 = (float)Math.floor(28f * density + 0.5f);
		strokeWidth = (float)Math.floor(1f * density + 0.5f);
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		final float sw = strokeWidth;
		// The stroke is centred on the rectangle's edges, so insetting by the stroke width keeps
		// the whole outline inside the rectSize by rectSize2 area.
		canvas.drawRect(sw, sw, rectSize - sw, rectSize2 - sw, paint);
	}
}
