/*
 * Shows an informational dialog with a clickable web link the first time the fragment resumes. It
 * keeps the dialog so onDestroy can dismiss it.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.zaltatro.utils.Linkify;

public class NewsCommentsFragment extends BaseFragment {
    public boolean hint_displayed = false;
    private Dialog hintDialog;

    /**
     * Linkify turns the web address in the fixed text into link spans. The movement method is set
     * after show(), because the dialog's message TextView is found only once the dialog is
     * displayed.
     */
    public static Dialog disabledHint(Activity act) {
        SpannableString s = new SpannableString("ВК зачем-то отключил всем доступ к этому разделу https://social.example/wall-1_1");
        Linkify.addWebLinks(s);
        Dialog dialog = new AlertDialog.Builder(act).setMessage(s).create();
        dialog.show();
        TextView view = (TextView) dialog.findViewById(android.R.id.message);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return dialog;
    }

    @Override
    public void onResume() {
        // The flag lives only in this instance, so a newly created fragment shows the dialog
        // again.
        if (!hint_displayed) {
            hint_displayed = true;
            hintDialog = disabledHint(getActivity());
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving the fragment, and clearing the field
        // makes a second onDestroy do nothing.
        if (hintDialog != null) {
            hintDialog.dismiss();
            hintDialog = null;
        }
        super.onDestroy();
    }
}
