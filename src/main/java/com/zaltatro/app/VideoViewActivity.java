package com.zaltatro.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.ProxyManager;

import org.npr.android.news.StreamProxy;

public class VideoViewActivity extends Activity {
	public StreamProxy proxy;
	
	/**
	 * Defaults to fullscreen when the preference was never set.
	 */
	public static boolean isVideoInternalFullscreen() {
		SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return defaultSettings.getBoolean("video_internal_fullscreen", true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LeakDetector.getInstance().monitorObject(this);
		if (!PhotoViewerActrivity.isMeizu()) { // fullscreen is never used on Meizu devices
			if (isVideoInternalFullscreen()) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		ForceLocale.changeLocale(this);
		setContentView(R.layout.videoview);
		String url = getIntent().getStringExtra("video_url");

		VideoView videoview = (VideoView) findViewById(R.id.surface_view);
		if (ProxyManager.getEnabled() && url.startsWith("http")) {
			proxy = new StreamProxy();
			proxy.init();
			proxy.start();
			url = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), url);
		}
		videoview.setVideoPath(url);
		MediaController mediaController = new MediaController(this) {
			@Override
			public void show(int timeout) {
				try {
					super.show(timeout);
				} catch (Throwable err) {
					err.printStackTrace();
					Helper.reportError(err);
				}
			}
		};
		if (Build.VERSION.SDK_INT >= 28) {
			// finish on back key pressed while the media controller has focus
			mediaController.addOnUnhandledKeyEventListener((v, event) -> {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					finish();
					return true;
				}
				// Other unhandled keys are left to the default fallback handling.
				return false;
			});
		}
		videoview.setMediaController(mediaController);

		videoview.start();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the decrement in onStop, so each visible instance counts once.
		ActivityCounter.increment();
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityCounter.decrement();
		// The proxy is stopped here when the activity is finishing, otherwise in onDestroy, so it
		// keeps serving when the activity is merely stopped.
		if (isFinishing() && proxy != null) {
			proxy.stop();
			proxy = null;
		}
	}

	@Override
	public void onDestroy() {
		if (proxy != null) {
			proxy.stop();
			proxy = null;
		}
		super.onDestroy();
	}
}
