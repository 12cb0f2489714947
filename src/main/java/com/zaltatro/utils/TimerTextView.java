/*
 * A TextView that shows a count of seconds as a minutes:seconds clock through setTime.
 */
package com.zaltatro.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TimerTextView extends TextView
{
    public final boolean enableViewHours;

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        enableViewHours = false;
    }

    public void setTime(int seconds)
    {
        super.setText(timeToString(seconds));
    }

    /**
     * Whole hours are dropped first, and minutes and seconds are each padded to two digits: 3725
     * seconds becomes 125, then 2 minutes and 5 seconds, giving "02:05".
     */
    public final String timeToString(int seconds)
    {
        String stext = "";
        seconds %= 3600;
        int minutes = seconds / 60;
        seconds %= 60;

        stext+=(minutes<10?"0"+minutes:""+minutes)+":";

        stext+=(seconds<10?"0"+seconds:""+seconds);

        return stext;
    }
}
