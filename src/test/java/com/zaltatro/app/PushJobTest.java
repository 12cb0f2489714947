package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zaltatro.app.push.C2DMReceiver;
import com.zaltatro.app.push.Push;
import com.zaltatro.app.push.PushService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Job 8: register for push and turn a pushed message into a notification. */
@Config(shadows = PushJobTest.ShadowPlayServices.class)
public class PushJobTest extends AppTest {
    /** Google Play services belong to the device: here they are present. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServices {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void registersDeviceThenPushedMessagesAreNotified() throws Exception {
        signIn(1);
        // Adding the account starts PushService: without a token it asks Firebase for one, and
        // the token starts the service again to register it.
        runPushService();
        waitFor("token", () -> Push.token != null);
        runPushService();
        JSONArray devices = server.store().user(1).getJSONArray("devices");
        assertEquals(1, devices.length());
        assertEquals(Push.token, devices.getJSONObject(0).getString("token"));
        assertTrue(KApplication.session.getAccount().push_registered);

        // A pushed message with its sender: notified with the pushed text and stored.
        ServiceController<C2DMReceiver> receiver = Robolectric.buildService(C2DMReceiver.class).create();
        JSONObject m = server.store().incomingMessage(2, 1, "Pushed hello");
        long id = m.getLong("id");
        Intent push = push("type", "msg", "from_id", "2", "msg_id", m.getString("id"), "text", "Pushed hello");
        receiver.get().onStartCommand(push, 0, 1);
        waitFor("notification", () -> messages("Pushed hello") == 1);
        waitFor("message stored", () -> KApplication.db.doesMessageExist(id, "Pushed hello", 1));

        // The same push again is dropped; a push without a sender goes to MessageNotificationService,
        // which fetches the message from the server by its id.
        receiver.get().onStartCommand(push, 0, 2);
        JSONObject m2 = server.store().incomingMessage(4, 1, "Fetched by id");
        receiver.get().onStartCommand(push("type", "msg", "msg_id", m2.getString("id"), "text", "..."), 0, 3);
        Intent[] started = new Intent[1];
        waitFor("MessageNotificationService", () -> (started[0] = shadowOf(KApplication.current).getNextStartedService()) != null);
        assertEquals(MessageNotificationService.class.getName(), started[0].getComponent().getClassName());
        Robolectric.buildService(MessageNotificationService.class, started[0]).create().get().onHandleIntent(started[0]);
        waitFor("fetched message notified", () -> messages("Fetched by id") == 1);
        assertEquals(1, messages("Pushed hello"));
    }

    private void runPushService() {
        Intent i;
        while ((i = shadowOf(KApplication.current).getNextStartedService()) != null)
            if (PushService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(PushService.class, i).create().get().onHandleIntent(i);
                return;
            }
        fail("PushService was not started");
    }

    /** A push as Firebase delivers it to the app's messaging service. */
    private static Intent push(String... data) {
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int k = 0; k < data.length; k += 2)
            i.putExtra(data[k], data[k + 1]);
        return i;
    }

    /** How many notified messages show this text. */
    private static int messages(String text) {
        int n = 0;
        NotificationManager nm = KApplication.current.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
            if (style != null)
                for (NotificationCompat.MessagingStyle.Message m : style.getMessages())
                    if (text.contentEquals(m.getText()))
                        n++;
        }
        return n;
    }
}
