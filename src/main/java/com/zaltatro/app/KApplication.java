/*
 * Sets up process-wide state when the app starts and keeps it in static fields that the rest of
 * the code reads. onCreate runs sampled strict mode, TLS provider setup, Firebase and proxy setup.
 * It then opens the database and builds one Session per stored account plus one per stored group
 * token. Finally it picks the active session and derives the tablet and pane-width settings. The
 * static helpers that follow manage those sessions: adding or replacing an account, mapping group
 * ids to group sessions, fetching user and group records missing from the database, and choosing
 * which account still needs push registration.
 */
package com.zaltatro.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.zaltatro.app.account.Account;
import com.zaltatro.app.account.AccountManager;
import com.zaltatro.app.api.Api;
import com.zaltatro.app.db.DataHelper;
import com.zaltatro.app.push.Push;
import com.zaltatro.app.push.PushService;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.utils.ErrorReporter;
import com.zaltatro.utils.ProxyManager;
import com.zaltatro.utils.SpamFinder;
import com.zaltatro.utils.StatsException;
import com.zaltatro.utils.UserAgent;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.conscrypt.Conscrypt;

public class KApplication extends Application {
    public final String project_id = "3";

    /**
     * Set in the constructor, so the static helpers below can reach a Context before any activity
     * exists.
     */
    public static Application current;
    public static final int STUB_ID = R.drawable.no_photo;
    public static DataHelper db;
    public  static final LongPoll longPoll = new LongPoll();
    public static final Online online = new Online();
    public static ImageLoader imageLoader = null;
    public static final AccountManager accountManager = new AccountManager();
    /**
     * Kept in the same order as accountManager.accounts; removeOldAccountIfExists removes entry i
     * from both lists together.
     */
    public static final ArrayList<Session> sessions = new ArrayList<>();
    /**
     * The active session, chosen by findActiveSession at startup and replaced by addAccount; it
     * stays null when there are no accounts.
     */
    public static Session session;
    public static boolean isTablet = false;
    public static boolean isTabletUi = false;
    public static int LEFT_PANE_NEWS_MIN_WIDTH, LEFT_PANE_NEWS_MAX_WIDTH,
            LEFT_PANE_PROFILE_MIN_WIDTH, LEFT_PANE_PROFILE_MAX_WIDTH;
    public static int screenSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
    /**
     * Keyed as user id, underscore, group id, e.g. user 123 with group 456 gives "123_456"; see
     * createGroupSession and getSession.
     */
    public static final HashMap<String, Session> group_sessions = new HashMap<>();
    public static long user_in_dialog, chat_in_dialog;
    public static Counter newMessageCounter = null;

    /**
     * Publishes this instance as current before onCreate runs, and routes ErrorReporter failures
     * into Helper.reportError.
     */
    public KApplication() {
        current = this;
        KateConstants.tmp += "Jdr98gtU";
        Api.is_dev = false;
        ErrorReporter.setCallback((error, body, ex) -> Helper.reportError(error, body, ex));
    }

