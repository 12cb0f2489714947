/*
 * Background service that shows a notification for friends whose birthday is today. When started
 * it either loads the friends list from the server first, if this account was never refreshed, or
 * checks the birthdays already in the local database, in both cases on a new thread. A daily
 * repeating alarm set by scheduleForced starts it at 10:00. checkBirthdays returns early if today
 * was already checked and otherwise stores today's day of year through BirthdayHelper; account_id
 * is set in handleStart before either thread or the callback reads it.
 */
package com.zaltatro.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zaltatro.app.api.User;
import com.zaltatro.app.notifications.BirthdayNotification;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class BirthdayService extends Service {
    public long account_id;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MessagesFragment.reported=true;
        handleStart(intent);


        // Not sticky: the system does not restart the service after killing it.
        return Service.START_NOT_STICKY;
    }

    public final void handleStart(Intent intent) {
        try{
            Log.i("Kate.BirthdayService", "birthday time");

            // Without a session or with notifications off there is nothing to check, so the
            // service stops itself.
            if( KApplication.session==null || !BirthdayHelper.isBirthdayNotificationEnabled(this) ){
                Log.i("Kate.BirthdayService", "No session, service can't update");
                stopSelf();
                return;
            }

            // A non-numeric session id throws here and is caught below, which also stops the
            // service.
            account_id= Long.parseLong(KApplication.session.getMid());

            long last_refresh=BirthdayHelper.getLastRefresh(this, account_id);

            // A stored time of 0 means this account's friends were never fetched; updateData
            // fetches them and its callback then runs checkBirthdays.
            if( last_refresh==0 ){
                Thread thread=new Thread(){
                    @Override
                    public void run() {                    
                        updateData();
                    }
                };
                thread.start();
                return;
            } else{
                // Both branches return past the final stopSelf; this thread stops the service
                // itself when done, even after an error.
                Thread thread=new Thread(()->{
                    try{
                        checkBirthdays(account_id);
                    } catch(Throwable e){
                        e.printStackTrace();
                        Helper.reportError(e);
                    } finally {
                        stopSelf();
                    }
                });
                thread.start();
                return;
            }

        } catch(Throwable e){
            e.printStackTrace();
            Helper.reportError(e);
        }
        stopSelf();
    }

    /**
     * Request code 0 and the same explicit intent yield an equal PendingIntent each time, so
     * cancel and scheduleForced match the alarm set earlier.
     */
    public static PendingIntent createIntent(Context context) {
        Intent intent=new Intent(context, BirthdayService.class);
        PendingIntent pendingIntent= PendingIntent.getService( context, 0, intent, PendingIntent.FLAG_IMMUTABLE );
        return pendingIntent;
    }

    public static void cancel(Context context){
        PendingIntent pendingIntent=createIntent(context);
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * Next 10:00:00 local time: today when called before 10 o'clock, otherwise tomorrow. Example:
     * at 09:30 it returns today 10:00, at 14:15 tomorrow 10:00. Milliseconds keep the current
     * value.
     */
    public static long getScheduleTime() {
        GregorianCalendar gregorianCalendar=new GregorianCalendar();
        if( gregorianCalendar.get(Calendar.HOUR_OF_DAY) >=10 )
            gregorianCalendar.add(Calendar.DAY_OF_YEAR, 1);

        gregorianCalendar.set(Calendar.HOUR_OF_DAY, 10);
        gregorianCalendar.set(Calendar.MINUTE, 0);
        gregorianCalendar.set(Calendar.SECOND, 0);

        return gregorianCalendar.getTimeInMillis();
    }

    public static void schedule(Context context) {
        if( BirthdayHelper.isBirthdayNotificationEnabled(context) )
            scheduleForced(context);
    }

    public static void scheduleForced(Context context) {

        try{
            PendingIntent pendingIntent=createIntent(context);

            AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Any alarm with this intent is removed before the new one is set.
            am.cancel(pendingIntent);

            long at=getScheduleTime();
            Log.i("Kate.BirthdayService", "at="+at);

            // RTC_WAKEUP fires at wall-clock time even while the device sleeps, then repeats
            // daily.
            am.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    at,
                    AlarmManager.INTERVAL_DAY,
                    pendingIntent
            );
        } catch(Throwable e){
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    public static void startService(Context context){
        Log.i("Kate.BirthdayService", "start service");
        try{
            Intent intent=new Intent(context, BirthdayService.class);
            context.startService(intent);
        } catch(Throwable e){
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * On error the birthdays already in the database are still checked. On success the refresh
     * time is stored first, the fetched friends are written for this account, and today's
     * birthdays are then checked against that data.
     */
    public final Callback callback=new Callback(null){
        @Override
        public void error(Throwable th) {
            super.error(th);

            checkBirthdays(account_id);
        }

        @Override
        public void ready(Object response) {
            BirthdayHelper.updateLastRefresh(BirthdayService.this, account_id);

            ArrayList<User> users=(ArrayList<User>)response;
            KApplication.db.createFriends(users, account_id);

            checkBirthdays(account_id);
        }
    };

    /**
     * stopSelf runs as soon as getFriends returns or throws.
     */
    public final void updateData() {
        Log.i("Kate.BirthdayService", "Update starting");
        try {
            KApplication.session.getFriends(account_id, "first_name,last_name,photo_100,bdate", callback, null);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        } finally {
            stopSelf();
        }

    }

    /**
     * Today's day of year is stored even when nobody has a birthday, so later starts on the same
     * day return at once.
     */
    public void checkBirthdays(long account_id) {
        if( BirthdayHelper.didNotifyToday(this) )
            return;

        ArrayList<BirthdayHelper.ExUser> birthdays=BirthdayHelper.getParsedBirthdays(account_id);
        ArrayList<BirthdayHelper.ExUser> todayBirthdays=getTodayBirthdays(birthdays);
        if(todayBirthdays.isEmpty()==false){
            String message=makeNotificationMessage(todayBirthdays);
            BirthdayNotification.display(message, this);
        }
        BirthdayHelper.setNotifiedToday(this);
    }

    /**
     * Joins full names with commas, e.g. two users give "First1 Last1, First2 Last2"; an empty
     * list gives an empty string.
     */
    public final String makeNotificationMessage(ArrayList<BirthdayHelper.ExUser> todayBirthdays) {
        String message="";
        for (User user : todayBirthdays) {
            if( !message.isEmpty() )
                message+=", ";
            message+=user.first_name+" "+user.last_name;
        }
        return message;
    }

    /**
     * Date.getMonth and Calendar.MONTH are both 0-based, so the parsed 2012 date compares with
     * today directly by day and month; users without a parsed date are skipped.
     */
    public final ArrayList<BirthdayHelper.ExUser> getTodayBirthdays(ArrayList<BirthdayHelper.ExUser> birthdays) {
        ArrayList<BirthdayHelper.ExUser> todayBirthdays=new ArrayList<>();
        Calendar calendar = new GregorianCalendar();
        int today_day=calendar.get(Calendar.DAY_OF_MONTH);
        int today_month=calendar.get(Calendar.MONTH);
        for (BirthdayHelper.ExUser user : birthdays) {
            if( user.date!=null && user.date.getDate()==today_day && user.date.getMonth()==today_month )
                todayBirthdays.add(user);
        }
        return todayBirthdays;
    }
}
