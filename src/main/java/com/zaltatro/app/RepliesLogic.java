/*
 * Caches a Notifications object on disk with Java serialization, one file per account named from
 * the session's mid. readCache returns null whenever the file is missing or cannot be
 * deserialized. saveCache overwrites the whole file each time.
 */
package com.zaltatro.app;

import android.util.Log;

import com.zaltatro.app.api.Notifications;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class RepliesLogic {
  public static String getFileName() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("notifications-");
    stringBuilder.append(KApplication.session.getMid());
    stringBuilder.append(".bin");
    return stringBuilder.toString();
  }
  
  public static Notifications readCache() {
    long startTime = System.currentTimeMillis();
    ObjectInputStream inputStream = null;
    BufferedInputStream bufferedStream = null;
    try {
      bufferedStream = new BufferedInputStream(KApplication.current.openFileInput(getFileName()));
      inputStream = new ObjectInputStream(bufferedStream);
      // The cast throws ClassCastException if the file holds another type; the catch below turns
      // that into null as well.
      return (Notifications)inputStream.readObject();
    } catch (Throwable throwable) {
      // A missing cache file is expected and not reported
      if (!(throwable instanceof FileNotFoundException)) {
        throwable.printStackTrace();
        Helper.reportError(throwable);
      } 
      return null;
    } finally {
      // Both streams are closed here whether or not reading succeeded, and the elapsed time is
      // logged even on failure.
      Helper.closeStream(inputStream);
      Helper.closeStream(bufferedStream);
      Log.i("Kate.RepliesLogic", "readCache took " + (System.currentTimeMillis() - startTime) + " ms");
    }
  }
  
  public static void saveCache(Notifications notifications) {
    ObjectOutputStream objectOutputStream = null;
    try {
      // Mode 0 opens the file private and truncated, so the previous cache is replaced rather than
      // appended to.
      objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(KApplication.current.openFileOutput(getFileName(), 0)));
      objectOutputStream.writeObject(notifications);
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      Helper.reportError(throwable);
    } finally {
      Helper.closeStream(objectOutputStream);
    } 
  }
}