    public final void initFirebase() {
        // Runs Firebase initialisation off the calling thread; a failure is only printed and
        // reported, so startup goes on.
        new Thread(() -> {
            try {
                FirebaseApp.initializeApp(KApplication.this);
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
        }).start();
    }

    public final void enableStrictMode() {
        final String ver = Helper.getVersion();
        final boolean is_test = ver.contains("test");

        // enabled for test builds and for a tiny random share of other launches
        boolean enabled = false;
        // Only API 28 and up qualify, since penaltyListener needs that level. Other non-test
        // launches qualify when the millisecond clock modulo 100000 is below 5, about 5 in 100000.
        if (Build.VERSION.SDK_INT >= 28 && (is_test || System.currentTimeMillis() % 100000 < 5))
            enabled = true;

        // One background thread receives the violation reports from both policies.
        ExecutorService executor = enabled ? Executors.newSingleThreadExecutor() : null;

        if (!enabled) return;

        StrictMode.ThreadPolicy.Builder thread_policy = new StrictMode.ThreadPolicy.Builder();
        // For test builds, disk read and write detection are each sampled again at about 1 in 1000
        // launches; enabled non-test launches always detect them.
        if (!is_test || System.currentTimeMillis() % 1000 < 1)
            thread_policy.detectDiskReads();
        if (!is_test || System.currentTimeMillis() % 1000 < 1)
            thread_policy.detectDiskWrites();
        thread_policy.detectNetwork();
        if (Build.VERSION.SDK_INT >= 23)
            thread_policy.detectResourceMismatches();
        if (Build.VERSION.SDK_INT >= 26)
            thread_policy.detectUnbufferedIo();
        thread_policy.penaltyLog();
        // Violations are logged and also passed to Helper.reportError on the executor thread.
        if (enabled)
            thread_policy.penaltyListener(executor, Helper::reportError);
        StrictMode.setThreadPolicy(thread_policy.build());

        StrictMode.VmPolicy.Builder vm_policy = new StrictMode.VmPolicy.Builder();
        vm_policy.detectLeakedSqlLiteObjects();
        vm_policy.detectLeakedClosableObjects();
        vm_policy.detectActivityLeaks();
        if (Build.VERSION.SDK_INT >= 26)
            vm_policy.detectContentUriWithoutPermission();
        if (Build.VERSION.SDK_INT >= 18)
            vm_policy.detectFileUriExposure();
        vm_policy.detectLeakedRegistrationObjects();
        vm_policy.penaltyLog();
        if (enabled)
            vm_policy.penaltyListener(executor, Helper::reportError);
        StrictMode.setVmPolicy(vm_policy.build());
    }

    @Override
    public void onCreate() {
        // Strict mode is installed first so that violations in the rest of startup, including
        // super.onCreate, are caught.
        enableStrictMode();

        super.onCreate();

        reportAppCreate();

        // TLS provider work runs before the Firebase, proxy and database steps, so later
        // connections on old Android versions see the updated provider.
        tlsFix();

        Api.enableTls12ForAndroid4();
        initFirebase();

        ProxyManager.putProxyToApi();

        KateConstants.tmp += "lxhD8O";
        // Opened here, before any static helper such as getMissingUsers or the profile callbacks
        // can write through db.
        db = new DataHelper(this);
        db.open();

        accountManager.loadAccounts(this);
        // Builds one session per account in account order, then one group session per stored group
        // token under that account's id.
        for (Account account : accountManager.accounts) {
            sessions.add(new Session(this, account));
            for (Map.Entry<Long, String> entry : account.group_tokens.entrySet())
                createGroupSession(Long.parseLong(account.mid), entry.getValue(), entry.getKey());
        }

        // Needs the sessions filled above; without them the active session stays null.
        findActiveSession();

        // screenSize is read before initIsTabletUi and initLeftPanesWidths, which both depend on
        // it.
        screenSize = Helper.getScreenSize(this);
        isTablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        initIsTabletUi();
        initLeftPanesWidths();

        KateConstants.tmp += getText(R.string.more_link);
        KateConstants.tmp += "Im5IUY";
        KateConstants.tmp = KateConstants.tmp.substring(28);

        Push.init();

        newMessageCounter = new Counter("new_messages");

        BlockActivity.checkAlwaysBlock(this);

        // UserAgent.init must run before its value is copied into Api.user_agent.
        UserAgent.init();
        Api.user_agent = UserAgent.user_agent;
        // Installs a process-wide CookieManager so java.net connections keep cookies between
        // requests.
        initCookie();
    }

    @Override
    public void onTerminate() {
        db.close();
        super.onTerminate();
    }

    public static boolean isPackageNew() {
        return false;
    }

    public static boolean isPackagePro(Context context) {
        return context.getPackageName().contains("pro");
    }

    /**
     * Starts from the detected screen class; the key_force_phone_ui preference can only turn the
     * tablet layout off, never on. Call it after isTablet is set.
     */
    public static void initIsTabletUi() {
        isTabletUi = isTablet;
        if (PreferenceManager.getDefaultSharedPreferences(current).getBoolean("key_force_phone_ui", false))
            isTabletUi = false;
    }

    /**
     * XLARGE screens get 130 to 300 for both the profile and news panes; every smaller size gets
     * 120 to 250.
     */
    public final void initLeftPanesWidths() {
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            LEFT_PANE_PROFILE_MIN_WIDTH = 130;
            LEFT_PANE_PROFILE_MAX_WIDTH = 300;
        } else {
            LEFT_PANE_PROFILE_MIN_WIDTH = 120;
            LEFT_PANE_PROFILE_MAX_WIDTH = 250;
        }
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            LEFT_PANE_NEWS_MIN_WIDTH = 130;
            LEFT_PANE_NEWS_MAX_WIDTH = 300;
        } else {
            LEFT_PANE_NEWS_MIN_WIDTH = 120;
            LEFT_PANE_NEWS_MAX_WIDTH = 250;
        }
    }

    public static boolean isTwoPaneMessages() {
        // Depends only on screen size, so the force-phone-UI preference does not affect it.
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
    
    /**
     * Creates the loader lazily on first use and reads the key_images preference once, defaulting
     * to true; later changes to that preference are not read again here.
     */
    public static ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(current);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(current);
            imageLoader.download_images = preferences.getBoolean(current.getString(R.string.key_images), true);
        }
        return imageLoader;
    }

    /**
     * Removes any existing account with the same id first, so a re-login does not leave two
     * sessions for one user. The new session then becomes active and is saved as current_account
     * before its details are fetched.
     */
    public static void addAccount(Account account) {
        removeOldAccountIfExists(account.mid);
        accountManager.addAccount(account);
        session = new Session(current, account);
        sessions.add(session);
        saveActiveSession();
        accountManager.downloadAccountDetails(account);
        if (Push.isEnabled())
            current.startService(new Intent(current, PushService.class));
    }

    /**
     * Relies on sessions and accountManager.accounts sharing indexes. The session at the matched
     * index is unregistered from push on a background thread, then both entries are removed. Only
     * the first match is handled; errors are reported and swallowed.
     */
    public static void removeOldAccountIfExists(String mid) {
        try {
            for (int i = 0; i < accountManager.accounts.size(); i++) {
                if (accountManager.accounts.get(i).mid.equals(mid)) {
                    final Session old_session = sessions.get(i);
                    // old_session is captured, so unregistering can finish after the session has
                    // left the list.
                    new Thread() {
                        @Override
                        public void run() {
                            old_session.unregisterDevice(Helper.installation_id(), null, null);
                        }
                    }.start();
                    accountManager.accounts.remove(i);
                    sessions.remove(i);
                    return;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    @SuppressWarnings({"unchecked", "TryFinallyCanBeTryWithResources"})
    public final void findActiveSession() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        String mid = p.getString("current_account", null);
        if (mid != null)
            for (Session session : sessions)
                if (session.getMid().equals(mid)) {
                    KApplication.session = session;
                    break;
                }
        // Also covers a saved id whose account has since been removed.
        if (session == null && !sessions.isEmpty())
            session = sessions.get(0);
    }

    /**
     * Receives the profiles requested by getMissingUsers and writes them to the database.
     */
    public static final Callback callback_profiles = new Callback(null) {
        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object x) {
            ArrayList profiles = (ArrayList) x;
            db.createOrUpdateUsers(profiles);
        }
    };

    public static final Callback callback_groups = new Callback(null) {
        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object x) {
            ArrayList groups = (ArrayList) x;
            db.createOrUpdateGroups(groups);
        }
    };

    /**
     * Requests only positive, distinct ids not yet in the database, through the active session,
     * and returns true only when a request was sent. E.g. [5, -3, 5, 7] with 7 already stored
     * requests just [5]. The results arrive later in callback_profiles.
     */
    public static boolean getMissingUsers(ArrayList<Long> users) {
        ArrayList<Long> users_in_db = db.fetchUsers(users);
        ArrayList<Long> users_not_in_db = new ArrayList<>();

        for (long uid : users)
            if (uid > 0) //don't add groups
                if (!users_in_db.contains(uid)) {
                    if (!users_not_in_db.contains(uid)) //to avoid duplicates
                        users_not_in_db.add(uid);
                }

        Log.i("Kate.KApplication", "users_not_in_db=" + users_not_in_db.size());
        if (!users_not_in_db.isEmpty()) {
            Api.tag = "gMisUs";
            session.getProfiles(users_not_in_db, null, "uid,first_name,last_name,nickname,photo_100", "nom", callback_profiles, null);
            return true;
        }
        return false;
    }

    /**
     * Works like getMissingUsers, for groups: only positive, unstored, distinct ids are requested,
     * and callback_groups stores the results.
     */
    public static boolean getMissingGroups(ArrayList<Long> groups) {
        ArrayList<Long> groups_in_db = db.fetchGroups(groups);
        ArrayList<Long> groups_not_in_db = new ArrayList<>();

        for (long g : groups)
            if (g > 0)
                if (!groups_in_db.contains(g)) {
                    if (!groups_not_in_db.contains(g)) //to avoid duplicates
                        groups_not_in_db.add(g);
                }

        Log.i("Kate.KApplication", "groups_not_in_db=" + groups_not_in_db.size());
        if (!groups_not_in_db.isEmpty()) {
            session.getGroups(groups_not_in_db, null, callback_groups, null);
            return true;
        }
        return false;
    }

    /**
     * Stores the token on the active account, persists all accounts, and registers a group session
     * under the active account's id so that getSession can find it.
     */
    public static void addGroupToken(String access_token, final long group_id) {
        session.account.group_tokens.put(group_id, access_token);
        accountManager.saveAccounts();
        createGroupSession(Long.parseLong(session.getMid()), access_token, group_id);
    }

    /**
     * Builds the session from a bare Account holding only the token and owner id; it replaces any
     * earlier session for the same user and group.
     */
    public static void createGroupSession(long uid, String access_token, long group_id) {
        Account a = new Account();
        a.access_token = access_token;
        a.mid = Long.toString(uid);
        String key = uid + "_" + group_id;
        group_sessions.put(key, new Session(null, a));
    }

    /**
     * Group id 0 stands for the user's own messages, so the active session is returned. For a
     * group, its session under the active account is returned, or null when no token is stored.
     */
    public static Session getSession(long group_id) {
        if (group_id == 0)
            return session;
        return group_sessions.get(session.getMid() + "_" + group_id);
    }

    /**
     * Sets matching entries to null instead of removing them, so getSession returns null for them.
     * The trailing underscore stops id 12 from matching keys of user 123.
     */
    public static void removeGroupSessions(String mid) {
        for (String key : group_sessions.keySet())
            if (key.startsWith(mid + "_"))
                group_sessions.put(key, null);
    }

    /**
     * Returns at most one session: the first session when no account is push-registered, or the
     * last registered one in list order when its registration is older than 15 days. With no
     * sessions the list is empty.
     */
    public static ArrayList<Session> getSessionsWithoutPush() {
        ArrayList<Session> without_push = new ArrayList<>();

        if (!sessions.isEmpty()) {
            Session last_session = null;
            for (Session acc : sessions)
                if (acc.getAccount().push_registered)
                    last_session = acc;

            if (last_session == null)
                without_push.add(sessions.get(0));
            else {
                // 15 * 24 * 60 * 60 * 1000 = 1,296,000,000 ms, which still fits in an int before
                // the subtraction.
                if (last_session.getAccount().push_register_date < System.currentTimeMillis() - 15 * 24 * 60 * 60 * 1000)
                    without_push.add(last_session);
            }
        }

        return without_push;
    }

    /**
     * Starts the service unless push is off, or unless a push token exists and
     * getSessionsWithoutPush finds nothing left to register.
     */
    public static void startPushService() {
        if (!Push.isEnabled()) return;
        if (Push.token != null && getSessionsWithoutPush().isEmpty()) return;
        PushService.startService(current);
    }

    public static void initCookie() {
        try {
            CookieHandler.setDefault(new CookieManager());
        } catch (Exception e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Saves the active session's id as current_account, which findActiveSession reads back; with
     * no session, nothing is written.
     */
    public static void saveActiveSession() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(current).edit();
        if (session != null)
            edit.putString("current_account", session.getMid());

        edit.apply();
    }

    /**
     * Reports startup time only on API 24 and up, where Process.getStartUptimeMillis exists. It
     * also needs the nanosecond clock modulo 100000 to be below 1, about 1 in 100000 launches.
     */
    public final void reportAppCreate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return;

        if (System.nanoTime() % 100000 >= 1)
            return;

        // Milliseconds from process start to this point in onCreate.
        long elapsed = SystemClock.uptimeMillis() - android.os.Process.getStartUptimeMillis();
        StatsException e = new StatsException();
        // A fixed one-frame stack trace replaces the real one, so every such report carries the
        // same frame.
        e.setStackTrace(new StackTraceElement[]{new StackTraceElement("FC", "appCreate", "FC.j", 1)});
        Helper.reportError(e, String.valueOf(elapsed),true);
    }

    /**
     * Only on API 19 and below, it updates the security provider through Google Play services and
     * reports success or failure. On failure it installs Conscrypt as the highest-priority
     * provider; if that also fails, it shows the error in a toast.
     */
    public final void tlsFix() {
        if (Build.VERSION.SDK_INT > 19)
            return;

        try {
            ProviderInstaller.installIfNeeded(this);
            Log.i("ProviderInstaller", "ProviderInstaller success");
            Helper.reportStats("1", "ProviderInstaller", "");
        } catch (Throwable e) {
            Helper.reportStats("0", "ProviderInstaller", e.getMessage());
            e.printStackTrace();

            try {
                Security.insertProviderAt(Conscrypt.newProvider(), 1);
            } catch (Throwable e2) {
                e2.printStackTrace();
                Helper.reportError(e2);
                Toast.makeText(current, e2.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Level 40 (TRIM_MEMORY_BACKGROUND) and more severe levels drop the image memory cache and
        // clear SpamFinder.spam. getImageLoader creates the loader first if it does not exist yet.
        if (level >= 40)
            getImageLoader().clearMemoryCache();

        if (level >= 40) {
            SpamFinder.spam.clear();
        }

        super.onTrimMemory(level);
    }
}
