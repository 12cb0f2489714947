package com.zaltatro.utils;

import android.app.Activity;
import android.util.Log;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class FakeCheck {

    public static int fake = 0;

    public static void check(Activity activity, Long userId) {
        try {
            fake = 0;
            Callback callback = new Callback(activity) {
                @Override
                public void ready(Object data) {
                    ArrayList<User> array = (ArrayList<User>) data;
                    fake += checkFriends(array);
                }
            };
            KApplication.session.getFriends(userId, "city", callback, activity);
            fake += checkRegistrationDate(userId);


            Callback callback2 = new Callback(activity) {
                @Override
                public void ready(Object data) {
                    ArrayList<User> profiles = (ArrayList<User>) data;
                    fake += checkProfile(profiles);
                }
            };
            ArrayList<Long> list = new ArrayList<>();
            list.add(userId);
            Api.tag = "FaCh";
            KApplication.session.getProfiles(list, null, "counters", "nom", callback2, activity);
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        }
    }

    public static int checkFriends(ArrayList<User> array) {
        if (array.size() < 3) return 0;
        if(array.size() > 4000) return 0;
        HashMap<Integer, Integer> map = new HashMap<>();
        for (User user : array) {
            if (!map.containsKey(user.city)) map.put(user.city, 0);
            map.put(user.city, map.get(user.city) + 1);
        }
        List<Map.Entry<Integer, Integer>> list = new LinkedList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Integer,Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
                return -o1.getValue().compareTo(o2.getValue());
            }
        });
        int sum = 0;
        for(int i = 0; i < 3 && i < list.size(); i++) {
            sum += list.get(i).getValue();
        }

        if(sum < array.size() * 0.45){
            Log.i("FakeCheck", "friend cities");
            return 100;
        }

        return 0;
    }

    public static int checkProfile(ArrayList<User> array) {
        if(array == null || array.isEmpty()) return 0;
        int fakeProfile = 0;
        if(array.get(0).friends_count < 6) {
            fakeProfile += 50;
            Log.i("FakeCheck", "no friends");
        }
        if(array.get(0).photo_count < 10){
            fakeProfile += 50;
            Log.i("FakeCheck", "no photos");
        }
        return fakeProfile;
    }

    public static int checkRegistrationDate(Long userId) {
        long period = 10368000_000L; //120 days in ms
        Calendar date = RegistrationDate.approxDate(userId);
        long now = System.currentTimeMillis();
        if(now - date.getTimeInMillis() < period){
            Log.i("FakeCheck", "too new");
            return 50;
        }
        return 0;
    }

    public static boolean isFake() {
        return fake >= 100;
    }
}
