/*
 * Performs a direct password login against an OAuth token endpoint and reports the outcome as an
 * Object array whose first element is a numeric result code. logInDirect builds the request URL
 * and sends it over a connection from ProxyManager. On HTTP 200 it reads access_token and user_id
 * from the JSON body. Other statuses, and I/O failures, fall back to getConnectionError, and the
 * error-stream text is parsed for an "error" field. Unexpected failures are reported through
 * Helper.reportError and end in the generic failure code 5.
 */
package com.zaltatro.app.api;

import android.text.TextUtils;
import android.util.Log;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KateConstants;
import com.zaltatro.utils.ProxyManager;
import com.zaltatro.utils.TokenHider;
import com.zaltatro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginLogic {
	// Result codes: 0 success, 1 invalid client, 2 captcha needed, 5 failure, 6 validation needed, 7 other error
	public Object[] logInDirect(String username, String password, String captcha_sid, String captcha_key, String user_agent, CharSequence code, String success_token) {
		HttpURLConnection con = null;
		try {
			// Each credential and parameter is URL-encoded as UTF-8 before being appended, and the
			// scope value comes from Auth.getSettings().
			String url = Api.server("https://auth-service.example") + "/oauth/token?grant_type=password&client_id=YOUR_CLIENT_ID&client_secret=" + KateConstants.tmp+ "&2fa_supported=1" + "&username="
					+ URLEncoder.encode(username, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8")
					+ "&v=" + URLEncoder.encode("5.139", "UTF-8") + "&scope=" + URLEncoder.encode(Auth.getSettings(), "UTF-8");
			// Captcha parameters are sent only as a pair: if either is null, both are omitted.
			if (captcha_sid != null && captcha_key != null)
				url += "&captcha_sid=" + URLEncoder.encode(captcha_sid, "UTF-8") + "&captcha_key=" + URLEncoder.encode(captcha_key, "UTF-8");
			// TextUtils.isEmpty treats null and empty alike, so an empty code or success token
			// adds nothing to the URL.
			if (!TextUtils.isEmpty(code))
				url += "&code=" + URLEncoder.encode(code.toString(), "UTF-8");
			if (!TextUtils.isEmpty(success_token))
				url += "&success_token=" + URLEncoder.encode(success_token, "UTF-8");
			con = ProxyManager.getConnection(new URL(url));
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			if (user_agent != null)
				con.setRequestProperty("User-Agent", user_agent);
			// getResponseCode performs the request and can itself throw IOException, which the
			// IOException branch below still handles by reading the error stream.
			int rc = con.getResponseCode();
			Log.i("Kate.LoginLogic", "rc=" + rc);
			String error = null;
			if (rc == 200) {
				String response = Utils.convertStreamToString(con.getInputStream());
				// Only the masked copy is logged; the unmasked response is what gets parsed.
				String hidden_response = TokenHider.hideAccessTokenInJson(response);
				Log.i("Kate.LoginLogic", "response=" + hidden_response);
				JSONObject resp = new JSONObject(response);
				// getString throws JSONException if either field is missing, which reaches the
				// outer catch and ends in code 5.
				String access_token = resp.getString("access_token");
				String user_id = resp.getString("user_id");
				return new Object[] { 0, access_token, user_id };
			}
			// A 500 or 401 is expected to carry a JSON error body; with no error stream the result
			// is a plain failure, and any other status is reported and returns 5.
			if (rc == 500 || rc == 401) {
				error = getConnectionError(con);
				if (error != null)
					Log.i("Kate.LoginLogic", "error response=" + error);
				else
					return new Object[] { 5 };
			}
			else {
				error = getConnectionError(con);
				Log.i("Kate.LoginLogic", "error response=" + error);
				Helper.reportError(new Exception("code=" + rc + " message=" + error));
				return new Object[] { 5 };
			}
			// Maps the error field to a result: need_captcha gives {2, captcha_img, captcha_sid,
			// redirect_uri}, invalid_client gives {1, description}, need_validation gives {6,
			// redirect_uri}, and invalid_request or any other value gives {7, description}.
			try {
				JSONObject resp = new JSONObject(error);
				String sError = resp.optString("error");
				if ("need_captcha".equals(sError))
					return new Object[] { 2, resp.optString("captcha_img"), resp.optString("captcha_sid"), resp.optString("redirect_uri") };
				if ("invalid_client".equals(sError))
					return new Object[] { 1, resp.optString("error_description") };
				if ("invalid_request".equals(sError))
					return new Object[] { 7, resp.optString("error_description") };
				if ("need_validation".equals(sError))
					return new Object[] { 6, resp.optString("redirect_uri") };
				return new Object[] { 7, resp.optString("error_description") };
			} catch (JSONException e) {
				e.printStackTrace();
				Helper.reportError(e);
				Helper.reportError(new Exception(error));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Helper.reportError(e);
		} catch (IOException e) {
			e.printStackTrace();
			String error = getConnectionError(con);
			if (error != null) {
				Log.i("Kate.LoginLogic", "error response=" + error);
				try {
					JSONObject resp = new JSONObject(error);
					String sError = resp.optString("error");
					if ("need_captcha".equals(sError))
						return new Object[] { 2, resp.optString("captcha_img"), resp.optString("captcha_sid"), resp.optString("redirect_uri") };
					if ("invalid_client".equals(sError))
						return new Object[] { 1, resp.optString("error_description") };
					if ("invalid_request".equals(sError))
						return new Object[] { 7, resp.optString("error_description") };
					if ("need_validation".equals(sError))
						return new Object[] { 6, resp.optString("redirect_uri") };
					return new Object[] { 7, resp.optString("error_description") };
				} catch (JSONException e2) {
					e2.printStackTrace();
					Helper.reportError(e2);
					Helper.reportError(new Exception(error));
				}
			}
			// With no usable error body, this specific exception message is treated as an invalid
			// client and returns {1, ""}.
			if ("Received authentication challenge is null".equals(e.getMessage())) {
				return new Object[] { 1, "" };
			}
		} catch (JSONException e) {
			Helper.reportError(e);
			e.printStackTrace();
		} catch (Throwable t) {
			Helper.reportError(t);
			t.printStackTrace();
		}
		// Reached after any reported exception or unparsable error body.
		return new Object[] { 5 };
	}

	/**
	 * Returns the text of the error stream, or null when there is no connection, no error stream,
	 * or reading it throws.
	 */
	public final String getConnectionError(HttpURLConnection con) {
		if (con == null)
			return null;
		InputStream is = con.getErrorStream();
		if (is == null)
			return null;
		String result = null;
		try {
			result = Utils.convertStreamToString(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
