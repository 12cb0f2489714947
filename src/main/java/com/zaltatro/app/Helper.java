package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zaltatro.app.api.Comment;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.ScreenNameInfo;
import com.zaltatro.app.links.VkLink;
import com.zaltatro.app.links.VkLinkParser;
import com.zaltatro.app.links.VkLinkType;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.ProxyManager;
import com.zaltatro.utils.RepostHelper;
import com.zaltatro.utils.StatsException;
import com.zaltatro.utils.TimeFix;
import com.zaltatro.utils.UploadProgressListener;
import com.zaltatro.utils.UserAgent;
import com.zaltatro.utils.WrongResponseCodeException;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.net.ssl.SSLException;

/**
 * Static helpers shared by the screens: error and stats reports, opening screens and links,
 * clipboard, formatting for the adapters, stream and display utilities.
 */
public abstract class Helper {

    /**
     * Base of the links the app builds for copying and sharing. Group links use the host that
     * GroupActivity shows in its copy-link choice.
     */
    private static final String SITE = "https://social.example/";
    private static final String GROUP_SITE = "https://zaltatro.ru/";

    /** Date only, for note dates, topic activity and the registration date. */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");

    // ____________________ ERROR AND STATS REPORTS ____________________ //

    /**
     * Non-forced reports are logged at most this many times per process, and the same stack only
     * once, so an error repeating in a loop cannot flood the log.
     */
    private static final int MAX_REPORTS_PER_PROCESS = 200;
    private static final HashSet<String> reported_stacks = new HashSet<>();
    private static int reports_count = 0;

    public static void reportError(Throwable error) {
        reportError(error, null, false);
    }

    public static void reportError(Throwable error, String body) {
        reportError(error, body, false);
    }

    /**
     * The end of every error report: ErrorReporter's callback (set in KApplication) leads here,
     * so this must not call ErrorReporter again. The report goes to the log, which "Send logs"
     * (LogCollector) collects. forceReport skips the per-process limit; the sampled stats use it.
     */
    public static void reportError(Throwable error, String body, boolean forceReport) {
        if (error == null)
            return;
        try {
            if (!forceReport) {
                String key = stackKey(error);
                synchronized (reported_stacks) {
                    if (reports_count >= MAX_REPORTS_PER_PROCESS || !reported_stacks.add(key))
                        return;
                    reports_count++;
                }
            }
            StringBuilder message = new StringBuilder("report");
            if (error instanceof StatsException)
                message.append(" (stats)");
            message.append(" v=").append(getVersion());
            if (body != null)
                message.append(" body=").append(body);
            Log.e("Kate.Error", message.toString(), error);
        } catch (Throwable ex) {
            // Reporting must never throw into the code that reports.
            ex.printStackTrace();
        }
    }

    private static String stackKey(Throwable error) {
        StackTraceElement[] trace = error.getStackTrace();
        String top = trace != null && trace.length > 0 ? trace[0].toString() : "";
        return error.getClass().getName() + "@" + top;
    }

    /**
     * Network failures and server-side HTTP errors are not bugs of the app; callers skip the
     * report for them. The causes are checked too, since they often arrive wrapped.
     */
    public static boolean isNoiseException(Throwable e) {
        int depth = 0;
        while (e != null && depth++ < 10) {
            if (e instanceof UnknownHostException || e instanceof SocketException
                    || e instanceof InterruptedIOException || e instanceof SSLException
                    || e instanceof EOFException || e instanceof WrongResponseCodeException)
                return true;
            if (e.getCause() == e)
                break;
            e = e.getCause();
        }
        return false;
    }

    /**
     * Stats travel as error reports with a one-frame fake stack named after the stat, like the
     * other StatsException reports. Callers do their own sampling.
     */
    public static void reportStats(String value, String name, String body) {
        StatsException e = new StatsException(value);
        e.setStackTrace(new StackTraceElement[]{new StackTraceElement("FakeClass", name, "FakeClass.java", 1)});
        reportError(e, body, true);
    }

    /**
     * Clicks are frequent, so only about 1 in 1000 is reported.
     */
    public static void reportItemClick(String screen, String item) {
        if (System.nanoTime() % 1000 >= 1)
            return;
        reportStats(screen + ":" + item, "itemClick", null);
    }

    /**
     * Share of database timings that is reported. rate scales it: hot paths pass less than 1 and
     * rare screens more.
     */
    private static final double DB_DURATION_SHARE = 0.0001;

    public static void reportDbReadDuration(long start_nano, String name, Cursor cursor) {
        reportDbReadDuration(start_nano, name, cursor, 1f);
    }

    /**
     * start_nano is a System.nanoTime() taken before the read. The row count goes with the time
     * when a cursor is given.
     */
    public static void reportDbReadDuration(long start_nano, String name, Cursor cursor, float rate) {
        long ms = (System.nanoTime() - start_nano) / 1_000_000;
        if (Math.random() >= DB_DURATION_SHARE * rate)
            return;
        String rows = null;
        if (cursor != null) {
            try {
                rows = "rows=" + cursor.getCount();
            } catch (Throwable e) {
                // a closed cursor has no count to report
                rows = null;
            }
        }
        reportStats(Long.toString(ms), "dbRead_" + name, rows);
    }

    public static void reportDbWriteDuration(long start_nano, String name) {
        reportDbWriteDuration(start_nano, name, 1f);
    }

    public static void reportDbWriteDuration(long start_nano, String name, float rate) {
        long ms = (System.nanoTime() - start_nano) / 1_000_000;
        if (Math.random() >= DB_DURATION_SHARE * rate)
            return;
        reportStats(Long.toString(ms), "dbWrite_" + name, null);
    }

    /**
     * Row counts of the tables that CleanupService trims, for about 1 run in 100.
     */
    public static void reportTableSize() {
        if (System.nanoTime() % 100 >= 1)
            return;
        String[] tables = {"photos", "albumphoto", "users"};
        for (String table : tables)
            reportStats(Long.toString(KApplication.db.getRowCount(table)), "tableSize_" + table, null);
    }

    // ____________________ APP AND DEVICE ____________________ //

    private static String version;

