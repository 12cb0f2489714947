/*
 * Builds an Article from JSON; missing string keys become "", and photo stays null when no "photo"
 * object is present.
 */
package com.zaltatro.app.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Article {
    public String title;
    public String subtitle;
    public Photo photo;
    public String view_url;

    public static Article parse(JSONObject obj) throws JSONException {
        Article article = new Article();
        article.title = obj.optString("title");
        article.subtitle = obj.optString("subtitle");

        JSONObject photoObj = obj.optJSONObject("photo");
        if (photoObj != null) {
            article.photo = Photo.parse(photoObj);
        }

        article.view_url = obj.optString("view_url");
        return article;
    }
}
