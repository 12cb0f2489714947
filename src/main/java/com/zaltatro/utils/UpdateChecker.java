/*
 * Fetches a version document from the update server, offers a newer build, and applies other
 * server settings carried in the same JSON. check does blocking network work, so checkOnThread
 * runs it on a new thread, and checkSometimes does that at most once every two days. The direct
 * flag marks a check the user asked for: it ignores which version was already offered, opens the
 * update screen instead of a notification, shows a toast when nothing is newer, and skips the news
 * message. News messages pass through newsAlert and displayAlert, which post a dialog with
 * clickable links to the UI thread.
 */
package com.zaltatro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.notifications.UpdateNotification;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public abstract class UpdateChecker {
	public static void check(Activity context, boolean newsAlert, boolean direct){

		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(com.zaltatro.app.api.Api.server("https://updates.example") + "/conf/version.json");

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			urlConnection.setUseCaches(false);
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");

			// A response code of -1 means no valid HTTP response, and the method returns before
			// any setting is touched.
			if (urlConnection.getResponseCode() == -1)
				return;

			InputStream is = new BufferedInputStream(urlConnection.getInputStream(), 8192);

			String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
			// Decompresses only when the server reports gzip, because the request only allows it.
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}

			String response = Utils.convertStreamToString(is);

			JSONObject jo = new JSONObject(response);

			// getInt throws when code is missing; that ends in the Throwable handler, so none of
			// the settings below are applied.
			int code = jo.getInt("code");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int displayed_code = prefs.getInt("displayed_code", 0);

            // Offers only builds newer than the installed one. Automatic checks also skip a code
            // already offered: with displayed 130 and code 130, nothing is shown, while a direct
            // check shows it.
            if(code > Helper.getVersionCode(context) && (code > displayed_code || direct))
            {
                SharedPreferences.Editor editor = prefs.edit();
                // Saved before the offer, so an automatic check offers each code only once.
                editor.putInt("displayed_code", code);
                editor.apply();

				String name = jo.optString("name");
				String details = jo.optString("message");
				String market_kind = jo.optString("market");
				if (!direct)
				{
					UpdateNotification.display(name, details, context, market_kind);
				}
				else
				{
					context.startActivity(UpdateNotification.makeUpdateActivityIntent(name, details, context, market_kind));
				}
            }

			if(code <= Helper.getVersionCode(context) && direct){
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(KApplication.current, R.string.no_updates_found, Toast.LENGTH_LONG).show();
					}
				});
			}

			GroupInvite.setRatio(jo.optInt("r"));

            if(!direct)
                newsAlert(context, newsAlert, jo);

			TimeFix.setEnabled(jo.optBoolean("timefix", true));

			if(jo.has("aal"))
            {
				AudioAdCounter.setLimit(jo.optInt("aal", 3));
            }
			BackgroundMusicCounter.setLimit(jo.optInt("bgml", 1800));

			SpamHelper.setServerRules(jo.optString("s", ""));
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("spdf", jo.optInt("spdf", 1)).apply();
            editor.putInt("mna", jo.optInt("mna", 0)).apply();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	public static void checkOnThread(final Activity context, final boolean newsAlert, final boolean direct)
	{
		new Thread(){
			@Override
			public void run() {
				UpdateChecker.check(context, newsAlert, direct);
			}
		}.start();
	}

	public static void checkSometimes(final Activity context, final boolean newsAlert){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long last_check = prefs.getLong("last_update_check", 0);
		long cur_time = System.currentTimeMillis();
		// 86400000 ms is one day, so the wait is 172,800,000 ms, or two days; the product still
		// fits in an int.
		if(cur_time - last_check > 86400000 * 2) {
			checkOnThread(context, newsAlert, false);
			// The time is saved when the check starts, not when it succeeds, so a failed check
			// also waits two days.
			prefs.edit().putLong("last_update_check", cur_time).apply();
		}
	}

	public static void displayAlert(String message, Activity context)
	{
		SpannableString ss=  new SpannableString(message);

		Linkify.addLinks(ss, Linkify.WEB_URLS);

		// The message view exists only after show(), so its links are made clickable after the
		// dialog is displayed.
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(ss)
				.setPositiveButton(R.string.ok, null)
				.show();

		((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	public static void displayAlertOnUiThread(final Activity context, final String text){
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                displayAlert(text, context);
			}
		});
	}

	public static void newsAlert(Activity context, boolean newsAlert, JSONObject jo)
	{
		if(!newsAlert)
			return;
		try
		{
            int message_id = jo.optInt("msg_id");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // optInt gives 0 for a missing msg_id, which never exceeds the stored default of 0, so
            // no message is shown.
            if(message_id > prefs.getInt("displayed_message_id", 0)) {
                if(context.isFinishing())return;

                String message = jo.optString("msg");

                displayAlertOnUiThread(context, message);
                // Saved as soon as the dialog is posted, so later checks do not show the same
                // message again.
                prefs.edit().putInt("displayed_message_id", message_id).apply();
            }
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
}
