package com.zaltatro.app.chartview;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Supplies the label views of one chart axis. ChartView gives the adapter one value per label
 * position, from the lowest to the highest, and a subclass turns each into a view.
 */
public abstract class LabelAdapter extends BaseAdapter {
	private double[] mValues = new double[0];

	/**
	 * Texts for the label positions instead of the values, set by ChartView for an axis given
	 * with its own labels. It may be shorter than getCount().
	 */
	protected List<String> mItems;

	/**
	 * Set by subclasses whose labels are written along the axis; ChartView then leaves them the
	 * height of their longest text.
	 */
	protected boolean mIsVerticalContent;

	final void setValues(double[] values) {
		mValues = values;
		notifyDataSetChanged();
	}

	final void setItems(List<String> items) {
		mItems = items;
	}

	@Override
	public int getCount() {
		return mValues.length;
	}

	/**
	 * Whole values are shown without a fraction, others with one digit, e.g. 4 and 3.3.
	 */
	@Override
	public String getItem(int position) {
		double value = mValues[position];
		if (value == Math.rint(value))
			return Long.toString((long) value);
		return String.format("%.1f", value);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
