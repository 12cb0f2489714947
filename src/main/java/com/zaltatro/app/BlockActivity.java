/*
 * Locks the app behind a password and, in two other modes chosen by intent extras, sets or changes
 * that password. With neither "block" nor "change_block_password" set, the unblock region is
 * shown: each keystroke compares the entry with the stored password, and a match, the unblock
 * button, Enter, or an accepted fingerprint leads to successUnblock, which clears the blocked flag
 * and starts the saved first_intent or MainActivity. In block or change mode the two-field block
 * region is shown and checkBlockPassword stores a matching pair, with block mode also setting the
 * blocked flag. The static helpers write the password and flag to default SharedPreferences and
 * can be called from other screens.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.utils.FingerprintManager;
import com.zaltatro.utils.PrefsCache;

public class BlockActivity extends Activity {
    public EditText unblock_password;
    public EditText block_password1,block_password2;
    public Intent first_intent;
    public boolean block = false, change_block_password = false;
    public Dialog fingerprintDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        BaseActivity.GetTheme(this);
        setTheme(BaseActivity.Theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.block_layout);

        if (BaseActivity.IsCustomTheme) {
            View llHeader = findViewById(R.id.ll_header);
            if(llHeader != null){
                llHeader.setBackgroundColor(ColorTheme.getColorTheme().getHeaderBgColor());
            }
            if (BaseActivity.Theme == R.style.KateHolo) {
                View view = findViewById(R.id.iv_header_bottom_line);
                if (view != null) {
                    view.setBackgroundColor(ColorTheme.getColorTheme().getHeaderBgColor());
                }
            }
        }
        setButtonsBg();
        BaseActivity.setStatusBarBg(this);
        Helper.checkTransparentTheme(this);
        View home_button = findViewById(R.id.ll_home_button);
        if(home_button!=null) home_button.setVisibility(View.GONE);
        Intent intent = getIntent();
        block = intent.getBooleanExtra("block", false);
        change_block_password = intent.getBooleanExtra("change_block_password", false);

        LinearLayout unblock_region = (LinearLayout) findViewById(R.id.unblock_region);
        unblock_password = (EditText) findViewById(R.id.unblock_password);
        unblock_password.setOnKeyListener(on_key_listener);
        Button unblock_btn = (Button) findViewById(R.id.unblock_btn);
        unblock_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkUnblockPassword(true);
            }
        });

        
        LinearLayout block_region = (LinearLayout) findViewById(R.id.block_region);
        block_password1 = (EditText) findViewById(R.id.block_password1);
        block_password2 = (EditText) findViewById(R.id.block_password2);
        block_password2.setOnKeyListener(block_on_key_listener);
        Button block_btn = (Button) findViewById(R.id.block_btn);
        block_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                checkBlockPassword();
            }
        });
        block_btn.setText(change_block_password ? R.string.label_change : R.string.label_block);

        // Either the block or the change flag shows the two-field block region and hides the
        // unblock field; with neither set it is the other way round.
        unblock_region.setVisibility(block || change_block_password ? View.GONE : View.VISIBLE);
        block_region.setVisibility(block || change_block_password ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_block_hint).setVisibility(change_block_password ? View.GONE : View.VISIBLE);
        checkForTextPassword();

        // Title precedence is block, then change, then the plain locked title; for example block
        // and change both true still shows the block-settings title.
        int titleId = block ? R.string.label_block_settings : change_block_password ? R.string.label_change_block_password : R.string.title_blocked;
        TextView text = (TextView) findViewById(R.id.header_text);
        if (text != null) {
            text.setText(getString(titleId));
        }
        setTitle(titleId);

        if (!block && !change_block_password) {
            unblock_password.requestFocus();
            unblock_password.postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(unblock_password, 0);
                }
            }, 200);
            // first_intent is only read in unlock mode; when it is absent, successUnblock falls
            // back to MainActivity.
            first_intent = (Intent) getIntent().getParcelableExtra("first_intent");

            // The watcher calls checkUnblockPassword(false), so a correct password unlocks as soon
            // as it is typed while wrong partial entries stay silent.
            unblock_password.addTextChangedListener(unblockPasswordChangedListener);

            // The fingerprint dialog is offered only when the user enabled the preference and the
            // device reports fingerprint hardware.
            if(unblockByFingerprint(this)){
                checkForFingerprint();
            }

        } else {
            block_password1.requestFocus();
            block_password1.postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(block_password1, 0);
                }
            }, 200);
        }
    }

    // Switch to a text keyboard when the stored password is not numeric
    public final void checkForTextPassword(){
        String password = getBlockPassword(this);

        // A stored password that does not look like a number switches the unlock field to a text
        // keyboard; for example "1234", "-7" and "3.5" keep the layout's input type, while "abc1"
        // gets TYPE_CLASS_TEXT. An empty or null password leaves the input type unchanged.
        if(password!=null && !password.isEmpty() && !password.matches("-?\\d+(\\.\\d+)?")){
            unblock_password.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    public final void checkForFingerprint(){
       if(FingerprintManager.isHardwareDetected(this)) {
            showFingerprintDialog();
       }
    }

    public final void showFingerprintDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // With enrolled fingerprints, authentication starts immediately and the dialog shows its
        // progress; otherwise the dialog only tells the user to register one.
        if(FingerprintManager.hasEnrolledFingerprints(this)){
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.fingerprint_dialog,null);
            TextView fingerprint_text = view.findViewById(R.id.fingerprint_text);
            FingerprintManager.Callback callback = new FingerprintManager.Callback() {
                @Override
                public void error(String message) {
                    // Errors are shown inside the dialog in red text, leaving the dialog open for
                    // another try.
                    fingerprint_text.setTextColor(Color.parseColor("#F4511E"));
                    fingerprint_text.setText(message);
                }

                @Override
                public void success() {
                    successUnblock();
                }

            };
            final FingerprintManager fingerprintManager = new FingerprintManager(this,callback);
            fingerprintManager.startAuth();

            builder.setTitle(R.string.label_unblock);
            builder.setMessage(R.string.confirm_fingerprint_to_continue);
            builder.setView(view);
            builder.setNegativeButton(R.string.label_cancel, null);
            fingerprintDialog = builder.create();
            // Outside touches cannot close the authentication dialog, unlike the enrolment notice
            // below.
            fingerprintDialog.setCanceledOnTouchOutside(false);
            // Any dismissal, including the cancel button and the one in onStop, stops the pending
            // fingerprint authentication.
            fingerprintDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                     fingerprintManager.cancelIdentify();
                }
            });
        } else {
            builder.setTitle(R.string.label_unblock_by_fingerprint);
            builder.setMessage(R.string.register_one_fingerprint);
            builder.setPositiveButton(R.string.ok, null);
            fingerprintDialog = builder.create();
            fingerprintDialog.setCanceledOnTouchOutside(true);
        }

       fingerprintDialog.show();
    }

   public final View.OnKeyListener on_key_listener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Enter or D-pad center on key down submits; returning true consumes the event so
                // the field does not also act on it.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                        || (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    checkUnblockPassword(true);
                    return true;
                }
            }
            return false;
        }
    };

    public final View.OnKeyListener block_on_key_listener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                        || (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Pressing Enter in the confirmation field submits the new password just as
                    // the block button does.
                    checkBlockPassword();
                    return true;
                }
            }
            return false;
        }
    };

    public final TextWatcher unblockPasswordChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkUnblockPassword(false);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public final void checkBlockPassword() {
        String pass1 = block_password1.getText().toString();
        String pass2 = block_password2.getText().toString();
        // An empty first field is rejected only outside change mode; in change mode two empty
        // fields pass both checks and store an empty password, which hasBlockPassword then reports
        // as no password.
        if (pass1.isEmpty() && !change_block_password) {
            Toast.makeText(this, getText(R.string.toast_enter_password), Toast.LENGTH_SHORT).show();
            return;
        }
        else if (!pass1.equals(pass2)) {
            Toast.makeText(this, getText(R.string.toast_passwords_donotmatch), Toast.LENGTH_SHORT).show();
            return;
        }

        // The new password is saved in every successful mode; only block mode also sets the
        // blocked flag, shows the toast and refreshes the message widgets.
        setBlockPassword(this, pass1);
        if (block) {
            setBlockFlag(this, true);
            Toast.makeText(this, getText(R.string.toast_application_blocked), Toast.LENGTH_SHORT).show();
            KateWidgetMessages.updateAll(this);
        }
        finish();

    }

  public final void checkUnblockPassword(boolean show_messages) {
        try {
            String password = unblock_password.getText().toString();

            // An exact, case-sensitive match with the stored value unlocks.
            if (password.equals(getBlockPassword(this))){
                successUnblock();
            } else if (show_messages && password.isEmpty()) {
                Toast.makeText(this, getText(R.string.toast_enter_password), Toast.LENGTH_SHORT).show();
            } else  if(show_messages) {
                Toast.makeText(this, getText(R.string.toast_wrong_password), Toast.LENGTH_SHORT).show();
                clearWrongPassword();
            }
        } catch (Throwable e) {
            // Any failure is printed and reported instead of propagating out of the handler.
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    public final void successUnblock(){
        try{
            // The activity is finished before the next screen starts, so back navigation does not
            // return to the lock screen, and the blocked flag is cleared before the widgets are
            // updated.
            this.finish();
            setBlockFlag(this, false);
            Intent main_activity = first_intent == null ? new Intent(BlockActivity.this, MainActivity.class) : first_intent;
            startActivity(main_activity);
            KateWidgetMessages.updateAll(this);

        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    public final void clearWrongPassword() {
        unblock_password.setText("");
    }

    public void setButtonsBg() {
        if (BaseActivity.IsCustomTheme) {
            View view = findViewById(R.id.fl_button_bg);
            if (view != null) {
                view.setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
            }
            View fl_button_bg2 = findViewById(R.id.fl_button_bg2);
            if (fl_button_bg2 != null) {
                fl_button_bg2.setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
            }
        }
    }


    public static void checkAlwaysBlock(Context context) {

        // When the preference under key_always_unblock is true this sets the blocked flag; when it
        // is false the flag is left unchanged.
        boolean always_unblock = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_always_unblock), false);
        if (always_unblock) {
            setBlockFlag(context, true);
        }
    }
public static boolean unblockByFingerprint(Context context){
    SharedPreferences prefs;
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return  prefs.getBoolean("key_unblock_by_fingerprint", false);
}
    public static boolean getBlockFlag(Context context) {
        SharedPreferences prefs;
        prefs = PrefsCache.getPrefs();
        return prefs.getBoolean("key_blocked", false);
    }

    public static void setBlockFlag(Context context, boolean value) {
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("key_blocked", value);
        // apply writes asynchronously, so the new value is visible to readers of these preferences
        // at once but reaches disk later.
        ed.apply();
    }

    public static void setBlockPassword(Context context, String value) {
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("key_block_password", value);
        ed.apply();
    }

    public static String getBlockPassword(Context context) {
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("key_block_password", "");
    }

    public static boolean hasBlockPassword(Context context) {
        String pass = getBlockPassword(context);
        // An empty string counts as no password, the same as null.
        return pass != null && !pass.isEmpty();
    }


	@Override
	public void onStop(){
		super.onStop();
		// Leaving the screen dismisses the fingerprint dialog, which through its dismiss listener
		// also cancels authentication, and the reference is cleared.
		if(fingerprintDialog != null){
			fingerprintDialog.dismiss();
			fingerprintDialog = null;
		}
	}
}