    public static String getVersion() {
        if (version != null)
            return version;
        try {
            Context context = KApplication.current;
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // KApplication checks the name with contains(), so it is never null.
            version = name != null ? name : "";
            return version;
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            reportError(e);
            return 0;
        }
    }

    /**
     * Base64 of the SHA-1 of the signing certificate, or null when it can't be read.
     */
    public static String getSigHash() {
        try {
            Context context = KApplication.current;
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0)
                return null;
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(info.signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A random id made once per installation and kept in the preferences; push registration is
     * tied to it.
     */
    public static synchronized String installation_id() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        String id = prefs.getString("installation_id", null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("installation_id", id).apply();
        }
        return id;
    }

    /**
     * JSON describing the device and the screen, sent with news requests.
     */
    public static String getDeviceInfo() {
        try {
            DisplayMetrics dm = KApplication.current.getResources().getDisplayMetrics();
            JSONObject o = new JSONObject();
            o.put("os", "android");
            o.put("os_version", Build.VERSION.RELEASE);
            o.put("manufacturer", Build.MANUFACTURER);
            o.put("device_model", Build.MODEL);
            o.put("screen_width", dm.widthPixels);
            o.put("screen_height", dm.heightPixels);
            o.put("screen_dpi", dm.densityDpi);
            o.put("app_version", getVersion());
            return o.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            reportError(e);
            return null;
        }
    }

    public static int getScreenSize(Context context) {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isWifi() {
        ConnectivityManager cm = (ConnectivityManager) KApplication.current.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The developer option "Don't keep activities", which explains many odd states in reports.
     */
    public static boolean isFinishActivitiesOptionEnabled(Context context) {
        try {
            return android.provider.Settings.Global.getInt(context.getContentResolver(),
                    android.provider.Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isGoogleMapsSupported() {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(KApplication.current) == ConnectionResult.SUCCESS;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    // The hidden switch that Settings.clickEasterEgg2 toggles.
    public static boolean footerAddButtonEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_secret2", false);
    }

    public static void setFooterAddButtonEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_secret2", enabled).apply();
    }

    public static boolean isAdminOrEditorInGroup(long group_id) {
        if (KApplication.session == null)
            return false;
        return KApplication.db.isAdminOrEditorInGroup(Long.parseLong(KApplication.session.getMid()), group_id);
    }

    /**
     * The password login screen; LoginActivity (OAuth in a WebView) is its reserve.
     */
    public static Class<? extends Activity> getLoginActivity() {
        return LoginActivity2.class;
    }

    public static Intent createMainIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Widgets and notifications start it without an activity, and Home returns to the one
        // already running.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    // ____________________ CACHE CLEANUP ____________________ //

    private static final long CACHE_CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

    public static void cleanup(Context context) {
        try {
            context.startService(new Intent(context, CleanupService.class));
        } catch (Throwable e) {
            // Background start limits can refuse the service; the next cleanup tries again.
            e.printStackTrace();
            reportError(e);
        }
    }

    /**
     * Trims the image file cache once a day. Settings moves last_cache_check_1 a day back to force
     * the next check.
     */
    public static void checkCacheSizeSometimes(Context context) {
        long last = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_cache_check_1", 0);
        if (System.currentTimeMillis() - last < CACHE_CHECK_INTERVAL)
            return;
        // cleanFileCount stores the new last_cache_check_1.
        KApplication.getImageLoader().cleanFileCount();
    }

    // ____________________ MESSAGES ____________________ //

    private static volatile long open_chat_id = 0;

    /**
     * The user whose thread is on screen, 0 when none.
     */
    public static void setOpenChatId(long user_id) {
        open_chat_id = user_id;
    }

    /**
     * Long poll tells that user_id read our messages; a toast says so while that thread is open.
     */
    public static void readMessageToast(long user_id) {
        if (user_id == 0 || user_id != open_chat_id)
            return;
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(KApplication.current, "\u2713\u2713", Toast.LENGTH_SHORT).show());
    }

    /**
     * Asks for profiles and groups of comment authors and reply targets that the database lacks.
     * Runs the requests on the calling thread.
     */
    public static void getMissingUsers(ArrayList<Comment> comments) {
        if (comments == null || comments.isEmpty())
            return;
        ArrayList<Long> users = new ArrayList<>();
        ArrayList<Long> groups = new ArrayList<>();
        for (Comment c : comments) {
            addOwner(c.from_id, users, groups);
            addOwner(c.reply_to_uid, users, groups);
            if (c.thread_comments != null)
                for (Comment t : c.thread_comments)
                    addOwner(t.from_id, users, groups);
        }
        if (!users.isEmpty())
            KApplication.getMissingUsers(users);
        if (!groups.isEmpty())
            KApplication.getMissingGroups(groups);
    }

    private static void addOwner(long id, ArrayList<Long> users, ArrayList<Long> groups) {
        if (id > 0 && !users.contains(id))
            users.add(id);
        if (id < 0 && !groups.contains(-id))
            groups.add(-id);
    }

    // ____________________ FORMATTING ____________________ //

    public static float getScale() {
        return KApplication.current.getResources().getDisplayMetrics().density;
    }

    public static int getDIP(double dip) {
        return (int) (dip * getScale() + 0.5);
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    public static String getAgo(Context context, long date) {
        return getAgo(context, date, true);
    }

    /**
     * date is in server seconds. The full form says "5 minutes ago" within the hour, the time
     * within today and date with time before that; the short form of the dialogs list gives the
     * time for today and the date otherwise.
     */
    public static String getAgo(Context context, long date, boolean full) {
        // Callers without a screen at hand pass null.
        if (context == null)
            context = KApplication.current;
        long ms = TimeFix.fix(date) * 1000L;
        long now = System.currentTimeMillis();
        if (full && now - ms >= 0 && now - ms < DateUtils.HOUR_IN_MILLIS)
            return DateUtils.getRelativeTimeSpanString(ms, now, DateUtils.MINUTE_IN_MILLIS).toString();
        if (DateUtils.isToday(ms))
            return DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_TIME);
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(ms);
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        if (then.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR))
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        else
            flags |= DateUtils.FORMAT_NO_YEAR;
        if (full)
            flags |= DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, ms, flags);
    }

    /**
     * "offline" with the time of the last visit. The resources have no wording per sex or for
     * mobile visits, so male and mobile don't change the text.
     */
    public static String getLastSee(Context context, long last_seen, boolean male, boolean mobile) {
        return context.getString(R.string.offline) + ", " + getAgo(context, last_seen);
    }

    /**
     * Server seconds as date and time.
     */
    public static String getDate(long date) {
        return new SimpleDateFormat("d MMMM yyyy, HH:mm").format(new Date(TimeFix.fix(date) * 1000L));
    }

    /**
     * An event's start, server seconds, as date and time.
     */
    public static String getStringDate(Long date, Context context) {
        if (date == null)
            return "";
        return DateUtils.formatDateTime(context, TimeFix.fix(date) * 1000L,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * " (N)" with the age for a "d.m.yyyy" birthday, "" when the year is hidden.
     */
    public static String getStringAge(String birthdate, Context context) {
        BirthdayHelper.DateInfo info = BirthdayHelper.parseDateInfo(birthdate);
        if (info == null || info.year == null || info.year <= 0)
            return "";
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - info.year;
        int month = now.get(Calendar.MONTH) + 1;
        // Before this year's birthday the last year isn't complete yet.
        if (month < info.month || (month == info.month && now.get(Calendar.DAY_OF_MONTH) < info.day))
            age--;
        if (age < 0)
            return "";
        return " (" + age + ")";
    }

    public static String getDurationTextBySeconds(long seconds) {
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0)
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    public static String getDocumentDisplaySize(long size) {
        return Formatter.formatShortFileSize(KApplication.current, size);
    }

    /**
     * Drops unpaired surrogates, which break text layout.
     */
    public static String removeBrokenChar(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (i + 1 < length && Character.isLowSurrogate(text.charAt(i + 1))) {
                    sb.append(c).append(text.charAt(i + 1));
                    i++;
                }
                continue;
            }
            if (Character.isLowSurrogate(c))
                continue;
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * A name safe for any file system: no path or reserved characters, at most 100 characters.
     */
    public static String limitFilename(String name) {
        if (name == null)
            name = "";
        name = name.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_").trim();
        if (name.length() > 100)
            name = name.substring(0, 100).trim();
        return name;
    }

    // ____________________ LINKS AND LOCATION ____________________ //

    /**
     * The web links in text. With add_scheme, links written without one get "http://", so they
     * can be opened. Raw, because callers keep it under their own element type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ArrayList extractUrl(String text, boolean add_scheme) {
        ArrayList urls = new ArrayList<String>();
        if (TextUtils.isEmpty(text))
            return urls;
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            String url = m.group(0);
            if (add_scheme && !url.contains("://"))
                url = "http://" + url;
            if (!urls.contains(url))
                urls.add(url);
        }
        return urls;
    }

    /**
     * True when the whole text is one web link.
     */
    public static boolean isLink(String text) {
        if (text == null)
            return false;
        String t = text.trim();
        return !t.isEmpty() && !t.contains(" ") && Patterns.WEB_URL.matcher(t).matches();
    }

    /**
     * "location:lat;lon" gives {lat, lon}.
     */
    public static String[] parseLocationString(String attachment) {
        String s = attachment.substring(attachment.indexOf("location:") + "location:".length());
        String[] parts = s.split(";");
        return new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : null};
    }

    /**
     * Takes the "location:" entry out of the attachment list, since the API wants the point as
     * lat and long. Gives {null, null} when there is none.
     */
    @SuppressWarnings("rawtypes")
    public static String[] extractLocationFromAttachments(ArrayList attachments) {
        String[] location = new String[]{null, null};
        if (attachments == null)
            return location;
        for (int i = 0; i < attachments.size(); i++) {
            Object a = attachments.get(i);
            if (a instanceof String && ((String) a).startsWith("location:")) {
                location = parseLocationString((String) a);
                attachments.remove(i);
                break;
            }
        }
        return location;
    }

    // ____________________ STREAMS AND IMAGES ____________________ //

    public static void closeStream(Closeable stream) {
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        CopyStream(is, os, null);
    }

    /**
     * Copies to the end of is. progress hears the running total after each chunk.
     */
    public static void CopyStream(InputStream is, OutputStream os, UploadProgressListener progress) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
            total += count;
            if (progress != null)
                progress.publishProgress(total);
        }
        os.flush();
    }

    /**
     * Downloads and decodes an image on the calling thread; null on failure.
     */
    public static Bitmap loadImageFromWeb(String url) {
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            connection = ProxyManager.getConnection(new URL(url));
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            UserAgent.set(connection);
            is = connection.getInputStream();
            return BitmapFactory.decodeStream(is);
        } catch (Throwable e) {
            e.printStackTrace();
            if (!isNoiseException(e))
                reportError(e, url);
            return null;
        } finally {
            closeStream(is);
            if (connection != null)
                connection.disconnect();
        }
    }

