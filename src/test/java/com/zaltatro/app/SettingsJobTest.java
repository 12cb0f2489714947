package com.zaltatro.app;

import static com.zaltatro.app.MainScreenJobTest.subScreen;
import static com.zaltatro.app.MainScreenJobTest.tapPreference;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract.Document;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 33: the settings screens, themes and colours, password change, backup, proxy, admin panel. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SettingsJobTest extends AppTest {

    private Settings openSettings() {
        Settings settings = start(Settings.class, null);
        // A device has shared storage (the storage permission check looks at it).
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        // The admin entries stay or go once the stand-in has answered.
        waitFor("admin check", () -> settings.findPreference("admin_panel") == null || settings.findPreference("admin_panel").isEnabled());
        return settings;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void everyScreenThemeAndColour() {
        signIn(1);
        Settings settings = openSettings();
        ListView root = settings.getListView();
        int screens = 0;
        for (int i = 0; i < root.getAdapter().getCount(); i++) {
            Object item = root.getAdapter().getItem(i);
            if (item instanceof PreferenceScreen && ((PreferenceScreen) item).getPreferenceCount() > 0) {
                root.performItemClick(root.getAdapter().getView(i, null, root), i, i);
                Dialog d = ShadowDialog.getLatestDialog();
                assertTrue(d.isShowing());
                assertEquals(((PreferenceScreen) item).getRootAdapter().getCount(), subScreen().getAdapter().getCount());
                d.dismiss();
                screens++;
            }
        }
        assertTrue(screens >= 6);

        // A theme chosen on the appearance screen is stored and becomes the current one.
        tapPreference(root, "key_ui");
        ListView ui = subScreen();
        tapPreference(ui, "key_theme");
        AlertDialog themes = ShadowAlertDialog.getLatestAlertDialog();
        themes.getListView().performItemClick(null, 10, 10);
        // The choice closes the dialog on its next frame, which the test host never draws.
        themes.dismiss();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("10", android.preference.PreferenceManager.getDefaultSharedPreferences(settings).getString("key_theme", null));
        assertEquals("10", BaseActivity.theme_id);

        // A colour picked from the grid comes back to its preference.
        tapPreference(ui, "key_theme_general_color1");
        Intent pick = nextStarted(settings);
        ColorPickerActivity picker = start(ColorPickerActivity.class, pick);
        GridView grid = picker.findViewById(R.id.gvColors);
        waitFor("colours", () -> grid.getChildCount() > 2);
        int colour = (Integer) grid.getChildAt(2).getTag();
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertTrue(picker.isFinishing());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(colour, android.preference.PreferenceManager.getDefaultSharedPreferences(settings).getInt("key_theme_general_color1", 0));
    }

    @Test
    public void changePassword() {
        String old = signIn(1).access_token;
        Settings settings = openSettings();
        tapPreference(settings.getListView(), "change_password");
        ChangePasswordActivity change = start(ChangePasswordActivity.class, nextStarted(settings));

        // Two different new passwords never reach the stand-in.
        type(change, R.id.et_old_password, "anna-pass");
        type(change, R.id.et_new_password, "new-secret");
        type(change, R.id.et_new_password2, "new-secreT");
        change.findViewById(R.id.btn_change).performClick();
        assertEquals(change.getString(R.string.toast_passwords_donotmatch), ShadowToast.getTextOfLatestToast());

        // A wrong old password: the stand-in refuses and the screen stays.
        type(change, R.id.et_old_password, "wrong");
        type(change, R.id.et_new_password2, "new-secret");
        change.findViewById(R.id.btn_change).performClick();
        waitFor("refusal", () -> change.getString(R.string.access_denied).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        waitFor("button back", () -> change.findViewById(R.id.btn_change).isEnabled());
        assertFalse(change.isFinishing());

        // A password the stand-in wants a captcha for goes through once the captcha is answered.
        type(change, R.id.et_old_password, "anna-pass");
        type(change, R.id.et_new_password, "captcha-77");
        type(change, R.id.et_new_password2, "captcha-77");
        change.findViewById(R.id.btn_change).performClick();
        AccountsJobTest.answerCaptcha(null);
        waitFor("changed", change::isFinishing);
        assertEquals("captcha-77", server.store().user(1).optString("password"));
        // The answer's token replaces the revoked one, in the session and in the saved accounts.
        String token = KApplication.session.account.access_token;
        assertNull(server.store().tokenOwner(old));
        assertEquals(Long.valueOf(1), server.store().tokenOwner(token));
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(settings).getString("accounts", "").contains(token));
    }

    @Test
    public void adminPanel() {
        signIn(1);
        Settings settings = openSettings();
        // anna is an admin of the stand-in: the panel lists its counts.
        tapPreference(settings.getListView(), "admin_panel");
        Intent panel = nextStarted(settings);
        AdminActivity admin = start(AdminActivity.class, panel);
        waitFor("rows", () -> admin.getListAdapter() != null);
        assertTrue(admin.rows.contains("users — " + server.store().table("users").size()));

        // boris is not: the entries leave his settings and the panel refuses.
        signIn(2);
        Settings his = start(Settings.class, null);
        waitFor("entries removed", () -> his.findPreference("admin_panel") == null && his.findPreference("admin_user") == null);
        AdminActivity denied = start(AdminActivity.class, panel);
        waitFor("denied", denied::isFinishing);
        assertEquals("Нет доступа", ShadowToast.getTextOfLatestToast());
        assertNull(denied.rows);
    }

    @Test
    public void proxyReachesTheConnections() throws Exception {
        // From the sign-in screen's menu: a proxy on a port where nothing listens.
        LoginActivity2 login = start(LoginActivity2.class, null);
        login.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(300));
        ProxyActivity proxy = start(ProxyActivity.class, nextStarted(login));
        int closed;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        proxy.checkbox.performClick();
        type(proxy, R.id.ed_server, "127.0.0.1");
        type(proxy, R.id.ed_port, String.valueOf(closed));
        proxy.findViewById(R.id.btn_done).performClick();
        assertTrue(proxy.isFinishing());

        type(login, R.id.username, "anna");
        type(login, R.id.password, "anna-pass");
        login.findViewById(R.id.login_btn).performClick();
        waitFor("network error", () -> login.getString(R.string.network_error).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(KApplication.session);

        // Turned off again, the same sign-in goes through.
        ProxyActivity again = start(ProxyActivity.class, new Intent(login, ProxyActivity.class));
        assertTrue(again.checkbox.isChecked());
        assertEquals(String.valueOf(closed), ((EditText) again.findViewById(R.id.ed_port)).getText().toString());
        again.checkbox.performClick();
        login.findViewById(R.id.login_btn).performClick();
        waitFor("sign-in", login::isFinishing);
        assertEquals("1", KApplication.session.getMid());

        // The settings' connection screen opens the same proxy screen.
        Settings settings = openSettings();
        ListView root = settings.getListView();
        for (int i = 0; i < root.getAdapter().getCount(); i++) {
            Object item = root.getAdapter().getItem(i);
            if (item instanceof PreferenceScreen && ((PreferenceScreen) item).findPreference("proxy") != null) {
                root.performItemClick(root.getAdapter().getView(i, null, root), i, i);
                break;
            }
        }
        tapPreference(subScreen(), "proxy");
        assertEquals(ProxyActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
    }

    /**
     * The folder a user picks for the backup: the documents protocol over a temporary directory
     * (a plain provider, as the test host's resolver uses the older query form).
     */
    public static class Folder extends android.content.ContentProvider {
        static java.io.File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        private static java.io.File file(android.net.Uri uri) {
            return new java.io.File(root, android.provider.DocumentsContract.getDocumentId(uri));
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            String id = android.provider.DocumentsContract.getDocumentId(uri);
            if ("children".equals(uri.getLastPathSegment())) {
                for (String name : file(uri).list())
                    row(c, id + "/" + name);
            } else {
                row(c, id);
            }
            return c;
        }

        private static void row(android.database.MatrixCursor c, String id) {
            java.io.File f = new java.io.File(root, id);
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_WRITE)
                    .add(Document.COLUMN_SIZE, f.length());
        }

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle in) {
            android.net.Uri parent = in.getParcelable(android.provider.DocumentsContract.EXTRA_URI);
            String id = android.provider.DocumentsContract.getDocumentId(parent) + "/" + in.getString(Document.COLUMN_DISPLAY_NAME);
            java.io.File f = new java.io.File(root, id);
            try {
                if (Document.MIME_TYPE_DIR.equals(in.getString(Document.COLUMN_MIME_TYPE)) ? !f.mkdir() : !f.createNewFile())
                    return null;
            } catch (java.io.IOException e) {
                return null;
            }
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(android.provider.DocumentsContract.EXTRA_URI, android.provider.DocumentsContract.buildDocumentUriUsingTree(parent, id));
            return out;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void settingsBackupAndRestore() throws Exception {
        signIn(1);
        Folder.root = java.nio.file.Files.createTempDirectory("backup").toFile();
        new java.io.File(Folder.root, "tree").mkdir();
        org.robolectric.Robolectric.setupContentProvider(Folder.class, "backup.folder");

        Settings settings = openSettings();
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(settings);
        ListView root = settings.getListView();
        tapPreference(root, "key_ui");
        tapPreference(subScreen(), "key_round_ava");
        assertFalse(prefs.getBoolean("key_round_ava", true));

        // Saved into the folder the user picks.
        tapPreference(root, "export");
        Intent pickSave = nextStarted(settings);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pickSave.getAction());
        shadowOf(settings).receiveResult(pickSave, Activity.RESULT_OK,
                new Intent().setData(android.provider.DocumentsContract.buildTreeDocumentUri("backup.folder", "tree")));
        assertTrue(shows(ShadowAlertDialog.getLatestAlertDialog(), settings.getString(R.string.settings_saved)));
        assertTrue(new java.io.File(Folder.root, "tree/ZaltaTroSettings/preferences").length() > 0);

        // Changed again, then restored from the saved folder.
        tapPreference(root, "key_ui");
        tapPreference(subScreen(), "key_round_ava");
        assertTrue(prefs.getBoolean("key_round_ava", false));
        tapPreference(root, "import");
        Intent pickRestore = nextStarted(settings);
        shadowOf(settings).receiveResult(pickRestore, Activity.RESULT_OK,
                new Intent().setData(android.provider.DocumentsContract.buildTreeDocumentUri("backup.folder", "tree/ZaltaTroSettings")));
        assertFalse(prefs.getBoolean("key_round_ava", true));
        // The accounts are no part of a backup and stay.
        assertEquals(1, KApplication.accountManager.accounts.size());
    }

    private static boolean shows(Dialog d, String text) {
        return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }
}
