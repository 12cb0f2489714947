/*
 * Polls which friends are online and shows a notification for each enabled friend who came online
 * since the last poll. get fetches on a worker thread, compares the result with users_ids_prev,
 * and reschedules itself every five minutes on handler. start begins the loop if it is not already
 * queued.
 */
package com.zaltatro.utils;

import android.os.Handler;

import androidx.core.os.HandlerCompat;

import com.zaltatro.app.KApplication;
import com.zaltatro.app.notifications.UserOnlineNotification;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public abstract class OnlineFriends {
    public static ArrayList users_ids_prev;

    /**
     * new Handler() binds to the Looper of the thread that first initialises this class.
     */
    public static final Handler handler = new Handler();
    /**
     * Both start and get post this one runnable, so hasCallbacks can find a pending run.
     */
    public static final Runnable r = () -> get();

    public static void get(){
        // With no enabled users, get returns without rescheduling, which ends the polling loop
        // until start is called again.
        if(!OnlineNotificationsHelper.hasEnabledUsers())
            return;
        
        if(KApplication.session!=null){
            new Thread(()->
                    KApplication.session.getOnlineFriends(null, new Callback(null) {
                        @Override
                        public void ready(Object o) {
                            ArrayList users_ids = (ArrayList) o;
                            ArrayList new_users_ids = new ArrayList(users_ids);
                            // On the first poll users_ids_prev is null, so every online enabled
                            // friend is notified.
                            if(users_ids_prev != null)
                                new_users_ids.removeAll(users_ids_prev);
                            for (Object id : new_users_ids)
                                if (OnlineNotificationsHelper.isEnabledUser(KApplication.current, (Long) id))
                                    UserOnlineNotification.display(KApplication.current, (Long) id, false);
                            // The full current list becomes the baseline, so a friend who goes
                            // offline and comes back is notified again.
                            users_ids_prev = users_ids;
                        }
                    }, null)
            ).start();
        }
        // The next poll is posted even while the session is null, so polling goes on until a
        // session exists.
        handler.postDelayed(r, 5 * 60000);
    }
    
    public static void start(){
        // Skipped when a run is already queued, so repeated enables do not start parallel loops.
        // The first poll comes after 6 seconds.
        if(!HandlerCompat.hasCallbacks(handler, r))
            handler.postDelayed(r, 6000);
    }
}
