package com.zaltatro.app;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView turned a quarter left, so its text reads from bottom to top. Width and height swap
 * places when measuring; gravity applies to the turned text, so RIGHT puts it at the top.
 */
public class VerticalTextView extends TextView {

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		if (layout == null)
			return;
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();

		// In the turned frame the view's width is the room across the text.
		int room = getWidth() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		int offset = 0;
		int vertical = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
		if (vertical == Gravity.CENTER_VERTICAL)
			offset = (room - layout.getHeight()) / 2;
		else if (vertical == Gravity.BOTTOM)
			offset = room - layout.getHeight();

		canvas.save();
		canvas.translate(0, getHeight());
		canvas.rotate(-90);
		canvas.translate(getCompoundPaddingLeft(), getCompoundPaddingTop() + offset);
		layout.draw(canvas);
		canvas.restore();
	}
}
