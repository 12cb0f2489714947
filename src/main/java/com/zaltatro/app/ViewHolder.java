/*
 * Plain holder of public references to the widgets of one post row: author name, text and age,
 * like, comment, repost and view counters with their containers, photo and link containers, and
 * original-name, copy-text and post-type labels. It has no methods, so whoever fills a row sets
 * and reads these fields directly.
 */
package com.zaltatro.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder {
    public TextView tv_posts_news_user_name;
    public TextView tv_posts_news_text;
    public TextView tv_posts_news_ago;
    public ImageView likes_heart;
    public TextView tv_posts_news_like_count;
    public ImageView img_posts_news_user_photo;
    public ImageView repost_icon;
    public TextView tv_posts_news_comments_count;
    public View comments_view;
    public View likes_view;
    public View reposts_view;
    public View views_container;
    public TextView views_text;
    public TextView tv_reposts_count;
    public ViewGroup photo_container;
    public LinearLayout links_container;
    public View original_name_layout;
    public TextView original_name;
    public TextView copy_text;
    public TextView tv_post_type;

}
