/*
 * Plays audio as an Android service built around one static Player, a static working queue
 * (audios) with its unshuffled source (primary_audios), and the static current episode. Intents
 * from onStartCommand and the notification buttons, plus the media session's play and skip calls,
 * go through handleStart, which applies the background-play limit and then calls play, pause,
 * resume, playNext or playPrevious. Player events come back through playerCallback, which forwards
 * them to the weakly held listeners in callbacks and, on completion, moves on to repeat or the
 * next track. Pausing stores the episode ids and position in default preferences and usually
 * schedules a delayed stop; restoreState reads them back. onCreate must run before the instance
 * methods, because it builds the player, media session and audio-focus helper they use.
 */
package com.zaltatro.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zaltatro.app.api.Audio;
import com.zaltatro.app.audio_cache.AudioCache;
import com.zaltatro.app.music.AudioFocusHelper;
import com.zaltatro.app.music.AudioFocusHelperInterface;
import com.zaltatro.app.music.MusicFocusable;
import com.zaltatro.utils.AudioAdCounter;
import com.zaltatro.utils.AudioBroadcast;
import com.zaltatro.utils.BackgroundMusicCounter;
import com.zaltatro.utils.LastFmHelper;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.VkStatsReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class PlaybackService extends Service {
	/**
	 * Set only below API 21 in onCreate; onDestroy stops listening and clears it only when it is
	 * non-null.
	 */
	public TestPhoneStateListener phoneListener;
	
	/**
	 * Current track, shared by every static helper. getNext, getPrevious and playNext(Audio) match
	 * it to queue entries by aid and owner_id, while changeShuffleState uses equals.
	 */
	public static Audio episode;
	/**
	 * Working queue that playback walks; it may be shuffled, or have tracks inserted or removed,
	 * while primary_audios keeps the list as passed to setAudios.
	 */
	public static ArrayList<Audio> audios;
	public static ArrayList<Audio> primary_audios;
	/**
	 * changeShuffleState reads this to choose between shuffling and restoring, so callers set it
	 * first; setAudios and the hide_notification action reset it to false.
	 */
	public static boolean is_shuffle;
	
	public NotificationCompat.Builder notification_builder;
	
    public NoisyAudioStreamReceiver myNoisyAudioStreamReceiver;
    
    public MediaSessionCompat mediaSession;
    
    /**
     * Set by pauseForCall so that pause skips the delayed stop; it is cleared only when a call
     * goes idle while the player is in state 1.
     */
    public boolean pause_if_call = false;
    
    /**
     * Position to seek to once the next track is prepared. saveState and restorePosition write it,
     * play resets it to 0, and onPrepared applies it and then zeroes it.
     */
    public static int position = 0;
    
    /**
     * Weak handle to the running service for static callers such as pauseStatic; set in onCreate
     * and nulled in onDestroy.
     */
    public static WeakReference<PlaybackService> service;
    
    public AudioFocusHelperInterface mAudioFocusHelper = null;
    public enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
                          // ("ducking")
        Focused           // we have full audio focus
    }
    /**
     * Starts without focus. tryToGetAudioFocus and musicFocusable move it to Focused, and
     * giveUpAudioFocus moves it back only when abandonFocus returns true.
     */
    public AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
	
	/**
	 * Listeners are held weakly, so registering one does not keep it alive. Every dispatch loop
	 * skips cleared references, and addCallback and removeCallback prune them first.
	 */
	public static final ArrayList<WeakReference<Player.PlayerCallback>> callbacks = new ArrayList<WeakReference<Player.PlayerCallback>>();
	/**
	 * Receives events from the player built in onCreate and forwards each one to callbacks, adding
	 * the service's own work around it.
	 */
	public final Player.PlayerCallback playerCallback = new Player.PlayerCallback() {
		public void onError() {
			try {
				// Drops the foreground state and the notification, forwards the error, forgets any
				// pending seek and releases audio focus.
				cancelNotification();
				for (WeakReference<Player.PlayerCallback> c : callbacks) {
					if (c.get() != null) c.get().onError();
				}
				position = 0;
				giveUpAudioFocus();
			} catch (Throwable ex) { ex.printStackTrace(); Helper.reportError(ex); }
		}

		public void onPrepared() {
			try {
			    // While ad_playing is true, the prepared event is ignored completely: no volume
			    // reset, seek, forwarding or music counting.
			    if (!ad_playing) {
					Log.i("Kate.PlaybackService", "onPrepared:position="+position);
					player.setVolume(1.0f, 1.0f);
					// A nonzero position, for example 42000 restored by restorePosition, is
					// applied once and then cleared, so the following track starts from the
					// beginning.
					if (position != 0) {
						Log.i("Kate.PlaybackService", "seeking");
						player.seek(position);
						position=0;
					}
					for (WeakReference<Player.PlayerCallback> c : callbacks) {
						if (c.get() != null) c.get().onPrepared();
					}
					if (!episode.isPodcast()) BackgroundMusicCounter.musicStart();
			    }
			} catch (Throwable ex) { ex.printStackTrace(); Helper.reportError(ex); }
		}

		public void onCompletion() {
			try {
				for (WeakReference<Player.PlayerCallback> c : callbacks) {
					if (c.get() != null) c.get().onCompletion();
				}
				// A finished track is reported with the episode's full duration, whereas skips and
				// delayed stops report the current player position.
				trackAudioPlay(episode.duration);
				LastFmHelper.sendBroadcastComplete(episode);
				// For music, if the background limit is reached while no activity is visible,
				// playback ends here after the toast instead of advancing.
				if (episode == null || !episode.isPodcast()) {
					if (BackgroundMusicCounter.isLimit() && ActivityCounter.getVisibleCount() == 0) {
						BackgroundMusicCounter.toast();
						return;
					}
				}
				// Repeat mode 1 replays the same track. Any other value goes to playNext, which
				// itself wraps to the first track when the mode is 2.
				int repeat = PlayerActivity.getRepeat(KApplication.current.getApplicationContext());
				if (1 == repeat) repeat();
				else playNext();
			} catch (Throwable ex) { ex.printStackTrace(); Helper.reportError(ex); }
		}

		public void onNextEpisode() {}

		public void onStateChanged() {
			notifyStateChanged();
		}

		public void onStartBuffering() {
			for (WeakReference<Player.PlayerCallback> c : callbacks) {
				if (c.get() != null) c.get().onStartBuffering();
			}
		}
	};

	public static Player player;
	
	public PlaybackService() {
	}
	
	/**
	 * Prunes cleared references before adding, so dead entries do not pile up; the same callback
	 * added twice is held twice.
	 */
	public static void addCallback(Player.PlayerCallback callback) {
		removeEmptyReferences();
		callbacks.add(new WeakReference<Player.PlayerCallback>(callback));
	}
	
	public static boolean exoEnabled() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return sp.getBoolean("exo", true);
	}
	
	public static PlaybackService instance;
	
	/**
	 * Lazily constructs and caches an instance on the first call.
	 */
	public static PlaybackService getInstance() {
		if (instance == null) instance = new PlaybackService();
		return instance;
	}
	
	/**
	 * Removes only the first entry whose referent is the same object. Returning right after the
	 * remove avoids continuing the for-each loop over a list that has just changed.
	 */
	public static void removeCallback(Player.PlayerCallback callback) {
		removeEmptyReferences();
		for (WeakReference<Player.PlayerCallback> c : callbacks) {
			if (c.get() != null && c.get() == callback) {
				callbacks.remove(c);
				return;
			}
		}
	}
	
	/**
	 * The index advances only when nothing is removed, because a removal shifts the next entry
	 * into slot i; for example, [dead, dead, live] removes twice at i=0 and then keeps the live
	 * entry.
	 */
	public static void removeEmptyReferences() {
		for (int i=0; i < callbacks.size(); ) {
			if (callbacks.get(i).get() == null) {
				callbacks.remove(i);
			} else i++;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Listens for the broadcast Android sends when audio output is about to become noisy; an
	 * IllegalArgumentException is reported rather than thrown.
	 */
	public final void registerMyNoisyAudioStreamReceiver() {
		try {
			
			IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			registerReceiver(myNoisyAudioStreamReceiver, intentFilter);
	       	Log.i("Kate.PlaybackService", "register myNoisyAudioStreamReceiver");
		} catch (IllegalArgumentException ex) { ex.printStackTrace(); Helper.reportError(ex); }
	}
	
	/**
	 * Android throws IllegalArgumentException when the receiver is not registered; here it is
	 * reported and swallowed.
	 */
	public final void unregisterMyNoisyAudioStreamReceiver() {
		try {
			unregisterReceiver(myNoisyAudioStreamReceiver);
        	Log.i("Kate.PlaybackService", "unregister myNoisyAudioStreamReceiver");
		} catch (IllegalArgumentException ex) { ex.printStackTrace(); Helper.reportError(ex); }
	}
	
	/**
	 * Channels exist only on API 26 and up, so below that nothing is created; recreating the
	 * channel with the same id on each call is allowed.
	 */
	public final void RegisterNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = 
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence name = getString(R.string.title_audio_player);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel("playback_channel_id", name, importance);
	        notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}
	
	@SuppressLint("NewApi")
	public final void displayNotification(boolean foreground) {
		try {
			// open the PlayerActivity whenever the notification is
			// clicked
			Intent i = new Intent(this, PlayerActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("com.audioanywhere.from_notification", true);
			
			// build the PendingIntent for the notification
			final Intent serviceIntent = new Intent(this,
					PlaybackService.class);
			// States 0, 3 and 5 count as playing, so the center button sends pause; otherwise it
			// sends resume when an episode is set, or play when nothing is loaded.
			boolean playing = player != null && (player.state == 0 || player.state == 3 || player.state == 5);
			if (playing) {
				serviceIntent.setAction("pause");
			} else if (episode != null) {
				serviceIntent.setAction("resume");
			} else {
				serviceIntent.setAction("play");
			}
			// All four service PendingIntents share request code 1. They stay distinct because
			// their intents carry different actions, and the action takes part in intent matching.
			PendingIntent playbackAction = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
			Intent prevIntent = new Intent(this, PlaybackService.class);
			prevIntent.setAction("previous");
			PendingIntent prevPending = PendingIntent.getService(this, 1, prevIntent, PendingIntent.FLAG_IMMUTABLE);
			Intent nextIntent = new Intent(this, PlaybackService.class);
			nextIntent.setAction("next");
			PendingIntent nextPending = PendingIntent.getService(this, 1, nextIntent, PendingIntent.FLAG_IMMUTABLE);
			Intent closeIntent = new Intent(this, PlaybackService.class);
			closeIntent.setAction("hide_notification");
			PendingIntent closePending = PendingIntent.getService(this, 1, closeIntent, PendingIntent.FLAG_IMMUTABLE);

			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.audio_notifications_layout);
			if (episode != null) {
				contentView.setTextViewText(R.id.notif_audio_artist, episode.artist);
				contentView.setTextViewText(R.id.notif_audio_title, episode.title);
			}

			// Below API 21 only the play button image is set; the other buttons keep the images
			// from the layout.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				contentView.setImageViewResource(R.id.notif_audio_play_button, 
						playing ? R.drawable.player_pause_button2 : R.drawable.player_play_button2);
			} else {
				contentView.setImageViewResource(R.id.notif_audio_play_button, 
						playing ? R.drawable.player_pause_button2_v21 : R.drawable.player_play_button2_v21);
				contentView.setImageViewResource(R.id.notif_audio_previous_button, R.drawable.player_previous_button2_v21);
				contentView.setImageViewResource(R.id.notif_audio_next_button, R.drawable.player_next_button2_v21);
				contentView.setImageViewResource(R.id.close, R.drawable.close_notification_v21);
			}
			contentView.setOnClickPendingIntent(R.id.notif_audio_previous_button, prevPending);
			contentView.setOnClickPendingIntent(R.id.notif_audio_play_button, playbackAction);
			contentView.setOnClickPendingIntent(R.id.notif_audio_next_button, nextPending);
			contentView.setOnClickPendingIntent(R.id.close, closePending);

			// One builder is reused across calls and dropped in onDestroy, so settings applied
			// here persist on that object between rebuilds.
			if (notification_builder == null) {
				notification_builder = new NotificationCompat.Builder(this, "playback_channel_id");
			}
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                notification_builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            }
			notification_builder.setSmallIcon(R.drawable.notification_play_icon)
					.setCustomContentView(contentView);
			notification_builder.setContentIntent(PendingIntent.getActivity(this, 1, i, PendingIntent.FLAG_MUTABLE));
			notification_builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			notification_builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
			Notification notification = notification_builder.build();
			
			// Marks the notification as ongoing, so it cannot be swiped away; the close button's
			// hide_notification action removes it.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			
			// The channel is registered before posting, because on API 26 and up a notification
			// posted to a channel that does not exist is not shown.
			RegisterNotificationChannel();
			if (foreground) {
				// Uses id 10, the same id as simpleDisplayNotification, so both paths update one
				// notification.
				startForeground(10, notification);
				Log.i("Kate.PlaybackService", "start foreground state");
			} else {
				simpleDisplayNotification(notification);
			}
		} catch (Throwable e) {
			Helper.reportError(e);
			e.printStackTrace();
		}
	}
	
	public final void stopForegroundWithNotification() {
		// Passing false keeps the notification visible after the service leaves the foreground,
		// which pause relies on.
		stopForeground(false);
	}
	
	public final void cancelNotification() {
		// Passing true also removes the notification; the error path and the hide_notification
		// action use this.
		stopForeground(true);
	}
	
	public final void simpleDisplayNotification(Notification notification) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(10, notification);
	}

	/**
	 * The flag is set before pause is called, so pause skips stopServiceDelayed and the service
	 * stays alive through the call.
	 */
	public final void pauseForCall() {
		// ignore the signal from PhoneStateListener unless the player
		// is playing
		if (player.state != 0) {
			return;
		}
		pause_if_call = true;
		pause();
	}

	/**
	 * Installed only below API 21. The idle branch does not resume playback; it only clears the
	 * flag once the player is in state 1.
	 */
	public class TestPhoneStateListener extends PhoneStateListener {

		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i("TestPhoneStateListener ", "IDLE");
				if (pause_if_call) {
						if (player.state == 1) {
							pause_if_call = false;
						}
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i("TestPhoneStateListener ", "OFFHOOK");
				pauseForCall();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.i("TestPhoneStateListener ", "RINGING");
				pauseForCall();
				break;
			}
		}
	}

	@Override
	public void onCreate() {
		LeakDetector.getInstance().monitorObject(this);

		Log.i("Kate.PlaybackService", "onCreate");
		super.onCreate();
		service = new WeakReference<PlaybackService>(this);
		// The player is static and shared. PlayerExo is chosen when useExo allows the API level
		// and the exo preference, which defaults to true, is on.
		player = useExo() && exoEnabled() ? new PlayerExo(playerCallback) : new Player(playerCallback);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			phoneListener = new TestPhoneStateListener();
			manager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		myNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
		registerMyNoisyAudioStreamReceiver();
		// The session starts inactive; tryToGetAudioFocus activates it and giveUpAudioFocus
		// deactivates it.
		mediaSession = new MediaSessionCompat(this, "Kate.PlaybackService");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(mediaSessionCallback);
        
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), musicFocusable);
	}

	@Override
	public void onDestroy() {
		Log.i("Kate.PlaybackService", "onDestroy");
		// A pending delayed stop is cancelled first, so it does not run after teardown.
		mDelayedStopHandler.removeCallbacks(delayedStopRunnable);
		player.destroy();
		if (phoneListener != null) {
			TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			manager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			phoneListener = null;
		}
		unregisterMyNoisyAudioStreamReceiver();
		notification_builder = null;
		unregisterMediaButtonEventReceiver();
		giveUpAudioFocus();
        mAudioFocusHelper = null;
        
        // The order matters: unregisterMediaButtonEventReceiver and giveUpAudioFocus both use
        // mediaSession, so it is released and nulled only after they have run.
        mediaSession.release();
        mediaSession = null;
        
        // Clearing the weak handle turns pauseStatic into a no-op after destruction.
        service = null;
        
		super.onDestroy();
	}
	
	public static void pauseStatic() {
		if (service != null && service.get() != null)
			service.get().pause();
	}

	public class NoisyAudioStreamReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent
					.getAction())) {
				Log.i("Kate.PlaybackService", "ACTION_AUDIO_BECOMING_NOISY");
				// Pauses only from state 0, then tells the listeners explicitly.
				if (player.state == 0) {
					pause();
                    notifyStateChanged();
				}
			}
		}
	}

	/**
	 * Returns the first queue entry that has a playable uri, from its url or the cache, and skips
	 * entries that have neither; returns null for a null or empty queue.
	 */
	public Audio getFirst() {
		if (audios == null || audios.isEmpty()) return null;
		
		for (int i=0; i < audios.size(); ++i) {
			if (TextUtils.isEmpty(getAudioUri(audios.get(i)))) continue;
			return audios.get(i);
		}
		return null;
	}
	
	/**
	 * Finds the current episode by aid and owner_id, then returns the next entry with a playable
	 * uri. For example, in [A, B without uri, C] with A current, it skips B and returns C; with C
	 * current, it returns null and does not wrap.
	 */
	public Audio getNext() {
		if (audios == null || episode == null || audios.isEmpty()) return null;
		
		for (int i=0; i < audios.size(); ++i) {
			if (audios.get(i).aid == episode.aid && audios.get(i).owner_id == episode.owner_id) {
				i++;
				if (i >= audios.size()) return null;
				while (TextUtils.isEmpty(getAudioUri(audios.get(i)))) {
					i++;
					if (i >= audios.size()) return null;
				}
				return audios.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Scans from the end, so when the current track appears twice, its last occurrence is matched.
	 * It then walks back to the nearest playable entry and returns null at the start of the queue.
	 */
	public Audio getPrevious() {
		if (audios == null || episode == null) return null;
		
		for (int i=audios.size()-1; i >= 0; --i) {
			if (audios.get(i).aid == episode.aid && audios.get(i).owner_id == episode.owner_id) {
				--i;
				while (i >= 0) {
					if (!TextUtils.isEmpty(getAudioUri(audios.get(i)))) {
						return audios.get(i);
					}
					i--;
				}
				return null;
			}
		}
		return null;
	}
	
	public final void setPauseStateRemoteControlClient() {
        // The position is left unknown, and the speed is 1.
        mediaSession.setPlaybackState(
                stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }
	
	public final void unregisterMediaButtonEventReceiver() {
        mediaSession.setActive(false);
    }
	
	/**
	 * Runs whether or not focus was held; the session is deactivated in either case.
	 */
	public void giveUpAudioFocus() {
		try {
	        if (mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus())
	            mAudioFocus = AudioFocus.NoFocusNoDuck;
	        unregisterMediaButtonEventReceiver();
		} catch (Throwable ex) { ex.printStackTrace(); Helper.reportError(ex); }
    }
	
	/**
	 * saveState runs after player.pause, so the position it stores comes from the paused player
	 * and is also copied into position for the next prepare.
	 */
	public final void pause() {
		try {
			player.pause();
			BackgroundMusicCounter.musicStop();
			LastFmHelper.sendBroadcastPause(episode);
			// leave the foreground state but keep the notification
			stopForegroundWithNotification();
			// keep the service running while paused because of a call
			if (!pause_if_call) {
				stopServiceDelayed();
			}

			saveState();
			if (episode != null)
				displayNotification(false);
			setPauseStateRemoteControlClient();
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex, "state="+player.state);
		}
	}

	/**
	 * Stores the episode ids and a position, doing nothing when no episode is set. The position is
	 * read only in states 0 and 1; any other state, or an IllegalStateException, stores 0.
	 */
	public final void saveState() {
		if (episode == null)
			return;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putLong("audio_owner_id", episode.owner_id);
		ed.putLong("audio_id", episode.aid);

		// This local shadows the static field, which is why the static value is written explicitly
		// through the class name below.
		int position = 0;
		try {
			if (player.state == 0 || player.state == 1) {
				position = player.getCurrentPosition();
			}
		} catch (IllegalStateException ex) { Helper.reportError(ex); ex.printStackTrace(); }
		Log.i("Kate.PlaybackService", "saving position="+position);
		ed.putInt("position", position);
		PlaybackService.position = position;
		ed.apply();
	}

	/**
	 * Does nothing when an episode is already loaded or when no track id was saved (aid 0).
	 * Otherwise it loads the track from the database and then the saved position.
	 */
	public static void restoreState(Context context) {
		if (episode != null)
			return;

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		long owner_id = sp.getLong("audio_owner_id", 0);
		long aid = sp.getLong("audio_id", 0);
		if (aid == 0)
			return;
		episode = KApplication.db.fetchAudio(aid, owner_id);
		restorePosition(context);
	}
	
	public static void restorePosition(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		PlaybackService.position = sp.getInt("position", 0);
		Log.i("Kate.PlaybackService", "restorePosition:position="+PlaybackService.position);
	}
	
	/**
	 * Besides notifying the listeners, it calls KateWidgetAudio.updateAll.
	 */
	public final void notifyStateChanged() {
		for (WeakReference<Player.PlayerCallback> c : callbacks) {
			if (c.get() != null) c.get().onStateChanged();
		}
        KateWidgetAudio.updateAll(this);
	}

	/**
	 * A cached copy from AudioCache takes precedence over the url. The result is null when neither
	 * exists; callers check it with TextUtils.isEmpty, which also treats an empty url as
	 * unplayable.
	 */
	public final String getAudioUri(Audio _episode) {
		if (_episode == null) return null;
		String path = null;
		if (_episode.url != null)
			path = _episode.url;
		
		String f = AudioCache.tryFromCache(_episode);
		if (f != null) path = f;
		
		return path;
	}

	/**
	 * Returns silently when mediaSession is null (before onCreate or after onDestroy) or when the
	 * track has no uri. It does not assign episode; the callers shown set it beforehand. It resets
	 * position so the track starts at 0 and records playback_start for trackAudioPlay, then goes
	 * foreground, claims audio focus and publishes the metadata.
	 */
	public final void play(Audio _episode) {
		if (mediaSession == null) return;
		
		String uri = getAudioUri(_episode);
		if (TextUtils.isEmpty(uri)) return;
		
		position = 0;
		playback_start = System.currentTimeMillis();
		player.play(uri);
		LastFmHelper.sendBroadcastStart(_episode);
		saveState();
		displayNotification(true);
		AudioBroadcast.broadcastInThread(_episode);

		tryToGetAudioFocus();

		updateRemoteControlClientData();
	}
	
	/**
	 * Applies the same background-limit check as onCompletion, then replays through player.repeat
	 * without reloading the uri or resetting playback_start.
	 */
	public final void repeat() {
		if (episode == null) return;
		if (!episode.isPodcast()) {
			if (BackgroundMusicCounter.isLimit() && ActivityCounter.getVisibleCount() == 0) {
				BackgroundMusicCounter.toast();
				return;
			}
		}
		if (!episode.isPodcast()) BackgroundMusicCounter.musicStart();
		player.repeat();
		LastFmHelper.sendBroadcastStart(episode);
		displayNotification(true);
		AudioBroadcast.broadcastInThread(episode);

		tryToGetAudioFocus();

		updateRemoteControlClientData();
	}

	/**
	 * With no episode, this start request ends through stopSelf(startId). State 1 resumes in
	 * place. States 2 and 4 reload the uri on the player directly rather than through this.play,
	 * so a position saved by saveState is still applied in onPrepared. Other states only refresh
	 * the notification, focus and session state.
	 */
	public final void resume(int startId) {
		if (episode == null) {
			stopSelf(startId);
			return;
		}
		AudioBroadcast.broadcastInThread(episode);
		if (player.state == 1) {
			player.resume();
			LastFmHelper.sendBroadcastResume(episode);
		}
		if (!episode.isPodcast()) BackgroundMusicCounter.musicStart();
		if (player.state == 4 || player.state == 2) {
			player.play(getAudioUri(episode));
		}
		displayNotification(true);
		tryToGetAudioFocus();
		setPlayStateRemoteControlClient();
	}
	
	/**
	 * Bound to the looper of the thread that constructs the service, so delayedStopRunnable runs
	 * on that thread.
	 */
	public final Handler mDelayedStopHandler = new Handler();
	/**
	 * Replaces any pending stop with one 240000 ms (four minutes) away; handleStart and onDestroy
	 * cancel it.
	 */
	public void stopServiceDelayed() {
		mDelayedStopHandler.removeCallbacks(delayedStopRunnable);
		mDelayedStopHandler.postDelayed(delayedStopRunnable, 240000);
	}
	
	public final Runnable delayedStopRunnable = new Runnable() {
        @Override
		public void run() {
        	Log.i("Kate.PlaybackService", "message received");
        	// If the player is in state 0 or 3 by then, the stop is skipped and the service keeps
        	// running. Otherwise the partial play is reported with the current position before
        	// stopping.
        	if (player.state != 0 && player.state != 3) {
        		trackAudioPlay(null);
				stopSelf();
        	}
        }
    };
	
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		handleStart(intent, startId);
		// With START_NOT_STICKY, the system does not recreate the service after a kill unless a
		// new intent arrives.
		return START_NOT_STICKY;
	}
	
	/**
	 * While this is true, the play, next and previous actions return early and onPrepared skips
	 * its work.
	 */
	public static boolean ad_playing = false;
	
	public final void initAd() {
	}
	
	/**
	 * Any pending delayed stop is cancelled first, because a new command means the service is in
	 * use again. Actions are tested with separate ifs, but each compares against a different
	 * string, so at most one branch runs per intent.
	 */
	public final void handleStart(Intent intent, int startId) {
		try {
        	Log.i("Kate.PlaybackService", "handleStart");
        	
        	boolean is_podcast = false;
        	
        	mDelayedStopHandler.removeCallbacks(delayedStopRunnable);
			if (intent != null) {
				if (intent.getAction() != null) {
					String action = intent.getAction();
					// is_podcast exempts podcasts from the background music limit in every branch
					// below.
					if (episode != null && episode.isPodcast()) is_podcast = true;
					if (action.equals("play")) {
						if (ad_playing) return;
						if (!is_podcast) {
							if (BackgroundMusicCounter.isLimit() && ActivityCounter.getVisibleCount() == 0) {
								BackgroundMusicCounter.toast();
								return;
							}
						}
						// For music whose aid is non-negative, or when no episode is set, on API
						// 21 and up, initAd is called when AudioAdCounter says an ad is due.
						// Otherwise the current episode plays, or playNext picks one when none is
						// set.
						if ((episode == null || episode.aid >= 0) && !is_podcast && AudioAdCounter.shouldPlayAd() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							initAd();
						} else {
							if (episode != null) {
								play(episode);
							} else {
								playNext();
							}
						}
					}
					if (action.equals("pause"))
						pause();
					if (action.equals("next")) {
						// The service goes foreground before the ad and limit checks can return,
						// so every next request does this on API 26 and up.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							displayNotification(true);
						}
						if (ad_playing) return;
						BackgroundMusicCounter.musicStop();
						if (!is_podcast) {
							if (BackgroundMusicCounter.isLimit() && ActivityCounter.getVisibleCount() == 0) {
								BackgroundMusicCounter.toast();
								// When the limit blocks skipping, a player in state 0 is paused
								// and this start request is stopped.
								if (player.state == 0) pause();
								stopSelf(startId);
								return;
							}
						}
						// The track being left is reported with its current position before the
						// switch.
						trackAudioPlay(null);
						// playNext returns false at once in state 3. When it returns false, the
						// service stops only if the player is in neither state 0 nor state 3.
						if (!playNext())
							if (player.state != 0 && player.state != 3)
								stopSelf(startId);
					}
					if (action.equals("previous")) {
						// Started as a foreground service too, so it goes to the foreground first.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							displayNotification(true);
						}
						if (ad_playing) return;
						BackgroundMusicCounter.musicStop();
						if (!is_podcast) {
							if (BackgroundMusicCounter.isLimit() && ActivityCounter.getVisibleCount() == 0) {
								BackgroundMusicCounter.toast();
								if (player.state == 0) pause();
								// Unlike next, a blocked previous pauses but does not call
								// stopSelf.
								return;
							}
						}
						trackAudioPlay(null);
						playPrevious();
					}
					if (action.equals("resume")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						displayNotification(true);
					}
						if (!is_podcast) {
							if (BackgroundMusicCounter.isLimit() && ActivityCounter.getVisibleCount() == 0) {
								BackgroundMusicCounter.toast();
								stopSelf(startId);
								return;
							}
						}
						resume(startId);
					}
					// Tears everything down: notification, focus, playback, music counter and
					// shuffle flag. As in pause, saveState runs after player.pause, so the stored
					// position comes from the paused player before the service stops.
					if (action.equals("hide_notification")) {
	    	    		cancelNotification();
	    	    		giveUpAudioFocus();
	    	    		player.pause();
	    	    		BackgroundMusicCounter.musicStop();
	    	    		LastFmHelper.sendBroadcastPause(episode);
	    	    		saveState();
	    	    		stopSelf();
	    	    		is_shuffle=false;
	    	    	}
				}
			}
		} catch (Throwable ex) { ex.printStackTrace(); Helper.reportError(ex); }
	}

	/**
	 * Does nothing at the start of the queue. Otherwise listeners get onNextEpisode before play,
	 * the same signal sent when moving forward.
	 */
	public final void playPrevious() {
		Audio ep = getPrevious();
		if (ep == null)
			return;
		episode = ep;
		for (WeakReference<Player.PlayerCallback> c : callbacks) {
			if (c.get() != null) c.get().onNextEpisode();
		}
		play(episode);
	}

	/**
	 * Returns false without any change in state 3. With no following track, repeat mode 2 wraps to
	 * getFirst. If there is still none, a player in neither state 0 nor 3 leaves the foreground
	 * and the delayed stop is scheduled. Returns true once a track has been chosen and passed to
	 * play.
	 */
	public final boolean playNext() {
		if (player.state == 3)
			return false;
		Audio ep = getNext();
		if (ep == null) if (2 == PlayerActivity.getRepeat(this)) ep = getFirst();
		if (ep == null) {
			if (player.state != 0 && player.state != 3) {
				stopForegroundWithNotification();
				stopServiceDelayed();
			}
			return false;
		}
		episode = ep;
		for (WeakReference<Player.PlayerCallback> c : callbacks) {
			if (c.get() != null) c.get().onNextEpisode();
		}
		play(episode);

		return true;
	}
	
	/**
	 * Keeps the given list by reference as primary_audios and plays from a copy, so queue edits
	 * and shuffles here leave it unchanged; also resets shuffle.
	 */
	static public void setAudios(ArrayList list) {
		primary_audios = list;
		audios = new ArrayList(primary_audios);
		is_shuffle = false;
	}
	
	/**
	 * When is_shuffle is true, it shuffles audios in place and moves the current episode to the
	 * front, so getNext continues through the new order after it. When false, it refills audios
	 * from primary_audios, which drops tracks added by playNext(Audio) and restores tracks removed
	 * by deleteFromQueue.
	 */
	static public void changeShuffleState() {
		if (audios != null) {
			if (is_shuffle) {
				Collections.shuffle(audios);
				if (episode != null) if (audios.contains(episode)) {
					audios.remove(episode);
					audios.add(0, episode);
				}
			}
			else {
				audios.clear();
				audios.addAll(primary_audios);
			}
		}
	}
	
	static public void playNext(Audio a) {
		if (audios == null || episode == null) return;
		// Goes into the working queue right after the current episode, found the way getNext
		// finds it (aid and owner_id), so getNext returns it next; primary_audios is untouched,
		// as in deleteFromQueue.
		int pos = audios.size();
		for (int i = 0; i < audios.size(); ++i) {
			if (audios.get(i).aid == episode.aid && audios.get(i).owner_id == episode.owner_id) {
				pos = i + 1;
				break;
			}
		}
		// If the current episode is not in the queue, pos stays at size and the track is appended
		// at the end.
		audios.add(pos, a);
		for (WeakReference<Player.PlayerCallback> c : callbacks) {
			if (c.get() != null) c.get().onStateChanged();
		}
	}

	/**
	 * Removes the first element equal to a by equals, not by the aid and owner_id match used
	 * elsewhere, then notifies listeners.
	 */
	static public void deleteFromQueue(Audio a) {
		if (audios == null || episode == null || audios.isEmpty()) return;
		audios.remove(a);
		for (WeakReference<Player.PlayerCallback> c : callbacks) {
			if (c.get() != null) c.get().onStateChanged();
		}
	}

	public final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
	/**
	 * Advertises the same six transport actions in both the playing and paused states built from
	 * it.
	 */
	public final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
			.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE
					| PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
					| PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY_PAUSE);

	/**
	 * Marks the session as playing, then publishes title and artist only when an episode is set.
	 */
	public final void updateRemoteControlClientData() {
        setPlayStateRemoteControlClient();
        if (episode != null) {
        	MediaMetadataCompat metaData = metadataBuilder
        		    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, episode.title)
        		    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, episode.artist)
        		    .build();
        	mediaSession.setMetadata(metaData);
        }
    }
	
	public final void setPlayStateRemoteControlClient() {
        mediaSession.setPlaybackState(
                stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }
	
	/**
	 * Reacts to focus changes from AudioFocusHelper; regaining focus restores full volume unless
	 * the player is in state 2 or 4.
	 */
	public final MusicFocusable musicFocusable = new MusicFocusable() {

		@Override
		public void onGainedAudioFocus() {
			mAudioFocus = AudioFocus.Focused;
            if (player.state != 2 && player.state != 4)
            	player.setVolume(1.0f, 1.0f);
		}

		@Override
		public void onLostAudioFocus(boolean canDuck, boolean shouldDuck) {
			// In state 0, a duckable loss drops the volume to 0.1 when the helper asks for
			// ducking, and any other loss pauses. onGainedAudioFocus later restores 1.0 but does
			// not undo a pause.
			mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
            if (player.state == 0) {
                if (shouldDuck && canDuck)
                        // we're permitted to play, but only at a lower
                        // volume
                        player.setVolume(0.1f, 0.1f);
                else {
                	PlaybackService.this.pause();
                }
            }
		}
		
	};
	
	/**
	 * Requests focus only when not already Focused; the session is activated even if the request
	 * fails or the helper is null.
	 */
	public void tryToGetAudioFocus() {
		try {
	        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
	                && mAudioFocusHelper.requestFocus())
	            mAudioFocus = AudioFocus.Focused;
	        registerMediaButtonEventReceiver();
		} catch (Throwable ex) { ex.printStackTrace(); Helper.reportError(ex); }
    }
	
	/**
	 * Play and the skips go through handleStart with a bare action intent and startId 0, so they
	 * get the same ad, limit and podcast checks as the notification buttons; pause and stop both
	 * just pause.
	 */
	public final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPause() {
        	PlaybackService.this.pause();
        }

        @Override
        public void onPlay() {
        	PlaybackService.this.handleStart(new Intent("play"), 0);
        }

        @Override
        public void onSkipToNext() {
        	PlaybackService.this.handleStart(new Intent("next"), 0);
        }

        @Override
        public void onSkipToPrevious() {
        	PlaybackService.this.handleStart(new Intent("previous"), 0);
        }

        @Override
        public void onStop() {
        	PlaybackService.this.pause();
        }
    };
    
    public final void registerMediaButtonEventReceiver() {
    	mediaSession.setActive(true);
    }
    
    /**
     * Set by play in milliseconds; trackAudioPlay divides it by 1000 for start_time.
     */
    public static long playback_start = 0;
    /**
     * Numeric origin of the current play, mapped to labels by getSourceForAudio and
     * getSourceForAd.
     */
    public static int source = 0;
    
    /**
     * A null duration means the current player position is used, as for skips and delayed stops.
     * The audio id is owner_id and aid joined by an underscore, so owner 5 and aid 12 give "5_12".
     * The uuid field is the raw System.nanoTime value, not a UUID.
     */
    public static void trackAudioPlay(Long duration) {
    	try {
	    	if (episode == null || player == null) return;

	        if (duration == null) {
	        	duration = Long.valueOf(player.getCurrentPosition());
	        }
	        
	    	String format = "{\"e\":\"audio_play\",\"audio_id\":\"%s\",\"source\":\"%s\",\"uuid\":%s,\"duration\":%d,\"start_time\":%d}";
			String audio_id = episode.owner_id+"_"+episode.aid;
			String source = PlaybackService.getSourceForAudio();
			long uuid = System.nanoTime();
			long start_time = playback_start / 1000;
			VkStatsReporter.report(String.format(format, audio_id, source, uuid, duration, start_time));
    	} catch(Throwable ex) { ex.printStackTrace(); Helper.reportError(ex); }
	}
    
    /**
     * Codes not listed, including 0, 4 and 5, fall back to "audios_user"; 10 and 11 share
     * "status".
     */
    public static String getSourceForAudio() {
    	switch (source) {
    	case 1 : return "wall_user";
    	case 2 : return "wall_group";
    	case 3 : return "news";
    	case 7 : return "search";
    	case 10:
    	case 11: return "status";
    	case 6 : return "audios_group";
    	case 8 : return "comments";
    	case 9:  return "messages";
    	}
    	return "audios_user";
    }
    
    /**
     * Uses a label set separate from getSourceForAudio. For example, 10 maps to "user_status" here
     * but to "status" there, and 8 falls to "other" here.
     */
    public static String getSourceForAd() {
    	switch (source) {
    	case 1: return "user_wall";
		case 2: return "group_wall";
		case 3: return "feed";
    	case 4: return "user_list";
    	case 5: return "my";
    	case 6: return "group_list";
    	case 7: return "global_search";
    	case 9: return "im";
    	case 10: return "user_status";
    	case 11: return "group_status";
    	case 13: return "recs";
    	}
    	return "other";
    }
    
	/**
	 * Reports only the event and the section label; the current episode is not included.
	 */
	public final void trackAudioAd(String event) {
		String format = "{\"e\":\"audio_ad\",\"event\":\"%s\",\"section\":\"%s\"}";
		String section = PlaybackService.getSourceForAd();
		VkStatsReporter.report(String.format(format, event, section));
	}
    
    // ExoPlayer is used on API 21 and below and on API 23 to 36
    public static boolean useExo() {
    	// For example, API 22 gives false (above 21 and below 23), and so does 37; APIs 21 and 30
    	// give true.
    	return Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 36 || Build.VERSION.SDK_INT <= 21;
    }
}
