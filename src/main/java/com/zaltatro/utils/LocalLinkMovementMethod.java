/*
 * Routes touches on a TextView's text to the ClickableSpan under the finger. A press highlights
 * the span's range and a release runs its onClick; in both cases a ScaleTextView also gets linkHit
 * set to true. Touches that miss every span clear the selection and go on to the stock
 * LinkMovementMethod handling.
 */
package com.zaltatro.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zaltatro.app.ScaleTextView;

public class LocalLinkMovementMethod extends LinkMovementMethod {
    public static LocalLinkMovementMethod sInstance;
    /**
     * Creates one shared instance on the first call and returns that same instance afterwards.
     */
    public static LocalLinkMovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new LocalLinkMovementMethod();
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        // 0 is MotionEvent.ACTION_DOWN and 1 is ACTION_UP; moves and cancels skip straight to the
        // superclass.
        if (action == 1 || action == 0) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll. A tap at y=50 with 10 px of top padding, in text scrolled by 200 px, lands
            // at layout y=240.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // A zero-width range returns every span that covers that character, and only the first
            // one is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
            if (link.length != 0) {
                if (action == 1) {
                    link[0].onClick(widget);
                } else if (action == 0) {
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                }
                if(widget instanceof ScaleTextView) {
                    ((ScaleTextView) widget).linkHit = true;
                }
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
