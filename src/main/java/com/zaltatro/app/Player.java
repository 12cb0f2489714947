/*
 * Wraps an Android MediaPlayer as a small playback state machine and reports its changes to a list
 * of PlayerCallback listeners. play() resets the engine, sets the source and calls prepareAsync.
 * An http source can first be relayed through a local StreamProxy. The MediaPlayer then calls
 * onPrepared, onBufferingUpdate, onSeekComplete, onCompletion or onError on this object, and these
 * update the integer state and notify callbacks. For voice playback a proximity wake lock is taken
 * while playing and released on pause, completion, error and destroy.
 */
package com.zaltatro.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.zaltatro.utils.BackgroundMusicCounter;
import com.zaltatro.utils.ProxyManager;

import java.util.LinkedList;

import org.npr.android.news.StreamProxy;

public class Player implements MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener{
	/**
	 * Only the callback constructor creates this; the no-argument constructor leaves it null, and
	 * PlayerExo uses that constructor and drives its own engine.
	 */
	public MediaPlayer mp;
	// 0 playing, 1 paused, 2 error, 3 buffering, 4 stopped, 5 seeking
	public int state=4;
	/**
	 * Notified in insertion order. destroy clears it, so later events reach no listener.
	 */
	public final LinkedList<PlayerCallback> callbacks=new LinkedList<PlayerCallback>();
	/**
	 * The path last given to setDataSource, after any proxy rewrite; play compares against it to
	 * detect a repeated request.
	 */
	public String current;
	public int bufferPercents=0;
	/**
	 * Stored even before preparation; onPrepared applies any value other than 1.
	 */
	public float speed=1f;
	/**
	 * Replaced on each new play, stopping the previous relay first, and stopped in destroy.
	 */
	public StreamProxy proxy;

	public Player(){

	}

	/**
	 * Routes all MediaPlayer events to this object's handlers. KApplication.current must already
	 * be set, because it is the context for the wake mode.
	 */
	public Player(final PlayerCallback callback){
		callbacks.add(callback);
		mp=new MediaPlayer();
		mp.setOnErrorListener(this);
		mp.setOnBufferingUpdateListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnPreparedListener(this);
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnInfoListener(this);
		mp.setOnSeekCompleteListener(this);
		mp.setWakeMode(KApplication.current, PowerManager.PARTIAL_WAKE_LOCK);
	}

	/**
	 * Gates the proximity wake lock in initWakeIfRequired; set it before playback starts.
	 */
	public boolean isVoice=false;

	public static abstract class PlayerCallback{
		public abstract void onStateChanged();
		public abstract void onNextEpisode();
		public abstract void onStartBuffering();
		public abstract void onPrepared();
		public abstract void onCompletion();
		public abstract void onError();
	}

	/**
	 * Stops only when playing and notifies the stopped state before releasing the engine. After
	 * this mp is released, so the object must not be played again.
	 */
	public void destroy(){
		if(state==0)
			mp.stop();
		state=4;
		for(PlayerCallback callback: callbacks){
			callback.onStateChanged();
		}

		mp.release();
		callbacks.clear();
		if(proxy!=null)
			proxy.stop();

		releaseProximityWake();
		proximityWakeLock=null;

		Log.i("Kate.Player", "Player destroyed");
	}

	//get buffer %
	public int getBufferPercents(){
		return bufferPercents;
	}

