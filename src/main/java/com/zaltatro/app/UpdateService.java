/*
 * Runs periodic background refreshes. An AlarmManager repeating alarm, or runIfRequired once the
 * last saved start is at least twice the interval old, starts the service. The service takes a
 * wake lock and runs updateData on a new thread. updateData lets one refresh run at a time through
 * a static flag, checks the session and preferences, saves the start time, then asks the Session
 * for news, messages, reply counters and subscribed walls. Callbacks turn the results into
 * notifications, database writes, widget refreshes and a local broadcast, and the finally block
 * clears the flag, stops the service and releases the wake lock.
 */
package com.zaltatro.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaltatro.app.api.Counters;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.Newsfeed;
import com.zaltatro.app.api.WallMessage;
import com.zaltatro.app.notifications.MessagesNotification;
import com.zaltatro.app.notifications.NewsNotification;
import com.zaltatro.app.notifications.RepliesNotification;
import com.zaltatro.app.notifications.WallNotification;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.utils.WallSubscriptions;

import java.util.ArrayList;
import java.util.List;

public class UpdateService extends Service {
	private PowerManager.WakeLock wakeLock;
	private Session session;
	/**
	 * Set on each start from the intent action; the messages callback reads it to skip the
	 * notification on widget refreshes.
	 */
	private boolean widget_refresh = false;
	/**
	 * Static, so every instance shares it; it is read and written only under the class lock, and
	 * it keeps a second refresh from running beside the first.
	 */
	private static boolean update_running = false;
	/**
	 * Parsed from the session in updateData before any request is made, and used by updateNews and
	 * the messages callback.
	 */
	private long account_id;

	public static void cancel(Context c) {
		PendingIntent pi = createIntent(c);
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	/**
	 * Same component, request code 0 and flags on every call, so cancel and both schedule methods
	 * address one PendingIntent.
	 */
	static PendingIntent createIntent(Context c) {
		Intent i = new Intent(c, UpdateService.class);
		return PendingIntent.getService(c, 0, i, PendingIntent.FLAG_IMMUTABLE);
	}

	private static long getStartTime() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		// Returns 0 when no refresh has saved a time yet, which makes runIfRequired treat the
		// refresh as overdue.
		return prefs.getLong("uss", 0);
	}

	public static long getTimerInterval(Context c) {
		// The preference holds an index into timer_values (default 6); the seconds found there are
		// raised by limitPeriod and then turned into milliseconds.
		int val = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(c).getString("key_notify_interval", "6"));
		final int[] values = c.getResources().getIntArray(R.array.timer_values);
		int ret = limitPeriod(values[val]) * 1000;

