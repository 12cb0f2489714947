package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** Job 7: long poll brings new messages, typing and online states; quick reply popup; notifications. */
public class LiveUpdatesTest extends AppTest {
    @Before
    public void stopPoll() {
        // The app keeps one poll for the process; a poll of an earlier test would talk to its server.
        KApplication.longPoll.stop();
        // Send queues keep the session of the account they were made for.
        MessageSendQueueManager.map.clear();
    }

    @After
    public void stopPollAfter() {
        KApplication.longPoll.stop();
        KApplication.online.stop(false);
    }

    @Test
    public void longPollBringsOnlineTypingAndMessageToDialogs() {
        signIn(1);
        DialogsActivity a = start(DialogsActivity.class, new Intent());
        waitFor("dialogs", () -> row(a, "Clara Smirnova") != null);
        waitFor("long poll server", () -> KApplication.longPoll.getSavedTs() != 0);

        // The first batch after the poll starts only catches up: states, no notifications.
        assertEquals(View.GONE, row(a, "Clara Smirnova").findViewById(R.id.bullet).getVisibility());
        server.store().setOnline(3);
        waitFor("Clara online", () -> row(a, "Clara Smirnova").findViewById(R.id.bullet).getVisibility() == View.VISIBLE);

        server.store().typing(3, 1);
        waitFor("Clara typing", () -> row(a, "Clara Smirnova").findViewById(R.id.typing_image).getVisibility() == View.VISIBLE);

        server.store().incomingMessage(3, 1, "Bring the map too");
        waitFor("new message in the list", () -> shows(a, "Bring the map too"));

        waitFor("notification", () -> notification("Bring the map too") != null);
        assertEquals("Clara Smirnova", sender(notification("Bring the map too")));

        // Opening the dialogs list takes the message notifications away.
        start(DialogsActivity.class, new Intent());
        assertNull(notification("Bring the map too"));
    }

    @Test
    public void openThreadShowsNewMessageAndTypingWithoutNotification() {
        signIn(1);
        Intent intent = new Intent(KApplication.current, MessageThreadActivity.class);
        intent.putExtra("com.zaltatro.app.message_uid", 2L);
        MessageThreadActivity a = start(MessageThreadActivity.class, intent);
        waitFor("history", () -> shows(a, "Great, here is the meeting point"));
        waitFor("long poll server", () -> KApplication.longPoll.getSavedTs() != 0);
        server.store().setOnline(2);
        waitFor("first batch", () -> KApplication.db.fetchUser(2).online);

        server.store().incomingMessage(2, 1, "See you at the lake");
        waitFor("new message in the thread", () -> shows(a, "See you at the lake"));
        server.store().typing(2, 1);
        waitFor("typing", () -> shows(a, "Boris is typing"));
        // The dialog is open: the message is not notified.
        assertNull(notification("See you at the lake"));
    }

    @Test
    public void quickReplyPopupShowsSenderAndSendsReply() {
        signIn(1);
        // As PopupActivity.startPopupActivity builds it for an incoming message of Boris.
        Intent intent = new Intent(KApplication.current, PopupActivity.class);
        intent.putExtra("text", "Are you there?");
        intent.putExtra("from_id", 2L);
        intent.putExtra("chat_id", (Long) null);
        PopupActivity p = start(PopupActivity.class, intent);
        assertTrue(shows(p, "Are you there?"));
        // Boris is not stored yet: the popup asks the server for him.
        waitFor("sender's name", () -> shows(p, "Boris Ivanov"));

        ((EditText) p.findViewById(R.id.et_new_message)).setText("On my way");
        p.findViewById(R.id.btn_new_message_send).performClick();
        assertTrue(p.isFinishing());
        waitFor("reply stored", () -> lastMessage(1, 2).optString("text").equals("On my way"));
    }

