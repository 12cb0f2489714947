package com.zaltatro.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zaltatro.app.session.Callback;

/**
 * Changes the account password. The server answers with a new token that replaces the old one,
 * so the session and the saved accounts are updated before the screen closes.
 */
public class ChangePasswordActivity extends BaseActivity {
    public EditText et_old_password;
    public EditText et_new_password;
    public EditText et_new_password2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        setHeaderTitle(R.string.title_change_password);
        et_old_password = (EditText) findViewById(R.id.et_old_password);
        et_new_password = (EditText) findViewById(R.id.et_new_password);
        et_new_password2 = (EditText) findViewById(R.id.et_new_password2);
        findViewById(R.id.btn_change).setOnClickListener(v -> onChange());
    }

    public final void onChange() {
        final String old_password = et_old_password.getText().toString();
        final String new_password = et_new_password.getText().toString();
        if (TextUtils.isEmpty(old_password) || TextUtils.isEmpty(new_password)) {
            displayToast(R.string.toast_enter_password);
            return;
        }
        if (!new_password.equals(et_new_password2.getText().toString())) {
            displayToast(R.string.toast_passwords_donotmatch);
            return;
        }
        if (KApplication.session == null)
            return;
        findViewById(R.id.btn_change).setEnabled(false);
        showProgressBar(true);
        new Thread(() -> KApplication.session.changePassword(new_password, old_password, null, null, callback, ChangePasswordActivity.this)).start();
    }

    public final Callback callback = new Callback(this) {
        @Override
        public void ready(Object o) {
            showProgressBar(false);
            String token = (String) o;
            // Without a new token the old one stays valid, so nothing is replaced.
            if (!TextUtils.isEmpty(token) && KApplication.session != null) {
                KApplication.session.setAccessToken(token);
                KApplication.accountManager.saveAccounts();
            }
            displayToast(R.string.done);
            finish();
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
            runOnUiThread(() -> findViewById(R.id.btn_change).setEnabled(true));
        }
    };
}
