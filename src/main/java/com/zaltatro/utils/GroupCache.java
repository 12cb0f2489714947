/*
 * Memoizes groups by id in an instance map. A miss is loaded from the database using the negated
 * id, and the result is cached.
 */
package com.zaltatro.utils;

import com.zaltatro.app.KApplication;
import com.zaltatro.app.api.Group;

import java.util.HashMap;

public class GroupCache
{
  public final HashMap group_cache = new HashMap();

  public GroupCache()
  {
  }

  public Group get(long id)
  {
    Group group = (Group) group_cache.get(id);
    if (group == null)
    {
      // A null fetch result is stored too, but get treats it as a miss and fetches again on the
      // next call.
      group = KApplication.db.fetchGroup(-id);
      group_cache.put(id, group);
    }
    return group;
  }
}
