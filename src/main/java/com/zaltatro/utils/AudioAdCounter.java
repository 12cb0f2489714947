/*
 * Keeps a log of when audio ads were played, newest first. The log is cached in the static listens
 * list and stored in aalog.bin in the app's files directory as consecutive longs. adPlayed and
 * shouldPlayAd load the file on first use, so the cache is filled before it is read. adPlayed adds
 * the current time, trims the log to the limit stored under the preference key aa_l (default 3)
 * and rewrites the file. shouldPlayAd counts the entries from the last 24 hours.
 */
package com.zaltatro.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public abstract class AudioAdCounter {

    public static ArrayList listens = null;

    /**
     * Вызываем после каждой проигранной рекламы для подсчета времени
     */
    public static void adPlayed() {
        if (listens == null)
            listens = readFromDisk();
        // The newest entry goes to index 0, so clearing subList(max, length) drops the oldest.
        // With a limit of 3, a fourth entry at index 3 is removed.
        listens.add(0, System.currentTimeMillis());
        int max = getLimit();
        int length = listens.size();
        if (length > max)
            listens.subList(max, length).clear();
        saveToDisk(listens);
    }

    /**
     * Возвращает лимит
     */
    public static int getLimit() {
        // getLimit and setLimit share the preference key aa_l. A missing value reads as 3.
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("aa_l", 3);
    }

    public static ArrayList readFromDisk() {
        ArrayList result = new ArrayList(getLimit());
        try {
            File file = new File(KApplication.current.getFilesDir(), "aalog.bin");
            if (file.exists()) {
                DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                // The file is read as a run of 8-byte longs until available() reports zero. A
                // missing file leaves the list empty, and read errors are reported and return
                // whatever was read so far.
                while (dis.available() > 0)
                    result.add(dis.readLong());
                dis.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return result;
    }

    public static void saveToDisk(ArrayList listens) {
        try {
            // Each save replaces the file with the whole list, so the file always mirrors the
            // trimmed in-memory log.
            DataOutputStream dis = new DataOutputStream(new BufferedOutputStream(KApplication.current.openFileOutput("aalog.bin", Context.MODE_PRIVATE), 200));
            for (Object ms : listens)
                dis.writeLong((Long) ms);
            dis.close();
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Сохраняет новый лимит
     *
     * @param newLimit новый лимит на количество рекламы в день
     */
    public static void setLimit(int newLimit) {
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putInt("aa_l", newLimit).apply();
    }

    public static boolean shouldPlayAd() {
        if (listens == null)
            listens = readFromDisk();
        int played = 0;
        for (Object ms : listens) {
            // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, which still fits in an int.
            if (System.currentTimeMillis() - (Long) ms < 1000 * 60 * 60 * 24) {
                played++;
            }
        }
        if (played < getLimit())
            return false;
        return false;
    }

}
