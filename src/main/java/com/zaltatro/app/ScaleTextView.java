/*
 * TextView that multiplies its size by a global scale once, at construction. It also retries a
 * failed measure once after turning its text into plain text. onTouchEvent can report only whether
 * a link was hit, instead of the usual result.
 */
package com.zaltatro.app;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.TextView;

public class ScaleTextView extends TextView {

	public boolean dontConsumeNonUrlClicks = false;
	public boolean linkHit;
	
	/**
	 * Shared by all instances; setGlobalScale only affects views created afterwards, because
	 * scaleText runs only in the constructor.
	 */
	public static float scale = 1;
	
	public ScaleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		scaleText();
		
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		} catch (ArrayIndexOutOfBoundsException ex) {
			ex.printStackTrace();
			
			if (getText() != null) Helper.reportError(ex, getText().toString());
			else Helper.reportError(ex);
			
			// The text is set again as a plain String, which drops spans, and then measured again;
			// a second failure is thrown to the caller.
			setText(getText().toString());
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
			
			if (getText() != null) Helper.reportError(ex, getText().toString());
			else Helper.reportError(ex);
			
			setText(getText().toString());
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// linkHit is cleared before delegating, so with dontConsumeNonUrlClicks the event counts
		// as handled only if it is set true during super.onTouchEvent.
		linkHit = false;
		boolean res = super.onTouchEvent(event);
		
		if (dontConsumeNonUrlClicks)
			return linkHit;
		return res;
	}
	
	public static void setGlobalScale(float scale) {
		ScaleTextView.scale = scale;
	}

	public final void scaleText() {

		if (scale != 1.0f) {

			// getTextSize is in pixels, so the new size is also set in pixels; for example 14px at
			// scale 1.5 becomes 21px.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * scale);
		}
	}
}