    public static ArrayList<Uri> makeUriList(Uri uri) {
        ArrayList<Uri> list = new ArrayList<>();
        if (uri != null)
            list.add(uri);
        return list;
    }

    public static ArrayList<Uri> makeUriList(ArrayList<Uri> uris) {
        ArrayList<Uri> list = new ArrayList<>();
        for (Uri uri : uris)
            if (uri != null)
                list.add(uri);
        return list;
    }

    public static int getAvaStubId() {
        if (ImageLoader.roundAvatarsEnabled())
            return R.drawable.no_photo_circle;
        return KApplication.STUB_ID;
    }

    /**
     * Covers and album art stay square whatever the avatar setting.
     */
    public static int getSquareStubId() {
        return KApplication.STUB_ID;
    }

    private static Bitmap deleted_ava, links_avatar;

    public static Bitmap getDeletedAva() {
        if (deleted_ava == null)
            deleted_ava = drawableToBitmap(getAvaStubId());
        return deleted_ava;
    }

    public static Bitmap getLinksAvatar() {
        if (links_avatar == null) {
            Bitmap b = drawableToBitmap(R.drawable.links_icon);
            links_avatar = b != null && ImageLoader.roundAvatarsEnabled() ? ImageLoader.getRoundedBitmap(b) : b;
        }
        return links_avatar;
    }

