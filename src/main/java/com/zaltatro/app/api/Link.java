package com.zaltatro.app.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web link: an attached or bookmarked link, or a link of a community. id is only set for the
 * last two (a bookmark id, or the community link id as text).
 */
public class Link implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id;
    public String url;
    public String title;
    public String description;
    public String image_src;
    public Photo photo;

    /**
     * Reads a link attachment or a bookmarked link. The preview image is the link's photo, kept
     * whole in photo and as a small URL in image_src.
     */
    public static Link parse(JSONObject o) throws JSONException {
        Link link = new Link();
        if (o.has("id")) link.id = o.optString("id");
        link.url = o.optString("url");
        link.title = Api.unescape(o.optString("title"));
        link.description = Api.unescape(o.optString("description"));
        JSONObject photo_obj = o.optJSONObject("photo");
        // A photo without ids can't be stored, so only its URL is kept.
        if (photo_obj != null) {
            Photo photo = new Photo();
            if (photo_obj.has("id") && photo_obj.has("owner_id")) link.photo = photo = Photo.parse(photo_obj);
            else Photo.parseSizes(photo_obj, photo);
            link.image_src = photo.src != null ? photo.src : photo.src_big;
        }
        return link;
    }

    /**
     * Reads a community link: {id, url, name, desc, photo_100}.
     */
    public static Link parseGroupLink(JSONObject o) {
        Link link = new Link();
        link.id = o.optString("id");
        link.url = o.optString("url");
        link.title = Api.unescape(o.optString("name"));
        link.description = Api.unescape(o.optString("desc"));
        link.image_src = o.optString("photo_100", o.optString("photo_50", null));
        return link;
    }

    public static ArrayList<Link> parseGroupLinks(JSONArray array) throws JSONException {
        ArrayList<Link> links = new ArrayList<Link>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                links.add(parseGroupLink(array.getJSONObject(i)));
            }
        }
        return links;
    }
}
