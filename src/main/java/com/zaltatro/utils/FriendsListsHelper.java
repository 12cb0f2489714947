/*
 * Keeps the signed-in account's friend lists and a map from friend uid to comma-separated list ids
 * in static fields, and lets the user put one friend into lists through a multi-choice dialog.
 * showFriendsListsDialogWithCheck fetches and sorts the lists when they are absent, then
 * checkListsMap makes sure the uid map is loaded before it posts the dialog to the UI thread. The
 * dialog's OK button sends the chosen ids through saveCheckedLists, and a server result of 1
 * rewrites that friend's map entry through updateListsMap. checkFriendsLists also stores the
 * session mid, so cached lists are fetched again for another account. Every field is static and
 * shared across activities.
 */
package com.zaltatro.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zaltatro.app.BaseActivity;
import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.api.FriendsList;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class FriendsListsHelper
{
  public interface FriendsListsCallback
  {
    void ready();
  }

  /**
   * Keys are friend uids as given by User.uid and values are list-id strings such as "3,7". A
   * friend with no lists has no entry.
   */
  public static final HashMap listsMap = new HashMap<>();
  /**
   * Set to true after the first successful loadListsMap and never reset here, so the map is
   * fetched at most once unless a load fails.
   */
  public static boolean checked = false;
  /**
   * Null until a fetch returns. It then holds FriendsList items, each with a lid and a name.
   */
  public static ArrayList friendsList = null;
  /**
   * The mid of the session whose lists friendsList holds. Only checkFriendsLists writes it.
   */
  public static String accoundIdStr;

  /**
   * Returns early when lists are cached for the same mid. Otherwise it requests them on the
   * caller's thread and, on success, stores both the list and the mid. Unlike getFriendsList, it
   * does not sort the result.
   */
  public static void checkFriendsLists(final BaseActivity activity)
  {
    final String mid = KApplication.session.getMid();
    if (friendsList != null && mid.equals(accoundIdStr))
      return;

    Callback friendsLists = new Callback(activity)
    {
      @Override
      public void error(Throwable e)
      {
        super.error(e);
      }

      @Override
      public void ready(Object data)
      {
        ArrayList list = (ArrayList) data;
        friendsList = list;
        accoundIdStr = mid;

      }
    };
    KApplication.session.friendsLists(null, true, friendsLists, activity);
  }


  /**
   * The non-empty test also treats a map that only updateListsMap has filled as loaded.
   */
  public static void checkListsMap(final BaseActivity activity, final FriendsListsCallback callback)
  {
    // checked is set once loadListsMap has filled the map, so later calls call back at once, on
    // the caller's thread, even when the user is in no list.
    if (checked || !listsMap.isEmpty())
    {
      if (callback != null)
        callback.ready();
      return;
    }
    loadListsMap(activity, callback);
  }

  /**
   * ready may run on a session callback thread, so the dialog is posted to the UI thread. It is
   * skipped when the activity is already finishing.
   */
  public static void checkListsMap(final BaseActivity activity, final Long user_id)
  {
    checkListsMap(activity, new FriendsListsCallback()
    {
      @Override
      public void ready()
      {
        if (!activity.isFinishing())
          activity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              FriendsListsHelper.showFriendsListsDialog(activity, user_id);
            }
          });
      }
    });
  }

  /**
   * Replaces the whole map, and null input leaves it empty. Friends whose list ids are empty get
   * no entry, so getStringListIds returns null for them.
   */
  public static void fillListsMap(ArrayList friends)
  {
    listsMap.clear();
    if (friends != null)
    {
      for (Object aFriend1 : friends)
      {
        User friend = (User) aFriend1;
        if (Helper.isNotEmpty(friend.friends_list_ids))
        {
          listsMap.put(friend.uid, friend.friends_list_ids);
        }
      }
    }
  }

  /**
   * Fetches the lists on a new thread while the progress bar shows. On success it stores and sorts
   * them, then chains into checkListsMap, which ends in the dialog. A null result only hides the
   * bar, and accoundIdStr is not updated.
   */
  public static void getFriendsList(final BaseActivity activity, final Long user_id)
  {

    final Callback callback_friendsLists = new Callback(activity)
    {
      @Override
      public void error(Throwable e)
      {
        activity.showProgressBar(false);
        super.error(e);
      }

      @Override
      public void ready(Object data)
      {
        activity.showProgressBar(false);
        ArrayList list = (ArrayList) data;
        friendsList = list;
        if (friendsList == null)
          return;
        sortFriendsListBySite();
        checkListsMap(activity, user_id);
      }
    };

    activity.showProgressBar(true);

    new Thread()
    {
      @Override
      public void run()
      {
        KApplication.session.friendsLists(null, true, callback_friendsLists, activity);
      }
    }.start();

  }

  /**
   * Linear scan by lid. Returns null when no lists are loaded or no lid matches.
   */
  public static String getFriendsListName(int lid)
  {
    if (FriendsListsHelper.getFriendsLists() != null)
    {
      for (Object list : FriendsListsHelper.getFriendsLists())
      {
        FriendsList _list = (FriendsList) list;
        if (_list.lid == lid)
        {
          return _list.name;
        }
      }
    }
    return null;
  }

  public static ArrayList getFriendsLists()
  {
    return friendsList;
  }

  /**
   * Parses the stored string into Integers, so "3,7" gives [3, 7], and returns null when the user
   * has no entry. A non-numeric piece is reported and the list built so far is returned, so "3,x"
   * gives [3].
   */
  public static ArrayList getListIds(Long user_id)
  {
    ArrayList list_ids = null;
    try
    {
      String listIds = getStringListIds(user_id);
      if(Helper.isNotEmpty(listIds))
      {
        String[] str_ids = listIds.split(",");

        list_ids = new ArrayList();
        for (int i = 0; i < str_ids.length; i++)
        {
          list_ids.add(Integer.parseInt(str_ids[i]));
        }
      }
      else
        return null;

    }
    catch (Exception e)
    {
      e.printStackTrace();
      Helper.reportError(e);
    }
    return list_ids;
  }


  /**
   * Requests all friends with their "lists" field (fillListsMap reads it) on a background thread.
   * On error only the progress bar is hidden and fl_callback is never invoked.
   */
  public static void loadListsMap(final BaseActivity activity, final FriendsListsCallback fl_callback)
  {

    // The error path only hides the bar. checked stays false, so the next checkListsMap tries
    // again.
    Callback callback = new Callback(activity)
    {
      @Override
      public void error(Throwable e)
      {
        activity.showProgressBar(false);
      }

      @Override
      public void ready(Object data)
      {
        fillListsMap((ArrayList) data);
        checked = true;
        activity.showProgressBar(false);
        if (fl_callback != null)
          fl_callback.ready();
      }
    };

    activity.showProgressBar(true);
    new Thread()
    {
      @Override
      public void run()
      {
        KApplication.session.getFriends(null, "first_name,lists", callback, activity);
      }
    }.start();
  }

  public static String getStringListIds(Long user_id)
  {
    if(listsMap.containsKey(user_id))
      return (String) listsMap.get(user_id);
    else
      return null;
  }

  /**
   * Sends the full set of chosen ids, so an empty list is sent as well. The local map changes only
   * when the result is the Integer 1; any other result or an error leaves it as it was.
   */
  public static void saveCheckedLists(final BaseActivity activity, final Long user_id, final ArrayList list_ids)
  {

    final Callback save_callback = new Callback(activity)
    {
      @Override
      public void error(Throwable e)
      {
        activity.showProgressBar(false);
      }

      @Override
      public void ready(Object data)
      {
        activity.showProgressBar(false);
        Integer res = (Integer) data;
        if (res != null && res == 1)
        {
          updateListsMap(user_id, list_ids);
        }
      }
    };

    activity.showProgressBar(true);
    new Thread()
    {
      @Override
      public void run()
      {
        KApplication.session.friendsEdit(user_id, list_ids, save_callback, activity);
      }
    }.start();
  }

  /**
   * friendsList must be non-null here. The arrays are parallel and indexed by position in
   * friendsList: names, lids, the initial ticks taken from getListIds, and newChecks as a mutable
   * copy. For example, with lists [lid 28, lid 5] and a user in "5", currentChecks is [false,
   * true]; ticking the first row and pressing OK saves [28, 5].
   */
  public static void showFriendsListsDialog(final BaseActivity activity, final Long user_id)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.label_friends_lists);

    final int size = friendsList.size();
    final CharSequence friendsListsArray[] = new CharSequence[size];
    final boolean currentChecks[] = new boolean[size];
    final int listIds[] = new int[size];
    final boolean newChecks[] = new boolean[size];

    ArrayList currChecked = getListIds(user_id);

    for (int i = 0; i < size; i++)
    {
      friendsListsArray[i] = ((FriendsList) friendsList.get(i)).name;
      listIds[i] = ((FriendsList) friendsList.get(i)).lid;
      if (currChecked != null && !currChecked.isEmpty())
      {
        // contains matches because getListIds stores Integers and lid is boxed to Integer here.
        currentChecks[i] = currChecked.contains(((FriendsList) friendsList.get(i)).lid);
        newChecks[i] = currentChecks[i];
      }
    }

    builder.setMultiChoiceItems(friendsListsArray, currentChecks,
        new DialogInterface.OnMultiChoiceClickListener()
        {

          @Override
          public void onClick(DialogInterface dialog, int which, boolean isChecked)
          {

            newChecks[which] = isChecked;

          }
        });

    // Dismissing the dialog without OK saves nothing.
    DialogInterface.OnClickListener onPositiveButton = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        ArrayList list_ids = new ArrayList();
        for (int i = 0; i < size; i++)
        {
          if (newChecks[i])
          {
            list_ids.add(listIds[i]);
          }
        }
        saveCheckedLists(activity, user_id, list_ids);
      }
    };
    builder.setPositiveButton(R.string.ok, onPositiveButton);
    builder.create().show();

  }

  public static void showFriendsListsDialogWithCheck(final BaseActivity activity, final Long user_id)
  {
    if (friendsList == null)
    {
      getFriendsList(activity, user_id);
      return;
    }
    checkListsMap(activity, user_id);
  }

  /**
   * Moves lists whose lid is in priority to the front in priority order, taking the first match
   * for each value, and keeps the rest in their original order. For example, lids [5, 25, 28]
   * become [28, 25, 5]. friendsList must be non-null.
   */
  public static void sortFriendsListBySite()
  {
    ArrayList new_list = new ArrayList();
    int priority[] = {28, 29, 27, 25, 26};

    for (int i = 0; i < priority.length; i++)
    {
      for (Object friendsList1 : friendsList)
      {
        FriendsList friendsList = (FriendsList) friendsList1;
        if (friendsList.lid == priority[i])
        {
          new_list.add(friendsList);
          // The break right after remove ends the for-each loop before its iterator sees the
          // change, which would otherwise throw ConcurrentModificationException.
          FriendsListsHelper.friendsList.remove(friendsList);
          break;
        }
      }
    }

    new_list.addAll(FriendsListsHelper.friendsList);
    // This clears the old ArrayList object itself, which also empties it for any caller still
    // holding the reference from getFriendsLists.
    FriendsListsHelper.friendsList.clear();
    FriendsListsHelper.friendsList = new_list;
  }

  /**
   * Rebuilds the entry from Integers, so [28, 5] gives "28,5". Null or empty ids leave the user
   * with no entry.
   */
  public static void updateListsMap(Long user_id, ArrayList list_ids)
  {
    if (listsMap.containsKey(user_id))
      listsMap.remove(user_id);
    if (list_ids == null || list_ids.isEmpty())
      return;
    String updIds = "";

    for (Object list_id : list_ids)
    {
      int id = (Integer) list_id;
      if (!updIds.isEmpty())
        updIds += ",";
      updIds += Integer.toString(id);
    }
    FriendsListsHelper.listsMap.put(user_id, updIds);
  }
}
