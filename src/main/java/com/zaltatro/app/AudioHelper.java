package com.zaltatro.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zaltatro.app.photoupload.PhotoChooser;

public abstract class AudioHelper {
	/**
	 * Opens the system picker for an audio file to upload. The result comes back with request
	 * code 1, which AudioFragment handles as ATTACH_MUSIC.
	 */
	public static void requestAudio(Activity activity, Fragment fragment) {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("audio/*");
			PhotoChooser.startActivity(activity, fragment, Intent.createChooser(intent, activity.getString(R.string.select_audio)), 1);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}
}
