/*
 * Binds gift entries to list rows. Each row shows the sender's name and photo, looked up in the
 * local database by from_id, along with the time since the gift, the gift image, an optional
 * message and, on the user's own list, a privacy label. A positive from_id names a user, and a
 * negative one names a group whose id is its negation. The photo click listener uses the same sign
 * rule and reads the id from the photo's tag. displayData replaces the whole row set and notifies
 * the list.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.app.api.Gift;
import com.zaltatro.app.api.GiftItem;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;

import java.util.ArrayList;

public class GiftsListAdapter extends BaseAdapter {

  public final boolean is_me;
  public final View.OnClickListener user_click_listener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // The tag is the sender id stored by getView, or null for an unknown sender, in which case
      // nothing opens.
      Long id = (Long) v.getTag();

      if (id != null && id > 0) Helper.ShowProfile(String.valueOf(id), activity);

      // группа
      if (id != null && id < 0) Helper.showGroup(-id, activity);
    }

  };

  public ArrayList items = new ArrayList();
  public final Activity activity;

  public void displayData(ArrayList _items) {
    if (_items == null) {
      items.clear();
    } else {
      // Copies the list, so the caller's later additions do not appear until the next displayData
      // call.
      items = new ArrayList(_items);
    }
    notifyDataSetChanged();
  }

  public GiftsListAdapter(Activity activity, boolean is_me) {
    this.activity = activity;
    this.is_me = is_me;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    // A position one past the last item yields null instead of reaching items.get.
    if (position == items.size()) return null;
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // A position one past the last item gets id -1; every other position uses the position itself
    // as its id.
    if (position == items.size()) return -1;
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = null;

    try {
      // Rows are recycled, so the code below must reset the tags, listeners, text and visibility
      // left by the previous row.
      if (convertView == null) {
        final LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.gift_list_item, parent, false);
      } else {
        v = convertView;
      }

      final GiftItem data = (GiftItem) items.get(position);

      final ImageView img_user_photo = (ImageView) v.findViewById(R.id.img_user_photo);
      final TextView tv_user_name = (TextView) v.findViewById(R.id.tv_user_name);
      final TextView tv_ago = (TextView) v.findViewById(R.id.tv_ago);
      final ImageView img_gift = (ImageView) v.findViewById(R.id.img_gift);
      final TextView tv_gift_text = (TextView) v.findViewById(R.id.tv_gift_text);
      final TextView tv_gift_privacy = (TextView) v.findViewById(R.id.tv_gift_privacy);

      String extract_name = data.message;

      boolean loaded = false;

      // пользователь
      if (data.from_id != null && data.from_id > 0) {
        // The sender is shown only if it is already in the database; otherwise the row falls back
        // to the unknown-sender state below.
        User user = KApplication.db.fetchUser(data.from_id);
        if (user != null) {
          extract_name = user.first_name + " " + user.last_name;
          img_user_photo.setTag(data.from_id);
          img_user_photo.setOnClickListener(user_click_listener);
          KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, img_user_photo, true, 90, Helper.getAvaStubId(), true);
          loaded = true;
        }
      }

      // группа
      if (data.from_id != null && data.from_id < 0) {
        Group group = KApplication.db.fetchGroup(-data.from_id);
        if (group != null) {
          extract_name = group.name;
          img_user_photo.setTag(data.from_id);
          img_user_photo.setOnClickListener(user_click_listener);
          KApplication.getImageLoader().DisplayImage(group.photo_medium, img_user_photo, true, 90, Helper.getAvaStubId(), true);
          loaded = true;
        }
      }

      // Clears the tag and listener so that a recycled row does not open the previous row's
      // sender.
      if (!loaded) {
        extract_name = activity.getString(R.string.label_unknown_sender);
        img_user_photo.setTag(null);
        img_user_photo.setOnClickListener(null);
        img_user_photo.setImageResource(R.drawable.no_photo);
      }

      tv_user_name.setText(extract_name);

      tv_ago.setText(Helper.getAgo(activity, data.date));

      img_gift.setOnClickListener(giftClickListener);
      // The tag is the Gift itself, which giftClickListener reads back.
      img_gift.setTag(data.gift);

      final int size = Helper.getDIP(256.0);
      KApplication.getImageLoader().DisplayImage(data.gift.thumb_256, img_gift, true, size, R.drawable.no_gift, false);

      if (data.message != null && !data.message.isEmpty()) {
        tv_gift_text.setText(data.message);
        tv_gift_text.setVisibility(View.VISIBLE);
      } else {
        tv_gift_text.setText("");
        tv_gift_text.setVisibility(View.GONE);
      }

      // The privacy label appears only on the user's own list, and only for privacy value 1.
      if(is_me && data.privacy != null && data.privacy == 1) {
        tv_gift_privacy.setVisibility(View.VISIBLE);
      } else {
        tv_gift_privacy.setVisibility(View.GONE);
      }

      // GiftsFragment's item click listener reads this GiftItem back from the row view.
      v.setTag(data);

    } catch (Throwable ex) {
      ex.printStackTrace();
      Helper.reportError(ex);
    }

    return v;
  }

  public final View.OnClickListener giftClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      try {
        // A view without a Gift tag throws here, and the error is reported instead of propagating.
        final Gift g = (Gift) (v.getTag());
        Helper.openPhoto(g.thumb_256, activity, g.thumb_256);
      } catch (Throwable ex) {
        ex.printStackTrace();
        Helper.reportError(ex, null);
      }
    }

  };

}
