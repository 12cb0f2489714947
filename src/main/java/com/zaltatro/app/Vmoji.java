/*
 * Keeps a static map of sticker ids to image strings, cached per session user in the private file
 * named by getFileName. init loads the map from that file once; if the file cannot be read, it
 * schedules refreshVmoji. refreshVmoji waits one second on the main thread, then requests
 * purchased stickers on a worker thread. VmojiCallback rebuilds the map from the reply and saves
 * it back to disk. Until the map exists, get returns null.
 */
package com.zaltatro.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zaltatro.app.session.Callback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public abstract class Vmoji {

    public static HashMap images;

    public static String get(int sid) {
        // The int id is boxed to an Integer key, so it matches only Integer keys.
        return images == null ? null : (String) images.get(sid);
    }

    public static String getFileName(long owner_id) {
        return "vm-" + owner_id + ".bin";
    }

    public static void init() {
        if (images == null) {
            images = loadFromDisk();
            if (images == null) {
                refreshVmoji();
            }
        }
    }

    /**
     * A missing file quietly yields null. Any other read or cast failure is reported and also
     * yields null.
     */
    public static HashMap loadFromDisk() {
        long me = Long.parseLong(KApplication.session.getMid());
        try (BufferedInputStream in = new BufferedInputStream(KApplication.current.openFileInput(getFileName(me)));
             ObjectInputStream sin = new ObjectInputStream(in)) {
            return (HashMap) sin.readObject();
        } catch (Throwable ex) {
            if (!(ex instanceof FileNotFoundException)) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
            return null;
        }
    }

    public static void refreshVmoji() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Callback callback = new VmojiCallback(null);
            new Thread(() -> {
                KApplication.session.getStockItems(null, "stickers", false, "purchased", true, "1554,1754", callback, null);
            }).start();
        }, 1000);
    }

    public static void saveToDisk() {
        long me = Long.parseLong(KApplication.session.getMid());
        try (ObjectOutputStream sout = new ObjectOutputStream(new BufferedOutputStream(KApplication.current.openFileOutput(getFileName(me), Context.MODE_PRIVATE)))) {
            sout.writeObject(images);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }
}
