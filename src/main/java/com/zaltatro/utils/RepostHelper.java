/*
 * Builds and runs the dialog for reposting a wall post, optionally with a message and a scheduled
 * publish time. createRepostDialog stores the target post and group in fields and lets the date
 * and time buttons edit the shared date field. On confirm it calls repostWallPost, which hands the
 * request to the session on a new thread. The session answers through repost_callback, which reads
 * those same fields to update the local database, shows a success toast and forwards the message
 * to the optional RepostCallback. Because the fields belong to the instance, starting a second
 * dialog on the same helper before the first finishes changes what the first callback records.
 */
package com.zaltatro.utils;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zaltatro.app.BaseActivity;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.MessageThreadFragment;
import com.zaltatro.app.R;
import com.zaltatro.app.api.WallMessage;
import com.zaltatro.app.session.Callback;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RepostHelper
{
	/**
	 * Notified with the reposted message after the local database update and the toast.
	 */
	public interface RepostCallback
	{
		public void success(WallMessage msg);
	}
	
	public BaseActivity activity;
	public Date date;
	public Long group_id; // null - repost to user id (current user)
	public long post_id;
	public long post_owner_id;
	/**
	 * Held weakly, so this helper never keeps the listener alive; if the listener has been
	 * collected, success is simply not delivered.
	 */
	public WeakReference<RepostCallback> callback;
	/**
	 * Field initializers run before the constructor body, so activity is still null here; the
	 * constructor calls setActivity to supply it.
	 */
	public final Callback repost_callback = new Callback(activity)
	{
		@Override
		public void ready(Object obj)
		{
			WallMessage msg = (WallMessage) obj;
			// Own-wall reposts (group_id null) pass true for the user flag and true for the
			// own-wall argument; group reposts pass null and false.
			Boolean userPostFlag = group_id==null ? true : null;
			boolean repostToOwnWall = group_id==null;
			// The current user's id comes from the session as a string and must parse as a long.
			long uid = Long.parseLong(KApplication.session.getMid());
			KApplication.db.updatePostLikes(
					post_id, 
					post_owner_id, 
					(long) msg.like_count, 
					userPostFlag, 
					uid, 
					msg.reposts_count, 
					repostToOwnWall);
			activity.displayToast(R.string.toast_repost_success);
			if (callback!=null && callback.get()!=null)
				callback.get().success(msg);
		}
	};
	
	public RepostHelper(BaseActivity activity, RepostCallback callback)
	{
		super();
		this.activity = activity;
		repost_callback.setActivity(activity);
		if (callback!=null)
			this.callback = new WeakReference<RepostCallback>(callback);
	}

	/**
	 * Does nothing when no activity is attached. The target is recorded in fields before the view
	 * is built, because the callback reads those fields later.
	 */
	public void createRepostDialog(
			long post_id, 
			long post_owner_id, 
			Long group_id, 
			final boolean isAds)
	{
		if (activity==null)return;
		this.group_id = group_id;
		this.post_id = post_id;
		this.post_owner_id = post_owner_id;
		// Example: owner -5 and post 7 give "wall-5_7", or "wall_ads-5_7" when isAds is true.
		final String wall_object = (isAds ? "wall_ads" : "wall") + post_owner_id+"_"+post_id;
		LayoutInflater inflater = LayoutInflater.from(activity);
		View textEntryView = inflater.inflate(R.layout.add_friend, null);
		final View layout1 = textEntryView.findViewById(R.id.layout1);
		final EditText et_message = (EditText) textEntryView.findViewById(R.id.et_message);
		et_message.setHint(R.string.label_optional);

		final Button button1 = (Button) textEntryView.findViewById(R.id.button1);
		final Button button2 = (Button) textEntryView.findViewById(R.id.button2);
		button2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener()
				{
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute)
					{
						// Changes only the hour and minute of the shared date, keeping the chosen
						// day, then refreshes both labels.
						date.setHours(hourOfDay);
						date.setMinutes(minute);
						RepostHelper.this.updateButtonsLabels(button1, button2);
					}
				};

				// The picker opens at the current value of date and uses 24-hour form only when
				// the device setting says so.
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);

				TimePickerDialog tpd = new TimePickerDialog( activity, callBack, 
						cal.get(Calendar.HOUR_OF_DAY),
						cal.get(Calendar.MINUTE),
						DateFormat.is24HourFormat(activity));
				tpd.show();

			}
		});

		button1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3)
					{
						// arg1 = year
						// arg2 = month
						// arg3 = day
						date.setDate(1);
						// The day was reset to 1 just above so that changing year and month cannot
						// roll over: from 31 January, picking a February date with day 31 still
						// set would land in March before setDate ran. Date.setYear takes years
						// since 1900, and the picker's zero-based month matches Date's.
						date.setYear(arg1 - 1900);
						date.setMonth(arg2);
						date.setDate(arg3);
						RepostHelper.this.updateButtonsLabels(button1, button2);
					}
				};

				Context context = activity;

				if (MessageThreadFragment.isBrokenSamsungDevice())
				{
					// workaround for Samsung devices with a broken dialog theme
					context = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog);
				}

				DatePickerDialog datePicker = new DatePickerDialog(context, myDateListener, year, month, day);
				datePicker.show();
			}
		});
		
		final CheckBox check = (CheckBox) textEntryView.findViewById(R.id.checkBox1);
		check.setVisibility(View.VISIBLE);
		// The checkbox shows or hides layout1, and on confirm it also decides whether a publish
		// date is sent.
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				layout1.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				
			}
		});
		
		// Must run before updateButtonsLabels, which formats date; each dialog starts from a fresh
		// default.
		setDefaultDate();
		updateButtonsLabels(button1, button2);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(R.string.label_menu_add_comment).
		setView(textEntryView).
		setPositiveButton(R.string.label_share, 
				new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Unchecked means publish now (null); otherwise the time is converted to seconds
				// and passed through TimeFix.unfix.
				Long publishDate = !check.isChecked() ? null : TimeFix.unfix(date.getTime()/1000);
				// A scheduled time that is not in the future is refused with a toast; the dialog
				// still closes, since AlertDialog buttons dismiss it after the click.
				if (check.isChecked() && date.getTime() <= System.currentTimeMillis())
				{
					Toast.makeText(KApplication.current, R.string.toast_incorrect_publish_date, Toast.LENGTH_SHORT).show();
					return;
				}
				String message = et_message.getText().toString();
				repostWallPost(wall_object, message, group_id, publishDate);
			}
		}).
		setNegativeButton(R.string.label_cancel, null);
		
		alertDialogBuilder.create().show();
	}

	public final void repostWallPost(final String wall_object, final String message, final Long group_id, final Long publish_date)
	{
		// The session call runs off the calling thread, with the progress bar shown before it and
		// hidden after it returns; the result arrives through repost_callback.
		new Thread()
		{
			public void run()
			{
				activity.showProgressBar(true);
				KApplication.session.repostWallPost(wall_object, message, group_id, publish_date,
						repost_callback, activity);
				activity.showProgressBar(false);
			}
		}.start();
	}
	
	/**
	 * The default schedule is four hours from now; 4*3600*1000 is 14,400,000 ms, well inside int
	 * range.
	 */
	public final void setDefaultDate()
	{
		date = new Date(); // current date
		// add 4 hours
		date.setTime(date.getTime()+4*3600*1000);
	}
	
	public final void updateButtonsLabels(Button button1, Button button2)
	{
		// Labels use the default locale and a fixed 24-hour pattern, for example "5 March 2025"
		// and "14:07", whatever format the time picker uses.
		java.text.DateFormat df = new SimpleDateFormat("d MMMM yyyy");
		java.text.DateFormat tf = new SimpleDateFormat("HH:mm");

		String date_s = df.format(date);
		String time_s = tf.format(date);
		button1.setText(date_s);
		button2.setText(time_s);
	}

	
}
