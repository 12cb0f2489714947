/*
 * Asks the user to type a captcha shown as an image. The image is loaded with
 * Helper.loadImageFromWeb on the caller's thread. Only after that load is the dialog built and
 * shown on the activity's UI thread. The outcome reaches the caller through CaptchaCallback:
 * complete(text) when OK is pressed, and failedToDisplay() on back-cancel, the Cancel button, the
 * instructions button, or when the window cannot be shown. The dialog also carries a fixed notice
 * whose URL is made clickable.
 */
package com.zaltatro.app.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.app.Helper;
import com.zaltatro.app.R;
import com.zaltatro.utils.Linkify;

public abstract class CaptchaDialog {

    /**
     * Exactly one of these methods is expected per dialog. Cancel and back both lead to
     * failedToDisplay, so callers cannot tell a user cancel from a display failure.
     */
    public interface CaptchaCallback {
        public void complete(String code);
        public void failedToDisplay();
    }

    public static void display(final Activity activity, final String imgURL, final CaptchaCallback callback) {
        final Bitmap bitmap = Helper.loadImageFromWeb(imgURL);
        // A finishing activity gets no dialog and no callback at all, so the caller gets no answer
        // in that case.
        if (activity.isFinishing()) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    View root = LayoutInflater.from(activity).inflate(R.layout.captcha_view, null);
                    final ImageView imgCaptcha = (ImageView) root.findViewById(R.id.img_captcha);
                    imgCaptcha.setImageBitmap(bitmap);
                    SpannableString hintContent = new SpannableString("ВК перешёл на новую капчу (с роботом), но сторонним приложениям доступ к ней пока не дал. Старую капчу они тоже отключили. В результате отобразить капчу у нас сейчас нет возможности. Обновление приложения пока не поможет. https://forum.example/captcha-notice");
                    // Linkify wraps the URL in the fixed text as a link span. LinkMovementMethod
                    // then lets a tap on that span open it instead of being ignored.
                    Linkify.addWebLinks(hintContent);
                    TextView hint = (TextView)root.findViewById(R.id.hint);
                    hint.setText(hintContent);
                    hint.setMovementMethod(LinkMovementMethod.getInstance());
                    final EditText et_captcha = (EditText) root.findViewById(R.id.et_captcha);
                    final AlertDialog alert = new AlertDialog.Builder(activity)
                            .setTitle(R.string.enter_captcha).setView(root)
                            .setOnCancelListener(dialog -> callback.failedToDisplay())
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String text = et_captcha.getText().toString();
                                    // Dismisses before handing over the text, so the caller may
                                    // open a new captcha dialog from complete(). The text may be
                                    // empty if nothing was typed.
                                    dialog.dismiss();
                                    callback.complete(text);
                                }
                            })
                            .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.failedToDisplay();
                                }
                            })
                            .setNeutralButton(R.string.captcha_instructions_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Shows the instructions in a separate dialog and also ends
                                    // this captcha attempt as a failure.
                                    CaptchaDialog.showInstructionsDialog(activity);
                                    callback.failedToDisplay();
                                }
                            })
                            .create();
                    // Outside taps are disabled, so only the buttons or the back key can close the
                    // dialog.
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                }
                catch(WindowManager.BadTokenException ex) {
                    callback.failedToDisplay();
                    Helper.reportError(ex);
                }
            }
        });
    }


    /**
     * Plain message dialog with the captcha_instructions text and an OK button that just closes
     * it.
     */
    public static void showInstructionsDialog(Activity a) {
        new AlertDialog.Builder(a)
                .setMessage(R.string.captcha_instructions)
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }
}
