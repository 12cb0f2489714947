package com.zaltatro.app.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.zaltatro.app.imagezoom.easing.Cubic;

/**
 * An image view that fits its picture inside itself and lets the user zoom (pinch, double tap,
 * setZoom) and pan it. The base matrix does the fitting; the user's zoom and pan live in a
 * second matrix applied after it, so a scale of 1 always means "fitted".
 */
public class ImageViewTouchBase extends ImageView {

	public interface OnZoomChangedListener {
		void onZoomChanged(float scale);

		void onSingleTap();
	}

	private static final long ZOOM_DURATION = 300;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private OnZoomChangedListener mListener;
	private float mMaxZoom = 3f;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.min(Math.max(getScale() * detector.getScaleFactor(), 1f), mMaxZoom);
				zoomTo(scale, detector.getFocusX(), detector.getFocusY());
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				zoomChanged();
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mListener != null)
					mListener.onSingleTap();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A zoomed picture goes back to fitted, a fitted one is zoomed in at the tap.
				if (getScale() > 1f)
					zoomTo(1f, getWidth() / 2f, getHeight() / 2f, ZOOM_DURATION);
				else
					zoomTo(Math.min(mMaxZoom, 3f), e.getX(), e.getY(), ZOOM_DURATION);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScale() <= 1f || mScaleDetector.isInProgress())
					return false;
				panBy(-distanceX, -distanceY);
				return true;
			}
		});
	}

	public void setOnZoomChangedListener(OnZoomChangedListener listener) {
		mListener = listener;
	}

	/**
	 * With reset the user's zoom and pan are dropped, as for a new picture; without it a sharper
	 * copy of the same picture keeps them.
	 */
	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		setImageBitmap(bitmap);
		if (reset)
			mSuppMatrix.reset();
		updateBaseMatrix();
		center();
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * 1 zooms in one step (twice the scale), -1 zooms out one step and 0 goes back to the fitted
	 * picture, always about the middle of the view.
	 */
	public void setZoom(int type) {
		float scale;
		if (type > 0)
			scale = Math.min(getScale() * 2f, mMaxZoom);
		else if (type < 0)
			scale = Math.max(getScale() / 2f, 1f);
		else
			scale = 1f;
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f, ZOOM_DURATION);
	}

	/**
	 * What callers need to map picture coordinates to the screen: {view width, view height},
	 * {picture width, picture height} and the nine values of the matrix the picture is drawn
	 * with. Without a picture its size is {0, 0}.
	 */
	public Object[] getValues() {
		double[] bounds = new double[]{getWidth(), getHeight()};
		double[] size = new double[2];
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			size[0] = d.getIntrinsicWidth();
			size[1] = d.getIntrinsicHeight();
		}
		float[] values = new float[9];
		getImageViewMatrix().getValues(values);
		return new Object[]{bounds, size, values};
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			updateBaseMatrix();
			center();
			setImageMatrix(getImageViewMatrix());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null)
			return super.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Fits the picture inside the view, centered. The most it can be zoomed is to two picture
	 * pixels per screen pixel, but never less than 3x so the zoom is always worth having.
	 */
	private void updateBaseMatrix() {
		mBaseMatrix.reset();
		Drawable d = getDrawable();
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		if (d == null || viewWidth <= 0 || viewHeight <= 0)
			return;
		float w = d.getIntrinsicWidth();
		float h = d.getIntrinsicHeight();
		if (w <= 0 || h <= 0)
			return;
		float scale = Math.min(viewWidth / w, viewHeight / h);
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
		mMaxZoom = Math.max(3f, 2f / scale);
	}

	private Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	private float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Keeps the picture over the view: a side smaller than the view is centered, a larger one may
	 * not leave a gap at either edge.
	 */
	private void center() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getImageViewMatrix().mapRect(rect);
		float dx = 0, dy = 0;
		int width = getWidth();
		int height = getHeight();
		if (rect.height() < height)
			dy = (height - rect.height()) / 2f - rect.top;
		else if (rect.top > 0)
			dy = -rect.top;
		else if (rect.bottom < height)
			dy = height - rect.bottom;
		if (rect.width() < width)
			dx = (width - rect.width()) / 2f - rect.left;
		else if (rect.left > 0)
			dx = -rect.left;
		else if (rect.right < width)
			dx = width - rect.right;
		mSuppMatrix.postTranslate(dx, dy);
	}

	private void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		center();
		setImageMatrix(getImageViewMatrix());
	}

	private void zoomTo(float scale, float centerX, float centerY) {
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		center();
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Animates the zoom with a cubic ease-out and reports the new scale when it ends.
	 */
	private void zoomTo(final float scale, final float centerX, final float centerY, final long duration) {
		final long startTime = System.currentTimeMillis();
		final float oldScale = getScale();
		final float change = scale - oldScale;
		post(new Runnable() {
			@Override
			public void run() {
				float time = Math.min(duration, System.currentTimeMillis() - startTime);
				zoomTo(Cubic.easeOut(time, oldScale, change, duration), centerX, centerY);
				if (time < duration)
					post(this);
				else
					zoomChanged();
			}
		});
	}

	private void zoomChanged() {
		if (mListener != null)
			mListener.onZoomChanged(getScale());
	}
}
