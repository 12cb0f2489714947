/*
 * Handles taps on search result rows using the NewsItemTag filled in by the adapter. Posts and
 * copies open straight in WallMessageActivity. Other types get a dialog that offers opening the
 * wall post, copying the text and, for replies, opening in a browser. showWallPostFromNews builds
 * a WallMessage from the tag's string ids.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zaltatro.app.api.WallMessage;

import java.util.ArrayList;

public abstract class SearchedNewsClickHelper
{
    public static void createContextMenuSearchedNewsItem(final NewsItemTag tag, final SearchActivity activity)
    {
        // The order in this list equals the dialog item index that onClick receives.
        final ArrayList menus = new ArrayList();

        // Opening the post is offered only when post_id is non-empty, because showWallPostFromNews
        // parses it as a number.
        if (!Helper.empty(tag.post_id))
            menus.add(new MenuItemDetails(R.string.open_wall_post, 5));

        menus.add(new MenuItemDetails(R.string.copy_text, 3));

        if (tag.type.equals("reply"))
            menus.add(new MenuItemDetails(R.string.label_open_profile_web, 4));

        if (menus.isEmpty())
            return;

        final CharSequence[] items = MenuItemDetails.toArray(menus);
        final Dialog dlg = new AlertDialog.Builder(activity)
                .setItems(items, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        try
                        {
                            // The tapped index selects the entry, and its code (3 copy, 4 browser,
                            // 5 open post) selects the action.
                            MenuItemDetails mid = (MenuItemDetails) menus.get(item);
                            switch (mid.code)
                            {
                                case 3:
                                    Helper.copyText(tag.text, activity);
                                    break;
                                case 4:
                                    // For replies, _id holds the comment id, so the page addressed
                                    // is the wall owner plus that comment.
                                    Helper.openUrlInBrowser("https://social.example/wall" + tag.wall_owner_id + "_" + tag._id, activity);
                                    break;
                                case 5:
                                    showWallPostFromNews(tag, activity, false);
                                    break;
                            }
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                            Helper.reportError(e);
                        }
                    }
                }).create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * tag.type must be non-null, or equals throws here.
     */
    public static void newsItemClick(NewsItemTag tag, SearchActivity activity)
    {
        if (tag == null || activity == null)
            return;

        if (tag.type.equals("post") || tag.type.equals("copy"))
            showWallPostFromNews(tag, activity, true);
        else
            createContextMenuSearchedNewsItem(tag, activity);
    }

    /**
     * With show_text, to_id comes from the author's user_id and the text is passed along;
     * otherwise to_id is the wall owner. For example, post_id "15" with wall_owner_id "-42" gives
     * id 15 and to_id -42. An empty or non-numeric id throws NumberFormatException.
     */
    public static void showWallPostFromNews(NewsItemTag tag, Activity activity, boolean show_text)
    {
        Intent i = new Intent();
        i.setClass(activity, WallMessageActivity.class);
        WallMessage post = new WallMessage();
        post.id = Long.parseLong(tag.post_id);

        if (show_text)
        {
            post.to_id = Long.parseLong(tag.user_id);
            post.text = tag.text;
        }
        else
            post.to_id = Long.parseLong(tag.wall_owner_id);

        i.putExtra("post", post);
        i.putExtra("cache_post", false);
        activity.startActivity(i);
    }
}
