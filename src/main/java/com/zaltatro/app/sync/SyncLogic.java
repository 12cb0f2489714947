/*
 * Mirrors a user's friend list from the remote API into the Android contacts provider under the
 * app's own account type, and manages that account. sync reads the settings, downloads friends and
 * filters them, then matches them against existing raw contacts by SOURCE_ID, which holds the
 * friend uid. It queues deletes, inserts, field updates and photo replacements into one shared
 * BatchOperation. New raw contacts must be executed and fetched again before their fields can be
 * updated, because the updates need the new row ids. The account helpers find the account by its
 * "user_id" user data, create or remove it, and schedule syncs.
 */
package com.zaltatro.app.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.zaltatro.app.BirthdayHelper;
import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.SyncActivity;
import com.zaltatro.app.api.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class SyncLogic {
	
	/**
	 * Steps run in order: download, optional local save, phone filter, then delete, insert and
	 * update against the provider. Because the delete step uses the filtered set, an empty
	 * download queues deletion of every raw contact in the account.
	 */
	public static void sync(Context context, String syncAccountName, final String user_id) throws InterruptedException, JSONException {
		// Long.parseLong throws NumberFormatException if user_id is not a decimal number, so
		// nothing is synced in that case.
		Long uid = Long.parseLong(user_id);
		SyncActivity.SyncSettings settings = SyncActivity.readSettings(context);
		Log.i("Kate.SyncLogic", "downloading friends");
		ArrayList<User> users = downloadFriends(uid, settings);
		
		// Friends are saved to the local database only in whole-list mode, and before the phone
		// filter runs, so the database gets the unfiltered list.
		if(settings.sync_type == 0) {
			Log.i("Kate.SyncLogic", "saving friends to database");
			KApplication.db.createFriends(users, uid);
		}
		
		// The filter also nulls invalid phone strings on the same User objects, which
		// updateContact reads later.
		if(settings.with_phones_only)
			users = removeUsersWithoutPhone(users);
		
		// These ids come from the filtered list, so with with_phones_only a friend without a valid
		// phone loses an existing raw contact in deleteRemovedFriends.
		HashSet<Long> userIds = createFriendSet(users);

        Log.i("Kate.SyncLogic", "syncing with contacts");
        ContentResolver contentResolver = context.getContentResolver();
        BatchOperation batchOperation = new BatchOperation(context, contentResolver);
        // Keys are friend uids parsed from SOURCE_ID; values hold the raw contact row id and the
        // last written photo URL.
        HashMap<Long, RawContactInfo> rawContacts = fetchRawContacts(contentResolver, syncAccountName);
        
        //delete raw contact from phone if friend was removed
        deleteRemovedFriends(userIds, batchOperation, rawContacts);
        
        //add missing friends
        if (addMissingFriends(syncAccountName, users, batchOperation, rawContacts, context)) {
        	// This execute also applies the deletes queued just above; when nothing was added,
        	// those deletes wait for the final execute.
        	batchOperation.execute();
        	// Fetched again so the newly inserted raw contacts have row ids that updateContact can
        	// target.
        	rawContacts = fetchRawContacts(contentResolver, syncAccountName); // if new contacts were added
        }
        
        for (User user : users) {
        	RawContactInfo raw_contact = rawContacts.get(user.uid);
        	
        	// Users with no raw contact row in the account are skipped, so they get no field or
        	// photo updates in this pass.
        	if(raw_contact == null) continue;
        	
        	long raw_contact_id = raw_contact.id;
        	updateContact(context, contentResolver, syncAccountName, user, raw_contact_id, batchOperation);
        	//update user photo
        	String photo_url = user.photo_medium_rec;
        	
        	/*
        	 * Img
        	 * "any" - 0
        	 * "high" - 1
        	 * "best" - 2
        	 */
        	switch(getPhotoSize()) {
			// A size value outside 0 to 2 matches no case and keeps photo_medium_rec.
			case 0: //any
				photo_url = user.photo_medium_rec;
				break;
			case 1: //high
				photo_url = user.photo_big;
				break;
			case 2: //best
				photo_url = user.photo_400_orig;
				// With "best", an empty or missing 400 px URL falls back to photo_big, which may
				// itself be null.
				if(TextUtils.isEmpty(photo_url)) photo_url = user.photo_big;
				break;
        	}
        	
        	// SYNC2 stores the URL of the last written photo, so an unchanged URL skips the
        	// download. A null URL leaves the current photo in place.
        	if (photo_url != null && !photo_url.equals(raw_contact.photo_url))
    			updateContactPhoto(batchOperation, raw_contact.id, photo_url, context);
        }
        
        batchOperation.execute();

        Log.i("Kate.SyncLogic", "done");
	}
	
	/**
	 * In list mode each checked list is one request, with a 300 ms sleep before each. Friends in
	 * several lists are then merged, so lists [A, B] sharing uid 5 yield uid 5 once. With no
	 * checked lists the result is empty.
	 */
	public static ArrayList<User> downloadFriends(Long user_id, SyncActivity.SyncSettings settings) throws InterruptedException, JSONException {
		ArrayList<User> users = new ArrayList<User>();
		if(settings.sync_type == 0) {
			users = KApplication.session.api.getFriends(user_id, "first_name,last_name,bdate,photo_100,contacts,photo_200_orig,photo_400_orig", null, null, null);
		} else {
			for(Integer list_id : settings.checkedGroups) {
				Thread.sleep(300); // pause between requests
				users.addAll(KApplication.session.api.getFriends(user_id, "first_name,last_name,bdate,photo_100,contacts,photo_200_orig,photo_400_orig", list_id, null, null));
			}
			users = removeDuplicates(users);
		}
		
		return users;
	}
	
	/**
	 * Queues inserts only for users whose uid is not yet a key in rawContacts, and returns true if
	 * at least one insert was queued.
	 */
	public static boolean addMissingFriends(String syncAccountName, ArrayList<User> users, BatchOperation batchOperation, HashMap<Long, RawContactInfo> rawContacts, Context context) {
		boolean added_contact = false;
		
		for(User user : users) {
			if(rawContacts.containsKey(user.uid)) continue;

			addRawContact(syncAccountName, batchOperation, user, context);
          	added_contact = true;
		}
		
		return added_contact;
	}
	
	/**
	 * Keeps the first occurrence of each uid and preserves order. For example, uids [5, 7, 5]
	 * become [5, 7].
	 */
	public static ArrayList<User> removeDuplicates(ArrayList<User> users) {
		ArrayList<User> result_list = new ArrayList<User>();
		
		HashSet<Long> done = new HashSet<Long>();
		for(User user : users) {
			if(!done.contains(user.uid)) {
				result_list.add(user);
				done.add(user.uid);
			}
		}
		
		return result_list;
	}
	
	/**
	 * The delete is queued by raw contact row id (the map value), not by friend uid (the map key).
	 */
	public static void deleteRemovedFriends(HashSet<Long> userIds, BatchOperation batchOperation, HashMap<Long, RawContactInfo> rawContacts) {
		for (Map.Entry<Long, RawContactInfo> entry : rawContacts.entrySet()) {
			if (!userIds.contains(entry.getKey())) {
				deleteRawContact(batchOperation, Long.toString(entry.getValue().id));
			}
		}
	}

	/**
	 * Invalid phones are set to null in place, and a user is kept if either phone survives. For
	 * example, home "abc" and mobile "+1 555 0100" gives home null and the user is kept.
	 */
	public static ArrayList<User> removeUsersWithoutPhone(ArrayList<User> users) {
		ArrayList<User> result_list = new ArrayList<User>(users.size());
		
		for(User user : users) {
			if(!isRealPhone(user.home_phone)) user.home_phone = null;
			if(!isRealPhone(user.mobile_phone)) user.mobile_phone = null;
			if(user.home_phone != null || user.mobile_phone != null) result_list.add(user);
		}
		
		return result_list;
	}
	
	/**
	 * Only rows of the app account type with the given account name are read. Two rows with the
	 * same SOURCE_ID leave only the later one in the map.
	 */
	public static HashMap<Long, RawContactInfo> fetchRawContacts(ContentResolver contentResolver, String syncAccountName) {
		HashMap<Long, RawContactInfo> rawContacts = new HashMap<Long, RawContactInfo>();
		final Cursor cursor = contentResolver.query(
                RawContacts.CONTENT_URI,
                new String[]{RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.SYNC2},
                OPTION_ACCOUNT_SELECTION, new String[]{syncAccountName}, null);
		
		try {
			while (cursor.moveToNext()) {
				// SOURCE_ID is written by addRawContact as the uid in decimal form.
				long userId = Long.parseLong(cursor.getString(1));
				RawContactInfo rawContact = new RawContactInfo();
				rawContact.id = cursor.getLong(0);
				rawContact.photo_url = cursor.getString(2);
	            rawContacts.put(userId, rawContact);
	        }
		} finally {
            if (cursor != null) cursor.close();
		}
		
		return rawContacts;
	}
	
	/**
	 * Holds the raw contact row id and the photo URL last stored in SYNC2.
	 */
	public static class RawContactInfo {
		public Long id;
		public String photo_url;
	}

	/**
	 * Restricts queries and deletes to raw contacts of the app account type with the given account
	 * name.
	 */
	private static final String OPTION_ACCOUNT_SELECTION = "account_type='com.zaltatro.app.account' AND account_name=?";
	
	public static HashSet<Long> createFriendSet(List<User> users) {
		   HashSet<Long> userIds = new HashSet<Long>();
           for (User user : users)
                   userIds.add(user.uid);
           return userIds;
	}
	
	/**
	 * Queues a raw contact insert followed by a profile data row. Names, phones and birthday are
	 * added later by updateContact, after the new row ids are fetched.
	 */
	public static void addRawContact(String syncAccountName, BatchOperation batchOperation, final User user, Context context) {
        // Put the data in the contacts provider
		int rawContactInsertIndex = batchOperation.size();
        {
	        ContentValues cv = new ContentValues();
	        cv.put(RawContacts.SOURCE_ID, Long.toString(user.uid));
	        cv.put(RawContacts.ACCOUNT_TYPE, "com.zaltatro.app.account");
	        cv.put(RawContacts.ACCOUNT_NAME, syncAccountName);
	        batchOperation.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValues(cv).build());
        }
        {
              ContentValues cv = new ContentValues();
              // This custom-MIME data row carries the uid in DATA1, with the app name and the
              // open-profile label in DATA2 and DATA3.
              cv.put(ContactsContract.Data.DATA1, user.uid);
              cv.put(ContactsContract.Data.DATA2, context.getString(R.string.app_name));
              cv.put(ContactsContract.Data.DATA3, context.getString(R.string.label_open_profile));
              cv.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.zaltatro.app.profile");
              batchOperation.add(ContentProviderOperation.newInsert(ContactOperations.addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI)).withValues(cv)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex).build());
        }
	}
	
	public static void deleteRawContact(BatchOperation batchOperation, final String rawContactId) {
        batchOperation.add(ContentProviderOperation.newDelete(ContactOperations.addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI))
        		.withSelection(RawContacts._ID + " = ?", new String[]{rawContactId}).build());
	}
	
	/**
	 * Deletes immediately rather than through a batch. It does nothing when no account carries
	 * this user_id.
	 */
	public static void deleteRawContacts(String user_id, Context context) {
		Account account = findAccount(AccountManager.get(context), user_id);
		if(account == null)
			return;
		context.getContentResolver().delete(ContactOperations.addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI),
				OPTION_ACCOUNT_SELECTION, new String[]{account.name});
	}
	
	/**
	 * Reads all existing data rows of the raw contact and queues updates for the name, birthday
	 * and phone rows it finds. It then queues adds for each kind that was not found. Cursor
	 * columns: 0 is the id, 1 the MIME type, and 2 to 4 are DATA1 to DATA3.
	 */
	public static void updateContact(Context context, ContentResolver resolver, String accountName, 
			final User user, long raw_contact_id, BatchOperation batchOperation) {
        String birthDateString = null;
        
        // An empty birthdate leaves birthDateString null, which skips both the update comparison
        // value and the add below.
        if(!TextUtils.isEmpty(user.birthdate))
	        birthDateString = dateToString(BirthdayHelper.parseDateInfo(user.birthdate));
        
        Cursor c = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data._ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3 },
                ContactsContract.Data.RAW_CONTACT_ID + "=?",
                new String[] { String.valueOf(raw_contact_id) }, 
                null);

        ContactOperations contactOp = ContactOperations.updateExistingContact(context, raw_contact_id, batchOperation);
        String lastName = null;
        String firstName = null;
        String homePhone = null;
        String mobilePhone = null;
        String birthday = null;
               
        try{
                //Query raw contact data and update existing rows.
                while (c.moveToNext())
                {
                        long id = c.getLong(0);
                        String mimeType = c.getString(1);
                        Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                        
                        if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
                        {
                                // For StructuredName rows, DATA2 is the given name and DATA3 is
                                // the family name.
                                lastName = c.getString(4);
                                firstName = c.getString(3);
                                contactOp.updateName(uri, firstName, lastName, user.first_name, user.last_name);
                        }
                        else if(mimeType.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE))
                        {
                                String type = c.getString(3);
                                // The Event type is read as a string, so it is compared with
                                // TYPE_BIRTHDAY converted to a string.
                                if(String.valueOf(Event.TYPE_BIRTHDAY).equals(type))
                                {
                                        birthday = c.getString(2);
                                        contactOp.updateBirthday(uri, birthday, birthDateString);                                                                                
                                }                                
                        }
                        else if(mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
                        {
                                // For Phone rows, DATA2 is the type; only mobile and home rows are
                                // updated, and other types are ignored.
                                int type = c.getInt(3);
                                if(type == Phone.TYPE_MOBILE) {
                                        mobilePhone = c.getString(2);
                                        contactOp.updatePhone(mobilePhone, user.mobile_phone, uri);
                                } else if(type == Phone.TYPE_HOME) {
                                        homePhone = c.getString(2);
                                        contactOp.updatePhone(homePhone, user.home_phone, uri);
                                }
                        }
                }
        }finally {
            c.close();
        }
        
        //Add any new items for this user.
        if (lastName == null && firstName == null) {
            contactOp.addName(user.first_name, user.last_name);
        }
               
        // mobilePhone stays null when no mobile row exists or that row's number is null.
        if (mobilePhone == null) {
            contactOp.addPhone(user.mobile_phone, Phone.TYPE_MOBILE);
        }
        
        if(homePhone == null) {
        	contactOp.addPhone(user.home_phone, Phone.TYPE_HOME);
        }
        
        if(birthday == null && !TextUtils.isEmpty(birthDateString)) {
        	contactOp.addBirthday(birthDateString);
        }
	}
	
	/**
	 * The delete of the old photo is queued before the download. If the download fails or returns
	 * zero bytes, the next execute still removes the photo. SYNC2 is not updated in that case, so
	 * the next sync tries again.
	 */
	public static void updateContactPhoto(BatchOperation batchOperation, long rawContactId, String photo_url, Context context) {
		//delete old photo
		{
			ContentProviderOperation.Builder delete = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
			// rawContactId is a long, so concatenating it into the selection yields only digits.
			delete.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = '" + rawContactId + "' AND "
					+ ContactsContract.Data.MIMETYPE + " = '" + Photo.CONTENT_ITEM_TYPE + "'", null);
			batchOperation.add(delete.build());
		}
		
		//download and write new photo
		{
			if(photo_url != null) {
	            try {
	                if(!photo_url.isEmpty()) {
	                    byte[] photoBuffer = KApplication.getImageLoader().getImageBytes(photo_url);
	                    Log.i("Kate.SyncLogic", "photo size " + photoBuffer.length + " bytes");
	                    
	                    if (photoBuffer.length > 0) {
	                        ContentProviderOperation.Builder builder = 
	                                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	                        builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
	                        builder.withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
	                        builder.withValue(Photo.PHOTO, photoBuffer);
	                        batchOperation.add(builder.build());
	
							{
								ContentProviderOperation.Builder update = ContentProviderOperation
										.newUpdate(RawContacts.CONTENT_URI);
								update.withSelection(RawContacts._ID + " = '" + rawContactId + "'", null);
								update.withValue(RawContacts.SYNC2, photo_url);
								batchOperation.add(update.build());
							}
	                        // This runs everything queued so far, including this contact's field
	                        // updates from updateContact.
	                        batchOperation.execute();
	                    }
	                }
	            } catch(Exception e) {
	                // Errors are printed and swallowed, so sync continues with the next user.
	                e.printStackTrace();
	            }
			}
		}
	}
	
	/**
	 * With no year the result starts with "-". For example, year null, month 3, day 7 gives
	 * "--03-07", and year 1990 gives "1990-03-07".
	 */
	public static String dateToString(BirthdayHelper.DateInfo date) {
		if(date == null) return null;
		
		String result = "";
		result += date.year != null ? Integer.toString(date.year) : "-";
		result += String.format("-%02d-%02d", date.month, date.day);
		
		return result;
	}
	
	/**
	 * Uses empty extras. Any Throwable is printed and reported rather than propagated. The
	 * frequency is in seconds, so 86400 is one day.
	 */
	public static void addPeriodicSyncCompat(Account account, long nPollFrequency) {
		try {
			Bundle b = new Bundle();
			
			ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, b, nPollFrequency);
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}
	
	/*
	 * Phone is valid only when it is 3 to 20 characters long and contains only digits, '+', ' ', '(', ')', '-' and '.'
	 */
	public static boolean isRealPhone(String phone_num) {
		if(phone_num == null) return false;
		if(phone_num.length() < 3) return false;
		if(phone_num.length() > 20) return false;
		
		// For example, "+1 (555) 010-9999" (17 characters) passes, "12" fails on length, and
		// "123#" fails at the '#'.
		for(int i = 0; i < phone_num.length(); ++i) {
			char ch = phone_num.charAt(i);
			if(ch == '+' || (ch >= '0' && ch <= '9') || ch == ' ' || ch == ')' || ch == '(' || ch == '-' || ch == '.')
				continue;
			else
				return false;
		}
		
		return true;
	}
	
	/**
	 * Values 0, 1 and 2 select the photo URL in sync; the default is 0.
	 */
	public static int getPhotoSize() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return settings.getInt("sync_photo_size", 0);
	}
	
	public static void setPhotoSize(int size) {
		// apply() writes the preference asynchronously.
		PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putInt("sync_photo_size", size).apply();
	}
	
	/**
	 * Matches on the "user_id" user data rather than the account name. It returns the first match,
	 * or null when there is none.
	 */
	public static Account findAccount(AccountManager accountManager, String user_id) {
		Account[] accounts = accountManager.getAccountsByType("com.zaltatro.app.account");
		for (Account a : accounts) {
			String accountUserId = accountManager.getUserData(a, "user_id");
			if (accountUserId != null && accountUserId.equals(user_id)) {
				return a;
			}
		}
		
		return null;
	}
	
	public static boolean accountExists(String user_id, Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account account = findAccount(accountManager, user_id);
		return account != null;
	}
	
	public static void removeAccount(String user_id, Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account account = findAccount(accountManager, user_id);
		if(account != null)
			accountManager.removeAccount(account, null, null);
	}
	
	/**
	 * If an account already exists, this only requests an expedited, forced sync. Otherwise it
	 * creates the account named after response and stores user_id so that findAccount can match
	 * it. It then inserts a Settings row making the contacts visible and synced, enables automatic
	 * and daily periodic sync, and schedules a sync 5 s later. new Handler() requires the calling
	 * thread to have a Looper.
	 */
	public static void ensureAccountExists(String user_id, Context context, String response) {
		AccountManager accountManager = AccountManager.get(context);
		Account account = findAccount(accountManager, user_id);
		if(account != null) {
			//ensure that this account is still performing sync
			Bundle extras = new Bundle();
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
			ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
			return;
		}

		account = new Account(response, "com.zaltatro.app.account");
		
		// Copied into a final local so the anonymous Runnable below can capture it.
		final Account final_account = account;
		
		AccountManager.get(context).addAccountExplicitly(account, "123", null);
		// findAccount depends on this value, so the account is only found later if this call
		// succeeds.
		accountManager.setUserData(account, "user_id", user_id);
		
		ContentResolver contentResolver = context.getContentResolver();
		//make the account's contacts visible and synced
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Settings.ACCOUNT_TYPE, "com.zaltatro.app.account");
        values.put(ContactsContract.Settings.ACCOUNT_NAME, response);
        values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
        values.put(ContactsContract.Settings.SHOULD_SYNC, 1);
		contentResolver.insert(ContactsContract.Settings.CONTENT_URI, values);
		
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
		// 86400 seconds, so one periodic sync per day.
		addPeriodicSyncCompat(account, 86400);
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		
		//then do expedited sync
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Bundle extras = new Bundle();
				extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
	            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				extras.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
				ContentResolver.requestSync(final_account, ContactsContract.AUTHORITY, extras);
			}
		}, 5000);
	}
}
