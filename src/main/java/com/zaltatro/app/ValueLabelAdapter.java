/*
 * Makes the axis labels of a chart. Without vertical content it reuses a TextView and places the
 * first and last labels against the edges; with vertical content it inflates a rotated label and
 * leaves the first and last positions blank.
 */
package com.zaltatro.app;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltatro.app.chartview.LabelAdapter;
import com.zaltatro.app.theme.ThemeColorsHelper;

public class ValueLabelAdapter extends LabelAdapter {
	
	public enum LabelOrientation{HORIZONTAL, VERTICAL}
	
	private final Context mContext;
	private final LabelOrientation mOrientation;
	private final int textColor;
	private final int rightPadding = Helper.getDIP(7);
	
	public ValueLabelAdapter(Context context, LabelOrientation orientation) {
		mContext = context;
		mOrientation = orientation;
		textColor = ThemeColorsHelper.getTextColorByTheme(context);
	}

	/**
	 * The only constructor that sets the vertical-content flag; the other leaves it at its
	 * default.
	 */
	public ValueLabelAdapter(Context context, LabelOrientation orientation, boolean isVerticalContent) {
		mContext = context;
		mOrientation = orientation;
		mIsVerticalContent = isVerticalContent;
		textColor = ThemeColorsHelper.getTextColorByTheme(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		int gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

		if (!mIsVerticalContent) {
			TextView tv = null;
			if (view == null) {
				tv = new TextView(mContext);
			} else {
				tv = (TextView) view;
			}

			// Example with 5 labels in vertical orientation: position 0 is aligned bottom-right,
			// position 4 top-right, and positions 1 to 3 right and centred vertically.
			if (mOrientation == LabelOrientation.VERTICAL) {
				if (position == 0)
					gravity = Gravity.BOTTOM | Gravity.RIGHT;
				else if (position == getCount() - 1)
					gravity = Gravity.TOP | Gravity.RIGHT;
			} else if (mOrientation == LabelOrientation.HORIZONTAL) {
				// In horizontal orientation the first label sits left, the last keeps the default
				// right alignment, and the others are centred.
				if (position == 0)
					gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				else if (position != getCount() - 1)
					gravity = Gravity.CENTER;
			} else {
				// Reached only when the orientation is null.
				gravity = Gravity.CENTER;
			}

			tv.setTextColor(textColor);
			tv.setGravity(gravity);
			tv.setPadding(0, 0, rightPadding, 0);
			// Positions past the end of mItems get empty text; without mItems the text comes from
			// getItem.
			if (mItems != null) {
				if (position < mItems.size()) {
					tv.setText(mItems.get(position));
				} else {
					tv.setText("");
				}
			} else {
				tv.setText(getItem(position));
			}
			tv.setTextSize(10);

			return tv;

		} else {

			// A new layout is inflated on every call, and the passed view is not reused.
			View layout = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vertical_chart_label, parent, false);

			VerticalTextView tv = (VerticalTextView) layout.findViewById(R.id.tv_label);
			tv.setTextColor(textColor);
			tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			tv.setPadding(0, 0, rightPadding, 0);
			// Only inner positions get text; with 5 labels, only positions 1 to 3 show anything.
			if (mItems != null && position < mItems.size() && position > 0 && position < getCount() - 1) {
				tv.setText(mItems.get(position));
			} else {
				tv.setText("");
			}
			tv.setTextSize(10);

			return layout;
		}
	}
}
