/*
 * Adapts upload progress reports to an Android ProgressBar: setTotalAmount sets the bar's maximum
 * and publishProgress its current position, logging each value, and every instance is registered
 * with LeakDetector when built.
 */
package com.zaltatro.app.photoupload;

import android.util.Log;
import android.widget.ProgressBar;

import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.UploadProgressListener;

public class UploadProgressDisplayerToProgressBar implements UploadProgressListener {

	public final ProgressBar progressBar;
	public UploadProgressDisplayerToProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
		LeakDetector.getInstance().monitorObject(this);
	}

	public void publishProgress(long currentValue) {
		Log.i("Kate.UploadProgressDiTP", "currentValue=" + currentValue);
		progressBar.setProgress((int) currentValue);
	}

	public void setTotalAmount(long max) {
		Log.i("Kate.UploadProgressDiTP", "max=" + max);
		progressBar.setMax((int) max);
	}

}
