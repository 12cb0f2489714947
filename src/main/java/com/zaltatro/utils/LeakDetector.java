/*
 * Checks for leaks only in runs where enabled is true. It keeps weak references to objects passed
 * to monitorObject. Two seconds after reportLeaksDelayed it requests GC and counts the objects
 * still reachable, grouped by class name. Any class with 3 or more survivors is reported as a
 * synthetic exception. getInstance lazily creates one shared instance.
 */
package com.zaltatro.utils;

import android.os.Handler;
import android.text.TextUtils;

import com.zaltatro.app.AudioClickHelper;
import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.api.Api;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class LeakDetector
{
  /**
   * Weak references, so monitoring does not keep the objects alive.
   */
  public final Vector refs = new Vector();
  public static LeakDetector instance;
  // Monitoring is switched on for roughly one run in a thousand
  public final boolean enabled = (System.nanoTime() % 1000) < 1;

  public static LeakDetector getInstance()
  {
    if (instance == null) instance = new LeakDetector();
    return instance;
  }

  /**
   * Adds an object only once by identity, using a linear scan of refs.
   */
  public void monitorObject(Object object)
  {
    if(!enabled || object == null)
      return;
    for (Object ref : refs)
    {
      if (((WeakReference<?>) ref).get() == object) return;
    }
    refs.add(new WeakReference<Object>(object));
  }

  public void reportLeaksDelayed()
  {
    if(!enabled)
      return;
    // A snapshot copy, so the delayed check sees refs as they were at this call. checkLeaks prunes
    // the copy, not refs.
    final Vector s = new Vector(refs);
    // new Handler() binds to the calling thread's Looper, so this must run on a thread that has
    // one.
    new Handler().postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        reportLeaks(s);
      }
    }, 2000);
  }

  public void reportLeaks(Vector s)
  {
    try
    {
      if(!enabled)
        return;
      Vector b = checkLeaks(s);
      Map map = listToMap(b);
      Iterator iterator = map.entrySet().iterator();

      int threshold = 3;

      while (iterator.hasNext())
      {
        Map.Entry m = (Map.Entry) iterator.next();

        if (((Integer) m.getValue()) < threshold)
            continue;

        // The class name becomes the message, and the single placeholder frame replaces the real
        // call stack of this method.
        Throwable tmp = new Exception((String)m.getKey());
        tmp.setStackTrace(new StackTraceElement[]{new StackTraceElement("FakeClass", "leak", "FakeClass.java", 1)});
        Helper.reportError(tmp, "cl="+
            Helper.isFinishActivitiesOptionEnabled(KApplication.current) + ", online="
            + KApplication.online.isEnabled() + ", count=" + ((Integer) m.getValue()).toString() + ", steps="+ Api.getSteps(), true);
        // After any report, refs is emptied, so monitoring starts again from nothing. The snapshot
        // s is not affected.
        refs.clear();
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      Helper.reportError(e);
    }
  }

  /**
   * Walks backwards so that remove(i) does not shift entries not yet visited. AudioClickHelper
   * names get their tag appended, so they are counted per tag.
   */
  public Vector checkLeaks(Vector s)
  {
    Runtime.getRuntime().gc();
    Vector result = new Vector();
    for (int i = s.size() - 1; i >= 0; --i)
    {
      Object ref = ((WeakReference<?>) s.elementAt(i)).get();
      if (ref != null)
      {
        String cn = ref.getClass().getName();
        if (ref instanceof AudioClickHelper)
          cn += " " + ((AudioClickHelper)ref).tag;
        if (TextUtils.isEmpty(cn))
          cn = "Unknown class";
        result.add(cn);
      }
      else s.remove(i);
    }
    s.trimToSize();
    return result;
  }

  /**
   * Counts repeats, so ["A", "B", "A"] gives {A=2, B=1}.
   */
  public static Map listToMap(Vector s)
  {
    Map map = new HashMap();

    for (String key : (Vector<String>) s)
    {
      int value;

      if (map.containsKey(key))
        value = (Integer) map.get(key);
      else
        value = 0;

      map.put(key, ++value);
    }

    return map;
  }

}
