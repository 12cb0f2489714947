/*
 * Signs a user in through an OAuth page shown in a WebView and stores the resulting tokens as an
 * account. The redirect URL is caught both when a page starts loading and by a handler that polls
 * the web view's current URL every second. parseUrl reads the tokens from the blank redirect page,
 * steps through up to three authorization requests, saves the account and finishes with a result.
 * The same screen also serves a validation mode that refreshes or creates an account, a group mode
 * that returns a group token, an import dialog for pasted tokens, and a fallback login activity.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.zaltatro.app.account.Account;
import com.zaltatro.app.api.Auth;
import com.zaltatro.app.api.User;
import com.zaltatro.app.notifications.LoginNotification;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.utils.ProxyManager;
import com.zaltatro.utils.Utils;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity {
	
	/**
	 * Request code for the fallback login activity; a RESULT_OK from it is passed on in
	 * onActivityResult.
	 */
	public final int REQUEST_LOGIN = 1;
	/**
	 * Set in onCreate when the intent carries a non-empty validation_uri.
	 */
	public boolean validation_mode = false;
	/**
	 * Toggled by menu item 3; when true, a third authorization step requests the status token.
	 */
	public boolean additional_auth = false;
	/**
	 * In validation mode, false means refresh the current session's token and true means create a
	 * new account.
	 */
	public boolean from_login;

	/**
	 * A non-zero value switches to group authorization: a narrower scope, a group_ids parameter,
	 * and a group token returned to the caller.
	 */
	public long group_id;

	/**
	 * These values are gathered across the steps of parseUrl and combined into one Account once
	 * the last step completes.
	 */
	public String mainToken = null;
	public String userId = null;
	public String likesToken = null;
	public int currentAuthStep = 1;// 1 - main token, 2 - likes token, 3 - status token
	public WebView webview;
	public final Handler handler = new Handler();
	/**
	 * Checks the URL once a second, as a second way to catch the redirect page. It reschedules
	 * itself until the activity is finishing, and parseUrl removes it once the redirect is
	 * handled.
	 */
	public final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			parseUrl(webview.getUrl());
            if (!isFinishing())
                handler.postDelayed(runnable, 1000);
		}
	};

    /**
     * Set once an account has been saved, so that later polls or page starts ignore any further
     * URLs.
     */
    public boolean done = false;

    private void startReserveLogin(){
        Intent intent = new Intent(this, LoginActivity2.class);
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    @Override
    public boolean fillMenuItems(Menu menu) {
        int rid = R.string.menu_import_account;
        menu.add(0, 4, 3010, rid);
        // A generated resource id is non-zero, so this returns true.
        return rid != 0;
    }

    /**
     * Expects pasted text of the form token[:likes token[:status token]]. It checks the first
     * token with a temporary session and saves the account on a background thread.
     */
    public void importAccount(EditText edittext) {
        String _token = edittext.getText().toString();
        _token = _token.trim();
        if (TextUtils.isEmpty(_token)) {
            displayToast(R.string.input_keys);
            return;
        }

        // For "a:b" the array is {"a", "b"}: "a" becomes the session's access token, and the whole
        // array goes to saveAccount.
        final String[] tokens = _token.split(":");
        String accessToken = tokens[0];
        Account acc = new Account();
        acc.access_token = accessToken;
        final Session session = new Session(LoginActivity.this, acc);

        showProgressBar(true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                saveAccount(session, tokens);
            }
        }).start();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful fallback login counts as success for this screen too, so the caller sees
		// RESULT_OK.
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK){
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// If the layout cannot be inflated, the error is reported and shown, and the rest of setup
		// is skipped.
		try {
			setContentView(R.layout.login);
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
			displayToast(e.toString());
			return;
		}
		setupMenuButton();
		String validation_uri = getIntent().getStringExtra("validation_uri");
		if(!TextUtils.isEmpty(validation_uri)) validation_mode = true;
		from_login = getIntent().getBooleanExtra("from_login", false);
		group_id = getIntent().getLongExtra("group_id", 0);
		
		setHeaderTitle(R.string.label_login);
		
		if(validation_mode) setHeaderTitle(R.string.validation);
				
		webview = (WebView) findViewById(R.id.facebookview);
        ProxyManager.setProxyIfRequired(webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// Cache and cookies are cleared so the sign-in page opens without an earlier session.
		webview.clearCache(true);

        // Do not save password in webform
        webview.getSettings().setSavePassword(false);

		webview.setWebViewClient(new FacebookWebViewClient());
		
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();
		
		String url;
		if(!validation_mode) {
			// Group sign-in asks only for the messages, photos and docs scope plus the group id;
			// otherwise the scope comes from Auth.getSettings.
			String settings = Auth.getSettings();
			url = Auth.getUrl("YOUR_APP_ID", group_id!=0? "messages,photos,docs":settings);
			if(group_id!=0)
				url += "&group_ids="+group_id;
			webview.loadUrl(url);
		}else webview.loadUrl(validation_uri);
		// Starts the one-second URL polling that runs alongside onPageStarted.
		handler.postDelayed(runnable, 1000);
		if(group_id!=0) displayToast(R.string.group_messages_login);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    fillMenuItems(menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean showMenuButton() {
        return true;
    }
	
	/**
	 * Stores the additional_auth choice in the auth_settings preferences; apply writes to disk
	 * asynchronously.
	 */
	private void saveAuthSetting(boolean value){
		SharedPreferences pref = getSharedPreferences("auth_settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("additional_auth", value);
		editor.apply();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items 3 and 2 return here. Item 4 shows the import dialog and then falls through to the
		// superclass handler.
		switch (item.getItemId()) {
			case 3:
		        // The new state is the inverse of the item's check mark, which is then updated to
		        // match.
		        additional_auth = !item.isChecked();
		        item.setChecked(additional_auth);
				saveAuthSetting(additional_auth);
		        return true;
			case 2:
		        showCantLoginDialog();
				return true;
            case 4:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.menu_import_account);
                final EditText edittext;
                LayoutInflater inflat = LayoutInflater.from(this);
                View addview = inflat.inflate(R.layout.add_link, null);
                edittext = (EditText) addview.findViewById(R.id.et_link);
                edittext.setHint(R.string.hint_import_keys_short);
                builder.setView(addview)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                importAccount(edittext);
                            }
                        })
                        .setNegativeButton(R.string.label_cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Shows the progress bar when a page starts and hides it when the page finishes. Each starting
	 * URL goes to parseUrl, so the redirect is caught before its page loads.
	 */
	public class FacebookWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			showProgressBar(false);

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgressBar(true);
			parseUrl(url);
		}

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
	}
	
	/**
	 * Ignores every URL except the blank redirect page. Without error= or fail=, it handles group,
	 * step-by-step or validation mode and sets RESULT_OK. On that page it then stops polling,
	 * cancels the login notification and finishes, except where an intermediate step returns early
	 * to load the next authorization page.
	 */
	public final void parseUrl(String url){
        try {
            if(done || url==null)
                return;
            if (url.startsWith("https://auth.example/oauth/blank.html")
                    || url.startsWith("https://auth.example/oauth/blank.html")) {
                Intent intent = null;
                if (!url.contains("error=") && !url.contains("fail=")) {
                    if (group_id != 0) {
                        String group_token = Auth.parseGroupRedirectUrl(url, group_id);
                        intent = new Intent();
                        intent.putExtra("access_token", group_token);
                    }else if (!validation_mode) {
                        String[] values = Auth.parseRedirectUrl(url);
                        // Step 1 keeps the main token and the user id, loads the second
                        // authorization page and returns, leaving the activity open for the next
                        // redirect.
                        if (currentAuthStep == 1) {
                            mainToken = values[0];
                            userId = values[1];
                            currentAuthStep = 2;
                            webview.loadUrl(Auth.getUrl("YOUR_LIKES_APP_ID", Auth.getSettings()));
                            return;
                        } else if (currentAuthStep == 2) {
                            likesToken = values[0];
                            if (additional_auth) {
                                currentAuthStep = 3;
                                webview.loadUrl(Auth.getUrl("YOUR_STATUS_APP_ID", Auth.getSettings()));
                                return;
                            } else {
                                Account acc = new Account();
                                acc.access_token = mainToken;
                                acc.access_token_likes = likesToken;
								acc.mid = userId;
								KApplication.addAccount(acc);
                                done = true;
                            }
                        } else if (currentAuthStep == 3) {
                            Account acc = new Account();
                            acc.access_token = mainToken;
                            acc.access_token_likes = likesToken;
                            acc.access_token_status = values[0];
							acc.mid = userId;
							KApplication.addAccount(acc);
                            done = true;
                        }
                    }
					// A parse failure leaves token null, so no account changes, but the activity
					// still finishes with RESULT_OK.
					if(validation_mode){
						String[] token = null;
						try{
							token = Auth.parseRedirectUrl(url);
						}catch (Throwable ignored){}

                        if (token != null && !TextUtils.isEmpty(token[0])) {
                            // Without from_login, the current session's token is replaced and the
                            // accounts are saved. With it, a new account is created and the
                            // account_created extra is set on the result.
                            if (!from_login) {
                                if (KApplication.session != null) {
                                    KApplication.session.setAccessToken(token[0]);
                                    KApplication.accountManager.saveAccounts();
                                }
                            } else {
                                Account acc = new Account();
                                acc.access_token = token[0];
								acc.mid = token[1];
								KApplication.addAccount(acc);
								intent = new Intent();
                                intent.putExtra("account_created", true);
                            }
                        }
                    }
                    setResult(Activity.RESULT_OK, intent);
                }
                // An error redirect is reported with the parsed error code and the full URL. No
                // result is set on this path before finishing.
                if(url.contains("error=")) {
                    String[] error = parseError(url);
                    Helper.reportError(new Exception(error[0]), error[1]);
                }
                handler.removeCallbacks(runnable);
                LoginNotification.cancel(KApplication.current);
                finish();
            }
        }catch (Exception ex){
            Helper.reportError(ex);
            ex.printStackTrace();
        }
	}

	/**
	 * Requests the temporary session's profile. On a non-empty list it builds the account from the
	 * pasted tokens, uses the first profile's uid as the user id, saves it and finishes with
	 * RESULT_OK. A null or empty list only hides the progress bar.
	 */
	public void saveAccount(final Session session, final String[] tokens) {
		session.getProfiles(null, null, null, "nom", new Callback(this) {

            @Override
			public void ready(Object result) {

				ArrayList<User> profiles = (ArrayList<User>) result;
				if (profiles == null || profiles.isEmpty()) {
					showProgressBar(false);
					return;
				}

				Account acc = new Account();
				acc.access_token = tokens[0];
				if(tokens.length>1)
					acc.access_token_likes = tokens[1];
				if(tokens.length>2)
					acc.access_token_status = tokens[2];
				acc.mid = Long.toString(profiles.get(0).uid);
				KApplication.addAccount(acc);

				setResult(Activity.RESULT_OK);
				finish();
			}
		}, this);
		showProgressBar(false);
	}

    /**
     * Takes the text between error= and the next ampersand: for
     * ...error=access_denied&error_reason=... it yields access_denied. Returns that value together
     * with the full URL for reporting.
     */
    public static String[] parseError(String url){
        String error = Utils.extractPattern(url, "error=(.*?)&");
        Log.i("Kate.LoginActivity", "error="+error);
        return new String[]{error, url};
    }

	/**
	 * Offers a choice between the fallback login activity and a dialog of recommendations.
	 */
	public final void showCantLoginDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.reserve_auth_message)
				.setPositiveButton(R.string.oauth_auth, (dialog, which) -> startReserveLogin())
				.setNegativeButton(getString(R.string.recommendations), (dialog, which) -> showInstructions())
				.create()
				.show();
	}
	public final void showInstructions(){
		new AlertDialog.Builder(this).setMessage(R.string.login_recommendations)
				.setPositiveButton(R.string.ok, null).create().show();
	}

	@Override
	public void onDestroy() {
		// Stops the polling so the runnable no longer reads the web view after destruction.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
}
