package com.zaltatro.app.chartview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A line through points in the order they were added.
 */
public class LinearSeries {

	public static class LinearPoint {
		public final double x;
		public final double y;

		public LinearPoint(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	final ArrayList<LinearPoint> mPoints = new ArrayList<LinearPoint>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mDrawPoint;
	private float mPointRadius;

	public LinearSeries() {
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void addPoint(LinearPoint point) {
		mPoints.add(point);
	}

	public void setLineColor(int color) {
		mPaint.setColor(color);
	}

	public void setLineWidth(float width) {
		mPaint.setStrokeWidth(width);
	}

	public void setDrawPoint(boolean drawPoint, float radius) {
		mDrawPoint = drawPoint;
		mPointRadius = radius;
	}

	/**
	 * Maps the points from the value range onto rect, with y growing upwards.
	 */
	void draw(Canvas canvas, RectF rect, double minX, double maxX, double minY, double maxY) {
		if (mPoints.isEmpty())
			return;
		Path path = new Path();
		for (int i = 0; i < mPoints.size(); i++) {
			LinearPoint p = mPoints.get(i);
			float x = (float) (rect.left + (p.x - minX) / (maxX - minX) * rect.width());
			float y = (float) (rect.bottom - (p.y - minY) / (maxY - minY) * rect.height());
			if (i == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
		}
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, mPaint);
		if (!mDrawPoint)
			return;
		mPaint.setStyle(Paint.Style.FILL);
		for (LinearPoint p : mPoints) {
			float x = (float) (rect.left + (p.x - minX) / (maxX - minX) * rect.width());
			float y = (float) (rect.bottom - (p.y - minY) / (maxY - minY) * rect.height());
			canvas.drawCircle(x, y, mPointRadius, mPaint);
		}
	}
}
