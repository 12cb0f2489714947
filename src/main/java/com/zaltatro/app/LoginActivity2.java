/*
 * Runs the sign-in screen. The login button shows the progress view and runs logIn on a worker
 * thread. logIn calls LoginLogic.logInDirect and acts on the status code in res[0]: it re-enters
 * itself for a captcha, for one retry with a transformed password, or for a code typed into a
 * dialog, and on success stores an Account through done. Token import goes showTokenDialog, then
 * importAccount2, then saveAccount2, which keeps the tokens only if a profile request returns a
 * user. The "can't log in" path compares the device clock with network time, then offers reserve
 * login through LoginActivity, whose OK result this screen forwards.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.account.Account;
import com.zaltatro.app.api.LoginLogic;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.CaptchaDialog;
import com.zaltatro.app.session.Session;
import com.zaltatro.utils.PasswordTransformer;
import com.zaltatro.utils.ProxyManager;
import com.zaltatro.utils.UserAgent;
import com.zaltatro.utils.Utils;
import com.vk.id.captcha.api.VKCaptcha;
import com.vk.id.captcha.api.data.VKCaptchaResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class LoginActivity2 extends BaseActivity {
    public EditText login, pass;
    public View loginView, progressView;
    public LoginLogic loginLogic;
    /**
     * The view switch happens on the UI thread before the worker starts, because logIn blocks on
     * the network; each click starts a fresh attempt with no captcha, no code and is_retry false.
     */
    public final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View p1) {
            showView(progressView);
            new Thread(new Runnable() {
                public void run() {
                    logIn(null, null, false, null, null);
                }
            }).start();
        }
    };
    /**
     * Both are overwritten from the text fields at the start of every logIn call, so edits made
     * between captcha rounds are picked up.
     */
    public String login1, password;

    /**
     * When checked, removing the transformation shows the password as plain text; when unchecked,
     * a new PasswordTransformationMethod masks it again.
     */
    public final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                pass.setTransformationMethod(null);
            } else {
                pass.setTransformationMethod(new PasswordTransformationMethod());
            }
        }
    };
    public final View.OnClickListener cantLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            checkTime();
        }
    };

    /**
     * Passed to startActivityForResult in startReserveLogin and matched in onActivityResult.
     */
    public final int REQUEST_LOGIN = 1;

    /**
     * Works on a worker thread because getCorrectTime does network I/O; both times are in seconds.
     * The threshold is 2,678,400 seconds. For example, local 1,000,000 against server 4,000,000
     * differs by 3,000,000, so the time dialog is shown. A server time of 0 means the fetch
     * failed, which skips the clock test and goes straight to the reserve-login dialog.
     */
    public void checkTime() {
        new Thread() {
            public void run() {
                showProgressBar(true);
                long local_time = System.currentTimeMillis() / 1000L;
                long correct_time = getCorrectTime();
                showProgressBar(false);
                // No dialog is posted once the activity is closing.
                if (isFinishing()) return;
                // a device clock off by more than 31 days is the likely cause of failed logins
                if (correct_time != 0 && Math.abs(correct_time - local_time) > 3600 * 24 * 31) {
                    showTimeDialogOnUiThread();
                } else {
                    showReserveLoginDialogOnUiThread();
                }
            }
        }.start();
    }

    /**
     * Expects res[1] to hold the access token and res[2] the user id, both as Strings; other types
     * make the casts throw ClassCastException. RESULT_OK is set before finish so the caller sees
     * the new account.
     */
    public final void done(Object res[]) {
        Account ae = new Account();
        ae.mid = (String) res[2];
        ae.access_token = (String) res[1];
        KApplication.addAccount(ae);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean fillMenuItems(Menu menu) {
        // Item ids 2 and 300 are the ones matched in onOptionsItemSelected; both use order 3050.
        menu.add(0, 2, 3050, R.string.online_title);
        menu.add(0, 300, 3050, R.string.proxy);
        return true;
    }

    /**
     * Returns seconds since the epoch, parsed from the whole response body. It returns 0 when the
     * response code is -1, on IOException, or on any other Throwable, such as a
     * NumberFormatException from a non-numeric body. Callers treat 0 as "unknown". Unlike
     * checkUrl, this connects directly rather than through ProxyManager.
     */
    public long getCorrectTime() {
        HttpURLConnection c = null;
        try {
            java.net.URL url = new java.net.URL("https://currentmillis.com/time/seconds-since-unix-epoch.php");
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setUseCaches(false);
            c.setDoOutput(false);
            c.setDoInput(true);
            UserAgent.set(c);
            // HttpURLConnection.getResponseCode returns -1 when the response is not valid HTTP.
            if(c.getResponseCode() == -1) {
                return 0;
            }
            return Long.parseLong(Utils.convertStreamToString(new BufferedInputStream(c.getInputStream())));
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
            // I/O failures are only printed, while any other failure is also sent to
            // Helper.reportError.
            Helper.reportError(th);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        return 0;
    }

    /**
     * Acts only on models whose name starts with "HTC" running API 19 or lower. It resets the
     * input type to plain text class and then reapplies masking by transformation.
     */
    public final void htcPasswordFix() {
        if (!Build.MODEL.startsWith("HTC") || Build.VERSION.SDK_INT > 19) {
            return;
        }
        pass.setInputType(InputType.TYPE_CLASS_TEXT);
        pass.setTransformationMethod(new PasswordTransformationMethod());
    }

    /**
     * Input has the form token[:second[:third]], split on colons; only the first part builds the
     * Session used to check it. For example "abc:def" gives tokens ["abc", "def"]. Empty or
     * whitespace-only input shows a toast and stops.
     */
    public void importAccount2(final EditText input) {
        String strToken = input.getText().toString().trim();

        if (TextUtils.isEmpty(strToken)) {
            displayToast(R.string.input_keys);
            return;
        }

        final String[] tokens = strToken.split(":");
        strToken = tokens[0];
        Account account = new Account();
        account.access_token = strToken;
        final Session session = new Session(this, account);
        // The progress bar is shown before the worker starts; saveAccount2 hides it again.
        showProgressBar(true);
        new Thread(new Runnable() {
            public void run() {
                saveAccount2(session, tokens);
            }


        }).start();
    }

    /**
     * Called only from worker threads, because logInDirect blocks. sid with captcha_key or
     * captcha_token carry a captcha answer from a previous round, code carries the text from the
     * code dialog, and is_retry marks the single automatic second attempt.
     */
    public final void logIn(String sid, final String captcha_key, final boolean is_retry, final CharSequence code, String captcha_token) {
        login1 = login.getText().toString();
        password = pass.getText().toString();
        // On the retry, the typed password is passed through PasswordTransformer before it is
        // sent.
        if (is_retry) password = PasswordTransformer.transform(password);
        loginLogic = new LoginLogic();
        final Object[] res = loginLogic.logInDirect(login1, password, sid, captcha_key, UserAgent.user_agent, code, captcha_token);
        final int what = (int) res[0];
        // Status 2 carries the captcha image in res[1], the sid in res[2] and a redirect URI in
        // res[3]. A non-empty URI uses the VKCaptcha flow, which yields a token; otherwise the
        // image dialog yields typed text. Either path reruns logIn on a new thread with sid1,
        // keeping is_retry and code.
        if (what == 2) {
            final String img = (String) res[1];
            final String sid1 = (String) res[2];
            final String redirectUri = (String) res[3];
            if (!TextUtils.isEmpty(redirectUri)) {
                VKCaptcha.INSTANCE.openCaptcha("https://vendor.example", redirectUri, result -> {
                    if (result instanceof VKCaptchaResult.Success) {
                        new Thread() {
                            @Override
                            public void run() {
                                logIn(sid1, null, is_retry, code, ((VKCaptchaResult.Success) result).getToken());
                            }
                        }.start();
                    }
                    // On a captcha error the user gets a toast and the form back; other result
                    // types change nothing.
                    if (result instanceof VKCaptchaResult.Error) {
                        runOnUiThread(() -> {
                            Toast.makeText(getApplicationContext(), R.string.captcha_failed, Toast.LENGTH_LONG).show();
                            showView(loginView);
                        });
                    }
                });
            } else {
                CaptchaDialog.display(this, img, new CaptchaDialog.CaptchaCallback() {
                    public void failedToDisplay() {
                    }

                    public void complete(final String user_input) {
                        new Thread() {
                            public void run() {
                                logIn(sid1, user_input, is_retry, code, null);
                            }
                        }.start();
                    }
                });
            }
            // This round ends here, and the captcha continuation thread handles the next result.
            return;
        } else if (what == 1 && !is_retry) {
            logIn(null, null, true, code, null);//retry automatically
            return;
        }
        // The remaining outcomes touch views and dialogs, so they are posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (what == 0) {
                    if (is_retry) {
                        // A success reached only through the transformed password is reported as
                        // an exception through Helper.reportError.
                        Helper.reportError(new Exception("Transformed login worked!"));
                    }
                    done(res);
                } else if (what == 1) {
                    // Uses the message from res[1] if it has one, or the generic login-failed
                    // string if it is empty.
                    String msg = (String) res[1];
                    if (TextUtils.isEmpty(msg)) {
                        msg = getString(R.string.login_failed);
                    }
                    final Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                    toast.show();
                    showView(loginView);
                } else if (what == 5) {
                    final Toast toast = Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_LONG);
                    toast.show();
                    showView(loginView);
                } else if (what == 7) {
                    String msg = (String) res[1];
                    if (TextUtils.isEmpty(msg)) {
                        msg = getString(R.string.server_error);
                    }
                    final Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                    toast.show();
                    showView(loginView);
                } else if (what == 6 && !isFinishing()) {
                    View v = LayoutInflater.from(LoginActivity2.this).inflate(R.layout.add_link, null);
                    final EditText et = v.findViewById(R.id.et_link);
                    v.findViewById(R.id.hints).setVisibility(View.VISIBLE);
                    final AlertDialog d = new AlertDialog.Builder(LoginActivity2.this)
                            .setView(v)
                            .setTitle("Код из СМС:")
                            .setPositiveButton(R.string.ok, (dialog, which) ->
                                    new Thread(() ->
                                            logIn(null, null, false, et.getText(), null)
                                    ).start()
                            ).create();
                    // Keeps a stray touch from dismissing the dialog before the code is entered.
                    d.setCanceledOnTouchOutside(false);
                    d.show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_account);
        setHeaderTitle(R.string.label_login);
        setupMenuButton();
        loginView = findViewById(R.id.login_view);
        progressView = findViewById(R.id.progress_view);
        login = (EditText) findViewById(R.id.username);
        pass = (EditText) findViewById(R.id.password);
        findViewById(R.id.login_btn).setOnClickListener(listener);
        TextView tv = (TextView) findViewById(R.id.forgot_btn);
        tv.setText(Html.fromHtml(getString(R.string.forgot_password)));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv = (TextView) findViewById(R.id.terms);
        tv.setText(Html.fromHtml("By clicking Sign in, you confirm that you accepted <a href=\"https://vendor.example/terms\">VK Terms of Service</a> when you created VK account."));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        ((CheckBox) findViewById(R.id.show_password)).setOnCheckedChangeListener(checkedChangeListener);
        findViewById(R.id.cant_login).setOnClickListener(cantLoginListener);
        setButtonsBg();
        htcPasswordFix();
        new AlertDialog.Builder(this).setMessage("Если у вас беспарольный вход, то можно зайти на сайт ВК и там включить двухфакторную авторизацию. Тогда в приложение можно будет входить с паролем как и прежде.").create().show();
        if (Build.VERSION.SDK_INT <= 22) {
            SpannableString text = new SpannableString("ВК закрывает доступ для старых устройств как у вас. Если совсем никак не получается войти, можете написать разработчикам Кейт на почту support@vendor.example. Возможно мы уже что-то придумали.");
            Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES);
            // The message TextView exists only after show, so the movement method that makes its
            // link clickable is set after d.show.
            AlertDialog d = new AlertDialog.Builder(this).setMessage(text).create();
            d.show();
            ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        fillMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two items of fillMenuItems.
        if (item.getItemId() == 2) {
            showOnlineSettingsDialog();
            return true;
        }
        if (item.getItemId() == 300) {
            startActivity(new Intent(this, ProxyActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onTokenLoginClick(View clicked) {
        showTokenDialog();
    }

    /**
     * Probes four URLs through checkUrl, each giving a status code or exception text, and reports
     * them together as one exception. For r4, pos + 13 is the end of "current time:" (13
     * characters), so "… current time: 123" becomes "… current time: xxx".
     */
    public final void reportUrlAvailabilityInThread() {
        new Thread() {
            public void run() {
                try {
                    String r1 = checkUrl("http://ya.ru");
                    String r2 = checkUrl("https://vendor.example");
                    String r3 = checkUrl("https://vendor.example");
                    String r4 = checkUrl("https://vendor.example");
                    int pos = r4.indexOf("current time:");
                    if (pos != -1) {
                        r4 = r4.substring(0, pos + 13) + " xxx";
                    }
                    Exception e = new Exception("r1=" + r1 + " r2=" + r2 + " r3=" + r3 + " r4=" + r4);
                    Helper.reportError(e);
                } catch (Throwable th) {
                    th.printStackTrace();
                    Helper.reportError(th);
                }
            }
        }.start();
    }

    /**
     * The callback takes the first returned user's uid as mid and assigns the token parts by
     * position: the first part always, the second and third only if present. A null or empty list
     * stores nothing and just hides the progress bar.
     */
    public void saveAccount2(Session session, final String[] tokens) {
        session.getProfiles(null, null, null, "nom", new Callback(this) {
            public void ready(Object o) {
                ArrayList<User> users = (ArrayList) o;
                if (users != null && !users.isEmpty()) {
                    Account ae = new Account();
                    ae.access_token = tokens[0];
                    if (tokens.length > 1) {
                        ae.access_token_likes = tokens[1];
                    }
                    if (tokens.length > 2) {
                        ae.access_token_status = tokens[2];
                    }
                    ae.mid = Long.toString(users.get(0).uid);
                    KApplication.addAccount(ae);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showProgressBar(false);
                }
            }
        }, this);
        showProgressBar(false);
    }

    /**
     * The stored online value is parsed as an index into R.array.online_values; a non-numeric
     * value throws NumberFormatException. The chosen index is stored back as a string, and index 1
     * also calls DashboardFragment.offlineAlert.
     */
    public final void showOnlineSettingsDialog() {
        int sel = Integer.parseInt(KApplication.online.getValue());
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                KApplication.online.setOnlineFlag(Integer.toString(which));
                dialog.dismiss();
                if (which == 1) {
                    DashboardFragment.offlineAlert(LoginActivity2.this);
                }
            }
        };
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.online_title);
        b.setSingleChoiceItems(R.array.online_values, sel, click);
        b.setNegativeButton(R.string.label_cancel, null);
        Dialog dialog = b.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The positive button starts reserve login; the negative one shows recommendations and starts
     * the URL availability report.
     */
    public final void showReserveLoginDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.reserve_auth_message)
                .setPositiveButton(R.string.oauth_auth, startReserveClick)
                .setNegativeButton(getString(R.string.recommendations), instructionsClick).create().show();
    }

    public final void showReserveLoginDialogOnUiThread() {
        runOnUiThread(new Runnable() {
            public void run() {
                showReserveLoginDialog();
            }
        });
    }

    /**
     * "Check now" opens the system date settings; the other button continues to the reserve-login
     * dialog.
     */
    public final void showTimeDialogOnUiThread() {
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(LoginActivity2.this)
                        .setMessage(R.string.check_time)
                        .setPositiveButton(R.string.check_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                            }
                        })
                        .setNegativeButton(getString(R.string.login_no_effect), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showReserveLoginDialog();
                            }
                        }).create().show();
            }
        });
    }

    /**
     * OK hands the EditText itself to importAccount2, which reads and validates its text.
     */
    public void showTokenDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.menu_import_account);
        View v = LayoutInflater.from(this).inflate(R.layout.add_link, null);
        final EditText et = v.findViewById(R.id.et_link);
        et.setHint(R.string.hint_import_keys_short);
        alert.setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                importAccount2(et);
            }
        }).setNegativeButton(R.string.label_cancel, null);
        alert.create().show();
    }

    /**
     * Shows exactly one of the two views when given loginView or progressView; any other view
     * hides both.
     */
    public void showView(View view) {
        loginView.setVisibility(view == loginView ? View.VISIBLE : View.GONE);
        progressView.setVisibility(view == progressView ? View.VISIBLE : View.GONE);
    }

    /**
     * Never throws, because any Throwable is caught: the result is either the response code as a
     * string, such as "200", or the exception's toString. It connects through ProxyManager with
     * 30-second timeouts.
     */
    public static String checkUrl(String str) {
        HttpURLConnection c = null;
        try {
            URL url = new URL(str);
            c = ProxyManager.getConnection(url);
            c.setConnectTimeout(30000);
            c.setReadTimeout(30000);
            c.setUseCaches(false);
            c.setDoOutput(false);
            c.setDoInput(true);
            return Integer.toString(c.getResponseCode());
        } catch (Throwable th) {
            return th.toString();
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    public final DialogInterface.OnClickListener startReserveClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            startReserveLogin();
        }
    };
    /**
     * Shows the recommendations and, at the same time, starts the background availability report.
     */
    public final DialogInterface.OnClickListener instructionsClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            new AlertDialog.Builder(LoginActivity2.this)
                    .setMessage(R.string.login_recommendations)
                    .setPositiveButton(R.string.ok, null).create().show();
            reportUrlAvailabilityInThread();
        }
    };

    /**
     * The result comes back through onActivityResult under REQUEST_LOGIN.
     */
    public final void startReserveLogin() {
        startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
    }
}
