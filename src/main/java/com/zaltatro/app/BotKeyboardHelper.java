package com.zaltatro.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zaltatro.app.api.BotButton;
import com.zaltatro.app.api.BotKeyboard;

import java.util.ArrayList;

/**
 * Builds the panel of a bot keyboard under the input field and picks the icon of the button that
 * opens it.
 */
public class BotKeyboardHelper {

    // Icon of the keyboard button: the open panel shows the close icon, a tap then hides it.
    public static int getImageBotKeyboard(boolean shown) {
        return shown ? getImageBotKeyboardActive() : android.R.drawable.ic_menu_sort_by_size;
    }

    public static int getImageBotKeyboardActive() {
        return android.R.drawable.ic_menu_close_clear_cancel;
    }

    /**
     * Adds one horizontal row per row of the keyboard, the buttons sharing its width. Each button
     * carries its BotButton as the tag, which is what listener reads. message_id is the message
     * that carries the keyboard, 0 for the dialog's own keyboard; the press is sent by the
     * listener's screen, so it is not kept on the views.
     */
    public static void fillKeyboard(BotKeyboard keyboard, LinearLayout container, Context context,
            View.OnClickListener listener, long message_id) {
        for (ArrayList<BotButton> line : keyboard.buttons) {
            LinearLayout l = new LinearLayout(context);
            l.setOrientation(LinearLayout.HORIZONTAL);
            for (BotButton button : line) {
                Button b = new Button(context);
                b.setText(button.action_label);
                b.setAllCaps(false);
                b.setTag(button);
                b.setOnClickListener(listener);
                l.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            container.addView(l);
        }
    }
}
