/*
 * Reimplements Player on a Media3 ExoPlayer that renders only audio and detects only MP3 and Ogg
 * content, keeping the same state codes and callback notifications. play() builds a source:
 * absolute local paths are used directly, and others go through a shared on-disk LRU cache. It
 * then calls prepare and at once runs onPrepared itself, because ExoPlayer does not call
 * MediaPlayer listeners. Playback end and errors arrive through Player.Listener methods and map to
 * onCompletion and the error state. The extractor factory and cache are static and shared by all
 * instances.
 */
package com.zaltatro.app;

import android.app.Application;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.mp3.Mp3Extractor;
import androidx.media3.extractor.ogg.OggExtractor;

import com.zaltatro.utils.BackgroundMusicCounter;
import com.zaltatro.utils.ProxyManager;

import java.io.File;

import org.npr.android.news.StreamProxy;

@UnstableApi
public class PlayerExo extends Player implements androidx.media3.common.Player.Listener {
	/**
	 * Built in the constructor and released in destroy.
	 */
	public final ExoPlayer sep;

	@SuppressWarnings("SuspiciousNameCombination")
	public PlayerExo(final PlayerCallback callback){
		callbacks.add(callback);
		final Application app=KApplication.current;

		// audio-only renderers
		final RenderersFactory renderersFactory=(eventHandler, videoRendererEventListener, audioRendererEventListener, textRendererOutput, metadataRendererOutput)->new Renderer[]{
				new MediaCodecAudioRenderer(KApplication.current, MediaCodecSelector.DEFAULT, eventHandler, audioRendererEventListener)
		};

		mp3ExtractorFactory=()->new Extractor[]{
				new Mp3Extractor(),
				new OggExtractor()
		};
		sep=new ExoPlayer.Builder(app, renderersFactory, new DefaultMediaSourceFactory(app, mp3ExtractorFactory)).build();
		sep.addListener(this);
	}

	@Override
	public void destroy(){
		// Stops only when playing and notifies the stopped state before releasing the engine and
		// the relay.
		if(state==0)
			sep.stop();
		state=4;
		for(PlayerCallback callback: callbacks){
			callback.onStateChanged();
		}

		sep.release();
		if(proxy!=null)
			proxy.stop();
		callbacks.clear();

		Log.i("Kate.PlayerExo", "Player destroyed");
	}

	//get buffer %
	@Override
	public int getBufferPercents(){
		// Asks ExoPlayer directly, so the inherited bufferPercents field is not used here.
		return sep.getBufferedPercentage();
	}

	@Override
	public synchronized int getCurrentPosition(){
		if(state!=0 && state!=1)
			return 0;
		// The cast applies before the division; milliseconds are truncated to whole seconds.
		final int pos=(int)sep.getCurrentPosition()/1000;
		return pos;
	}

	@Override
	public synchronized int getDuration(){
		if(state!=0 && state!=1)
			return 0;
		final int pos=(int)sep.getDuration()/1000;
		return pos;
	}

	@Override
	public void onPlaybackStateChanged(int playbackState){
		Log.e("Kate.PlayerExo", "onPlaybackStateChanged "+playbackState);
		// Only the ended state is acted on; it reuses the inherited onCompletion with a null
		// player.
		if(playbackState==ExoPlayer.STATE_ENDED){
			onCompletion(null);
		}
	}

	@Override
	public void onPlayerError(PlaybackException e){
		Log.e("Kate.PlayerExo", "onError--->   what:"+e);
		state=2;
		for(PlayerCallback callback: callbacks){
			callback.onStateChanged();
		}
		for(final PlayerCallback callback: callbacks)
			callback.onError();
	}

	@Override
	public void onPrepared(final MediaPlayer player){
		if(PlaybackService.episode!=null && PlaybackService.episode.isPodcast() || !BackgroundMusicCounter.isLimit() || ActivityCounter.getVisibleCount()!=0){
			state=0;
			for(PlayerCallback callback: callbacks){
				callback.onStateChanged();
			}
			Log.d("Kate.PlayerExo", "onPrepared called");
			Log.v("Kate.PlayerExo", "Duration:  ===>"+sep.getDuration());
			for(PlayerCallback callback: callbacks){
				callback.onPrepared();
			}
			sep.play();
		}else
			BackgroundMusicCounter.toast();
	}

