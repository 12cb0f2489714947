/*
 * Remembers when each user's messages were last refreshed. A refresh is due when none is recorded
 * or when the last one is more than 25 minutes (1,500,000 ms) old.
 */
package com.zaltatro.utils;

import java.util.HashMap;

public abstract class MessageRefreshDates {
    public static final HashMap dates = new HashMap<Long, Long>();

    public static void reset (){
        dates.clear();
    }
    public static void put(long user_id) {
        dates.put(user_id, System.currentTimeMillis());
    }

    public static boolean shouldRefresh(long user_id) {
        Long date = (Long) dates.get(user_id);
        if(date==null)return true;
        
        return System.currentTimeMillis() - date > 25 * 60_000;
    }
}
