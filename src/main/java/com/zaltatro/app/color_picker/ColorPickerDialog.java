package com.zaltatro.app.color_picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zaltatro.app.R;

/**
 * Free choice of a color: a saturation and brightness square for the hue picked on the bar at
 * its right, and below them the old color beside the new one. The result is always opaque.
 */
public class ColorPickerDialog {

	public interface OnColorPickerListener {
		void onCancel(ColorPickerDialog dialog);

		void onOk(ColorPickerDialog dialog, int color);
	}

	private final AlertDialog dialog;
	private final float[] hsv = new float[3];
	private final View newColor;

	public ColorPickerDialog(Context context, int color, final OnColorPickerListener listener) {
		Color.colorToHSV(color, hsv);
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new Plane(context), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (240 * density)));

		LinearLayout preview = new LinearLayout(context);
		View oldColor = new View(context);
		oldColor.setBackgroundColor(color | 0xff000000);
		newColor = new View(context);
		newColor.setBackgroundColor(getColor());
		preview.addView(oldColor, new LinearLayout.LayoutParams(0, (int) (32 * density), 1));
		preview.addView(newColor, new LinearLayout.LayoutParams(0, (int) (32 * density), 1));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = pad;
		layout.addView(preview, lp);

		dialog = new AlertDialog.Builder(context)
				.setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (listener != null)
							listener.onOk(ColorPickerDialog.this, getColor());
					}
				})
				.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (listener != null)
							listener.onCancel(ColorPickerDialog.this);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						if (listener != null)
							listener.onCancel(ColorPickerDialog.this);
					}
				})
				.create();
	}

	public void show() {
		dialog.show();
	}

	private int getColor() {
		return Color.HSVToColor(hsv);
	}

	/**
	 * The square takes the width left of the hue bar. A touch belongs to the part it started in,
	 * so dragging off the square keeps changing saturation and brightness.
	 */
	private class Plane extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF square = new RectF();
		private final RectF bar = new RectF();
		private final float gap;
		private boolean inBar;

		Plane(Context context) {
			super(context);
			gap = 12 * context.getResources().getDisplayMetrics().density;
			marker.setStyle(Paint.Style.STROKE);
			marker.setStrokeWidth(gap / 4);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			float barWidth = 3 * gap;
			square.set(0, 0, w - barWidth - gap, h);
			bar.set(w - barWidth, 0, w, h);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int hue = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
			Shader saturation = new LinearGradient(square.left, 0, square.right, 0, Color.WHITE, hue, Shader.TileMode.CLAMP);
			Shader value = new LinearGradient(0, square.top, 0, square.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
			paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
			canvas.drawRect(square, paint);

			int[] hues = new int[7];
			for (int i = 0; i < hues.length; i++)
				hues[i] = Color.HSVToColor(new float[]{360f * i / (hues.length - 1), 1f, 1f});
			paint.setShader(new LinearGradient(0, bar.top, 0, bar.bottom, hues, null, Shader.TileMode.CLAMP));
			canvas.drawRect(bar, paint);
			paint.setShader(null);

			float x = square.left + hsv[1] * square.width();
			float y = square.top + (1f - hsv[2]) * square.height();
			marker.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
			canvas.drawCircle(x, y, gap / 2, marker);
			float hy = bar.top + hsv[0] / 360f * bar.height();
			marker.setColor(Color.BLACK);
			canvas.drawLine(bar.left, hy, bar.right, hy, marker);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				inBar = event.getX() >= bar.left - gap / 2;
			if (inBar) {
				hsv[0] = Math.min(Math.max((event.getY() - bar.top) / bar.height(), 0f), 1f) * 360f;
			} else {
				hsv[1] = Math.min(Math.max((event.getX() - square.left) / square.width(), 0f), 1f);
				hsv[2] = 1f - Math.min(Math.max((event.getY() - square.top) / square.height(), 0f), 1f);
			}
			newColor.setBackgroundColor(getColor());
			invalidate();
			return true;
		}
	}
}