		return ret;
	}

	// Lengthens the period so that wall requests for all subscriptions stay within the daily query limit
	static int limitPeriod(int d)
	{
		final int max_queries=4166;
		WallSubscriptions wss = WallSubscriptions.getInstance();
		int ncalls=wss.getList().size();
		// Example: 100 subscriptions give 86400*100/4166 = 2073 in integer division, so a
		// requested 600 s becomes 2073 s; with no subscriptions min is 0 and only the 372 s floor
		// applies.
		int min = 24*3600*ncalls/max_queries;
		if (d<min) d=min;

		if (d<372)
			d=372;

		return d;

	}

	public static boolean regularRefreshEnabled() {
		Context c = KApplication.current;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean(c.getString(R.string.key_autoupdate), false);
	}

	public static void runIfRequired() {
		try {
			boolean needStart = false;
			if (regularRefreshEnabled()) {
				long timer = getTimerInterval(KApplication.current);
				// Example: a 1800 s interval needs at least 3,600,000 ms since the saved start
				// before the service is started here.
				timer = timer * 2;
				needStart = (System.currentTimeMillis() - getStartTime()) >= timer;
			}
			if (needStart)
				KApplication.current.startService(new Intent(KApplication.current, UpdateService.class));
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	public static void schedule(Context c) {
		if (!regularRefreshEnabled())
			return;

		scheduleForced(c);
	}

	/**
	 * Cancels first so the given period replaces any existing alarm; the first run comes one
	 * period from now on the elapsed-realtime clock and wakes the device.
	 */
	static void schedule(Context c, long ms) {
		PendingIntent pi = createIntent(c);
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
		Log.i("Kate.UpdateService", "interval=" + ms);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ms, ms, pi);
	}

	/**
	 * Ignores the autoupdate preference; schedule checks it before calling this.
	 */
	static void scheduleForced(Context c) {
		long alarmInt = getTimerInterval(c);
		PendingIntent pi = createIntent(c);
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
		Log.i("Kate.UpdateService", "interval=" + alarmInt);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmInt, alarmInt, pi);
	}

	private final Callback callback = new Callback(null) {
		public void ready(Object o) {
			Newsfeed news = (Newsfeed) o;

			if (!news.items.isEmpty()) {
				Log.i("Kate.UpdateService","News received count="+news.items.size());
			}
			if (!news.items.isEmpty()) {
				NewsNotification.display(UpdateService.this);
				KateWidgetMed.refresh(UpdateService.this);
			}
		}
	};

	private final Callback callback_messages = new Callback(null) {
		public void ready(Object o) {
			Object[] obj = (Object[]) o;
			ArrayList<Message> messages = (ArrayList) obj[0];

			if (!messages.isEmpty()) {
				Log.i("Kate.UpdateService","Messages received count="+messages.size());
			}
			// The index advances only when nothing is removed, so adjacent outgoing messages are
			// not skipped: [out, out, in] removes at 0 twice and ends with [in].
			for (int i=0; i<messages.size();)
				if (messages.get(i).is_out)
					messages.remove(i);
				else
					i++;

			// Only incoming messages reach the database. If any were new, users are loaded, the
			// broadcast is sent and the widget is refreshed; outside widget refreshes a
			// notification is also shown for the first unread message.
			boolean had_new = KApplication.db.createOrUpdateMessages(messages, account_id, true, 0);
			Message first_unread = UpdateService.this.firstUnread(messages);
			if (had_new) {
				MessagesFragment.getUsers(messages);
				UpdateService.this.sendMessagesBroadcast();
				KateWidgetMessages.displayNewData(UpdateService.this);
				if (!UpdateService.this.widget_refresh && first_unread != null)
					MessagesNotification.display(UpdateService.this, first_unread.body, first_unread.uid, first_unread.chat_id);
			}
		}
	};

	public Message firstUnread(ArrayList<Message> messages) {
		for (Message m : messages) {
			if (!m.read_state)
				return m;
		}
		return null;
	}

	private final Callback callback_replies = new Callback(null) {
		@Override
		public void ready(Object o) {
			final Counters c = (Counters) o;
			// Both must hold, a positive count and a date newer than MainActivity's last
			// notification date, so counters already covered by that date raise nothing.
			if (c.notifications > 0 && c.date > MainActivity.getLastNotificationDate())
				RepliesNotification.display(UpdateService.this, 0, true, false, null, null, null, null, null);
		}
	};

	private void sendMessagesBroadcast() {
		Intent intent = new Intent();
		// Goes through LocalBroadcastManager, so only receivers in this process registered for
		// this action get it.
		intent.setAction("com.zaltatro.app.intent.action.new_messages");
		LocalBroadcastManager.getInstance(KApplication.current).sendBroadcast(intent);
	}

	/**
	 * Returns the first post in list order dated after last_post, or null when there is none.
	 */
	public WallMessage getNewPost(ArrayList posts, long last_post) {
		for (Object obj : posts) {
			WallMessage m = (WallMessage) obj;
			if (m.date > last_post)
				return m;
		}
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MessagesFragment.reported = true;
		handleStart(intent);
		// The system will not recreate the service after killing it; the next alarm starts it
		// again.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Synchronized so that concurrent starts create one lock object, which later calls reuse.
	 */
	private synchronized void createWakeLock() {
		if (wakeLock != null)
			return;
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Kate:UpdateService");
		wakeLock.setReferenceCounted(true);
	}

	/**
	 * Checks isHeld first because releasing a lock that is not held throws; any other failure is
	 * reported.
	 */
	private void safeReleaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			try {
				wakeLock.release();
			} catch (Throwable e) {
				e.printStackTrace();
				Helper.reportError(e);
			}
		}
	}

	private void handleStart(final Intent intent) {
		createWakeLock();
		// Acquired only when not already held, so the reference count stays at one and the single
		// release in updateData frees it; the 5-minute timeout frees it if the refresh hangs.
		if (!wakeLock.isHeld())
			wakeLock.acquire(5 * 60 * 1000L);

		widget_refresh = isWidgetRefresh(intent);
		// The network work runs off the main thread, where onStartCommand is called.
		new Thread() {
			@Override
			public void run() {
				updateData(widget_refresh);
			}
		}.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean isWidgetRefresh(Intent intent) {
		if (intent == null) return false;
		return "widget_refresh".equals(intent.getAction());
	}

	private ArrayList<List<WallSubscriptions.WallSubscription>> split(ArrayList<WallSubscriptions.WallSubscription> l) {
		ArrayList<List<WallSubscriptions.WallSubscription>> wall_subscriptions_parts = new ArrayList<>(1);
		// Example: 60 subscriptions give the chunks [0,25), [25,50) and [50,60); an empty list
		// gives no chunks and so no wall requests.
		for (int i = 0; i < l.size(); i += 25) {
			// subList returns views of l, so l must not be structurally changed while the chunks
			// are in use.
			wall_subscriptions_parts.add(l.subList(i, Math.min(l.size(), i + 25)));
		}
		return wall_subscriptions_parts;
	}

	private void saveStartTime() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long now = System.currentTimeMillis();
		prefs.edit().putLong("uss", now).apply();
	}

	private void updateData(boolean widgetRefresh) {
		Log.i("Kate.UpdateService","Update starting");
		// Outside the try, so this path does not clear the flag owned by the running refresh. That
		// refresh also stops the service and releases the wake lock when it ends.
		synchronized (UpdateService.class) {
			if (update_running) {
				Log.i("Kate.UpdateService", "Update is already running");
				return;
			}
			update_running = true;
		}
		try {
			Session session = KApplication.session;
			// Returning here still runs the finally block, so every early exit stops the service
			// and releases the wake lock.
			if (session == null) {
				Log.i("Kate.UpdateService","No session, service can't update");
				return;
			}
			this.session = session;
			account_id = Long.parseLong(session.getMid());
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// A widget refresh skips both the autoupdate check and the Wi-Fi-only check.
			if (!widgetRefresh && !prefs.getBoolean(getString(R.string.key_autoupdate), false))
				return;
			Log.i("Kate.UpdateService","Update running");
			if (!widgetRefresh && prefs.getBoolean(getString(R.string.key_wifi), false)) {
				if (!Helper.isWifi()) {
					Log.i("Kate.UpdateService", "not wifi, update canceled");
					return;
				}
			}
			// Saved only after the checks pass, so runIfRequired measures from the last refresh
			// that got this far.
			saveStartTime();

			boolean news = prefs.getBoolean("key_notify_news", true);
			boolean messages = prefs.getBoolean("key_notify_messages", true);
			boolean replies = prefs.getBoolean("key_notify_replies", true);

			// A widget refresh fetches messages only; a regular refresh fetches messages only when
			// that preference is on.
			if (!widgetRefresh && news)
				updateNews();
			if (messages || widgetRefresh)
				updateMessages();
			if (!widgetRefresh && replies)
				updateReplies();
			if (!widgetRefresh)
				updateWalls();
		} catch (Throwable e) {
			Helper.reportError(e);
			e.printStackTrace();
		} finally {
			synchronized (UpdateService.class) {
				update_running = false;
			}
			stopSelf();
			safeReleaseWakeLock();
		}
	}

	private void updateMessages() {
		Log.i("Kate.UpdateService","Update Messages running");
		session.searchMessages("*", null, 0, 3, null, null, callback_messages, null);
	}

	private void updateNews() {
		Log.i("Kate.UpdateService","Update News running");
		long lastDate = KApplication.db.getLastNewsDate(account_id);
		session.getNews(lastDate + 1, NewsFragment.count, null, null, null, "post,photo,photo_tag,note", null, callback, null);
		NewsFragment.reportNewsApi("UpdateService");
	}

	private void updateReplies() {
		session.getCounters(callback_replies, null);
	}

	private void updateWalls() {
		WallSubscriptions wss = WallSubscriptions.getInstance();
		ArrayList<WallSubscriptions.WallSubscription> subs=wss.getList();
		ArrayList<List<WallSubscriptions.WallSubscription>> subs_list=split(subs);
		// One getWalls request per chunk; ids and filters follow the chunk's order, so result
		// index i matches subs_part.get(i).
		for (final List<WallSubscriptions.WallSubscription> subs_part : subs_list){
			ArrayList<Long> ids = new ArrayList<>();
			final ArrayList<String> filters = new ArrayList<>();

			for (WallSubscriptions.WallSubscription s : subs_part) {
				ids.add(s.owner_id);
				// Type 1 asks for the suggests filter; other types put null at the same index so
				// the two lists stay aligned.
				filters.add(s.type == 1 ? "suggests" : null);
			}

			Callback callbackParts_walls=new Callback(null) {
				@Override
				public void ready(Object o) {
					ArrayList<ArrayList> posts = (ArrayList<ArrayList>) o;
					for (int i = 0; i < posts.size(); i++) {
						if (posts.get(i) == null)
							continue;
						WallSubscriptions.WallSubscription ws = subs_part.get(i);
						WallMessage m = UpdateService.this.getNewPost(posts.get(i), ws.last_post);
						if (m != null) {
							WallNotification.display(UpdateService.this, m, ws.owner_id, ws.type);
							// Moving last_post to this post's date and saving at once means later
							// refreshes notify only about newer posts.
							ws.last_post = m.date;
							WallSubscriptions.getInstance().save();
						}
					}
				}
			};

			session.getWalls(ids, filters, callbackParts_walls, null);
		}
	}
}
