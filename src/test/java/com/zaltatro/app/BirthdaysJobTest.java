package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 11: the birthdays list of the signed-in account and the reminder of today's birthdays. */
public class BirthdaysJobTest extends AppTest {
    @Test
    public void listShowsFriendsBirthdaysAndReminderNamesToday() {
        signIn(1);
        BirthdaysActivity a = start(BirthdaysActivity.class, null);
        ListView lv = a.findViewById(R.id.lv_user_list);
        waitFor("birthdays", () -> rows(lv).contains("Elena Kuznetsova"));
        // The list opens at today's birthday.
        assertTrue(shows(a, "Clara Smirnova"));
        assertTrue(rows(lv).contains("Dmitry Sokolov"));

        // The daily service needs no new fetch (the list refreshed today) and names today's birthdays.
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        Robolectric.buildService(BirthdayService.class, new Intent()).create().startCommand(0, 1);
        waitFor("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Clara Smirnova", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void leapDayBirthdayIsListedOnTheTwentyNinth() throws Exception {
        signIn(1);
        server.store().user(4).put("bdate", "29.2.1988");
        BirthdaysActivity a = start(BirthdaysActivity.class, null);
        ListView lv = a.findViewById(R.id.lv_user_list);
        waitFor("birthdays", () -> rows(lv).contains("Dmitry Sokolov"));
        assertTrue(rows(lv).contains("29 February"));
        assertFalse(rows(lv).contains("1 March"));
    }

    @Test
    public void firstServiceRunFetchesFriendsAndRemindsOncePerDay() {
        signIn(1);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Robolectric.buildService(BirthdayService.class, new Intent()).create().startCommand(0, 1);
        waitFor("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Clara Smirnova", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // A second run on the same day reminds no more.
        nm.cancelAll();
        BirthdayService again = Robolectric.buildService(BirthdayService.class, new Intent()).create().startCommand(0, 2).get();
        waitFor("second run", () -> shadowOf(again).isStoppedBySelf());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** Texts of every row of the list, scrolled into view or not. */
    private static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++)
            out.addAll(texts(ad.getView(i, null, lv)));
        return out;
    }
}
