/*
 * Plain mutable holder for one news feed item, including a link to the row's ViewHolder, with no
 * behaviour of its own. The boxed Long and Integer fields can be null, which sets them apart from
 * the primitive fields that default to 0 or false.
 */
package com.zaltatro.app;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;

import java.util.List;

public class NewsItemTag {
    public ViewHolder view_holder;
    public long _id;
    public long signer_id;

    public String type;
    public String text;
    public final boolean is_graffiti = false;
    public boolean is_suggested = false;
    public boolean is_pinned = false;

    public User copy_owner_user;
    public Group copy_owner_group;

    public Long copy_owner_id;
    public Long post_owner_id;
    public Long comment_id;
    public Long photo_id;

    public Long publish_date;
    public Integer ads_id1;
    public Integer ads_id2;
    public String ad_data;
    public String ad_data_impression;
    public String copyright_link;

    public String post_id;
    public String wall_owner_id;
    public String photo_owner_id;
    public String user_id;
    public String track_code;
    public String advertiser_info_url;
    public String copy_text;
    public String friends;
    public String friend_ids;
    public List statistics;

    /**
     * Defaults to true, so commenting counts as allowed until something sets this to false.
     */
    public boolean comment_can_post = true;
    public boolean i_like;
}
