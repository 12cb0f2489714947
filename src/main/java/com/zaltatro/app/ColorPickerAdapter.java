package com.zaltatro.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Preset colors for ColorPickerActivity's grid. Each cell is tagged with its color as an Integer,
 * which is what the activity's click listener reads.
 */
public class ColorPickerAdapter extends BaseAdapter {

	/**
	 * A notification LED shows only a few plain colors, the app's default blue first.
	 */
	public static final int[] LED_COLORS = {
			0xff0a64a4, 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xff00ffff, 0xffff00ff, 0xffffffff
	};

	/**
	 * Header colors: mid and dark shades that keep white header text readable.
	 */
	public static final int[] THEME_COLORS = {
			0xff0a64a4, 0xff1976d2, 0xff0d47a1, 0xff3f51b5, 0xff283593, 0xff673ab7, 0xff4527a0, 0xff9c27b0,
			0xff6a1b9a, 0xffe91e63, 0xffad1457, 0xfff44336, 0xffc62828, 0xffff5722, 0xffd84315, 0xffff9800,
			0xffef6c00, 0xff795548, 0xff4e342e, 0xff009688, 0xff00695c, 0xff4caf50, 0xff2e7d32, 0xff607d8b,
			0xff37474f, 0xff212121
	};

	/**
	 * Brush colors for painting: black, greys and white first, then the full hues.
	 */
	public static final int[] PAINT_COLORS = {
			0xff000000, 0xff444444, 0xff888888, 0xffcccccc, 0xffffffff, 0xffff0000, 0xffff8000, 0xffffff00,
			0xff80ff00, 0xff00ff00, 0xff00ff80, 0xff00ffff, 0xff0080ff, 0xff0000ff, 0xff8000ff, 0xffff00ff,
			0xffff0080, 0xff804000, 0xff008040, 0xff004080
	};

	public final Activity activity;
	public final int[] colors;

	public ColorPickerAdapter(Activity activity, boolean is_led, boolean is_theme) {
		this.activity = activity;
		if (is_led)
			colors = LED_COLORS;
		else if (is_theme)
			colors = THEME_COLORS;
		else
			colors = PAINT_COLORS;
	}

	@Override
	public int getCount() {
		return colors.length;
	}

	@Override
	public Object getItem(int position) {
		return colors[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		if (cell == null) {
			cell = new View(activity);
			// Square cells: the grid stretches the column width, the height is fixed to match.
			cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Helper.getDIP(56)));
		}
		cell.setBackgroundColor(colors[position]);
		cell.setTag(colors[position]);
		return cell;
	}
}
