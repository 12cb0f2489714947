/*
 * Turns a JSON array of typed attachment objects into Attachment records, each keeping its type
 * string and at most one filled payload field. Several source types are folded into others:
 * graffiti becomes "doc", audio_message and podcast become "audio", ugc_sticker becomes "sticker",
 * and market albums, market items, events and stories become "link" with a built URL. Entries that
 * are not objects or have an unknown type are skipped silently, while entries that throw are
 * reported and skipped, so one bad entry does not stop the rest. A non-null geo object adds one
 * trailing "geo" attachment.
 */
package com.zaltatro.app.api;

import com.zaltatro.utils.ErrorReporter;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Attachment implements Serializable {
	private static final long serialVersionUID = 1L;
	public String type;
	public Photo photo;
	public Document document;
	public Audio audio;
	public Link link;
	public Video video;
	public User user;
	public Geo geo;
	public Note note;
	public WallMessage wallMessage;
	public Page page;
	public Album album;
	public Sticker sticker;
	public Gift gift;
	public Message message;
	public Comment comment;
	public VkPoll poll;
	
	/**
	 * own_id fills in a poll's owner when the poll reports 0; array may be null, giving only the
	 * optional geo entry.
	 */
	public static ArrayList<Attachment> parseAttachments(JSONArray array, long own_id, long fwd_id, JSONObject geo) {
		ArrayList<Attachment> attachments = new ArrayList<Attachment>();
		
		if (array != null) {
			int len = array.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = null;
				try {
					Object attachment = array.get(i);
					// Non-object entries are skipped without a report.
					if (!(attachment instanceof JSONObject)) continue;
					obj = (JSONObject)attachment;
					Attachment att = new Attachment();
					att.type = obj.getString("type");
					
					// A photo entry without a "photo" object is still added, with photo left null.
					if (att.type.equals("photo") || att.type.equals("posted_photo")) {
						JSONObject photo_obj = obj.optJSONObject("photo");
						if (photo_obj != null) {
							att.photo = Photo.parse(photo_obj);
						}
					}
					else if (att.type.equals("graffiti")) {
						att.type = "doc";
						// Graffiti is stored in the document field and retyped as "doc" so it is
						// handled like a document.
						att.document = Graffiti.parse(obj.getJSONObject("graffiti"));
					}
					else if (att.type.equals("link")) {
						att.link = Link.parse(obj.getJSONObject("link"));
					}
					else if (att.type.equals("audio")) {
						att.audio = Audio.parse(obj.getJSONObject("audio"));
					}
					else if (att.type.equals("note")) {
						att.note = Note.parse(obj.getJSONObject("note"));
					}
					else if (att.type.equals("video")) {
						att.video = Video.parseForAttachments(obj.getJSONObject("video"));
					}
					else if (att.type.equals("poll")) {
						att.poll = VkPoll.parse(obj.getJSONObject("poll"));
						// For example, a poll with owner_id 0 parsed with own_id 42 ends up with
						// owner_id 42.
						if (att.poll.owner_id == 0L) {
							att.poll.owner_id = own_id;
						}
					}
					else if (att.type.equals("doc")) {
						att.document = Document.parse(obj.getJSONObject("doc"));
					}
					else if (att.type.equals("audio_message")) {
						att.type = "audio";
						att.audio = AudioMessage.parse(obj.getJSONObject("audio_message"));
					}
					else if (att.type.equals("wall")) {
						att.wallMessage = WallMessage.parse(obj.getJSONObject("wall"));
					}
					else if (att.type.equals("page")) {
						att.page = Page.parseFromAttachment(obj.getJSONObject("page"));
					}
					else if (att.type.equals("gift")) {
						att.gift = Gift.parse(obj.getJSONObject("gift"));
					}
					else if (att.type.equals("album")) {
						att.album = Album.parseFromAttachment(obj.getJSONObject("album"));
					}
					else if (att.type.equals("sticker")) {
						att.sticker = Sticker.parse(obj.getJSONObject("sticker"));
					}
					else if (att.type.equals("ugc_sticker")) {
						att.type = "sticker";
						att.sticker = Sticker.parse(obj.getJSONObject("ugc_sticker"));
					}
					else if (att.type.equals("wall_reply")) {
						att.comment = Comment.parseFromAttachments(obj.getJSONObject("wall_reply"));
					}
					else if (att.type.equals("market_album")) {
						MarketAlbum ma = MarketAlbum.parse(obj.getJSONObject("market_album"));
						att.type = "link";
						att.link = new Link();
						// The URL joins the owner id and album id, e.g. owner -5 and album 3 end
						// in "market-5?section=album_3".
						att.link.url = "https://social.example/market" + ma.owner_id + "?section=album_" + ma.id;
						att.link.title = ma.title;
					}
					else if (att.type.equals("market")) {
						JSONObject item_obj = obj.optJSONObject("market");
						// A missing market object skips the entry with no report, unlike the
						// getJSONObject branches, which throw and are reported.
						if (item_obj == null) continue;
						MarketItem item = MarketItem.parse(item_obj);
						att.type = "link";
						att.link = new Link();
						att.link.url = "https://social.example/product" + item.owner_id + "_" + item.id;
						att.link.title = item.title;
					}
					else if (att.type.equals("podcast")) {
						att.type = "audio";
						att.audio = Audio.parse(obj.getJSONObject("podcast"));
						// Podcasts share the "audio" type, so the flag on the Audio object is what
						// tells them apart.
						att.audio.setPodcast();
					}
					else if (att.type.equals("event")) {
						JSONObject event_obj = obj.getJSONObject("event");
						att.type = "link";
						att.link = new Link();
						att.link.url = "https://social.example/club" + event_obj.optInt("id");
						att.link.title = event_obj.optString("text");
					}
					else if (att.type.equals("story")) {
						Story story_Obj = Story.parse(obj.getJSONObject("story"));
						att.type = "link";
						att.link = new Link();
						// Story links get a URL but no title.
						att.link.url = "https://social.example/story" + story_Obj.owner_id + "_" + story_Obj.id;
					}
					else {
						// unknown attachment types are skipped
						continue;
					}
					
					attachments.add(att);
				}
				catch (Throwable ex) {
					ex.printStackTrace();
					ErrorReporter.report(ex);
				}
			}
		}
		
		// The geo entry is appended after all array entries, even when array is null.
		if (geo != null) {
			Attachment attachment = new Attachment();
			attachment.type = "geo";
			attachment.geo = Geo.parse(geo);
			
			attachments.add(attachment);
		}
		
		return attachments;
	}
}