	public PowerManager.WakeLock proximityWakeLock;
	/**
	 * Creates the lock lazily and only once. The lock is not reference counted, so one release
	 * frees it however often it was acquired. On failure the field stays null and acquiring does
	 * nothing.
	 */
	public final void initWakeIfRequired(){
		if(isVoice && proximityWakeLock==null && AttachmentsHelper.voiceOverSpeakerphoneEnabled() && (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP))
			try{
				final PowerManager powerManager=(PowerManager)KApplication.current.getSystemService(Context.POWER_SERVICE);
				proximityWakeLock=powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "kate:MessThrFra");
				proximityWakeLock.setReferenceCounted(false);
			}catch(final Throwable e){
				e.printStackTrace();
				Helper.reportError(e);
			}
	}

	public final void acquireProximityWake(){
		initWakeIfRequired();
		try{
			final PowerManager.WakeLock l=proximityWakeLock;
			if(l!=null)
				l.acquire(20*60*1000L);
		}catch(final Throwable t){
			t.printStackTrace();
			Helper.reportError(t);
		}
	}

	public final void releaseProximityWake(){
		// Skips release when the lock was never acquired or has already timed out.
		if(proximityWakeLock!=null && proximityWakeLock.isHeld()){
			proximityWakeLock.release();
		}
	}

	@Override
	public void onBufferingUpdate(final MediaPlayer player, final int percent) {
		bufferPercents=percent;
	}

	@Override
	public void onCompletion(final MediaPlayer player) {
		Log.d("Kate.Player", "onCompletion called");
		// State is set to stopped before onCompletion runs, so listeners reacting to completion
		// already see state 4.
		state=4;
		for(PlayerCallback callback: callbacks){
			callback.onStateChanged();
		}
		for(PlayerCallback callback: callbacks){
			callback.onCompletion();
		}
		releaseProximityWake();
	}

	@Override
	public boolean onError(final MediaPlayer player, final int what, final int extra) {
		Log.e("Kate.Player", "onError--->   what:" + what + "    extra:" + extra);
		state=2;
		for(PlayerCallback callback: callbacks){
			callback.onStateChanged();
		}
		// reset returns the engine to idle so a later play can call setDataSource. Returning true
		// marks the error handled, so MediaPlayer does not also call onCompletion.
		if(player!=null) player.reset();
		for(final PlayerCallback callback: callbacks)
			callback.onError();
		releaseProximityWake();
		return true;
	}

	@Override
	public boolean onInfo(final MediaPlayer mp, final int what, final int extra){
		Log.i("Kate.Player", "onInfo what="+what+" extra="+extra);
		return false;
	}

	@Override
	public void onPrepared(final MediaPlayer player) {
		// && binds tighter than ||, so playback goes on for a podcast episode, below the
		// background limit, or with any visible activity. Otherwise state stays 3 and only a toast
		// is shown.
		if(PlaybackService.episode!=null && PlaybackService.episode.isPodcast() || !BackgroundMusicCounter.isLimit() || ActivityCounter.getVisibleCount()!=0){
			// Applied before start so playback begins at the chosen rate.
			if(speed!=1f)
				setVoiceSpeedInternal();
			acquireProximityWake();
			state=0;
			for(PlayerCallback callback: callbacks){
				callback.onStateChanged();
			}
			Log.d("Kate.Player", "onPrepared called");
			Log.v("Kate.Player", "Duration:  ===>"+mp.getDuration());
			for(PlayerCallback callback: callbacks){
				callback.onPrepared();
			}
			mp.start();
		}else
			BackgroundMusicCounter.toast();
	}

	@Override
	public void onSeekComplete(final MediaPlayer mp){
		Log.i("Kate.Player", "onSeekComplete");
		// Derives the state from the engine, so a seek made while paused returns to 1 rather than
		// 0.
		state=mp.isPlaying()?0:1;
		for(PlayerCallback callback: callbacks){
			callback.onStateChanged();
		}
	}

	public synchronized void pause(){
		// In the error state the engine has been reset, and pausing it there is not valid.
		if(state==2)
			return;
		if(mp==null)
			return;
		mp.pause();
		state=1;
		for(PlayerCallback callback: callbacks){
			callback.onStateChanged();
		}
		releaseProximityWake();
	}

	/**
	 * Milliseconds truncated to whole seconds, e.g. 61,999 ms gives 61; returns 0 outside playing
	 * or paused.
	 */
	public synchronized int getCurrentPosition(){
		if(state!=0 && state!=1)
			return 0;
		final int pos=mp.getCurrentPosition()/1000;
		return pos;
	}

	public synchronized int getDuration(){
		if(state!=0 && state!=1)
			return 0;
		final int pos=mp.getDuration()/1000;
		return pos;
	}

	/**
	 * A different path always restarts; e.g. the same path while playing or buffering returns
	 * without effect.
	 */
	public synchronized void play(String path){
		if(TextUtils.isEmpty(path))
			return;

		Log.i("Kate.Player", "before replace path: "+path);
		try{
			Log.i("Kate.Player", "after replace path: "+path);
			// The same path while paused resumes. The same path in any state except error or
			// stopped is ignored.
			// With the proxy on, current holds the stream's relayed address.
			final boolean same=path.equals(current) || proxy!=null && String.format("http://127.0.0.1:%d/%s", proxy.getPort(), path).equals(current);
			if(same && (state==1)){
				resume();
				return;
			}
			if((same && (state!=2)) && (state!=4)){
				return;
			}

			// disconnect stream proxy
			if(proxy!=null)
				proxy.stop();
			// The original address is appended after the loopback host and the proxy's port, so
			// the relay fetches it.
			if(ProxyManager.getEnabled() && path.startsWith("http")){
				proxy=new StreamProxy();
				proxy.init();
				proxy.start();
				path=String.format("http://127.0.0.1:%d/%s", proxy.getPort(), path);
			}

			current=path;
			// Local files need no download, so they report fully buffered.
			if(path.startsWith("http"))
				bufferPercents=0;
			else
				bufferPercents=100;
			state=3;
			for(PlayerCallback callback: callbacks){
				callback.onStateChanged();
			}
			// reset brings the engine to idle from any state, which setDataSource requires.
			mp.reset();
			mp.setDataSource(path);

			for(PlayerCallback callback: callbacks){
				callback.onStartBuffering();
			}
			// Returns at once; onPrepared or onError follows through the registered listeners.
			mp.prepareAsync();
		}catch(final Exception ex){
			ex.printStackTrace();
			Helper.reportError(ex, path);
			// Routing through onError sets state 2, resets the engine and notifies callbacks.
			onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * After completion, starting the MediaPlayer again plays from the beginning.
	 */
	public void repeat(){
		resume();
	}

	/**
	 * No state check; callers must have a prepared engine.
	 */
	public void resume(){
		mp.start();
		state=0;
		for(final PlayerCallback callback: callbacks){
			callback.onStateChanged();
		}
		acquireProximityWake();
	}

	public void setAudioStreamType(final int type){
		mp.setAudioStreamType(type);
	}

	/**
	 * Applied now only when playing or paused; otherwise onPrepared applies the stored value.
	 */
	public void setVoiceSpeed(final float speed){
		this.speed=speed;
		if(state!=0 && state!=1)
			return;
		setVoiceSpeedInternal();
	}

	public void setVoiceSpeedInternal(){
		// PlaybackParams need API 23, so earlier versions keep normal speed.
		if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.M)
			return;
		try{
			final PlaybackParams params=mp.getPlaybackParams();
			params.setSpeed(speed);
			mp.setPlaybackParams(params);
		}catch(final Throwable t){
			t.printStackTrace();
			Helper.reportError(t);
		}
	}

	/**
	 * Seconds become milliseconds, e.g. 90 becomes 90,000. State stays 5 until onSeekComplete sets
	 * 0 or 1.
	 */
	public synchronized void seek(final int seconds){
		Log.i("Kate.Player", "seeking to "+seconds);
		mp.seekTo(seconds*1000);
		state=5;
		for(final PlayerCallback callback: callbacks){
			callback.onStateChanged();
		}
	}

	public void setVolume(final float leftVolume, final float rightVolume){
		try{
			mp.setVolume(leftVolume, rightVolume);
		}catch(final Exception e){
			e.printStackTrace();
			Helper.reportError(e, "state="+state);
		}
	}
}
