package com.zaltatro.utils;

import android.content.res.Resources;

import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;

public class StringUtils {

	/**
	 * Проверяет count и возвращает соответствующую строку с числом
	 * например, "3 штуки" и т.п.
	 * @param count количество
	 * @return Строка с числом в нужной форме
	 */
	public static String getTrackCountString(final int count) {
		final Resources r = KApplication.current.getResources();
		final int j = count % 10;
		final int k = count % 100;
		if (k >= 11 && k <= 14) {
			return r.getString(R.string.tracks_count_many, count);
		}

		if (j == 1) return r.getString(R.string.tracks_count_one, count);
		if (j == 2 || j == 3 || j == 4) return r.getString(R.string.tracks_count_few, count);
		return r.getString(R.string.tracks_count_many, count);
	}
}
