/*
 * Keeps the in-memory list of accounts and persists it as one JSON array string under the
 * "accounts" key of the default shared preferences. loadAccounts rebuilds the list from that
 * string and saveAccounts writes it back. addAccount, refreshAccounts, hideAccount and the
 * download callback each end with saveAccounts. Names and photos come either from the local user
 * database synchronously (fetchAccountDetails) or from a profile request made on a background
 * thread (downloadAccountDetails).
 */
package com.zaltatro.app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountManager {
	public ArrayList<Account> accounts = new ArrayList<Account>();
	
	/**
	 * Serializes every account in list order; any failure is printed and reported, and then
	 * nothing is written.
	 */
	public void saveAccounts() {
		try {
			JSONArray array = new JSONArray();
			for (Account account : accounts) {
				array.put(account.save());
			}
			
			String string = array.toString();
			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit();
			
			editor.putString("accounts", string);
			// apply updates the in-memory preferences at once and writes to disk asynchronously.
			editor.apply();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
	
	public void loadAccounts(Context context) {
		// The list is replaced before reading, so after a failure partway through, only the
		// accounts parsed before it remain.
		accounts = new ArrayList<Account>();
		
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			
			String string = sharedPreferences.getString("accounts", null);
			
			if (string != null) {
				JSONArray array = new JSONArray(string);
				
				for (int i = 0; i < array.length(); i++) {
					Account account = Account.parse((JSONObject)array.get(i));
					// A null token or mid skips the entry; a missing key instead throws in parse
					// and ends the whole loop through the catch below.
					if (account.access_token == null || account.mid == null) continue;
					
					accounts.add(account);
				}
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
	
	public void addAccount(Account account) {
		// Details are filled in before adding, so the saved entry already carries the name and
		// photo; parseLong throws if mid is not a decimal number.
		fetchAccountDetails(account);
		accounts.add(account);
		saveAccounts();
	}
	
	public void fetchAccountDetails(Account account) {
		User user = KApplication.db.fetchUser(Long.parseLong(account.mid));
		if (user != null) {
			account.user_name = user.first_name + " " + user.last_name;
			account.profile_photo = user.photo_medium_rec;
		}
	}
	
	public void downloadAccountDetails(final Account account) {
		new Thread() {
			public void run() {
				ArrayList<Long> ids = new ArrayList<Long>();
				ids.add(Long.parseLong(account.mid));
				
				Callback callback = new Callback(null) {
					public void error(Throwable error) {
						
					}
					
					// Runs with the first returned user; it updates the database and the account,
					// then persists the list.
					public void ready(Object obj) {
						@SuppressWarnings("unchecked")
						ArrayList<User> users = (ArrayList<User>)obj;
						// A null or empty result leaves the account unchanged and skips the save.
						if (users == null || users.isEmpty()) return;
						
						User user = users.get(0);
						KApplication.db.createOrUpdateUser(user, false);
						
						account.user_name = user.first_name + " " + user.last_name;
						account.profile_photo = user.photo_medium_rec;
						saveAccounts();
					}
				};
				
				// Without a session, the thread ends and the callback is never used.
				if (KApplication.session == null) return;
				
				Api.tag = "AcMa";
				KApplication.session.getProfiles(ids, null, "first_name,last_name,photo_100,sex,bdate", "nom", callback, null);
			}
		}.start();
	}
	
	/**
	 * Updates every account from the local database, then saves once rather than per account.
	 */
	public void refreshAccounts() {
		for (Account account : accounts) {
			fetchAccountDetails(account);
		}
		saveAccounts();
	}
	
	public void hideAccount(int index, boolean hide) {
		// index must be within the list, or get throws IndexOutOfBoundsException.
		accounts.get(index).hidden = hide;
		saveAccounts();
	}
}
