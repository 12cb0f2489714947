package com.zaltatro.app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

/**
 * Builds the data rows of one existing raw contact and queues them in a BatchOperation. Rows are
 * only written when the friend's value differs from what the contact already holds.
 */
public class ContactOperations {
	private final long mRawContactId;
	private final BatchOperation mBatchOperation;

	private ContactOperations(Context context, long rawContactId, BatchOperation batchOperation) {
		mRawContactId = rawContactId;
		mBatchOperation = batchOperation;
	}

	public static ContactOperations updateExistingContact(Context context, long rawContactId, BatchOperation batchOperation) {
		return new ContactOperations(context, rawContactId, batchOperation);
	}

	/**
	 * Marks a change as made by the sync adapter, so the provider does not flag the contact dirty
	 * and ask for it to be synced back.
	 */
	public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
		return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}

	public void addName(String firstName, String lastName) {
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(firstName))
			values.put(StructuredName.GIVEN_NAME, firstName);
		if (!TextUtils.isEmpty(lastName))
			values.put(StructuredName.FAMILY_NAME, lastName);
		if (values.size() > 0) {
			values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			addInsertOp(values);
		}
	}

	public void addPhone(String phone, int phoneType) {
		if (!TextUtils.isEmpty(phone)) {
			ContentValues values = new ContentValues();
			values.put(Phone.NUMBER, phone);
			values.put(Phone.TYPE, phoneType);
			values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			addInsertOp(values);
		}
	}

	/**
	 * birthday is "yyyy-MM-dd", or "--MM-dd" without a year (see SyncLogic.dateToString).
	 */
	public void addBirthday(String birthday) {
		if (!TextUtils.isEmpty(birthday)) {
			ContentValues values = new ContentValues();
			values.put(Event.START_DATE, birthday);
			values.put(Event.TYPE, Event.TYPE_BIRTHDAY);
			values.put(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
			addInsertOp(values);
		}
	}

	public void updateName(Uri uri, String existingFirstName, String existingLastName, String firstName, String lastName) {
		ContentValues values = new ContentValues();
		if (!TextUtils.equals(existingFirstName, firstName))
			values.put(StructuredName.GIVEN_NAME, firstName);
		if (!TextUtils.equals(existingLastName, lastName))
			values.put(StructuredName.FAMILY_NAME, lastName);
		if (values.size() > 0)
			addUpdateOp(uri, values);
	}

	/**
	 * A friend who no longer shows a number keeps the old one in the phone book: only a new
	 * non-empty number replaces it.
	 */
	public void updatePhone(String existingNumber, String phone, Uri uri) {
		if (!TextUtils.isEmpty(phone) && !TextUtils.equals(phone, existingNumber)) {
			ContentValues values = new ContentValues();
			values.put(Phone.NUMBER, phone);
			addUpdateOp(uri, values);
		}
	}

	public void updateBirthday(Uri uri, String existingBirthday, String birthday) {
		if (!TextUtils.isEmpty(birthday) && !TextUtils.equals(birthday, existingBirthday)) {
			ContentValues values = new ContentValues();
			values.put(Event.START_DATE, birthday);
			addUpdateOp(uri, values);
		}
	}

	private void addInsertOp(ContentValues values) {
		values.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
		mBatchOperation.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
				.withValues(values).build());
	}

	private void addUpdateOp(Uri uri, ContentValues values) {
		mBatchOperation.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri))
				.withValues(values).build());
	}
}
