/*
 * Sends a broadcast Intent carrying the track's artist, title and duration and an integer play
 * state. The wrappers map start to 0, resume to 1, pause to 2 and complete to 3.
 */
package com.zaltatro.utils;

import android.content.Intent;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.api.Audio;

public abstract class LastFmHelper
{
  public static void sendBroadcastStart(Audio track)
  {
    sendBroadcast(0, track);
  }

  public static void sendBroadcastPause(Audio track)
  {
    sendBroadcast(2, track);
  }

  public static void sendBroadcastResume(Audio track)
  {
    sendBroadcast(1, track);
  }

  public static void sendBroadcastComplete(Audio track)
  {
    sendBroadcast(3, track);
  }

  /**
   * A null track is ignored. Any Throwable from building or sending the Intent is logged and
   * reported, so it never reaches the caller.
   */
  public static void sendBroadcast(int state, Audio track)
  {
    if (track == null)
      return;
    try
    {
      Intent i = new Intent("com.adam.aslfms.notify.playstatechanged");
      i.putExtra("state", state);
      i.putExtra("app-name", KApplication.current.getString(R.string.app_name));
      i.putExtra("app-package", KApplication.current.getPackageName());
      i.putExtra("artist", track.artist);
      i.putExtra("track", track.title);
      i.putExtra("duration", track.duration);
      KApplication.current.sendBroadcast(i);
    } catch (Throwable e)
    {
      e.printStackTrace();
      Helper.reportError(e);
    }
  }
}