	@Override
	public synchronized void pause(){
		if(state==2)
			return;
		if(sep==null)
			return;
		sep.pause();
		state=1;
		for(PlayerCallback callback: callbacks){
			callback.onStateChanged();
		}
	}

	@Override
	public synchronized void play(String path){
		if(TextUtils.isEmpty(path))
			return;

		Log.i("Kate.PlayerExo", "before replace path: "+path);
		try{
			Log.i("Kate.PlayerExo", "after replace path: "+path);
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
			if(ProxyManager.getEnabled() && path.startsWith("http")){
				proxy=new StreamProxy();
				proxy.init();
				proxy.start();
				path=String.format("http://127.0.0.1:%d/%s", proxy.getPort(), path);
			}

			current=path;
			state=3;
			for(PlayerCallback callback: callbacks){
				callback.onStateChanged();
			}
			// Stops the engine before a new item replaces the old one.
			sep.stop();
			for(PlayerCallback callback: callbacks){
				callback.onStartBuffering();
			}
			final MediaItem mediaItem=MediaItem.fromUri(path);
			// Paths starting with "/" are local files and skip the cache; the rest, proxied ones
			// included, are read through it.
			if(path.startsWith("/"))
				sep.setMediaItem(mediaItem);
			else{
				if(simpleCache==null){
					// Created once and shared, since a SimpleCache folder may be held by only one
					// instance. Capped at 1024*1024*12 = 12,582,912 bytes, evicting least recently
					// used data.
					simpleCache=new SimpleCache(new File(KApplication.current.getCacheDir(), "exo"), new LeastRecentlyUsedCacheEvictor(1024*1024*12));
				}
				final CacheDataSource.Factory dataSourceFactory=new CacheDataSource.Factory()
						.setCache(simpleCache)
						.setUpstreamDataSourceFactory(new DefaultHttpDataSource.Factory())
						.setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
				final ProgressiveMediaSource.Factory factory=new ProgressiveMediaSource.Factory(dataSourceFactory, mp3ExtractorFactory);
				final ProgressiveMediaSource wav=factory.createMediaSource(mediaItem);
				sep.setMediaSource(wav);
			}
			sep.prepare();
			// State becomes playing before any media has loaded.
			onPrepared(null);
		}catch(final Exception ex){
			ex.printStackTrace();
			Helper.reportError(ex, path);
			// The failure is reported to callbacks, and the engine keeps its last setup.
			state=2;
			for(PlayerCallback callback: callbacks){
				callback.onStateChanged();
			}
			for(final PlayerCallback callback: callbacks)
				callback.onError();
		}
	}

	@Override
	public void repeat(){
		// Restarts from the beginning by seeking to 0 instead of resuming.
		sep.seekTo(0);
		state=0;
		for(final PlayerCallback callback: callbacks){
			callback.onStateChanged();
		}
	}

	@Override
	public void resume(){
		sep.play();
		state=0;
		for(final PlayerCallback callback: callbacks){
			callback.onStateChanged();
		}
	}

	@Override
	public synchronized void seek(final int seconds){
		Log.i("Kate.PlayerExo", "seeking to "+seconds);
		// Seconds become milliseconds; unlike the base, state is not set to 5 and stays as before.
		sep.seekTo(seconds*1000);
	}

	@Override
	public void setVoiceSpeed(final float speed){
		this.speed=speed;
		// ExoPlayer accepts parameters in any state, so the speed is applied at once.
		setVoiceSpeedInternal();
	}

	@Override
	public void setVoiceSpeedInternal(){
		// The speed-only constructor keeps pitch at its normal value.
		sep.setPlaybackParameters(new PlaybackParameters(speed));
	}

	@Override
	public void setVolume(final float leftVolume, final float rightVolume){
		try{
			// ExoPlayer has a single volume, so only the left value is used.
			sep.setVolume(leftVolume);
		}catch(final Exception e){
			e.printStackTrace();
			Helper.reportError(e, "state="+state);
		}
	}

	/**
	 * Set by each constructor; play uses it for the cached progressive source.
	 */
	public static ExtractorsFactory mp3ExtractorFactory;
	/**
	 * Created lazily by the first network play and shared by all instances.
	 */
	public static SimpleCache simpleCache;
}
