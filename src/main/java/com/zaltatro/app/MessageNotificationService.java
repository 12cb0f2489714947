/*
 * Handles an intent that names a message id: it fetches that message from the server, shows a
 * notification and a popup for it, and stores it locally as unread. A partial wake lock is taken
 * at the start of each handled intent and released in the finally block. When the fetch reports an
 * error, the notification and popup are built from the intent's text, from_id and chat_id extras
 * instead.
 */
package com.zaltatro.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.zaltatro.app.api.Message;
import com.zaltatro.app.notifications.MessagesNotification;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class MessageNotificationService extends IntentService {

	/**
	 * Created lazily by createWakeLock and set back to null by safeReleaseWakeLock, so the next
	 * handled intent creates a new lock.
	 */
	public PowerManager.WakeLock wakeLock;

	public MessageNotificationService() {
		super("Kate.MessageNotificationService");
	}

	public final synchronized void createWakeLock(){
		if (wakeLock != null) return;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Kate:MessageNotificationService.Wakelock");
		wakeLock.setReferenceCounted(true);
	}

	@Override
	public void onHandleIntent(final Intent intent) {
		try {
			createWakeLock();
			// The 5 minute timeout caps how long the lock can be held if release is never reached.
			if (!wakeLock.isHeld()) wakeLock.acquire(5 * 60 * 1000L);
			// A missing extra gives 0 as the id to fetch.
			final long mid = intent.getLongExtra("message_id", 0);

			Callback callback = new Callback(null) {
				@Override
				public void ready(Object result) {
					@SuppressWarnings("unchecked")
					ArrayList<Message> messages = (ArrayList<Message>)result;
					// An empty result means the server has no message with this id, so nothing is
					// shown or stored.
					if(messages.isEmpty()) {
						Log.i("Kate.MessageNotifServ", "message not found");
						return;
					}
					Message message = messages.get(0);
					MessagesNotification.display(KApplication.current.getApplicationContext(), message.body, message.uid, message.chat_id);
					PopupActivity.startPopupActivity(KApplication.current.getApplicationContext(), message.body, message.uid, message.chat_id);
					// Cleared before saving so the stored copy is marked as unread.
					message.read_state = false;
					long my_id = Long.parseLong(KApplication.session.getMid());
					KApplication.db.createOrUpdateMessages(messages, my_id, true, 0);
				}

				@Override
				public void error(Throwable ex) {
					super.error(ex);
					String text = intent.getStringExtra("text");
					// -1 marks an absent extra; it becomes null so the notification and popup get
					// no sender or chat.
					Long uid = intent.getLongExtra("from_id", -1);
					if(uid == -1) uid = null;
					Long chatId = intent.getLongExtra("chat_id", -1);
					if(chatId == -1) chatId = null;
					MessagesNotification.display(KApplication.current.getApplicationContext(), text, uid, chatId);
					PopupActivity.startPopupActivity(KApplication.current.getApplicationContext(), text, uid, chatId);
				}
			};


			ArrayList<Long> mids = new ArrayList<>();
			mids.add(mid);
			KApplication.session.getMessagesById(mids, callback, null);
		}catch (Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		} finally {
			safeReleaseWakeLock();
		}
	}

	/**
	 * Releases only a held lock; a failing release is reported, and the field is cleared in either
	 * case.
	 */
	public final void safeReleaseWakeLock(){
		if(wakeLock != null && wakeLock.isHeld()){
			try {
				wakeLock.release();
			}catch (Throwable ex){
				ex.printStackTrace();
				Helper.reportError(ex);
			}
			wakeLock = null;
		}
	}
}
