/*
 * Remembers, per peer, the single pinned message id the user hid. The static map is loaded lazily
 * from the private preferences "hpm" and written back as "peer=mid;peer=mid". Each hide or show
 * saves the whole map.
 */
package com.zaltatro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltatro.app.KApplication;

import java.util.HashMap;
import java.util.Map;

public abstract class HiddenPinnedMessages
{
  public static  HashMap ids;

  public static void hide(Long peer_id, long mid)
  {
    if(ids == null)
     load();
    // A later hide for the same peer replaces the mid stored earlier.
    ids.put(peer_id, mid);
    save();
  }

  /**
   * A message counts as hidden only when the stored mid equals the given one, so a newly pinned
   * message with another mid shows again.
   */
  public static boolean isHidden(Long peer_id, long mid)
  {
    if(ids == null)
      load();
    return ids.containsKey(peer_id) && (long)ids.get(peer_id) == mid;
  }

  /**
   * An empty stored value splits to [""], and that piece is skipped. Keys are parsed as Long so
   * that lookups with a boxed Long peer_id match.
   */
  public static void load()
  {
    ids = new HashMap();
    SharedPreferences p = KApplication.current.getSharedPreferences("hpm", Context.MODE_PRIVATE);
    String ss = p.getString("ids", "");
    String[] m = ss.split(";");
    for(String s: m)
    {
      if(s.isEmpty())
        continue;
      String[] kv = s.split("=");
      ids.put(Long.parseLong(kv[0]), Long.parseLong(kv[1]));
    }
  }

  public static void save()
  {
    String ss = "";
    for(Object _e: ids.entrySet())
    {
      Map.Entry e = (Map.Entry) _e;
      if(!ss.isEmpty())
        ss += ";";
      ss += e.getKey();
      ss += "=";
      ss += e.getValue();
    }
    SharedPreferences p = KApplication.current.getSharedPreferences("hpm", Context.MODE_PRIVATE);
    p.edit().putString("ids", ss).apply();
  }

  public static void show(Long peer_id)
  {
    if(ids == null)
      load();
    ids.remove(peer_id);
    save();
  }
}
