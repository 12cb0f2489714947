/*
 * Binds one cached topic row to the group_topic_item layout: the title with pin and lock icons,
 * the comment count, and who last updated it and when. It also stores the topic id, creator and
 * flags as view tags, which GroupTopicsActivity reads on click and long press.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zaltatro.app.api.User;
import com.zaltatro.utils.TimeFix;

import java.util.Date;

public class GroupTopicsAdapter extends CursorAdapter {
	public final Activity activity;

	/**
	 * Passing false turns off automatic requery; the activity requeries the cursor itself after
	 * each database change.
	 */
	public GroupTopicsAdapter(Activity a, Cursor c) {
		super(a, c, false);
		activity = a;
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		TextView title = v.findViewById(R.id.title);
		String _title = c.getString(c.getColumnIndex("title"));

		int closed = c.getInt(c.getColumnIndex("is_closed"));
		int fixed = c.getInt(c.getColumnIndex("is_fixed"));

		if (closed == 1 || fixed == 1) {
			// Each icon replaces one trailing space and one space stays before the icons. Example:
			// "Abc" pinned and closed becomes "Abc   " of length 6, with the pin at index 4 and
			// the lock at 5; pinned only gives "Abc  " with the pin at 4.
			String _pin = _title + "  ";		// reserve extra room for pins

			if (closed == 1 && fixed == 1)
				_pin = _pin + " ";

			int length = _pin.length();

			SpannableStringBuilder ss = new SpannableStringBuilder(_pin);

			if (fixed == 1) {

				int start = length;
				if (closed == 1)		// the last position is kept for the lock
					start--;
                Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_pin_grey);
				ss.setSpan(new ImageSpan(activity, bm, ImageSpan.ALIGN_BASELINE), start - 1, start, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			if (closed == 1)
			{
                Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_lock_grey);
				ss.setSpan(new ImageSpan(activity, bm, ImageSpan.ALIGN_BASELINE), length - 1, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}

			title.setText(ss, TextView.BufferType.SPANNABLE);
		}
		else
			title.setText(_title);

		v.setTag(c.getLong(c.getColumnIndex("_id")));
		v.setTag(R.id.create_topic, c.getLong(c.getColumnIndex("created_by")));
		v.setTag(R.id.close, closed);
		v.setTag(R.id.topic, fixed);
		final long updated = c.getLong(c.getColumnIndex("updated"));
		// TimeFix.fix yields seconds, scaled by 1000 to the milliseconds Date expects.
		final Date dateUpdated = new Date(TimeFix.fix(updated)*1000);
		String last_active = Helper.sdf.format(dateUpdated);
		
		TextView tv_comments_count = (TextView) v.findViewById(R.id.tv_comments_count);
		View comments_view = v.findViewById(R.id.comments_view);

		Long last_node = c.getLong(c.getColumnIndex("comments"));
		if (last_node > 0) {
			comments_view.setVisibility(View.VISIBLE);
			tv_comments_count.setText(String.valueOf(last_node));
		} else
			comments_view.setVisibility(View.GONE);
		
		final long uid = c.getLong(c.getColumnIndex("updated_by"));
		// The updater's name appears only if that user is already in the local database; otherwise
		// only the time is shown.
		User userByMID = KApplication.db.fetchUser(uid);
		TextView tv_last_user = (TextView) v.findViewById(R.id.tv_last_user);
		
		if(userByMID != null){
			tv_last_user.setText(context.getText(R.string.label_last_by) + " " + userByMID.first_name + " " + userByMID.last_name + ", " + last_active);
		} else {
			tv_last_user.setText(last_active);
		}
	}

	/**
	 * Reports any error from building a row, then rethrows it wrapped so the failure still reaches
	 * the caller.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			return super.getView(position, convertView, parent);
		} catch (Throwable th) {
			Helper.reportError(th);
			th.printStackTrace();
			throw new RuntimeException(th);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.group_topic_item, parent, false);
	}
}
