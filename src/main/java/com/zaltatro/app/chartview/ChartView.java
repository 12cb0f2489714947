package com.zaltatro.app.chartview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the series it is given over a grid, with value labels on the left and labels from a
 * text list at the bottom. Label views come from LabelAdapters and are the view's children.
 *
 * Grid lines are counted per axis: setGridLinesVertical is the number of inner lines along the
 * value axis and setGridLinesHorizontal the number along the x axis. Each axis gets one label
 * per line, plus one at each end.
 */
public class ChartView extends ViewGroup {
	private final ArrayList<LinearSeries> mSeries = new ArrayList<LinearSeries>();
	private final ArrayList<View> mLeftLabels = new ArrayList<View>();
	private final ArrayList<View> mBottomLabels = new ArrayList<View>();
	private final Paint mGridPaint = new Paint();
	private final RectF mChartRect = new RectF();

	private LabelAdapter mLeftLabelAdapter;
	private LabelAdapter mBottomLabelAdapter;
	private List<String> mBottomItems;
	private int mGridLinesVertical;
	private int mGridLinesHorizontal;

	private double mMinX, mMaxX, mMinY, mMaxY;

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mGridPaint.setColor(0x40808080);
		mGridPaint.setStrokeWidth(1);
	}

	public void clearSeries() {
		mSeries.clear();
		refresh();
	}

	public void addSeries(LinearSeries series) {
		mSeries.add(series);
		refresh();
	}

	public void setGridLinesVertical(int count) {
		mGridLinesVertical = Math.max(count, 0);
		refresh();
	}

	public void setGridLinesHorizontal(int count) {
		mGridLinesHorizontal = Math.max(count, 0);
		refresh();
	}

	public void setLeftLabelAdapter(LabelAdapter adapter) {
		mLeftLabelAdapter = adapter;
		refresh();
	}

	/**
	 * items.get(i) is the label of x == i. Each bottom label shows the item nearest to its grid
	 * position.
	 */
	public void setBottomLabelAdapter(LabelAdapter adapter, List<String> items) {
		mBottomLabelAdapter = adapter;
		mBottomItems = items;
		refresh();
	}

	/**
	 * The width available to the plot changes with the orientation, so labels are laid out and
	 * the series drawn again.
	 */
	public void onOrientationChanged() {
		requestLayout();
		invalidate();
	}

	/**
	 * Values start at 0 unless a point is below it. A flat range is widened by one so the
	 * points have somewhere to go.
	 */
	private void computeRange() {
		mMinX = Double.MAX_VALUE;
		mMaxX = -Double.MAX_VALUE;
		mMinY = 0;
		mMaxY = -Double.MAX_VALUE;
		for (LinearSeries s : mSeries) {
			for (LinearSeries.LinearPoint p : s.mPoints) {
				mMinX = Math.min(mMinX, p.x);
				mMaxX = Math.max(mMaxX, p.x);
				mMinY = Math.min(mMinY, p.y);
				mMaxY = Math.max(mMaxY, p.y);
			}
		}
		if (mMinX > mMaxX) {
			mMinX = 0;
			mMaxX = 1;
		}
		if (mMaxY < mMinY)
			mMaxY = mMinY;
		if (mMaxX == mMinX)
			mMaxX = mMinX + 1;
		if (mMaxY == mMinY)
			mMaxY = mMinY + 1;
	}

	private static double[] steps(double min, double max, int count) {
		double[] values = new double[count];
		for (int i = 0; i < count; i++)
			values[i] = min + (max - min) * i / (count - 1);
		return values;
	}

	private void refresh() {
		computeRange();
		removeAllViews();
		mLeftLabels.clear();
		mBottomLabels.clear();
		if (mLeftLabelAdapter != null) {
			mLeftLabelAdapter.setValues(steps(mMinY, mMaxY, mGridLinesVertical + 2));
			for (int i = 0; i < mLeftLabelAdapter.getCount(); i++)
				mLeftLabels.add(mLeftLabelAdapter.getView(i, null, this));
		}
		if (mBottomLabelAdapter != null) {
			double[] values = steps(mMinX, mMaxX, mGridLinesHorizontal + 2);
			if (mBottomItems != null) {
				ArrayList<String> items = new ArrayList<String>();
				for (double x : values) {
					int index = (int) Math.round(x);
					// An x past the list, as for a single point, gets no text.
					items.add(index >= 0 && index < mBottomItems.size() ? mBottomItems.get(index) : "");
				}
				mBottomLabelAdapter.setItems(items);
			}
			mBottomLabelAdapter.setValues(values);
			for (int i = 0; i < mBottomLabelAdapter.getCount(); i++)
				mBottomLabels.add(mBottomLabelAdapter.getView(i, null, this));
		}
		for (View v : mLeftLabels)
			addView(v);
		for (View v : mBottomLabels)
			addView(v);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			height = MeasureSpec.getSize(heightMeasureSpec);
		else {
			// Without a given height the plot is half as high as it is wide.
			height = width / 2;
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(unspecified, unspecified);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int leftWidth = 0;
		for (View v : mLeftLabels)
			leftWidth = Math.max(leftWidth, v.getMeasuredWidth());
		int bottomHeight = 0;
		for (View v : mBottomLabels)
			bottomHeight = Math.max(bottomHeight, v.getMeasuredHeight());
		// The labels never take more than a third of either side.
		leftWidth = Math.min(leftWidth, width / 3);
		bottomHeight = Math.min(bottomHeight, height / 3);
		mChartRect.set(leftWidth, 0, width, height - bottomHeight);

		// Each label gets the space half way to its neighbours, cut at the plot's edges.
		int n = mLeftLabels.size();
		for (int i = 0; i < n; i++) {
			float y = n > 1 ? mChartRect.bottom - mChartRect.height() * i / (n - 1) : mChartRect.centerY();
			float half = n > 1 ? mChartRect.height() / (n - 1) / 2 : mChartRect.height() / 2;
			int top = (int) Math.max(mChartRect.top, y - half);
			int bottom = (int) Math.min(mChartRect.bottom, y + half);
			layoutChild(mLeftLabels.get(i), 0, top, leftWidth, bottom);
		}
		n = mBottomLabels.size();
		for (int i = 0; i < n; i++) {
			float x = n > 1 ? mChartRect.left + mChartRect.width() * i / (n - 1) : mChartRect.centerX();
			float half = n > 1 ? mChartRect.width() / (n - 1) / 2 : mChartRect.width() / 2;
			int left = (int) Math.max(mChartRect.left, x - half);
			int right = (int) Math.min(mChartRect.right, x + half);
			layoutChild(mBottomLabels.get(i), left, (int) mChartRect.bottom, right, height);
		}
	}

	private static void layoutChild(View v, int left, int top, int right, int bottom) {
		v.measure(MeasureSpec.makeMeasureSpec(Math.max(right - left, 0), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Math.max(bottom - top, 0), MeasureSpec.EXACTLY));
		v.layout(left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChartRect.isEmpty())
			return;
		int rows = mGridLinesVertical + 1;
		for (int i = 0; i <= rows; i++) {
			float y = mChartRect.bottom - mChartRect.height() * i / rows;
			canvas.drawLine(mChartRect.left, y, mChartRect.right, y, mGridPaint);
		}
		int columns = mGridLinesHorizontal + 1;
		for (int i = 0; i <= columns; i++) {
			float x = mChartRect.left + mChartRect.width() * i / columns;
			canvas.drawLine(x, mChartRect.top, x, mChartRect.bottom, mGridPaint);
		}
		for (LinearSeries s : mSeries)
			s.draw(canvas, mChartRect, mMinX, mMaxX, mMinY, mMaxY);
	}
}
