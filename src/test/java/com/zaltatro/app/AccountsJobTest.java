package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Job 1: sign in with login and password (captcha, validation, errors); add, switch, remove accounts. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsJobTest extends AppTest {

    private MainActivity main;
    private AccountsActivity accounts;
    private Intent toAccounts, toLogin;

    /** From the launcher without an account to the sign-in screen, as the program hands on. */
    private LoginActivity2 openSignIn() {
        main = start(MainActivity.class, null);
        toAccounts = nextStarted(main);
        assertEquals(AccountsActivity.class.getName(), toAccounts.getComponent().getClassName());
        accounts = start(AccountsActivity.class, toAccounts);
        toLogin = nextStarted(accounts);
        assertEquals(LoginActivity2.class.getName(), toLogin.getComponent().getClassName());
        return start(LoginActivity2.class, toLogin);
    }

    private static void type(LoginActivity2 login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** The newest dialog when it holds the view id, else null. */
    static AlertDialog dialogWith(int id) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && d.findViewById(id) != null ? d : null;
    }

    /** Reads the captcha picture as a person would: four seven-segment digits. */
    static String readCaptcha(AlertDialog d) {
        Bitmap b = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.img_captcha)).getDrawable()).getBitmap();
        int[] segments = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
        int[][] probes = { { 9, 1 }, { 16, 9 }, { 16, 27 }, { 9, 35 }, { 1, 27 }, { 1, 9 }, { 9, 18 } };
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int lit = 0;
            for (int s = 0; s < 7; s++)
                if ((b.getPixel(12 + i * 30 + probes[s][0], 10 + probes[s][1]) & 0xFF) < 0x99)
                    lit |= 1 << s;
            for (int n = 0; n < 10; n++)
                if (segments[n] == lit)
                    digits.append(n);
        }
        return digits.toString();
    }

    /** Answers the newest captcha dialog with answer, or else with what its picture shows. */
    static void answerCaptcha(String answer) {
        waitFor("captcha", () -> dialogWith(R.id.img_captcha) != null);
        AlertDialog d = dialogWith(R.id.img_captcha);
        ((EditText) d.findViewById(R.id.et_captcha)).setText(answer != null ? answer : readCaptcha(d));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void captchaSignInFromTheLauncher() {
        LoginActivity2 login = openSignIn();
        type(login, "fedor", "fedor-pass");
        // fedor always gets a captcha; a wrong answer brings a new one.
        answerCaptcha("0000");
        answerCaptcha(null);
        waitFor("sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("6", KApplication.session.getMid());
        assertEquals(Long.valueOf(6), server.store().tokenOwner(KApplication.session.account.access_token));

        // The results travel back: the accounts screen closes and the main screen shows fedor's tabs.
        shadowOf(accounts).receiveResult(toLogin, Activity.RESULT_OK, null);
        assertTrue(accounts.isFinishing());
        shadowOf(main).receiveResult(toAccounts, Activity.RESULT_OK, shadowOf(accounts).getResultIntent());
        waitFor("fedor's profile", () -> shows(main, "Fedor Volkov"));
    }

    @Test
    public void validationCodeAsked() {
        LoginActivity2 login = openSignIn();
        type(login, "elena", "elena-pass");
        // A wrong code: the stand-in's answer is shown and the form comes back.
        waitFor("code dialog", () -> dialogWith(R.id.et_link) != null);
        AlertDialog d = dialogWith(R.id.et_link);
        ((EditText) d.findViewById(R.id.et_link)).setText("111");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("wrong code", () -> "Wrong code".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(login.loginView.isShown());

        login.findViewById(R.id.login_btn).performClick();
        waitFor("code dialog", () -> dialogWith(R.id.et_link) != null && dialogWith(R.id.et_link) != d);
        AlertDialog d2 = dialogWith(R.id.et_link);
        ((EditText) d2.findViewById(R.id.et_link)).setText("31337");
        d2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("sign-in", login::isFinishing);
        assertEquals("5", KApplication.session.getMid());
    }

    @Test
    public void wrongPasswordShownAndLayoutSwappedPasswordAccepted() {
        LoginActivity2 login = openSignIn();
        type(login, "anna", "wrong");
        // After the first refusal the stand-in asks for a captcha on the automatic retry.
        answerCaptcha(null);
        waitFor("error", () -> "Username or password is incorrect".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(login.loginView.isShown());
        assertNull(KApplication.session);

        // The password typed with the other keyboard layout is retried as the layout swap; since
        // the refusal each try needs a captcha.
        type(login, "anna", "фттф-зфыы");
        answerCaptcha(null);
        answerCaptcha(null);
        waitFor("sign-in", login::isFinishing);
        assertEquals("1", KApplication.session.getMid());
    }

    @Test
    public void switchAndRemoveAccounts() {
        signIn(1);
        signIn(2);
        AccountsActivity accounts = start(AccountsActivity.class, null);
        ListView list = accounts.findViewById(R.id.accounts);
        // The names come from the stand-in (users.get after each sign-in).
        waitFor("names", () -> shows(accounts, "Anna Petrova") && shows(accounts, "Boris Ivanov"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(accounts.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(accounts).getResultCode());
        assertEquals("1", KApplication.session.getMid());

        AccountsActivity again = start(AccountsActivity.class, null);
        ListView list2 = again.findViewById(R.id.accounts);
        waitFor("rows", () -> list2.getChildCount() == 2);
        // Boris's account is exported (to the clipboard) before it is removed.
        list2.getChildAt(1).findViewById(R.id.img_menu_item).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        list2.getChildAt(1).findViewById(R.id.img_menu_item).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        waitFor("removed", () -> !shows(again, "Boris Ivanov"));
        assertEquals(1, KApplication.accountManager.accounts.size());
        assertEquals(1, KApplication.sessions.size());
        assertEquals("1", KApplication.session.getMid());
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(again)
                .getString("accounts", "").contains("\"2\""));

        // Removing the active account leaves no session.
        list2.getChildAt(0).findViewById(R.id.img_menu_item).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNull(KApplication.session);
        assertTrue(KApplication.accountManager.accounts.isEmpty());

        // On the sign-in screen the exported text signs Boris in again.
        LoginActivity2 login = openSignIn();
        ArrayList<View> found = new ArrayList<>();
        login.getWindow().getDecorView().findViewsWithText(found, login.getString(R.string.menu_import_account),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        AlertDialog d = dialogWith(R.id.et_link);
        ClipboardManager clipboard = login.getSystemService(ClipboardManager.class);
        ((EditText) d.findViewById(R.id.et_link)).setText(clipboard.getPrimaryClip().getItemAt(0).getText());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("2", KApplication.session.getMid());
        assertEquals(Long.valueOf(2), server.store().tokenOwner(KApplication.session.account.access_token));
    }

    /** What the WebView would do with the page: the form sent, the redirect it is told to go to. */
    private static String browse(String url, String form, String[] cookie) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (cookie[0] != null)
            c.setRequestProperty("Cookie", cookie[0]);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        assertEquals(302, c.getResponseCode());
        String set = c.getHeaderField("Set-Cookie");
        if (set != null)
            cookie[0] = set.split(";")[0];
        return c.getHeaderField("Location");
    }

    private static void pageStarted(LoginActivity a, String url) {
        shadowOf(a.webview).getWebViewClient().onPageStarted(a.webview, url, null);
    }

    @Test
    public void webSignInThenTokenValidation() throws Exception {
        LoginActivity2 login2 = start(LoginActivity2.class, null);
        login2.startReserveLogin();
        LoginActivity web = start(LoginActivity.class, nextStarted(login2));
        // Two apps sign in one after the other: the main token, then the likes token.
        String[] cookie = { null };
        pageStarted(web, browse(shadowOf(web.webview).getLastLoadedUrl(), "email=anna&pass=anna-pass", cookie));
        pageStarted(web, browse(shadowOf(web.webview).getLastLoadedUrl(), null, cookie));
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        com.zaltatro.app.account.Account account = KApplication.session.account;
        assertEquals("1", account.mid);
        assertEquals(Long.valueOf(1), server.store().tokenOwner(account.access_token_likes));

        // A request the stand-in wants validated: the notification opens the validation page.
        KApplication.session.searchMessages("validation", null, 0, 10, null, null, new com.zaltatro.app.session.Callback(null) {
            @Override
            public void ready(Object o) {
            }
        }, null);
        android.app.NotificationManager nm = web.getSystemService(android.app.NotificationManager.class);
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent validation = shadowOf(n.contentIntent).getSavedIntent();
        LoginActivity page = start(LoginActivity.class, validation);
        String uri = shadowOf(page.webview).getLastLoadedUrl();
        String old = account.access_token;
        pageStarted(page, browse(uri, "sid=" + uri.replaceAll(".*sid=", "") + "&code=anna-pass", new String[1]));
        assertTrue(page.isFinishing());
        assertNotEquals(old, KApplication.session.account.access_token);
        assertEquals(Long.valueOf(1), server.store().tokenOwner(KApplication.session.account.access_token));
    }
}
