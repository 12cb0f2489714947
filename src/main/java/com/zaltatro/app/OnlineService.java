/*
 * An IntentService that a repeating AlarmManager alarm starts in order to call
 * KApplication.online.setOnline. schedule replaces any earlier alarm, and cancel removes it; both
 * build the same PendingIntent through createIntent, so the one they cancel matches the one
 * scheduled. When the service runs after online tracking has stopped, it cancels its own alarm
 * instead of marking the user online.
 */
package com.zaltatro.app;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class OnlineService  extends IntentService{
	
	public OnlineService(){
		super("Kate.OnlineService");
	}//OnlineService

	@Override
	public void onHandleIntent(Intent intent) {
		try{
			if(!KApplication.online.started){
				OnlineService.cancel(KApplication.current);
				return;
			}
			KApplication.online.setOnline();
		}catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}//onHandleIntent
	
	
	
	public static void schedule(Context context){
		try{
			 PendingIntent pendingIntent = createIntent(context);
	         AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	         alarmManager.cancel(pendingIntent);
	         // 3660000 ms / 10 = 366000 ms, which is 6.1 minutes; the first run is one interval
	         // from now.
	         long interval = 3660000l/10; //about 6 minutes
	         long initTime = SystemClock.elapsedRealtime() + interval;
	         // ELAPSED_REALTIME counts time since boot and does not wake a sleeping device, so
	         // runs can be late while the device sleeps.
	         alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, initTime, interval, pendingIntent);
		}catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}//schedule
	
	public static void cancel(Context context){
		PendingIntent pendingIntent = createIntent(context);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}//cancel
	
	public static PendingIntent createIntent(Context context) {
		 Intent intent = new Intent(context, OnlineService.class);
		 int flag = PendingIntent.FLAG_IMMUTABLE;
		 // The same target class and request code 0 produce an equal PendingIntent on every call,
		 // which is what lets cancel find the scheduled alarm.
		 PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, flag);
		 return pendingIntent;
	}//createIntent
	
}//OnlineService
