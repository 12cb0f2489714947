package com.zaltatro.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltatro.app.account.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import stubserver.StubServer;

/**
 * Base of the job tests: each test gets a fresh stand-in server (stubs/server) that the app reaches
 * through the one server setting, and a process state without accounts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("zaltatro.server", server.url());
        // The long poll server is reached over https: trust the stand-in's certificate.
        SSLContext.setDefault(server.sslContext());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        // Static state outlives the Application that Robolectric makes for each test.
        KApplication.session = null;
        KApplication.sessions.clear();
        KApplication.group_sessions.clear();
        KApplication.accountManager.accounts.clear();
    }

    @After
    public void stopServer() {
        // Screens of this test are closed, so their late work doesn't reach the next test.
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (Throwable e) {
                // already finished or destroyed by the test
            }
        }
        opened.clear();
        KApplication.longPoll.stop();
        KApplication.online.stop(false);
        server.stop();
        // What a new process starts without.
        KApplication.imageLoader = null;
        ActivityCounter.visibleActivityCount = 0;
        com.zaltatro.utils.PrefsCache.prefs = null;
        MessageSendQueueManager.map.clear();
        com.zaltatro.utils.MessageRefreshDates.reset();
        StickerHints.hints.clear();
        ProfileFragment.refresh_time = null;
        com.zaltatro.utils.FriendsListsHelper.friendsList = null;
        com.zaltatro.utils.FriendsListsHelper.listsMap.clear();
        com.zaltatro.utils.FriendsListsHelper.checked = false;
        // Each test makes a new Application in the same process: give the next one the
        // 20-character start value that a new process has and that KApplication cuts off again.
        KateConstants.tmp = "00000000000000000000";
    }

    /** Signs in as the program does after a login: a token of the stand-in, then addAccount. */
    protected Account signIn(long uid) {
        Account account = new Account();
        account.mid = String.valueOf(uid);
        account.access_token = server.store().issueToken(uid);
        KApplication.addAccount(account);
        return account;
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        opened.add(c);
        return c.setup().get();
    }

    /** Runs the main looper until cond holds: the app's network work runs on its own threads. */
    protected static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out waiting for " + what, cond.getAsBoolean());
    }

    /** Every text shown in the view tree, to find what a screen displays. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    protected static boolean shows(Activity a, String text) {
        for (String t : texts(a.getWindow().getDecorView()))
            if (t.contains(text))
                return true;
        return false;
    }

    protected static Intent nextStarted(Activity a) {
        return Shadows.shadowOf(a).getNextStartedActivity();
    }
}
