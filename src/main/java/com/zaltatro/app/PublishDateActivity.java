/*
 * Lets the user pick a future date and time for a scheduled publish and returns it to the caller.
 * Two fields hold the choice: a Date edited by the pickers, and publish_date, the same instant in
 * whole seconds. onCreate reads an optional starting value from the intent, setData normalises it
 * (or defaults to four hours ahead) into both fields, and each picker callback updates the Date
 * and recomputes publish_date before relabelling the buttons. Saving succeeds only for an instant
 * later than now and hands back seconds under the extra "publish_date".
 */
package com.zaltatro.app;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zaltatro.utils.TimeFix;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PublishDateActivity extends BaseActivity {
    public Button btn_date;
    public Button btn_timer;
    /**
     * Seconds, not milliseconds; stays null until setData when no starting value was passed.
     */
    public Long publish_date;
    public Date date;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_date_view);
        setHeaderTitle(R.string.label_publish_date);
        setButtonsBg();

        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        Button btn_done = (Button) findViewById(R.id.btn_done);
        btn_cancel.setOnClickListener(cancel_OnClickListener);
        btn_done.setOnClickListener(save_OnClickListener);

        btn_date = (Button) findViewById(R.id.btn_date);
        btn_timer = (Button) findViewById(R.id.btn_timer);
        btn_date.setOnClickListener(date_OnClickListener);
        btn_timer.setOnClickListener(timer_OnClickListener);
        long publishDate= getIntent().getLongExtra("com.zaltatro.app.publish_date",0L);
        // A missing extra or any value of 0 or less counts as no starting value, so setData picks
        // the default.
        if (publishDate>0) {
            publish_date=publishDate;
        }
        setData();
        updateButtonsLabels();

    }


    public final View.OnClickListener save_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveData();
        }
    };

    public final View.OnClickListener cancel_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };
    public final View.OnClickListener date_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            int y = c.get(Calendar.YEAR);
            int m = c.get(Calendar.MONTH);
            int d = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    // Dropping to day 1 first avoids rollover: if the stored day is 31 and
                    // February is chosen, setting the month while the day is still 31 would spill
                    // into March. The real day is applied last.
                    date.setDate(1);
                    date.setYear(year-1900);
                    date.setMonth(month);
                    date.setDate(dayOfMonth);
                    // Integer division drops the milliseconds part.
                    publish_date=date.getTime()/1000;
                    updateButtonsLabels();
                }
            };
            ContextThemeWrapper context = PublishDateActivity.this;
            // On devices MessageThreadFragment flags, the date dialog is shown with a Holo light
            // dialog theme instead of the activity's own.
            if (MessageThreadFragment.isBrokenSamsungDevice())
                context = new ContextThemeWrapper(PublishDateActivity.this, android.R.style.Theme_Holo_Light_Dialog);
            (new DatePickerDialog(context, dateSetListener, y, m, d)).show();
        }
    };

    public final View.OnClickListener timer_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
                    date.setHours(hourOfDay);
                    date.setMinutes(minuteOfHour);
                    publish_date=date.getTime()/1000;
                    updateButtonsLabels();
                }
            };
            (new TimePickerDialog(PublishDateActivity.this, timeSetListener, hour, minute, DateFormat.is24HourFormat(PublishDateActivity.this))).show();
        }
    };

    public final void saveData() {
        // The check uses the Date in milliseconds against the current clock, so a time picked
        // earlier that has since passed is rejected with a toast.
        if (date.getTime()>System.currentTimeMillis()) {
            publish_date=date.getTime()/1000;
            Intent intent = new Intent();
            intent.putExtra("publish_date", publish_date);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Toast toast=Toast.makeText(this, getText(R.string.toast_incorrect_publish_date), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public final void setData() {
        Calendar cal = Calendar.getInstance();
        if (publish_date!=null) {
            // A passed value goes through TimeFix.fix and is scaled from seconds to milliseconds;
            // otherwise the default is now plus four hours.
            cal.setTimeInMillis(TimeFix.fix(publish_date)*1000L);
        } else {
            cal.add(Calendar.HOUR,4);
        }

        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH);
        int d = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute=cal.get(Calendar.MINUTE);
        // Rebuilding from the fields drops seconds and milliseconds, so 14:37:52.300 becomes
        // 14:37:00.000. The Date constructor takes the year minus 1900 and a zero-based month,
        // matching Calendar.MONTH.
        date=new Date(y-1900,m,d);
        date.setHours(hour);
        date.setMinutes(minute);
        publish_date=date.getTime()/1000;

    }

    public final void updateButtonsLabels() {
        java.text.DateFormat dateFormat_1 = new SimpleDateFormat("d MMMM yyyy");
        java.text.DateFormat dateFormat_2 = new SimpleDateFormat("HH:mm");


        // publish_date is unboxed to long, so the product is computed in long arithmetic. Both
        // labels use the device's default time zone.
        String dateStr = dateFormat_1.format(new Date(1000*publish_date));
        String dateStr_2 = dateFormat_2.format(new Date(1000*publish_date));
        btn_date.setText(dateStr);
        btn_timer.setText(dateStr_2);

    }

}