    @Test
    public void messageNotificationMarksReadAndReplies() {
        signIn(1);
        // Message 12 of the seed: Dmitry to Anna, unread. The intent has only its id: the text
        // comes from the server.
        Intent i = new Intent(KApplication.current, MessageNotificationService.class);
        i.putExtra("message_id", 12L);
        Robolectric.buildService(MessageNotificationService.class, i).create().get().onHandleIntent(i);
        waitFor("notification", () -> notification("Did you get my parcel?") != null);
        Notification n = notification("Did you get my parcel?");

        // Mark as read from the notification.
        assertEquals(2, server.store().unread(1, 4));
        Intent read = savedIntent(action(n, KApplication.current.getString(R.string.mark_as_read)));
        new WearReceiver().onReceive(KApplication.current, read);
        waitFor("read on the server", () -> server.store().unread(1, 4) == 0);
        assertNull(notification("Did you get my parcel?"));

        // Reply typed into the same notification.
        Intent reply = savedIntent(action(n, KApplication.current.getString(R.string.label_replay)));
        Bundle answer = new Bundle();
        answer.putCharSequence("extra_voice_reply", "Yes, thanks!");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("extra_voice_reply").build()}, reply, answer);
        new WearReceiver().onReceive(KApplication.current, reply);
        waitFor("reply stored", () -> lastMessage(1, 4).optString("text").equals("Yes, thanks!"));
    }

    @Test
    public void watchReplyToOlderNotificationGoesToItsThread() {
        signIn(1);
        // Dmitry's message 12 of the seed is notified first, then a new one of Clara.
        long clara = server.store().incomingMessage(3, 1, "Bring the map too").optLong("id");
        for (long mid : new long[] { 12L, clara }) {
            Intent i = new Intent(KApplication.current, MessageNotificationService.class);
            i.putExtra("message_id", mid);
            Robolectric.buildService(MessageNotificationService.class, i).create().get().onHandleIntent(i);
        }
        waitFor("both notifications", () -> notification("Did you get my parcel?") != null
                && notification("Bring the map too") != null);

        // The reply picked on the watch for Dmitry's notification.
        NotificationCompat.Action watch = new NotificationCompat.WearableExtender(
                notification("Did you get my parcel?")).getActions().get(0);
        Intent reply = new Intent(shadowOf(watch.getActionIntent()).getSavedIntent());
        Bundle answer = new Bundle();
        answer.putCharSequence("extra_voice_reply", "Yes, thanks!");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("extra_voice_reply").build()}, reply, answer);
        new WearReceiver().onReceive(KApplication.current, reply);
        waitFor("reply stored", () -> lastMessage(1, 4).optString("text").equals("Yes, thanks!"));
        assertEquals("Bring the map too", lastMessage(1, 3).optString("text"));
    }

    @Test
    public void photoMessageReadElsewhereIsStoredRead() {
        signIn(1);
        start(DialogsActivity.class, new Intent());
        waitFor("long poll server", () -> KApplication.longPoll.getSavedTs() != 0);
        long id;
        // Boris sends a photo and Anna reads it on another device before the app asks for it.
        synchronized (server.store()) {
            id = server.store().addMessage(2, 1, "The second meeting point", List.of("photo2_4"), null, null, null).optLong("id");
            server.store().readBy(1, 2);
        }
        waitFor("stored read", () -> readState(id, 2) == 1);
    }

    @Test
    public void onlineServiceKeepsAccountOnlineWhileDialogsAreOpen() {
        signIn(1);
        // "Online" mode of the online setting.
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit()
                .putString(KApplication.current.getString(R.string.key_online), "0").commit();
        server.store().setOffline(1);
        ActivityController<DialogsActivity> a = Robolectric.buildActivity(DialogsActivity.class, new Intent()).setup();

        AlarmManager am = KApplication.current.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = onlineAlarm(am);
        assertNotNull(alarm);
        assertEquals(366000, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(OnlineService.class, fired).create().get().onHandleIntent(fired);
        assertTrue(server.store().isOnline(1));

        // Leaving the dialogs stops it: the alarm goes, and one already due does nothing.
        a.get().finish();
        a.pause();
        assertNull(onlineAlarm(am));
        server.store().setOffline(1);
        Robolectric.buildService(OnlineService.class, fired).create().get().onHandleIntent(fired);
        assertFalse(server.store().isOnline(1));
    }

    private static ShadowAlarmManager.ScheduledAlarm onlineAlarm(AlarmManager am) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (a.operation != null && OnlineService.class.getName().equals(
                    shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                return a;
        return null;
    }

    private JSONObject lastMessage(long viewer, long peer) {
        List<JSONObject> h = server.store().history(viewer, peer);
        return h.get(h.size() - 1);
    }

    /** Who the newest message of a thread's notification is from, as the user sees it. */
    /** The stored read state of a message in the thread with the user, -1 until it is stored. */
    private static int readState(long id, long uid) {
        try (android.database.Cursor c = KApplication.db.fetchMessagesThread(uid, 0, 1, true, 0)) {
            while (c.moveToNext())
                if (c.getLong(c.getColumnIndex("message_id")) == id)
                    return c.getInt(c.getColumnIndex("read_state"));
        }
        return -1;
    }

    private static String sender(Notification n) {
        List<NotificationCompat.MessagingStyle.Message> m = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages();
        return String.valueOf(m.get(m.size() - 1).getPerson().getName());
    }

    private static Notification.Action action(Notification n, String title) {
        for (Notification.Action a : n.actions)
            if (title.contentEquals(a.title))
                return a;
        throw new AssertionError("no action " + title);
    }

    private static Intent savedIntent(Notification.Action a) {
        return new Intent(shadowOf(a.actionIntent).getSavedIntent());
    }

    /** The dialog row that shows this name. */
    private static View row(DialogsActivity a, String name) {
        ListView lv = a.findViewById(R.id.lv_message_list);
        if (lv == null)
            return null;
        for (int i = 0; i < lv.getChildCount(); i++) {
            View v = lv.getChildAt(i);
            TextView t = v.findViewById(R.id.tv_message_name);
            if (t != null && name.equals(t.getText().toString()))
                return v;
        }
        return null;
    }

    private Notification notification(String text) {
        NotificationManager nm = KApplication.current.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (t != null && t.toString().contains(text))
                return n;
        }
        return null;
    }
}
