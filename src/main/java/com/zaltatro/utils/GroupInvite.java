/*
 * Static helpers over the default SharedPreferences. A stored ratio drives a random one-in-ratio
 * decision, per-code flags remember whether an invite was shown, and alreadyInGroup checks a group
 * collection for one fixed gid.
 */
package com.zaltatro.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltatro.app.KApplication;
import com.zaltatro.app.api.Group;

import java.util.Collection;
import java.util.Random;

public abstract class GroupInvite
{
  public static int getRatio()
  {
    return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("invite_ration", 0);
  }

  public static void setRatio(int ratio)
  {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
    p.edit().putInt("invite_ration", ratio).apply();
  }

  public static boolean getShown(String code)
  {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
    return p.getBoolean("invite_shown_" + code, false);
  }

  public static void setShown(String code)
  {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
    p.edit().putBoolean("invite_shown_" + code, true).apply();
  }

  /**
   * With ratio 4, nextInt(4) == 0 is true about one time in four. A ratio of 0 always gives false,
   * and a negative ratio makes nextInt throw IllegalArgumentException.
   */
  public static boolean randomRatio()
  {
    int ratio = getRatio();
    if (ratio == 0)
      return false;
    Random rnd = new Random();
    return rnd.nextInt(ratio) == 0;
  }

  /**
   * Every element must be a Group, or the cast throws. Returns true at the first match.
   */
  public static boolean alreadyInGroup(Collection groups)
  {
    for(Object _group: groups)
    {
      if (((Group)_group).gid == 26062647)
        return true;
    }
    return false;
  }
}
