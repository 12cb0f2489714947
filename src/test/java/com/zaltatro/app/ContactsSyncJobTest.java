package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zaltatro.app.sync.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 36: friends picked on the sync screens are written into the phone's contacts by the sync. */
public class ContactsSyncJobTest extends AppTest {
    private Contacts contacts;

    @Before
    public void contactsProvider() {
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
    }

    @After
    public void closeContacts() {
        contacts.db.close();
        ProfileFragment.refresh_time = null; // the profile cache of the process outlives the test
    }

    @Test
    public void hikersSyncedIntoContactsThenRemoved() {
        signIn(1);
        waitFor("account name", () -> KApplication.session.getAccount().user_name != null);
        SyncActivity a = start(SyncActivity.class, null);
        ((CheckBox) a.findViewById(R.id.check_sync)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.with_phones_only)).setChecked(false);

        // Only the friends of the list "Hikers".
        a.findViewById(R.id.select_button).performClick();
        SyncSelectionActivity s = start(SyncSelectionActivity.class, nextStarted(a));
        s.findViewById(R.id.rb_friends_groups).performClick();
        s.findViewById(R.id.btn_done).performClick();
        LinearLayout boxes = s.findViewById(R.id.ll_checkgroups_placeholder);
        waitFor("lists", () -> texts(boxes).contains("Hikers"));
        s.findViewById(R.id.btn_done).performClick();
        assertFalse(s.isFinishing()); // nothing is ticked yet
        assertEquals("Select at least one friend", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < boxes.getChildCount(); i++)
            if (((CheckBox) boxes.getChildAt(i)).getText().toString().equals("Hikers"))
                ((CheckBox) boxes.getChildAt(i)).setChecked(true);
        s.findViewById(R.id.btn_done).performClick();
        assertTrue(s.isFinishing());

        a.findViewById(R.id.btn_done).performClick();
        assertTrue(a.isFinishing());
        AccountManager am = AccountManager.get(a);
        Account[] accounts = am.getAccountsByType("com.zaltatro.app.account");
        assertEquals(1, accounts.length);
        assertEquals("Anna Petrova", accounts[0].name);
        assertEquals("1", am.getUserData(accounts[0], "user_id"));

        // The system runs the sync of the new account.
        sync(accounts[0]);
        assertEquals(List.of("Boris Ivanov", "Dmitry Sokolov"), names());
        assertEquals("1990-11-02", contacts.value("data1", "mimetype='" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND raw_contact_id=(SELECT _id FROM raw_contacts WHERE sourceid='2')"));
        assertNotNull(contacts.value("sync2", "sourceid='4'"));

        // Dmitry leaves the hikers: the next sync takes him out of the phone book.
        stubserver.Store.removeFrom(server.store().get("friend_lists", 1), "user_ids", 4L);
        sync(accounts[0]);
        assertEquals(List.of("Boris Ivanov"), names());

        // A synced contact's "open profile" row opens the friend's profile.
        long row = Long.parseLong(contacts.value("_id", "mimetype='vnd.android.cursor.item/vnd.com.zaltatro.app.profile' AND data1='2'"));
        ProfileInfoActivity p = start(ProfileInfoActivity.class, new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, row)));
        waitFor("profile", () -> shows(p, "Boris Ivanov"));

        // Turning sync off removes the contacts and the account, after a confirmation.
        SyncActivity off = start(SyncActivity.class, null);
        CheckBox check = off.findViewById(R.id.check_sync);
        assertTrue(check.isChecked());
        check.setChecked(false);
        off.findViewById(R.id.btn_done).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("removed", () -> names().isEmpty());
        assertEquals(0, am.getAccountsByType("com.zaltatro.app.account").length);
    }

    @Test
    public void deniedContactsPermissionClosesTheSyncScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
        signIn(1);
        SyncActivity a = start(SyncActivity.class, null);
        assertFalse(a.isFinishing());
        // The user refuses the permission request the screen made.
        a.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS },
                new int[] { android.content.pm.PackageManager.PERMISSION_DENIED, android.content.pm.PackageManager.PERMISSION_DENIED });
        assertTrue(a.isFinishing());
    }

    /** Runs the sync as the system does: it binds the sync service and starts its adapter. */
    private static void sync(Account account) {
        IBinder binder = Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter"));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the adapter takes syncs from the system only
        SyncResult[] last = new SyncResult[1];
        try {
            // The adapter reports a sync finished just before it takes it off its running ones, so
            // the next one may be refused as already running: the system asks again, as here.
            do {
                CountDownLatch done = new CountDownLatch(1);
                ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {
                    }

                    @Override
                    public void onFinished(SyncResult result) {
                        last[0] = result;
                        done.countDown();
                    }
                }, ContactsContract.AUTHORITY, account, new Bundle());
                assertTrue("sync finished", done.await(15, TimeUnit.SECONDS));
            } while (last[0].syncAlreadyInProgress);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** "First Last" of each synced contact, by its name row. */
    private List<String> names() {
        List<String> out = new ArrayList<>();
        try (Cursor c = contacts.db.rawQuery("SELECT data2, data3 FROM data JOIN raw_contacts r ON r._id=raw_contact_id WHERE mimetype=? ORDER BY data2",
                new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE })) {
            while (c.moveToNext())
                out.add(c.getString(0) + " " + c.getString(1));
        }
        return out;
    }

    /**
     * The phone's contacts provider as far as the sync uses it: raw contacts, their data rows and
     * the account settings, kept in SQLite.
     */
    public static class Contacts extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, sourceid TEXT, sync2 TEXT, account_type TEXT, account_name TEXT)");
            StringBuilder cols = new StringBuilder();
            for (int i = 1; i <= 14; i++)
                cols.append(", data").append(i).append(" TEXT");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT" + cols + ", data15 BLOB)");
            db.execSQL("CREATE TABLE settings (account_type TEXT, account_name TEXT, ungrouped_visible INTEGER, should_sync INTEGER)");
            return true;
        }

        String value(String column, String where) {
            String table = column.startsWith("data") || where.contains("mimetype") ? "data" : "raw_contacts";
            try (Cursor c = db.rawQuery("SELECT " + column + " FROM " + table + " WHERE " + where, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().get(0);
        }

        /** content://com.android.contacts/data/5 names row 5. */
        private static String where(Uri uri, String selection) {
            if (uri.getPathSegments().size() < 2)
                return selection;
            String id = "_id=" + ContentUris.parseId(uri);
            return selection == null ? id : id + " AND (" + selection + ")";
        }

        /** Copied as the cursor of another process arrives (its column names match in any case). */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            try (Cursor c = db.query(table(uri), projection, where(uri, selection), args, null, null, sort)) {
                MatrixCursor copy = new MatrixCursor(c.getColumnNames());
                while (c.moveToNext()) {
                    Object[] row = new Object[c.getColumnCount()];
                    for (int i = 0; i < row.length; i++)
                        row[i] = c.getType(i) == Cursor.FIELD_TYPE_BLOB ? c.getBlob(i) : c.getString(i);
                    copy.addRow(row);
                }
                return copy;
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert(table(uri), null, values);
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, where(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            if (table(uri).equals("raw_contacts")) // their data rows go with them
                db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE "
                        + (where(uri, selection) == null ? "1" : where(uri, selection)) + ")", args == null ? new Object[0] : args);
            return db.delete(table(uri), where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