    private static Bitmap drawableToBitmap(int res_id) {
        Drawable d = ContextCompat.getDrawable(KApplication.current, res_id);
        if (d == null)
            return null;
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
            return ((BitmapDrawable) d).getBitmap();
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : getDIP(50);
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : getDIP(50);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bitmap;
    }

    // ____________________ WINDOW AND KEYBOARD ____________________ //

    /**
     * The transparent theme shows the picture chosen in Settings (key_background), or the
     * system wallpaper when there is none.
     */
    public static void checkTransparentTheme(Activity activity) {
        if (BaseActivity.Theme != R.style.KateTransparent)
            return;
        try {
            Bitmap background = getAppBackground();
            if (background != null)
                activity.getWindow().setBackgroundDrawable(new BitmapDrawable(activity.getResources(), background));
            else
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        } catch (Throwable e) {
            e.printStackTrace();
            reportError(e);
        }
    }

    /**
     * Decoded once and kept under "[app_background]", which Settings clears when the picture or
     * the blur option changes.
     */
    private static Bitmap getAppBackground() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        String uri = prefs.getString("key_background", null);
        if (TextUtils.isEmpty(uri))
            return null;
        String key = "[app_background]";
        Bitmap b = KApplication.getImageLoader().memoryCache.get(key);
        if (b != null)
            return b;
        b = MessageThreadBackground.decode(Uri.parse(uri));
        if (b == null)
            return null;
        if (Boolean.TRUE.equals(prefs.getAll().get("background_blur"))) {
            // Scaling down and back up with filtering is a cheap blur.
            int w = b.getWidth(), h = b.getHeight();
            Bitmap small = Bitmap.createScaledBitmap(b, Math.max(1, w / 8), Math.max(1, h / 8), true);
            b = Bitmap.createScaledBitmap(small, w, h, true);
        }
        KApplication.getImageLoader().memoryCache.put(key, b);
        return b;
    }

    /**
     * Photo viewers keep a black navigation bar, or a white one with dark buttons behind white
     * graffiti.
     */
    public static void fixNavBarColor(Activity activity, boolean light) {
        if (Build.VERSION.SDK_INT < 21)
            return;
        activity.getWindow().setNavigationBarColor(light ? Color.WHITE : Color.BLACK);
        if (Build.VERSION.SDK_INT >= 26) {
            View decor = activity.getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (light)
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null)
            return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Dialogs need the top activity's window; a child activity of a tab host has none of its
     * own.
     */
    public static Activity getBaseActivity(Activity activity) {
        if (activity != null && activity.getParent() != null)
            return activity.getParent();
        return activity;
    }

    // ____________________ SCREENS ____________________ //

    /**
     * From a context that is no activity the screen needs a task of its own.
     */
    private static void start(Context context, Intent intent) {
        if (context == null)
            context = KApplication.current;
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static void ShowProfile(String uid, Context context) {
        Intent intent = new Intent(context != null ? context : KApplication.current, ProfileInfoActivity.class);
        intent.putExtra("com.zaltatro.app.user_id", uid);
        start(context, intent);
    }

    public static void ShowProfile(long uid, Context context) {
        ShowProfile(String.valueOf(uid), context);
    }

    /**
     * gid is the positive group id.
     */
    public static void showGroup(long gid, Context context) {
        Intent intent = new Intent(context != null ? context : KApplication.current, GroupActivity.class);
        intent.putExtra("com.zaltatro.app.group_id", gid);
        start(context, intent);
    }

    /**
     * The thread with a user; a group is addressed by its negative id.
     */
    public static void showMessages(long uid, Context context) {
        Intent intent = new Intent(context != null ? context : KApplication.current, MessageThreadActivity.class);
        intent.putExtra("com.zaltatro.app.message_uid", uid);
        start(context, intent);
    }

    private static void showChat(long chat_id, Context context) {
        Intent intent = new Intent(context != null ? context : KApplication.current, MessageThreadActivity.class);
        intent.putExtra("com.zaltatro.app.chat_id", chat_id);
        start(context, intent);
    }

    /**
     * type is the comment type CommentsActivity knows: 0 photo, 1 wall post, 2 video, 3 note,
     * 4 topic, 5 market item.
     */
    public static void ShowComments(int type, long id, long owner_id, Context context) {
        start(context, makeCommentsIntent(type, id, owner_id, context));
    }

    public static void ShowComments(int type, long id, long owner_id, boolean last_page, Context context) {
        Intent intent = makeCommentsIntent(type, id, owner_id, context);
        intent.putExtra("last_page", last_page);
        start(context, intent);
    }

    public static void ShowComments(int type, long id, long owner_id, Context context, boolean can_post) {
        Intent intent = makeCommentsIntent(type, id, owner_id, context);
        intent.putExtra("can_post", can_post);
        start(context, intent);
    }

    private static Intent makeCommentsIntent(int type, long id, long owner_id, Context context) {
        Intent intent = new Intent(context != null ? context : KApplication.current, CommentsActivity.class);
        intent.putExtra("com.zaltatro.app.current_photo_pid", id);
        intent.putExtra("com.zaltatro.app.current_owner_id", owner_id);
        intent.putExtra("com.zaltatro.app.comment_type", type);
        return intent;
    }

    /**
     * The editor of a new comment on a wall post.
     */
    public static void ShowCreateComment(String post_id, String owner_id, Context context) {
        Intent intent = new Intent(context != null ? context : KApplication.current, NewCommentActivity.class);
        intent.putExtra("com.zaltatro.app.pid", post_id);
        intent.putExtra("com.zaltatro.app.owner_id", owner_id);
        intent.putExtra("com.zaltatro.app.comment_type", 1);
        start(context, intent);
    }

    public static void showWallPost(long post_id, long owner_id, Context context) {
        Intent intent = new Intent(context != null ? context : KApplication.current, WallMessageActivity.class);
        intent.putExtra("post_id", post_id);
        intent.putExtra("owner_id", owner_id);
        start(context, intent);
    }

    /**
     * cache_post false keeps a post that belongs to no cached wall (search results, originals of
     * reposts) out of the database.
     */
    public static void showWallPost(long post_id, long owner_id, boolean is_suggested, boolean cache_post, Context context) {
        Intent intent = new Intent(context != null ? context : KApplication.current, WallMessageActivity.class);
        intent.putExtra("post_id", post_id);
        intent.putExtra("owner_id", owner_id);
        intent.putExtra("is_suggested", is_suggested);
        intent.putExtra("cache_post", cache_post);
        start(context, intent);
    }

    /**
     * The ban screen of a group. Comment screens pass the group as a signed owner id, so the sign
     * is dropped.
     */
    public static void showGroupBlockActivity(long group_id, long user_id, Context context) {
        Intent intent = new Intent(context != null ? context : KApplication.current, GroupBanActivity.class);
        intent.putExtra("com.zaltatro.app.group_id", Math.abs(group_id));
        intent.putExtra("com.zaltatro.app.user_id", user_id);
        start(context, intent);
    }

    public static void showWebActivity(String url, String title, Context context) {
        Intent intent = new Intent(context != null ? context : KApplication.current, WebActivity.class);
        intent.putExtra("com.zaltatro.app.url", url);
        if (title != null)
            intent.putExtra("com.zaltatro.app.title", title);
        start(context, intent);
    }

    /**
     * aid may be one of the lists PhotoList knows (-9000 photos of the user, -1000 all photos,
     * -6 profile photos ...).
     */
    public static void ShowAlbum(String owner_id, long aid, Context context) {
        Intent intent = new Intent(context != null ? context : KApplication.current, PhotosActivity.class);
        intent.putExtra("com.zaltatro.app.uid", owner_id);
        intent.putExtra("com.zaltatro.app.aid", aid);
        start(context, intent);
    }

    public static void showAllPhotos(Context context, String owner_id) {
        ShowAlbum(owner_id, -1000L, context);
    }

    /**
     * The videos of an album. When picking a video, the album screen passes request 11's result
     * on to its own caller.
     */
    public static void openVideoAlbum(long album_id, long owner_id, boolean select_video, Activity activity) {
        Intent intent = new Intent(activity, VideoActivity2.class);
        intent.putExtra("com.zaltatro.app.user_id", owner_id);
        intent.putExtra("album_id", album_id);
        intent.putExtra("com.zaltatro.app.select_video", select_video);
        if (select_video)
            activity.startActivityForResult(intent, 11);
        else
            activity.startActivity(intent);
    }

    public static void openAudioPlaylist(long album_id, Long owner_id, String access_key, Activity activity, boolean select_audio) {
        Intent intent = new Intent(activity, AudioActivity2.class);
        intent.putExtra("com.zaltatro.app.owner_id", owner_id != null ? owner_id : 0L);
        intent.putExtra("playlist_id", album_id);
        intent.putExtra("access_key", access_key);
        intent.putExtra("com.zaltatro.app.select_audio", select_audio);
        if (select_audio)
            activity.startActivityForResult(intent, 11);
        else
            activity.startActivity(intent);
    }

    public static void openMarketItem(long item_id, long owner_id, Context context) {
        Intent intent = new Intent(context != null ? context : KApplication.current, MarketItemActivity.class);
        intent.putExtra("item_id", item_id);
        intent.putExtra("owner_id", owner_id);
        start(context, intent);
    }

    public static void openPhoto(String url, Context context, String preview) {
        openPhoto(url, context, null, preview);
    }

    /**
     * Shows one picture known only by its url in the photo viewer; preview is drawn until it
     * loads.
     */
    public static void openPhoto(String url, Context context, String title, String preview) {
        Photo photo = new Photo();
        photo.src_big = url;
        photo.src = preview != null ? preview : url;
        photo.phototext = title;
        ArrayList<Photo> photos = new ArrayList<>();
        photos.add(photo);
        Intent intent = new Intent(context != null ? context : KApplication.current, PhotoViewerActrivity.class);
        intent.putExtra("com.zaltatro.app.photos", photos);
        start(context, intent);
    }

    /**
     * The map screen when Google Maps can run, else any app that shows geo: links.
     */
    public static void openMap(String latitude, String longitude, Context context) {
        if (isGoogleMapsSupported()) {
            Intent intent = new Intent(context != null ? context : KApplication.current, GoogleMapsActivity.class);
            intent.putExtra("com.zaltatro.app.only_show", true);
            intent.putExtra("com.zaltatro.app.latitude", latitude);
            intent.putExtra("com.zaltatro.app.longitude", longitude);
            start(context, intent);
            return;
        }
        try {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(KApplication.current, R.string.open_link_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public static void onDial(Context context, String phone) {
        try {
            start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone))));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            reportError(e, phone);
        }
    }

    public static void onEmail(Context context, String email, String subject, String text) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
            if (subject != null)
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (text != null)
                intent.putExtra(Intent.EXTRA_TEXT, text);
            start(context, intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(KApplication.current, R.string.no_email, Toast.LENGTH_SHORT).show();
        }
    }

    // ____________________ URLS ____________________ //

    /**
     * A link of the social network opens its screen here; any other goes to the browser.
     */
    public static void openUrl(String url, Context context) {
        if (TextUtils.isEmpty(url))
            return;
        Activity activity = findActivity(context);
        try {
            if (activity != null && KApplication.session != null && openVK_COMlink(url, activity))
                return;
        } catch (Throwable e) {
            // A link the parser can't take still opens in the browser.
            e.printStackTrace();
            reportError(e, url);
        }
        openUrlInBrowser(url, context);
    }

    public static void openUrlInBrowser(String url, Context context) {
        openUrlInBrowser(url, context, false);
    }

    /**
     * "from_kate" stops LinkActivity from taking the link back into the app. chooser lets the
     * user pick the browser even when a default is set.
     */
    public static void openUrlInBrowser(String url, Context context, boolean chooser) {
        if (TextUtils.isEmpty(url))
            return;
        if (!url.contains("://"))
            url = "http://" + url;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.putExtra("from_kate", true);
            start(context, chooser ? Intent.createChooser(intent, null) : intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(KApplication.current, R.string.open_link_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a link of the social network in the screen that shows it. Returns false when
     * VkLinkParser doesn't know the link. Links that need a lookup (names, photos, chat
     * invites) open when the answer comes.
     */
    public static boolean openVK_COMlink(String url, final Activity activity) {
        VkLink link = VkLinkParser.parse(url);
        if (link == null)
            return false;
        try {
            return openLink(link, url, activity);
        } catch (NumberFormatException e) {
            // ids that don't parse: the link is not one this app can show
            e.printStackTrace();
            return false;
        }
    }

    private static boolean openLink(VkLink link, String url, Activity activity) {
        switch (link.type) {
            case PROFILE:
                ShowProfile(link.id, activity);
                return true;
            case GROUP:
                showGroup(Long.parseLong(link.id), activity);
                return true;
            case DOMAIN:
                openScreenName(link.domain, url, activity);
                return true;
            case PHOTO:
                openPhotoById(link.photo, activity);
                return true;
            case ALBUM:
                ShowAlbum(link.owner_id, Long.parseLong(link.album_id), activity);
                return true;
            case ALBUMS:
                ProfileFragment.ShowAlbumsAcivity(activity, Long.parseLong(link.id));
                return true;
            case WALL:
                ProfileFragment.ShowWallAcivity(activity, Long.parseLong(link.owner_id));
                return true;
            case WALL_POST:
                showWallPost(Long.parseLong(link.id), Long.parseLong(link.owner_id), false, false, activity);
                return true;
            case WALL_COMMENT:
                showComment(1, Long.parseLong(link.id), Long.parseLong(link.owner_id), Long.parseLong(link.comment_id), activity);
                return true;
            case TOPIC:
                ShowComments(4, Long.parseLong(link.topic_id), Long.parseLong(link.owner_id), activity);
                return true;
            case TOPIC_COMMENT:
                showComment(4, Long.parseLong(link.topic_id), Long.parseLong(link.owner_id), Long.parseLong(link.comment_id), activity);
                return true;
            case VIDEO:
                if (!(activity instanceof BaseActivity))
                    return false;
                VideoLogic.fetchAndPlay(Long.parseLong(link.id), Long.parseLong(link.owner_id), null, (BaseActivity) activity);
                return true;
            case VIDEO_ALBUM:
                openVideoAlbum(Long.parseLong(link.id), Long.parseLong(link.owner_id), false, activity);
                return true;
            case AUDIO_PLAYLIST:
                openAudioPlaylist(Long.parseLong(link.id), Long.parseLong(link.owner_id), link.access_key, activity, false);
                return true;
            case MARKET_ITEM:
                openMarketItem(Long.parseLong(link.id), Long.parseLong(link.owner_id), activity);
                return true;
            case MARKET:
            case MARKET_ALBUM: {
                // The parser leaves the minus of "market-5" out, so owner_id is the group id.
                Intent intent = new Intent(activity, MarketItemsActivity.class);
                intent.putExtra("group_id", Math.abs(Long.parseLong(link.owner_id)));
                intent.putExtra("album_id", link.album_id != null ? Long.parseLong(link.album_id) : -1L);
                activity.startActivity(intent);
                return true;
            }
            case POLL: {
                Intent intent = new Intent(activity, PollActivity.class);
                intent.putExtra("com.zaltatro.app.poll_id", Long.parseLong(link.id));
                intent.putExtra("com.zaltatro.app.owner_id", Long.parseLong(link.owner_id));
                activity.startActivity(intent);
                return true;
            }
            case STORY: {
                Intent intent = new Intent(activity, StoriesActivity.class);
                intent.putExtra("owner_id", Long.parseLong(link.owner_id));
                activity.startActivity(intent);
                return true;
            }
            case DIALOG: {
                long id = Long.parseLong(link.id);
                // Peer ids from 2000000000 up are chats.
                if (id > 2000000000L)
                    showChat(id - 2000000000L, activity);
                else
                    showMessages(id, activity);
                return true;
            }
            case MAIL:
                activity.startActivity(new Intent(activity, DialogsActivity.class));
                return true;
            case CHAT_INVITE:
                joinChat(url, activity);
                return true;
            case EXTERNAL_LINK:
                openUrlInBrowser(link.link, activity);
                return true;
            case PAGE:
            case ARTICLE:
                showWebActivity(url, null, activity);
                return true;
            case VKCC:
                // A short link may lead anywhere, so the browser follows it.
                openUrlInBrowser(url, activity);
                return true;
        }
        return false;
    }

    /**
     * One comment in its thread, as the notifications open it.
     */
    private static void showComment(int type, long id, long owner_id, long comment_id, Activity activity) {
        Intent intent = makeCommentsIntent(type, id, owner_id, activity);
        if (type == 1)
            intent.putExtra("last_page", true);
        intent.putExtra("can_post", true);
        intent.putExtra("start_comment_id", comment_id);
        activity.startActivity(intent);
    }

    private static void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * A short name belongs to a user, a group or an application; the last opens in the browser,
     * as does a name the server doesn't know.
     */
    private static void openScreenName(final String domain, final String url, final Activity from) {
        final Callback callback = new Callback(from) {
            @Override
            public void ready(Object o) {
                final ScreenNameInfo info = (ScreenNameInfo) o;
                runOnMainThread(() -> {
                    if (info == null || info.type == null || info.object_id == 0) {
                        openUrlInBrowser(url, from);
                    } else if (info.type.equals("user")) {
                        ShowProfile(info.object_id, from);
                    } else if (info.type.equals("group") || info.type.equals("page") || info.type.equals("event")) {
                        showGroup(info.object_id, from);
                    } else {
                        openUrlInBrowser(url, from);
                    }
                });
            }
        };
        new Thread(() -> KApplication.session.resolveScreenName(domain, callback, from)).start();
    }

    /**
     * photo is "owner_id" + "_" + "photo_id".
     */
    private static void openPhotoById(String photo, final Activity from) {
        final Callback callback = new Callback(from) {
            @Override
            @SuppressWarnings("unchecked")
            public void ready(Object o) {
                final ArrayList<Photo> photos = (ArrayList<Photo>) o;
                if (photos == null || photos.isEmpty())
                    return;
                runOnMainThread(() -> {
                    Intent intent = new Intent(from, PhotoViewerActrivity.class);
                    intent.putExtra("com.zaltatro.app.photos", photos);
                    if (photos.get(0).owner_id != null)
                        intent.putExtra("com.zaltatro.app.owner_id", Long.parseLong(photos.get(0).owner_id));
                    from.startActivity(intent);
                });
            }
        };
        new Thread(() -> KApplication.session.getPhotosById(photo, null, null, callback, from)).start();
    }

    private static void joinChat(final String url, final Activity from) {
        final Callback callback = new Callback(from) {
            @Override
            public void ready(Object o) {
                final Long chat_id = (Long) o;
                if (chat_id == null || chat_id == 0)
                    return;
                runOnMainThread(() -> showChat(chat_id, from));
            }
        };
        new Thread(() -> KApplication.session.messagesJoinChatByInviteLink(url, callback, from)).start();
    }

    /**
     * Finds the user id of a profile link: "idN" directly, a short name through the server.
     * callback hears the id, or null when the link names no user.
     */
    public static void getUserIdFromLink(String link, final Callback callback, Activity activity) {
        callback.setActivity(activity);
        String text = link.trim();
        VkLink parsed = VkLinkParser.parse(text);
        if (parsed != null && parsed.type == VkLinkType.PROFILE) {
            callback.ready(Long.parseLong(parsed.id));
            return;
        }
        final String name;
        if (parsed != null && parsed.type == VkLinkType.DOMAIN)
            name = parsed.domain;
        else if (parsed == null && !text.contains("/") && !text.contains(" "))
            name = text; // a bare short name
        else
            name = null;
        if (name == null) {
            callback.ready(null);
            return;
        }
        final Callback resolved = new Callback(activity) {
            @Override
            public void ready(Object o) {
                ScreenNameInfo info = (ScreenNameInfo) o;
                callback.ready(info != null && "user".equals(info.type) && info.object_id != 0 ? info.object_id : null);
            }

            @Override
            public void error(Throwable ex) {
                callback.error(ex);
            }
        };
        new Thread(() -> KApplication.session.resolveScreenName(name, resolved, activity)).start();
    }

    // ____________________ CLIPBOARD ____________________ //

    public static void copyText(String text, Context context) {
        if (context == null)
            context = KApplication.current;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null)
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static void copyProfileLink(String uid, Context context) {
        copyText(SITE + "id" + uid, context);
    }

    /**
     * screen_name gives the short link, null the numeric one.
     */
    public static void copyGroupLink(long group_id, String screen_name, Context context) {
        copyText(GROUP_SITE + (TextUtils.isEmpty(screen_name) ? "club" + group_id : screen_name), context);
    }

    public static void copyPostLink(String owner_id, String post_id, Context context) {
        copyText(SITE + "wall" + owner_id + "_" + post_id, context);
    }

    /**
     * access_key, when given, is added as in the app's photo attachments ("photo5_10_key").
     */
    public static void copyPhotoLink(Photo photo, Context context, String access_key) {
        String link = SITE + "photo" + photo.owner_id + "_" + photo.pid;
        if (!TextUtils.isEmpty(access_key))
            link += "_" + access_key;
        copyText(link, context);
    }

    public static void copyVideoLink(long owner_id, long video_id, Context context) {
        copyText(SITE + "video" + owner_id + "_" + video_id, context);
    }

    public static void copyDocLink(long owner_id, long doc_id, Context context) {
        copyText(SITE + "doc" + owner_id + "_" + doc_id, context);
    }

    /**
     * The system albums -6, -7 and -15 have the ids "0", "00" and "000" in links, the reverse of
     * VkLinkParser.parseAlbum.
     */
    public static void copyPhotoAlbumLink(long aid, Long owner_id, Context context) {
        String album = Long.toString(aid);
        if (aid == -6)
            album = "0";
        else if (aid == -7)
            album = "00";
        else if (aid == -15)
            album = "000";
        copyText(SITE + "album" + owner_id + "_" + album, context);
    }

    public static void copyGroupTopicLink(long topic_id, long group_id, Context context) {
        copyText(SITE + "topic-" + Math.abs(group_id) + "_" + topic_id, context);
    }

    // ____________________ DIALOGS ____________________ //

    /**
     * The copy choices of a wall post: all text, part of it, or the post link.
     */
    public static void createCopyContextMenu(final String text, final String owner_id, final String post_id, final Activity activity) {
        final ArrayList<MenuItemDetails> items = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            items.add(new MenuItemDetails(R.string.copy_text, 1));
            items.add(new MenuItemDetails(R.string.label_copy_part_text, 2));
        }
        items.add(new MenuItemDetails(R.string.link, 3));
        new AlertDialog.Builder(activity).setItems(MenuItemDetails.toArray(items), (dialog, which) -> {
            switch (items.get(which).code) {
                case 1:
                    copyText(text, activity);
                    break;
                case 2:
                    showTextDialogForCopy(text, activity);
                    break;
                case 3:
                    copyPostLink(owner_id, post_id, activity);
                    break;
            }
        }).create().show();
    }

    public static void createCopyTextContextMenu(final String text, final Activity activity) {
        final ArrayList<MenuItemDetails> items = new ArrayList<>();
        items.add(new MenuItemDetails(R.string.copy_text, 1));
        items.add(new MenuItemDetails(R.string.label_copy_part_text, 2));
        new AlertDialog.Builder(activity).setItems(MenuItemDetails.toArray(items), (dialog, which) -> {
            if (items.get(which).code == 1)
                copyText(text, activity);
            else
                showTextDialogForCopy(text, activity);
        }).create().show();
    }

    /**
     * The text in a selectable view, so a part of it can be copied.
     */
    public static void showTextDialogForCopy(String text, Activity activity) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextIsSelectable(true);
        int padding = getDIP(16);
        tv.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(tv);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.label_copy_part_text)
                .setView(scroll)
                .setPositiveButton(R.string.close, null)
                .create().show();
    }

    /**
     * The links of a text; a tap opens one.
     */
    @SuppressWarnings("rawtypes")
    public static void displayLinksMenu(ArrayList links, final Activity activity) {
        final CharSequence[] items = new CharSequence[links.size()];
        for (int i = 0; i < links.size(); i++)
            items[i] = String.valueOf(links.get(i));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.links)
                .setItems(items, (dialog, which) -> openUrl(items[which].toString(), activity))
                .create().show();
    }

    /**
     * Offers to put a new status on the wall too; from_group posts it as the group.
     */
    public static void showPublishStatusDialog(Activity activity, long owner_id, String status, boolean from_group) {
        if (activity == null || activity.isFinishing())
            return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.label_menu_status)
                .setMessage(status)
                .setPositiveButton(R.string.publish_desc, new WallPostClickListener(owner_id, status, from_group, activity))
                .setNegativeButton(R.string.label_cancel, null)
                .create().show();
    }

    /**
     * The ways to share a wall post. can_repost offers a repost to the user's own wall (the post
     * is its wall owner's and that wall isn't the user's); by_wall_owner offers publishing in a
     * group, whose pick comes back as request 11 to fragment, or to the activity without one.
     */
    public static void showShareDialog(final BaseActivity activity, final String post_id, final String owner_id,
                                       boolean can_repost, boolean by_wall_owner, final RepostHelper.RepostCallback callback,
                                       final Fragment fragment, final boolean ads) {
        final ArrayList<MenuItemDetails> items = new ArrayList<>();
        if (can_repost)
            items.add(new MenuItemDetails(R.string.publish_desc, 1));
        if (by_wall_owner)
            items.add(new MenuItemDetails(R.string.publish_to_group, 2));
        items.add(new MenuItemDetails(R.string.label_menu_send_to_friend, 3));
        items.add(new MenuItemDetails(R.string.label_send_to, 4));
        new AlertDialog.Builder(activity).setTitle(R.string.label_share).setItems(MenuItemDetails.toArray(items), (dialog, which) -> {
            try {
                long post = Long.parseLong(post_id);
                long owner = Long.parseLong(owner_id);
                switch (items.get(which).code) {
                    case 1:
                        new RepostHelper(activity, callback).createRepostDialog(post, owner, null, ads);
                        break;
                    case 2: {
                        Intent intent = new Intent(activity, GroupsActivity2.class);
                        intent.putExtra("com.zaltatro.app.select_group", true);
                        intent.putExtra("repost_post_id", post);
                        intent.putExtra("repost_post_owner_id", owner);
                        if (fragment != null)
                            fragment.startActivityForResult(intent, 11);
                        else
                            activity.startActivityForResult(intent, 11);
                        break;
                    }
                    case 3: {
                        Intent intent = new Intent(activity, MembersActivity.class);
                        intent.putExtra("com.zaltatro.app.only_members", false);
                        intent.putExtra("com.zaltatro.app.new_message", true);
                        intent.putExtra("com.zaltatro.app.photo_attachment", "wall" + owner_id + "_" + post_id);
                        activity.startActivity(intent);
                        break;
                    }
                    case 4:
                        share(SITE + "wall" + owner_id + "_" + post_id, activity);
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                reportError(e);
            }
        }).create().show();
    }

    /**
     * Hands text to other apps.
     */
    public static void share(String text, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            start(context, Intent.createChooser(intent, (context != null ? context : KApplication.current).getText(R.string.label_send_to)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            reportError(e);
        }
    }

    public static void sharePhoto(String owner_id, String photo_id, Context context) {
        share(SITE + "photo" + owner_id + "_" + photo_id, context);
    }

    /**
     * Asks for the link of a picture, downloads it and hands it back as a gallery pick (request
     * 1001), so PhotoChooser.onActivityResult treats it like one.
     */
    public static void showPhotoLinkDialog(final Activity activity, final Fragment fragment) {
        View view = LayoutInflater.from(activity).inflate(R.layout.add_link, null);
        final EditText input = (EditText) view.findViewById(R.id.et_link);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.upload_from_site)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String url = input.getText().toString().trim();
                    if (url.isEmpty())
                        return;
                    if (!url.contains("://"))
                        url = "http://" + url;
                    if (activity instanceof BaseActivity)
                        ((BaseActivity) activity).showProgressBar(true);
                    PhotoSaver.saveTempPhoto(activity, url, new PhotoSaver.PhotoSaverCallback() {
                        @Override
                        public void completed(final Uri uri) {
                            activity.runOnUiThread(() -> {
                                if (activity instanceof BaseActivity)
                                    ((BaseActivity) activity).showProgressBar(false);
                                deliverPickedPhoto(activity, fragment, uri);
                            });
                        }

                        @Override
                        public void error() {
                            activity.runOnUiThread(() -> {
                                if (activity instanceof BaseActivity)
                                    ((BaseActivity) activity).showProgressBar(false);
                                Toast.makeText(KApplication.current, R.string.failed_to_load_photo, Toast.LENGTH_SHORT).show();
                            });
                        }
                    });
                })
                .setNegativeButton(R.string.label_cancel, null)
                .create().show();
    }

    private static void deliverPickedPhoto(Activity activity, Fragment fragment, Uri uri) {
        Intent data = new Intent();
        data.setData(uri);
        if (fragment != null) {
            fragment.onActivityResult(1001, Activity.RESULT_OK, data);
            return;
        }
        try {
            // An activity's onActivityResult is reached through a pending result.
            int flags = PendingIntent.FLAG_ONE_SHOT;
            if (Build.VERSION.SDK_INT >= 23)
                flags |= PendingIntent.FLAG_IMMUTABLE;
            activity.createPendingResult(1001, data, flags).send(Activity.RESULT_OK);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            reportError(e);
        }
    }

    /**
     * Attachments allowed on one message, post or topic comment, and on other comments.
     */
    private static final int ATTACHMENTS_LIMIT = 10;
    private static final int COMMENT_ATTACHMENTS_LIMIT = 2;

    /**
     * True when the limit is reached (adding: no room for one more) or passed, with a toast that
     * shows count and limit.
     */
    public static boolean checkLimitAttachments(Context context, int count, boolean comment, boolean adding) {
        int limit = comment ? COMMENT_ATTACHMENTS_LIMIT : ATTACHMENTS_LIMIT;
        boolean over = adding ? count >= limit : count > limit;
        if (over && context != null)
            Toast.makeText(context, context.getString(R.string.title_attachments) + ": " + count + "/" + limit, Toast.LENGTH_SHORT).show();
        return over;
    }
}
