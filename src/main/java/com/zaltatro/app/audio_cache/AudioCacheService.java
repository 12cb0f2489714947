/*
 * Downloads queued audio tracks into cache files on one background thread, which stops the service
 * once the database has no job left. downloadAllFiles takes jobs from getNextJob one at a time,
 * marks each in the database and hands it to downloadFile, which resumes partial files with an
 * HTTP Range request and retries after exceptions. The current job and its progress live in public
 * static fields, and weakly held Callbacks are told of changes from the download thread.
 */
package com.zaltatro.app.audio_cache;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.notifications.AudioCacheNotification;
import com.zaltatro.utils.ProxyManager;
import com.zaltatro.utils.UserAgent;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioCacheService extends Service{
	/**
	 * Set before the download thread starts and cleared in its finally block, so a start request
	 * during a running download does not start a second thread.
	 */
	private static boolean is_working=false;
	 // Copied on write: screens add and remove on the UI thread while the download thread fires.
	 public static CopyOnWriteArrayList<WeakReference<Callback>> callbacks = new CopyOnWriteArrayList<>();
	 
	    public static interface Callback{
	        public void onProgressChanged();
	        public void onListChanged();
	    }
	 
		/**
		 * Written by the download thread: currentProgress is the byte count on disk, currentLength
		 * the expected full size; both are reset to 0 for each job.
		 */
		public static int currentProgress, currentLength;
	    /**
	     * Once this becomes null, downloadFile's copy loop ends and its final status write is
	     * skipped.
	     */
	    public static Long currentDownloadId = null;

	    public static void addCallback(Callback callback){
	        callbacks.add(new WeakReference<>(callback));
	    }
	    
	    /**
	     * Stops after the first match.
	     */
	    public static void removeCallback(Callback callback){
	        for (WeakReference<Callback> ref : callbacks){
	            if (ref.get() != null){
	                if (ref.get() == callback){
	                    callbacks.remove(ref);
	                    break;
	                }
	            }
	        }
	    }
	    /**
	     * Created on the thread that constructs the service, so posted toasts run there and not on
	     * the download thread.
	     */
	    Handler handler = new Handler();

	/**
	 * Each job gets status 1 before downloading, and getNextJob asks for status 1 first, so a job
	 * cut off mid-way is taken again on the next run.
	 */
	private void downloadAllFiles(){
		while(true){
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				showToast(R.string.no_sd);
				return;
			}
			final Audio next = getNextJob();
			if(next==null){
				break;
			}
			currentDownloadId=next.aid;
			currentProgress = 0;
			currentLength = 0;
			KApplication.db.setAudioInCacheStatus(currentDownloadId,next.owner_id, 1);
			fireListChanged();
			downloadFile(next.owner_id,next.aid,next.artist,next.title);
			if(next.lyrics_id!=null && next.lyrics_id>0) LyricsCache.downloadLyricsText(next.aid,next.owner_id);
			fireListChanged();
		}
	}
	
	private void downloadFile(long owner_id,long aid,String artist,String title){
		int num_retries=3;
		// An exception on the third attempt marks the job with status 3; an HTTP error or 416
		// reply returns without retrying.
		for(int attempt = 1; attempt <= num_retries; attempt++) {
			RandomAccessFile fos=null;
			InputStream io = null;
			try {
				AudioCacheNotification.display(this,currentDownloadId,owner_id);
				String from=KApplication.session.api.getAudioById(owner_id+"_"+aid,null,null).get(0).url;
				File to=AudioCache.getCacheFile(owner_id,currentDownloadId,artist,title);
				if(!to.exists()) to.createNewFile();
				fos=new RandomAccessFile(to, "rw");
				// With 500000 bytes already on disk the request asks for bytes=500000-, and an
				// empty file asks from 0.
				HttpURLConnection conn = ProxyManager.getConnection(new URL(from));
				// resume from the already downloaded part of the file
				conn.setRequestProperty("Range", "bytes="+fos.length()+"-");
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				UserAgent.set( conn);
				conn.connect();
				int response_code=conn.getResponseCode();
				// 416: requested range starts at the end, file is already complete
				if(response_code==416){
					KApplication.db.setAudioInCacheStatus(currentDownloadId,owner_id, 2);
					return;
				}
				if(response_code/100 != 2){
					showResponseCode("HTTP error: "+response_code);
					// Failed, or getNextJob would hand the started job back at once.
					if(currentDownloadId!=null) KApplication.db.setAudioInCacheStatus(currentDownloadId,owner_id, 3);
					return;
				}
				// A 200 reply carries the whole file, so the bytes already on disk are discarded.
				if(response_code==200)
					fos.setLength(0);
				// For a 206 reply with 3000000 bytes left and 500000 on disk this gives 3500000;
				// after a 200 reply the file was emptied, so it is the content length alone.
				currentLength = conn.getContentLength()+(int)fos.length();
				// Writing starts at the current end, so a resumed download appends after the kept
				// bytes.
				fos.seek(fos.length());
				io = conn.getInputStream();
				byte data[] = new byte[8192];
				int cnt;
				while (currentDownloadId!=null && (cnt = io.read(data)) != -1) {
					fos.write(data, 0, cnt);
					currentProgress = (int) fos.length();
					fireProgressChanged();
				}
				if(currentDownloadId!=null) KApplication.db.setAudioInCacheStatus(currentDownloadId,owner_id, 2);
				return;
			} catch (final Throwable ex) {
				ex.printStackTrace();
				if(attempt == num_retries){
					if(currentDownloadId!=null) KApplication.db.setAudioInCacheStatus(currentDownloadId,owner_id, 3);
				} else {
					// exponential backoff before the next attempt
					long sleep_time=(long)(1000*Math.pow(2,attempt-1));
					try {
						Thread.sleep(sleep_time);
					} catch (InterruptedException e) {
						// Gives up the job, leaving the status that downloadAllFiles set.
						Thread.currentThread().interrupt();
						return;
					}
				}
			} finally {
				Helper.closeStream(fos);
				Helper.closeStream(io);
			}
		}
	}
	
	private void fireProgressChanged(){
        for (WeakReference<Callback> ref : callbacks){
            if (ref.get() != null)
                ref.get().onProgressChanged();
        }
    }

	private void fireListChanged(){
        for (WeakReference<Callback> ref : callbacks){
            if (ref.get() != null)
                ref.get().onListChanged();
        }
    }

	private Audio getNextJob(){
		Audio result=KApplication.db.getFirstAudioCacheJob(1);
		if(result==null){
			result=KApplication.db.getFirstAudioCacheJob(0);
		}
		return result;
	}

	private void handleStart(Intent intent,int startId){
		if(is_working){
			return;
		}
		is_working=true;
		startDownload();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		handleStart(intent,startId);
	}

	@Override
	public int onStartCommand(final Intent intent,int flags, final int startId) {
		handleStart(intent,startId);
		return Service.START_STICKY;
	}
	
	private void showToast(final int res_id){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), res_id, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void showResponseCode(final String text){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void startDownload(){
		Thread thread=new Thread(){
			public void run() {
				try {
					downloadAllFiles();
				} finally {
					// Runs even when downloadAllFiles throws, so the notification is cancelled,
					// the service stops and is_working is reset for the next start.
					AudioCacheNotification.cancel(AudioCacheService.this);
					stopSelf();
					is_working=false;
				}
	}};
	thread.start();
	}
}
