/*
 * Limits the list to at most 168 dip tall by replacing the height spec with AT_MOST, so it shrinks
 * to fit short content but never grows past that.
 */
package com.zaltatro.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class MentionsListView extends ListView {
    public MentionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Helper.getDIP(168.0D), MeasureSpec.AT_MOST));
    }
}
