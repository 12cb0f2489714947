/*
 * Registers the push token with the server, as an IntentService, for each session without push
 * registration. startWithWakeLock holds a partial wake lock while the work runs. onHandleIntent
 * first needs a token and requests one if there is none, then registers sessions and marks their
 * accounts. A failure schedules a retry through AlarmManager using Push's growing interval, and a
 * successful run resets that interval.
 */
package com.zaltatro.app.push;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.api.KException;
import com.zaltatro.app.session.Session;

public class PushService extends IntentService {
    public static PowerManager.WakeLock wakeLock;

    public PushService() {
        super("Kate.PushService");
    }

    /**
     * Request code 0 and the same target give a matching PendingIntent each time, which lets
     * cancelRetry cancel the alarm that scheduleRetry set.
     */
    public static PendingIntent createIntent(Context context){
        Intent intent = new Intent(context, PushService.class);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public static void ensureWakeLockCreated(Context context){
        if(wakeLock == null){
            PowerManager pm = (PowerManager)context.getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Kate:PushService");
        }
    }

    public static void scheduleRetry(Context context) {
        PendingIntent pIntent = createIntent(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long interval = Push.getRetryInterval();
        // ELAPSED_REALTIME alarms do not wake the device, so a retry may wait until it is awake.
        // The current interval is used first and then grown for the next failure.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + interval, pIntent);
        Push.increaseRetryInterval();
    }

    public static void cancelRetry(Context context){
        PendingIntent pIntent = createIntent(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
    }

    public static void startService(Context context){
        try {
            // Any pending retry alarm is cancelled because this start does the same work.
            cancelRetry(context);
            context.startService(new Intent(context, PushService.class));
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        }
    }

    public static void startWithWakeLock(Context context){
        ensureWakeLockCreated(context);
        // The lock times out after five minutes (300000 ms), so it cannot stay held indefinitely.
        wakeLock.acquire(5*60*1000);
        startService(context);
    }


    @Override
    public void onHandleIntent(Intent intent) {
        try{
            try {
                if (Push.token == null) {
                    // The token arrives asynchronously, and handleRegistrationSuccess starts this
                    // service again when push is enabled.
                    Push.requestToken(this);
                    return;
                }
                try {
                    for (Session s : KApplication.getSessionsWithoutPush()) {
                            String result = s.api.registerDevice(Push.token, Build.MODEL, Build.VERSION.RELEASE, null, "{\"msg\":\"on\",\"chat\":\"on\",\"friend\":\"on\",\"reply\":\"on\",\"comment\":\"on\",\"mention\":\"on\",\"like\":\"off\"}", Helper.installation_id());
                            // A result other than "1" is reported with a synthetic stack frame,
                            // and the account is then marked as registered.
                            if(!"1".equals(result)){
                                Exception e = new Exception();
                                e.setStackTrace(new StackTraceElement[]{new StackTraceElement("FakeClass", "registerDeviceError", "FakeClass.java", 1)});
                                Helper.reportError(e, result, true);
                            }
                        s.getAccount().push_registered = true;
                        s.getAccount().is_fcm = true;
                        s.getAccount().push_register_date = System.currentTimeMillis();
                        // Accounts are saved after each session, so earlier registrations persist
                        // if a later session throws.
                        KApplication.accountManager.saveAccounts();
                    }
                    Push.resetRetryInterval();
                } catch (Throwable t) {
                    t.printStackTrace();
                    if(!Helper.isNoiseException(t)) {
                        // KException codes 5, 3610 and 39 are not reported. Every caught failure
                        // still schedules a retry and stops the remaining sessions from being
                        // registered.
                        if(!(t instanceof KException && (((KException)t).error_code==5 || ((KException)t).error_code==3610 || ((KException)t).error_code==39)))
                            Helper.reportError(t);
                    }
                    PushService.scheduleRetry(this);
                }
            }catch (Throwable t){
                t.printStackTrace();
                if(!Helper.isNoiseException(t))
                    Helper.reportError(t);
            }
            finally {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }finally {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
