/*
 * Looks up users by id, first in memory and then in KApplication.db, and caches only users that
 * are found, so misses are queried again on every call.
 */
package com.zaltatro.utils;

import com.zaltatro.app.KApplication;
import com.zaltatro.app.api.User;

import java.util.HashMap;

public class UserCache {
    public final HashMap<Long, User> user_cache = new HashMap<Long, User>();

    public User get(long id){
        User user = user_cache.get(id);
        if(user == null){
            user = KApplication.db.fetchUser(id);
            if(user!=null)
                user_cache.put(id, user);
        }

        return user;
    }
 }
