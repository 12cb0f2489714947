package com.zaltatro.app.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;

/**
 * The contacts sync of the app's accounts: the system runs it for an account that
 * SyncLogic.ensureAccountExists created (at once, daily, or when the user asks), and it writes the
 * friends of the account's "user_id" into the phone book.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context) {
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        String user_id = AccountManager.get(getContext()).getUserData(account, "user_id");
        // Friends are downloaded with the signed-in session; without one there is nothing to sync
        // with until the user signs in again.
        if (KApplication.session == null || user_id == null) {
            syncResult.stats.numAuthExceptions++;
            return;
        }
        try {
            SyncLogic.sync(getContext(), account.name, user_id);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
            syncResult.stats.numIoExceptions++;
        }
    }
}
