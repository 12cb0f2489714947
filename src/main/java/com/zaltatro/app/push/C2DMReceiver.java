/*
 * Receives Firebase Cloud Messaging data messages and tokens and turns them into notifications.
 * onMessageReceived passes the data map to handleMessage, which dispatches on its type field.
 * Message and chat pushes go through displayMessageNotification, which parses the sender and
 * conversation, skips messages already in the database or covered by long polling, shows the
 * notification and popup, and stores the message. A new token goes to handleRegistrationSuccess,
 * which saves it, clears the registration flags and starts PushService. Exceptions during handling
 * are caught in onMessageReceived and reported with the non-text values of the map.
 */
package com.zaltatro.app.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.MessageNotificationService;
import com.zaltatro.app.MessagesFragment;
import com.zaltatro.app.PopupActivity;
import com.zaltatro.app.account.Account;
import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.notifications.FriendNotification;
import com.zaltatro.app.notifications.MessagesNotification;
import com.zaltatro.app.notifications.RepliesNotification;
import com.zaltatro.app.notifications.SecurityNotification;
import com.zaltatro.app.session.Session;
import com.zaltatro.utils.TimeFix;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMReceiver extends FirebaseMessagingService {

    /**
     * Returns the numeric mid of the first session whose account is registered for push, or 0 when
     * there is none; displayMessageNotification skips storing when it gets 0.
     */
    public static long getPushAccount(){
        for(Session s : KApplication.sessions){
            if (s.account.push_registered)
                return  Long.parseLong(s.getMid());
        }
        return 0;
    }

    public static void handleRegistrationSuccess(final Context context, String registration_id){
        Log.i("Kate.C2DMReceiver", "registration_id=...");
        Push.gotNewToken(registration_id);
        Push.resetRetryInterval();

        // Each account is marked unregistered and saved so that PushService registers sessions
        // again. The token is saved even when push is turned off, but in that case the service is
        // not started.
        for(Account a : KApplication.accountManager.accounts){
            a.push_registered = false;
        }
        KApplication.accountManager.saveAccounts();

        if (!Push.isEnabled())
            return;

        PushService.startWithWakeLock(context);
    }

    public final boolean displayMessageNotification(Map extras, Context context) {
        if(!Push.isEnabled())
            return false;

        //don't duplicate notifications between push/longpoll
        if(KApplication.longPoll.isStarted())
            return false;
        if(KApplication.accountManager.accounts.isEmpty())
            return false;

        // Text comes from body, else from text, and a missing value becomes an empty string, so
        // the duplicate check and unescaping always get a non-null value.
        String msg = "";
        if(extras.containsKey("body"))
            msg = (String)extras.get("body");
        else
            msg = (String)extras.get("text");
        if(msg == null)
            msg = "";

        JSONObject ctx = null;

        try {
            if (extras.containsKey("context"))
                ctx = new JSONObject((String) extras.get("context"));
        } catch (JSONException e) {
            e.printStackTrace();
            Helper.reportError(e, getIntentValues(extras));
        }

        // The top-level msg_id is used when present. In the fallback, a missing or unreadable
        // context is reported and leaves msg_id at 0.
        long msg_id=0;
        if(extras.containsKey("msg_id"))
            msg_id = Long.parseLong((String) extras.get("msg_id"));
        else {
            try {
                msg_id = ctx.getLong("msg_id");
            }catch (Throwable t){t.printStackTrace(); Helper.reportError(t, getIntentValues(extras)); }
        }

        long millis = System.nanoTime();
        boolean exists = KApplication.db.doesMessageExist(msg_id,msg, getPushAccount());
        Helper.reportDbReadDuration(millis, "c2_doesMessageExist", null, (float)0.3);
        if(exists)
            return false;

        // Conversation ids above 2000000000 are shifted down into chat ids: a context chat_id of
        // 2000000007 gives chat_id 7, and a uid of 2000000003 gives chat_id 3 with from_id cleared
        // to null. Smaller values leave chat_id null.
        Long from_id=null;
        Long chat_id=null;
        if(extras.containsKey("from_id")) {
            from_id = safeParseLong((String) extras.get("from_id"));
            chat_id = ctx!=null && ctx.optLong("chat_id")!=0 && ctx.optLong("chat_id") > 2000000000 ? ctx.optLong("chat_id") - 2000000000 : null;
        }
        else {
            from_id = safeParseLong((String) extras.get("uid"));
            if(from_id!=null && from_id>2000000000){
                chat_id=from_id-2000000000;
                from_id=null;
            }
        }
        int cmid = ctx!=null ? ctx.optInt("conversation_message_id") : 0;

        msg=Api.unescapeForPush(msg);


        // With no sender and a current push-registered session, the work is handed to
        // MessageNotificationService and false is returned, so nothing is shown or stored here.
        // Otherwise a null sender falls through to the normal display.
        if(from_id==null) {
            Session s = KApplication.session;
            if(s != null && s.account.push_registered) {
                Intent i = new Intent(context, MessageNotificationService.class);
                i.putExtra("message_id",msg_id);
                i.putExtra("text",msg);
                i.putExtra("from_id",from_id);
                i.putExtra("chat_id",chat_id);
                context.startService(i);
                Helper.reportStats("", "MessageNotificationService", getIntentValues(extras));
                return false;
            }
        }
        MessagesNotification.display(KApplication.current.getApplicationContext(), msg, from_id, chat_id);
        PopupActivity.startPopupActivity(KApplication.current.getApplicationContext(), msg, from_id, chat_id);

        // The message is saved under the same account that was passed to doesMessageExist above. A
        // null sender is stored as uid 0, and the date is the current time in seconds passed
        // through TimeFix.unfix.
        Message m = new com.zaltatro.app.api.Message();
        m.mid = msg_id;
        m.body = msg;
        m.uid = from_id==null?0:from_id;
        m.chat_id = chat_id;
        m.date = TimeFix.unfix(System.currentTimeMillis()/1000);
        m.cmid = cmid;
        long pushAccount = getPushAccount();
        if (pushAccount!=0) {
            KApplication.db.createOrUpdateMessage(m, pushAccount, true, 0);
        }

        return true;
    }

    /**
     * Builds a key=value string for error reports, leaving out the text and body entries. A null
     * map gives an empty string, and any failure returns what was built so far.
     */
    public final String getIntentValues(Map e){
        String items="";
        if(e==null)
            return "";

        try {
            Set<String> keys = e.keySet();
            for (String k : keys) {
                if (!items.isEmpty())
                    items += ", ";
                if("text".equals(k) || "body".equals(k))
                    continue;
                items += k + "=" + (String) e.get(k);
            }
        }catch (Throwable t){t.printStackTrace(); Helper.reportError(t);}
        return items;
    }
    public final void handleMessage(Context context, Map extras) {
        Log.i("Kate.C2DMReceiver", "handleMessage");
        // A RST_FULL command is ignored. A missing type field throws on the next check, and the
        // exception reaches the catch in onMessageReceived.
        if ("RST_FULL".equals((String) extras.get("CMD"))) {
            return;
        }

        String type = (String) extras.get("type");

        if (type.equals("msg") || type.equals("chat")) {
            displayMessageNotification(extras, context);
        }else if (type.equals("friend")) {
            FriendNotification.display(context, 0, false);
        }else if (type.equals("reply") || type.equals("comment") || type.equals("mention") || type.equals("unifymention")) {
            // Reply-like pushes take their text the same way as messages but without the
            // empty-string fallback, and an unparsable from_id is passed as null.
            String msg;
            if(extras.containsKey("body"))
                msg = (String)extras.get("body");
            else
                msg = (String)extras.get("text");

            RepliesNotification.display(context, 0, false, false, msg,
                    safeParseLong((String) extras.get("from_id")), (String) extras.get("first_name"), (String) extras.get("last_name"), (String) extras.get("group_name"));
        }else if (type.equals("call") || type.equals("friend_found") || type.equals("event_soon")) {

        }else if (type.equals("show_message")) {
            String msg="";
            if(extras.containsKey("body"))
                msg = (String)extras.get("body");
            else
                msg = (String)extras.get("text");
            SecurityNotification.display(context, msg, (String) extras.get("title"));
        }else if (type.equals("repost")) {

        } else if (type.equals("open_url")) {

        } else if (type.equals("deleted_messages")||type.equals("erase")||type.equals("erase_messages")||type.equals("erase_message")) {

        } else if (type.equals("unifystory_long_time")) {

        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        MessagesFragment.reported = true;
        Map extras = null;
        try {
            Log.i("Kate.C2DMReceiver", "onReceive");
            extras = remoteMessage.getData();
            handleMessage(this, extras);
        }catch (Throwable t){t.printStackTrace(); Helper.reportError(t, getIntentValues(extras));}
    }

    @Override
    public void onNewToken(String s) {
        handleRegistrationSuccess(this, s);
    }

    /**
     * Returns null instead of throwing for null or non-numeric input; displayMessageNotification
     * uses null to mean no sender.
     */
    public final Long safeParseLong(String x){
        try{
            return Long.parseLong(x);
        }catch (Throwable t){
            return null;
        }
    }
}
