/*
 * Shows upload progress in a ProgressDialog: each update is posted to the handler's thread, and
 * byte counts are divided by 1000 so they fit the dialog's int range.
 */
package com.zaltatro.app;

import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;

import com.zaltatro.utils.UploadProgressListener;

public class UploadProgressDisplayer implements UploadProgressListener{
	private final ProgressDialog pd;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds this object, so that
	 * thread must have a looper.
	 */
	private final Handler handler = new Handler();
	public UploadProgressDisplayer(ProgressDialog pd){
		this.pd=pd;
	}
	
	public void setTotalAmount(final long max){
		handler.post(new Runnable(){
			public void run(){
				pd.setMax((int)(max/1000));
			}
		});
	}
	
	public void publishProgress(final long currentValue){
		Log.i("Kate.UploadProgressDisp","currentValue="+currentValue);
		handler.post(new Runnable(){
			public void run(){
				pd.setProgress((int)(currentValue/1000));
			}
		});
	}
}
