package com.zaltatro.app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;
import android.util.Log;

import com.zaltatro.app.Helper;

import java.util.ArrayList;

/**
 * Collects contact operations and applies them in one batch. Back references (see
 * SyncLogic.addRawContact) count from the start of the batch, so size() is the index the next
 * operation will get.
 */
public class BatchOperation {
	private final ContentResolver mResolver;
	private final ArrayList<ContentProviderOperation> mOperations;

	public BatchOperation(Context context, ContentResolver resolver) {
		mResolver = resolver;
		mOperations = new ArrayList<ContentProviderOperation>();
	}

	public int size() {
		return mOperations.size();
	}

	public void add(ContentProviderOperation cpo) {
		mOperations.add(cpo);
	}

	/**
	 * Applies and then clears the queue, so the object can collect the next batch. A failed batch
	 * is reported and dropped, and the next sync tries again.
	 */
	public void execute() {
		if (mOperations.isEmpty())
			return;
		try {
			mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
		} catch (Exception e) {
			Log.e("Kate.BatchOperation", "storing contacts failed", e);
			Helper.reportError(e);
		}
		mOperations.clear();
	}
}
