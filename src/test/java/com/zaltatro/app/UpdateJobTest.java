package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Job 35: background refresh and update check. */
public class UpdateJobTest extends AppTest {

    @Test
    public void mainScreenFindsNewVersionAndNotificationOpensUpdateScreen() throws Exception {
        server.store().settings().put("latest_version_code", 2).put("latest_version_name", "2.0")
                .put("latest_version_message", "Faster dialogs");
        signIn(1);
        start(MainActivity.class, null);
        // The main screen checks a few seconds after it opens.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor("update notification", () -> notification("2.0") != null);
        Notification n = notification("2.0");
        assertEquals("Faster dialogs", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        UpdateActivity update = start(UpdateActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(shows(update, "2.0"));
        assertTrue(shows(update, "Faster dialogs"));
    }

    @Test
    public void settingsCheckOpensUpdateScreenOrSaysNoneFound() throws Exception {
        signIn(1);
        Settings settings = start(Settings.class, null);
        android.preference.Preference check = settings.findPreference("check_update");
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        waitFor("none found", () -> KApplication.current.getString(R.string.no_updates_found)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        // A check the user asks for opens the update screen at once.
        server.store().settings().put("latest_version_code", 2).put("latest_version_name", "2.0");
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        waitFor("update screen", () -> {
            Intent i = nextStarted(settings);
            return i != null && UpdateActivity.class.getName().equals(i.getComponent().getClassName());
        });
    }

    @Test
    public void backgroundRefreshNotifiesMessagesNewsAndReplies() {
        signIn(1);
        // The user turned on the regular refresh; the main screen asks for one when it is due.
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit()
                .putBoolean(KApplication.current.getString(R.string.key_autoupdate), true).commit();
        UpdateService.runIfRequired();
        Intent i = started(UpdateService.class);
        Robolectric.buildService(UpdateService.class, i).create().startCommand(0, 1);

        // Dmitry's unread message, new posts of the feed and the unseen replies of the seed.
        waitFor("message notification", () -> text("Dmitry Sokolov") != null);
        assertEquals("It should have arrived today", text("Dmitry Sokolov"));
        waitFor("news and replies", () -> texts().contains(KApplication.current.getString(R.string.news))
                && texts().contains(KApplication.current.getString(R.string.replies)));

        // Just refreshed: not due again.
        UpdateService.runIfRequired();
        assertNull(shadowOf(KApplication.current).getNextStartedService());
    }

    private static String text(String title) {
        Notification n = notification(title);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static java.util.List<String> texts() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Notification n : all())
            out.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return out;
    }

    private static Notification[] all() {
        NotificationManager nm = KApplication.current.getSystemService(NotificationManager.class);
        return shadowOf(nm).getAllNotifications().toArray(new Notification[0]);
    }

    private static Notification notification(String title) {
        for (Notification n : all()) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (t != null && t.toString().contains(title))
                return n;
        }
        return null;
    }

    /** The next start of this service that the app asked for. */
    private static Intent started(Class<?> service) {
        Intent i;
        while ((i = shadowOf(KApplication.current).getNextStartedService()) != null)
            if (service.getName().equals(i.getComponent().getClassName()))
                return i;
        throw new AssertionError(service.getSimpleName() + " was not started");
    }
}
