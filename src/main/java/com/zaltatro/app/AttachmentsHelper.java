/*
 * Renders the attachments of posts, comments and messages into layouts the caller supplies, and
 * wires up their click handling. displayAttachments sorts each attachment into one of several
 * groups: photos, videos, previewable documents, audio, gifts, stickers, forwarded messages or
 * one-line link rows. It then hands each group to its display method, and photos, videos and
 * document previews share one mosaic computed by calculateMosaic. Views are reused across calls,
 * and view tags carry the data the click listeners read back. Audio rows follow the shared
 * playback service and a static voice-message player through player callbacks and a one-second
 * refresh task, all of which destroy must stop.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.airbnb.lottie.FontAssetDelegate;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieResult;
import com.zaltatro.app.api.Album;
import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.AudioMessage;
import com.zaltatro.app.api.Document;
import com.zaltatro.app.api.Geo;
import com.zaltatro.app.api.Gift;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Link;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.Page;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.Sticker;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.api.VkPoll;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.utils.AdEvents;
import com.zaltatro.utils.GroupCache;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.ProxyManager;
import com.zaltatro.utils.SeekBarHelper;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.UserAgent;
import com.zaltatro.utils.UserCache;
import com.zaltatro.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Instances hold per-screen state: view pools, user and group caches, the refresh handler and the
 * audio rows. voice and voicePlayer are static, so every instance sees the same current voice
 * message and the same voice player.
 */
public abstract class AttachmentsHelper {

	/**
	 * Recycled attachment views keyed by their iv_ph_tag_border marker. Before clearing its
	 * layout, displayPhotos returns each old child to the pool matching its "v", "d" or "p"
	 * marker. It then polls the pool before inflating or creating a new view. The lists are raw,
	 * so every poll is followed by a cast.
	 */
	public final LinkedList videoPool = new LinkedList();
	public final LinkedList docPool = new LinkedList();
    public final LinkedList photoPool = new LinkedList();
    /**
     * Full message list of the current screen, replaced on each displayAttachments call.
     * getNextVoice walks it to find the voice message that follows the one just finished; a null
     * list disables that auto-advance.
     */
    public ArrayList<Message> messages_all;

	/**
	 * Pixel width that mosaic rows and gifts scale to. calculateBigPhotoSize computes it in the
	 * constructor from the shorter display side, so it is the same in both orientations.
	 */
	public int available_width;
	/**
	 * Selects the 604-pixel box in getPreviewSize instead of 130, and src_big instead of src when
	 * loading photo tiles.
	 */
	public final boolean big_photos;
	public final int left_pane_offset;

    public BaseActivity activity;

    /**
     * Overwritten in the constructor from the key_mosaic preference, which defaults to true; when
     * false, calculateMosaic puts every tile on its own row.
     */
    public boolean mosaic_enabled = true;

    public boolean show_transcript = true;

    /**
     * Maps a link's preview photo to the link itself. displayPhotos checks membership to send a
     * click on that photo to linkClickListener instead of the photo viewer, and isSnippet searches
     * the values to label ad clicks.
     */
    public final HashMap<Photo, Link> linkPreviews = new HashMap<Photo, Link>();;

	/**
	 * One density-independent pixel of gap between neighbouring tiles, used as hor_margin within a
	 * row and vert_margin between rows in calculateMosaic.
	 */
	public static final int hor_margin = Helper.getDIP(1);
	public static final int vert_margin = Helper.getDIP(1);

    /**
     * When false, displayAttachments zeroes the margins of the links layout, whose parameters must
     * then be LinearLayout parameters for the cast to succeed.
     */
    public boolean linkMargins = true;

	/**
	 * Passed unchanged to audioHelper.click and fetchAndPlayAudio.
	 */
	public final int source;
	/**
	 * Voice message most recently handed to the static voice player, shared by all instances so
	 * any screen can mark the playing voice row. Rows are matched to it by aid and owner_id.
	 */
	public static Audio voice;
    /**
     * Every audio row view displayAudios has inflated, including rows later moved into audioPool.
     * displayAudioPlayersStates refreshes all of them, and displayAudioStatus skips rows whose tag
     * was cleared.
     */
    public final ArrayList<ViewGroup> audioViews = new ArrayList<ViewGroup>();
	public AudioClickHelper audioHelper;
    /**
     * Bound to the looper of the thread that builds the helper, so task and the delayed refreshes
     * run there and can touch views.
     */
    public final Handler handler = new Handler();

    public final UserCache userCache = new UserCache();
    public final GroupCache groupCache = new GroupCache();

    /**
     * One voice player shared by all instances, created lazily by getVoicePlayer. An instance adds
     * its playerCallbackVoice in the constructor only if the player already exists, and removes it
     * in destroy.
     */
    public static Player voicePlayer;

    //called from ui thread
	public final void pauseAudio()  {
		// Pauses music by sending a "pause" action to PlaybackService rather than calling its
		// player. AudioPlayClickListener uses this to toggle a playing track, and
		// VoicePlayClickListener uses it to stop music before a voice plays.
		Intent serviceIntent = new Intent(activity, PlaybackService.class);
        serviceIntent.setAction("pause");

        activity.startService(serviceIntent);

        Log.i("Kate.AttachmentsHelper", "pauseAudio");
	}

	/**
	 * Order matters. activity is set before the audio helper is built from it, and
	 * left_pane_offset is assigned before calculateBigPhotoSize reads it. playerCallback is
	 * registered with PlaybackService here and removed in destroy.
	 */
	public AttachmentsHelper(BaseActivity activity, boolean big_photos, int left_pane_offset, boolean hasSidePanel, int side_panel_offset, int main_margin, int source) {
		this.activity = activity;
        LeakDetector.getInstance().monitorObject(this);
        audioHelper = new AudioClickHelper(this.activity, null);
        PlaybackService.addCallback(playerCallback);
		this.big_photos = big_photos;
		this.left_pane_offset = left_pane_offset;
        mosaic_enabled = isMosaicEnabled();
        show_transcript = isTranscriptEnabled();
		calculateBigPhotoSize(activity, hasSidePanel, side_panel_offset, main_margin);
		this.source = source;
        // A voice player left over from another screen is joined: this instance starts receiving
        // its callbacks. If that player is already playing, the one-second refresh starts so the
        // matching row shows progress.
        if(voicePlayer != null) {
            voicePlayer.callbacks.add(playerCallbackVoice);
            // state 0: playing
            if(voicePlayer.state == 0) {
                handler.postDelayed(task, 1000);
            }
        }
	}
	
	/**
	 * Self-rescheduling refresh loop. The finally block reposts it after 1000 ms even if a refresh
	 * throws, so it keeps running until handler.removeCallbacks(task) runs in destroy or when a
	 * voice is paused. Posting it a second time would start a second loop, which is why
	 * VoicePlayClickListener removes it before reposting.
	 */
	public final Runnable task = new Runnable() {
	    
	    public void run() {
	    	try{
    			displayAudioPlayersStates();
	    	} finally {    		
	    		handler.postDelayed(task, 1000);
	    	}
	    }
	};
	
	/**
	 * Reads back the tags displayPhotos put on a video tile: vid, owner_id, access_key, the Video
	 * object, post_ids, ad_data and track_code. It then opens the video menu. Video tiles keep
	 * post_ids under action_comments, whereas photo tiles and play buttons use accounts, so these
	 * keys must match displayPhotos.
	 */
	public void videoClick(View v){
		Long aid = (Long) v.getTag(R.id.albums);
		Long oid = (Long) v.getTag(R.id.accounts);
		String access_key = (String) v.getTag(R.id.action_all);
		Video video = (Video) v.getTag();
		String post_ids = (String) v.getTag(R.id.action_comments);
        String ad_data = (String) v.getTag(R.id.action_audio);
        String track_code = (String) v.getTag(R.id.action_faves);

        VideoMenu videoMenu = new VideoMenu(activity, null, null);
        videoMenu.display(null, aid, oid, access_key, false, false, false, false, video, post_ids, ad_data, track_code);
	}

	/**
	 * Strictly taller than wide, so a square photo counts as horizontal.
	 */
	public static boolean isVertical(Photo photo) {
		return photo.height > photo.width;
	}

	/**
	 * Lays out tiles in two passes. The first assigns each place to a row and gives it a base size
	 * by type: 0 is a photo, 1 a video, anything else a document. The second scales each row to
	 * fill available_width and assigns x and y. The input order is kept within and across rows.
	 */
	public static ArrayList<PhotoRow> calculateMosaic(ArrayList<PhotoPlace> places, boolean make_urls_separate, int available_width, boolean mosaic_enabled, float density){
	    // Ceiling on a row's common height before width scaling, so a row made only of tall tiles
	    // is first brought down to 700.
	    int min_height = 700;
	    float max_scale = getMaxPhotoScale(density);
	    
		ArrayList<PhotoRow> rows = new ArrayList<PhotoRow>();
		// Starts with one empty row so the lookup of the last row is always valid. When mosaic is
		// off, this row stays empty because the first place already forces a new row.
		rows.add(new PhotoRow());
		
		for (int i = 0; i < places.size(); ++i) {
			PhotoPlace place = places.get(i);
			PhotoRow last_row = rows.get(rows.size() - 1);
			// Row capacity: the first row holds 2 tiles, later rows 3. With exactly three places,
			// the first row holds one tile unless the current place is a vertical photo. A video
			// arriving when the last row already has two tiles keeps the capacity at 2, even in
			// later rows.
			int elements_per_row = 3;
			if(rows.size() == 1){
				elements_per_row = 2;
			}
			if (places.size() == 3 && rows.size() == 1 && ( place.type != 0 || !isVertical(place.photo))){
				elements_per_row = 1;
			}
			if (last_row.photos.size() == 2){
				if (place.type == 1) {
					elements_per_row = 2;
				}
			}
            // Base sizes: photos use getPreviewSize on their own dimensions, videos a fixed
            // 320x240, graffiti documents 130x130 and other documents 400x300. Absolute sizes
            // matter only when a row's scale is capped at max_scale; otherwise only each tile's
            // proportions survive.
            if(place.type == 0){
                int src_width = place.photo.width;
                int src_height = place.photo.height;
                place.ratio = getRatio(src_width, src_height);
                int[] sizes = getPreviewSize(make_urls_separate, place.ratio, src_width, src_height);
                place.width = sizes[0];
                place.height = sizes[1];
            } else if (place.type == 1) {
            	place.width = 320;
            	place.height = 240;
            } else {
			  if (PhotoViewerActrivity.isGraffiti(place.doc.title)) {
				  place.width = 130;
				  place.height = 130;
			  } else {
				  place.width = 400;
				  place.height = 300;
			  }
            }

			int current_width = last_row.getWidth();
			// A new row starts only when three things hold: the last row is at capacity, its
			// getWidth times max_scale reaches available_width, and this is not the final place.
			// So the final place always joins the current row. Example: width 1000, max_scale 2.3
			// and a full row whose getWidth is 400 give 920, below 1000, so the tile still joins
			// that row.
			boolean need_new_row = last_row.photos.size() >= elements_per_row && current_width * max_scale >= available_width && i != places.size() - 1;

			if (!mosaic_enabled)
				need_new_row = true;

			if (need_new_row) {
				last_row = new PhotoRow();
				rows.add(last_row);
			}
			last_row.photos.add(place);
		}

		int slide_x = 0;
		int slide_y = 0;
		for (int r = 0; r < rows.size(); ++r) {
			PhotoRow row = rows.get(r);
			// Step one brings every tile in the row to the row's smallest height, capped at 700,
			// keeping each tile's aspect ratio. Example: tiles 604x402 and 402x604 share height
			// 402, so the second becomes round(402 / 1.5025) = 268 wide.
			int min_row_height = min_height;
			for (PhotoPlace place : row.photos) {
				if (place.height < min_row_height)
					min_row_height = place.height;
			}
			for (PhotoPlace place : row.photos) {
				float scale = (float) place.height / min_row_height;
				place.height = min_row_height;
				place.width = Math.round(place.width / scale);
			}
			int row_width = 0;
			for (PhotoPlace place : row.photos){
				row_width += place.width;
			}
			// Step two stretches the whole row by one factor to available_width minus the gaps,
			// capped at max_scale. Example: width 1000, a 2-pixel hor_margin and a row of 604 +
			// 268 = 872 give 998 / 872 ≈ 1.1445. The tiles become 692x461 and 307x461, and ceil
			// can add up to a pixel per tile. An empty row gives row_width 0 and an infinite
			// factor, which the cap turns into max_scale.
			float scale = (float) (available_width - hor_margin * (row.photos.size() - 1)) / row_width;
            if(scale >= max_scale){
                scale = max_scale;
            }
			for (PhotoPlace place : row.photos) {
				place.width = (int) Math.ceil(place.width * scale);
				place.height = (int) Math.ceil(place.height * scale);
			}
			int prev_size = 0;
			int cur_x = 0;
			// Step three runs x left to right with hor_margin between tiles; in the example the
			// second tile starts at 692 plus the gap. A row's y is the previous row's y plus that
			// row's height, with slide_x holding the y and slide_y the height, plus vert_margin
			// for every row after row 0. Tiles in a row share one height, so the first tile stands
			// for the whole row.
			for (int i = 0; i < row.photos.size(); ++i) {
				PhotoPlace place = row.photos.get(i);
				place.x = cur_x + prev_size;
				if (i != 0) {
					place.x += hor_margin;
				}
				cur_x = place.x;
				prev_size = place.width;

				place.y = slide_y + slide_x;
				if (r != 0) {
					place.y += vert_margin;
				}
			}
			// Empty rows leave slide_x and slide_y unchanged. With mosaic off, row 0 is the empty
			// one, so the first real row still gets vert_margin at its top.
			if (row.photos.isEmpty()) {
				continue;
			}
			slide_x = row.photos.get(0).y;
			slide_y = row.photos.get(0).height;
		}

		return rows;
	}

	/**
	 * Width over height, defaulting to 1.5 when either side is 0. For example, 1200x800 gives 1.5
	 * and 800x1200 gives about 0.667.
	 */
	public static float getRatio(int src_width, int src_height) {
		float ratio = 1.5f;
		if (src_width != 0 && src_height != 0){
			ratio = (float)src_width / (float) src_height;
		}
		return ratio;
	}

	/**
	 * Fits the photo into a square box whose side is 604 when make_urls_separate is set and 130
	 * otherwise. Landscape and square photos take the full width, portrait ones the full height.
	 * Example with the 604 box: 1200x800 gives 604x402 and 800x1200 gives 402x604. A photo smaller
	 * than the box in both directions keeps its own size, so 300x200 stays 300x200. Unknown sizes
	 * of 0 use the default ratio and give 604x402.
	 */
	public static int[] getPreviewSize(boolean make_urls_separate, float ratio, int src_width, int src_height) {
		int min_size = 130;
		int max_size = 604;		
		int preview_width = 0;
		int preview_height = 0;
		
		preview_width = make_urls_separate ? max_size : min_size;
		preview_height = (int)(make_urls_separate ? max_size / ratio : min_size / ratio);

		if (src_height > src_width) { 
			preview_width = (int)(make_urls_separate ? max_size * ratio : min_size * ratio);
			preview_height = make_urls_separate ? max_size : min_size;
		}

		if (src_width != 0 && src_height != 0 && src_width < preview_width && src_height < preview_height) {
			preview_width = src_width;
			preview_height = src_height;
		}

		return new int[] {preview_width, preview_height};
	}
	
	/**
	 * Starts from the shorter display side, so a 1080x1920 screen starts at 1080 in either
	 * orientation. It then subtracts main_margin, a side-panel allowance of 70 dp on tablets or 45
	 * dp otherwise when hasSidePanel is set, left_pane_offset and side_panel_offset, each
	 * converted with Helper.getDIP. Because it reads the left_pane_offset field, it must run after
	 * that field is assigned.
	 */
	public final void calculateBigPhotoSize(BaseActivity activity, boolean hasSidePanel, int side_panel_offset, int main_margin){
	    Display display = activity.getWindowManager().getDefaultDisplay();    

        Log.i("Kate.AttachmentsHelper", "width=" + display.getWidth() + " height=" + display.getHeight());
        available_width = display.getWidth();
        if(display.getHeight() < available_width){
        	available_width = display.getHeight();
        }
	    available_width -= Helper.getDIP(main_margin);
	    if(hasSidePanel){
	    	if(KApplication.isTablet){
	    		available_width -= Helper.getDIP(70);
	    	} else {
	    		available_width -= Helper.getDIP(45);
	    	}
	    }
	    available_width -= Helper.getDIP(left_pane_offset);
	    available_width = available_width - Helper.getDIP(side_panel_offset);
	}

	/**
	 * Largest factor a mosaic row or gift may be stretched by, stepped by screen density. At 3 and
	 * above the factor grows with density, so 3.0 gives 3.45. Below that it is 3.2, 2.3 and 1.5 at
	 * the 2.4, 1.8 and 1.3 thresholds, and 1 under 1.3.
	 */
	public static float getMaxPhotoScale(float density) {
        if(density >=3){
            return density * 1.15f;
        }else if(density >= 2.4){
            return 3.2f;
        }else if(density >= 1.8){
            return 2.3f;
        }else if(density >= 1.3){
            return 1.5f;
        }        
        return 1;
    }

    /**
     * True means the forwarded messages are shown collapsed as one link row rather than expanded.
     * That happens for more than 10 of them, for any attachment without a message, or on any
     * exception such as a null list. An empty list returns false, so displayMessagesExpanded then
     * runs with nothing to show and hides its children.
     */
    public final boolean cantExpand(ArrayList<Attachment> atts){
        try {
            if(atts.size() > 10){
                return true;
            } else {
                for (Attachment attachment : atts) {
                    if(attachment.message == null){
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable ex) {
            return true;
        }
    }

    /**
     * Undoes what the constructor and playback set up: the service callback, the shared voice
     * player's callback and the refresh task, so the static player and the service stop calling
     * into this screen. activity is nulled, and displayAudioPlayersStates and the voice download
     * thread check for that. Call it only once, because audioHelper is null afterwards.
     */
    public void destroy(){
        PlaybackService.removeCallback(playerCallback);
        activity = null;
        audioHelper.destroy();
        audioHelper = null;
        if(voicePlayer != null) {
            voicePlayer.callbacks.remove(playerCallbackVoice);
        }
        handler.removeCallbacks(task);

        videoPool.clear();
        docPool.clear();
        photoPool.clear();
        audioPool.clear();
        seekBarChangeListener = null;
    }

    /**
     * Audio row views returned by displayAudios and reused by its next call. Unlike rows in the
     * other pools, these views also remain listed in audioViews.
     */
    public final LinkedList audioPool = new LinkedList();
    /**
     * Short form for callers without a wall owner, ad data or message list. It passes null for all
     * five, which also clears messages_all and so turns off voice auto-advance.
     */
    public void displayAttachments(ArrayList<Photo> images, NewsItemTag tag, ViewHolder vholder, String date, String text, ArrayList<Attachment> atts, Activity activity, ViewGroup imageLt, ViewGroup linksLt, ViewGroup audioLt, ViewGroup giftLt, ViewGroup messagesLt){
        displayAttachments(images, tag, vholder, date, text, atts, activity, imageLt, linksLt, audioLt, giftLt, messagesLt, null, null, null, null, null);
    }

    /**
     * Sorts attachments by type and hands each group to its renderer. images is copied into a new
     * list, and linksLt must not be null while messagesLt may be. Order matters in two places.
     * Forwarded messages are added to links before the link rows are built. displayPhotos empties
     * imageLt, so stickers are added to it afterwards.
     */
    public void displayAttachments(ArrayList<Photo> images, NewsItemTag tag, ViewHolder vholder, String date, String text, ArrayList<Attachment> atts, Activity activity, ViewGroup imageLt, ViewGroup linksLt, ViewGroup audioLt, ViewGroup giftLt, ViewGroup messagesLt, Long wall_owner_id, String post_ids, String ad_data, String track_code, ArrayList<Message> messages_all){
        this.messages_all = messages_all;

        ArrayList<Photo> images_intern = new ArrayList<Photo>();
        if(images != null){
            images_intern.addAll(images);
        }

        ArrayList<Attachment> forward_messages = new ArrayList<Attachment>();
        ArrayList<Object> links = new ArrayList<Object>();
        ArrayList<Audio> audios = new ArrayList<Audio>();
        ArrayList<Video> videos = new ArrayList<Video>();
        ArrayList<Document> docs = new ArrayList<Document>();
        ArrayList<Gift> gifts = new ArrayList<Gift>();
        ArrayList<Sticker> stickers = new ArrayList<Sticker>();

        if(atts != null) {
            for (Attachment att : atts) {
                // A link's photo becomes a preview tile only when no photo has been collected yet,
                // counting passed-in images. Such a link is still kept as a text row, and a link
                // that gets no preview also becomes a text row through the final branch. Documents
                // without a thumb fall through to that branch too, and friend attachments are
                // dropped.
                if (att.type.equals("photo")  || att.type.equals("posted_photo") ) {
                    images_intern.add(att.photo);
                } else if (att.type.equals("link") && att.link.photo != null && images_intern.isEmpty()) {
                    images_intern.add(att.link.photo);
                    linkPreviews.put(att.link.photo, att.link);
                    links.add(att);
                }else if (att.type.equals("message")) {
                    forward_messages.add(att);
                } else if (att.type.equals("audio") && att.audio != null) {
                    audios.add(att.audio);
                } else if (att.type.equals("video") && att.video != null) {
                    videos.add(att.video);
                } else if (att.type.equals("doc") && !TextUtils.isEmpty(att.document.thumb)) {
                    docs.add(att.document);
                } else if (att.type.equals("gift")) {
                    gifts.add(att.gift);
                } else if (att.type.equals("sticker")) {
                    stickers.add(att.sticker);
                } else if (att.type.equals("friend")) {
                    // contacts are not displayed
                } else {
                    links.add(att);
                }
            }
        }
        // When messagesLt is given, forwarded messages are either expanded in it or, per
        // cantExpand, collapsed. In the collapsed case the whole list goes into links as one
        // entry, which the loop below turns into a single forwarded-messages row.
        if(messagesLt != null) {
            if (cantExpand(forward_messages)) {
                links.add(forward_messages);
                messagesLt.setVisibility(View.GONE);
            } else {
                displayMessagesExpanded(messagesLt, forward_messages, activity);
                messagesLt.setVisibility(View.VISIBLE);
            }
        }
        displayPhotos(imageLt, images_intern, videos, docs, activity, post_ids, ad_data, track_code);
        displayAudios(audioLt, audios, activity, wall_owner_id, post_ids, ad_data, track_code);
        displayGifts(giftLt, gifts, activity);

        if(!stickers.isEmpty()) {
            displayStickers(imageLt, stickers, activity);
        }

        // Link rows are reused: only the shortfall is inflated, and extra rows are hidden below
        // rather than removed.
        int needed_count = links.size() - linksLt.getChildCount();
        if(needed_count > 0) {
            for (int i = 0; i < needed_count; ++i) {
                View v = LayoutInflater.from(activity).inflate(R.layout.link_item, linksLt, false);
                linksLt.addView(v);
            }
        }

        for(int i = 0 ; i < linksLt.getChildCount(); ++i) {
            TextView v = (TextView) linksLt.getChildAt(i);
            if(i < links.size()) {
                // Each display method below makes the row visible; a type with no display stays hidden.
                v.setVisibility(View.GONE);
                // Each entry is either an Attachment, dispatched by its type string, or the
                // ArrayList of forwarded messages added when cantExpand held.
                Object src = links.get(i);
                if(src instanceof Attachment) {
                    Attachment link = (Attachment) src;
                    if (link.type.equals("link")) {
                        Link att_link = link.link;
                        displayLink(v, att_link.url, att_link.title, activity, post_ids, ad_data, track_code);
                    }
                    if (link.type.equals("note")) {
                        displayNote(v, link.note.nid, Long.toString(link.note.owner_id), link.note.title, activity);
                    }

                    if (link.type.equals("poll")) {
                        displayPollAttachment(v, link.poll, activity);
                    }
                    if (link.type.equals("geo")) {
                        displayGeo(v, link.geo, activity);
                    }
                    if (link.type.equals("doc")) {
                        displayDocument(v, link.document, activity);
                    }
                    if (link.type.equals("wall")) {
                        displayWallMessage(v, link, activity);
                    }
                    if (link.type.equals("page")) {
                        displayPage(v, link.page, activity, post_ids, ad_data, track_code);
                    }
                    if (link.type.equals("album")) {
                        displayAlbum(v, link.album, activity);
                    }
                    if (link.type.equals("wall_reply")) {
                        displayWallComment(v, link, activity);
                    }
                } else if(src instanceof ArrayList) {
                    displayForwardMessages(v, (ArrayList<Attachment>)src, activity);
                }
            } else {
                v.setVisibility(View.GONE);
            }
        }

        if(!linkMargins) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) linksLt.getLayoutParams();
            p.setMargins(0, 0, 0, 0);
            linksLt.requestLayout();
        }
    }

    /**
     * The Album object is the tag albumClickListener reads back to open the album.
     */
    public void displayAlbum(TextView v, Album album, Activity activity) {
        v.setText(activity.getText(R.string.label_menu_photoalbum) + ": " + album.title);
        v.setTag(album);
        v.setOnClickListener(albumClickListener);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * The row shows only a fixed label; the Geo tag supplies the coordinates when it is clicked.
     */
    public void displayGeo(TextView v, Geo geo, Activity activity) {
        v.setText(activity.getText(R.string.place).toString());
        v.setTag(geo);
        v.setOnClickListener(geoClickListener);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the page address from group_id and id and stores it as the plain tag. It therefore
     * opens through linkClickListener like any link, with the same ad tags under accounts,
     * action_audio and action_faves.
     */
    public void displayPage(TextView v, Page page, Activity activity, String post_ids, String ad_data, String track_code) {
        v.setText(activity.getString(R.string.page) + ": " + page.title);
        v.setTag("https://social.example/page-" + page.group_id + "_" + page.id);
        v.setTag(R.id.accounts, post_ids);
        v.setTag(R.id.action_audio, ad_data);
        v.setTag(R.id.action_faves, track_code);
        v.setOnClickListener(linkClickListener);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Packs nid and owner_id into one "nid,owner_id" tag, which noteClick splits back apart.
     */
    public void displayNote(TextView v, Long nid, String owner_id, String title, Activity activity) {
        v.setVisibility(View.VISIBLE);
        v.setText(activity.getText(R.string.note) + ": " + title);
        v.setTag(nid + "," + owner_id);
        v.setOnClickListener(notesClickListener);
    }

    /**
     * Newlines become spaces so the row stays on one line. Text over 70 characters is then cut to
     * 70 plus "...", so a 100-character comment shows only its first 70.
     */
    public void displayWallComment(TextView v, Attachment att, Activity activity) {
        String comment_text = att.comment.message.replace('\n', ' ');
        if(comment_text.length() > 70){
            comment_text = comment_text.substring(0, 70) + "...";
        }
        v.setText(activity.getString(R.string.text_comment) + ": " + comment_text);
        v.setTag(att);
        v.setOnClickListener(wallCommentClickListener);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * The post's attachment summary is appended in parentheses only when the text is under 70
     * characters, and the combined string is then cut to 70 plus "...". Example: a 60-character
     * text plus an 8-character summary such as " (photo)" makes 68 and stays whole, while 65 plus
     * the same makes 73 and is cut. A missing wallMessage leaves only the label.
     */
    public void displayWallMessage(TextView v, Attachment att, Activity activity) {
        String text = "";
        if(att.wallMessage != null) {
            text = Helper.removeBrokenChar(att.wallMessage.text).replace('\n', ' ');
            if(text.length() < 70 && att.wallMessage.attachments != null && !att.wallMessage.attachments.isEmpty()){
                text += " (" + DialogsAdapter.getAttachmnetsText(activity,  att.wallMessage.attachments) + ")";
            }
        }
        if(text.length() > 70){
            text = text.substring(0, 70) + "...";
        }
        v.setText(activity.getString(R.string.wall_post) + ": " + text);
        v.setTag(att);
        v.setOnClickListener(wallMessageClickListener);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Row for documents that have no thumb; the size text comes from
     * Helper.getDocumentDisplaySize.
     */
    public void displayDocument(TextView v, Document document, Activity activity) {
        String size = Helper.getDocumentDisplaySize(document.size);
        v.setText(activity.getString(R.string.str_document) + ": " + document.title + " ("+ size + ")");
        v.setTag(document);
        v.setOnClickListener(documentClickListener);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * The whole list is the tag, so forwardedMessageClickListener can open every message at once.
     */
    public void displayForwardMessages(TextView v, ArrayList<Attachment> atts, Activity activity) {
        v.setText(activity.getString(R.string.forwarded_messages));
        v.setTag(atts);
        v.setOnClickListener(forwardedMessageClickListener);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Shows each forwarded message as its own child of lay. Children are reused, only missing ones
     * are inflated with 3 dp side margins, and extra ones are hidden. The layout as a whole, not
     * each child, carries the list and the click listener. Every attachment must hold a message,
     * which cantExpand checks before this is called.
     */
    public void displayMessagesExpanded(ViewGroup lay, ArrayList<Attachment> atts, Activity activity) {
        long tstart = System.nanoTime();
        lay.setTag(atts);
        lay.setOnClickListener(forwardedMessageClickListener);

        int needed_count = atts.size() - lay.getChildCount();
        for (int i = 0; i < needed_count; ++i) {
            View v = LayoutInflater.from(activity).inflate(R.layout.message_item_fwd, lay, false);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int m = Helper.getDIP(3);
            p.setMargins(m, 0, m, 0);
            lay.addView(v, p);
        }

        for(int i = 0 ; i < lay.getChildCount(); ++i) {
            View v = lay.getChildAt(i);
            if(i < atts.size()) {
                Attachment att = atts.get(i);
                Message message = att.message;
                v.setVisibility(View.VISIBLE);
                String text = "";

                // Outgoing messages are attributed to the signed-in account id from the session.
                // Virtual ids resolve through the group cache and all others through the user
                // cache. On a cache miss, avatar and name stay null, so the stub avatar shows and
                // the header has only the relative time.
                long user_id = message.uid;
                if (message.is_out) {
                    user_id = Long.parseLong(KApplication.session.getMid());
                }

                String avatar = null;
                String name = null;
                ImageView photo_fwd = v.findViewById(R.id.photo_fwd);

                if (!User.isVirtualUser(user_id)) {
                    User user = userCache.get(user_id);
                    if (user != null) {
                        avatar = user.photo_medium_rec;
                        name = user.first_name + " " + user.last_name;
                    }
                } else {
                    Group group = groupCache.get(user_id);
                    if (group != null) {
                        avatar = group.photo_medium;
                        name = group.name;
                    }
                }

                KApplication.getImageLoader().DisplayImage(avatar, photo_fwd, true, 90, Helper.getAvaStubId(), true);

                text += Helper.getAgo(activity, message.date);
                // The header reads "name, time" when a name is known and just the time otherwise.
                if(!TextUtils.isEmpty(name)) {
                    text = name + ", " + text;
                }
                TextView time = v.findViewById(R.id.time);
                time.setText(text);

                TextView body = v.findViewById(R.id.text);
                text = message.body;
                // The body gets smiley spans and, when the message has attachments, a summary in
                // parentheses; the separating space is added only when there is body text.
                SpannableStringBuilder str = new SpannableStringBuilder(text);
                SmileHelper.getSmiledText(KApplication.current, str);
                String attachments = DialogsAdapter.getAttachmnetsText(activity,  message.attachments);
                if(!attachments.isEmpty()) {
                    if(str.length() > 0) {
                        str.append(" ");
                    }
                    str.append("(" + attachments + ")");
                }
                body.setText(str);
            }else {
                v.setVisibility(View.GONE);
            }
        }
        long tend = System.nanoTime();
        // The timing is logged only for non-empty lists.
        if(!atts.isEmpty()) {
            Log.i("Kate.AttachmentsHelper", "displayMessagesExpanded=" + (tend - tstart) / 1000000 + " ms");
        }
    }

	/**
	 * Rebuilds the mosaic from scratch on each call. Old children are sorted back into pools by
	 * marker and photo views lose their bitmaps; then the layout is emptied and refilled from
	 * calculateMosaic. Each tile gets AbsoluteLayout parameters with the computed x, y, width and
	 * height, so view must accept those parameters. view is hidden when there are no photos,
	 * videos or documents.
	 */
	public void displayPhotos(ViewGroup view, ArrayList<Photo> images, ArrayList<Video> videos, ArrayList<Document> docs, Activity activity, String post_ids, String ad_data, String track_code){
	    view.setVisibility(images.isEmpty() && videos.isEmpty() && docs.isEmpty() ? View.GONE : View.VISIBLE);
        for(int i = 0 ; i < view.getChildCount(); ++i){
            View v = view.getChildAt(i);
            KApplication.getImageLoader().photosQueue.Clean(v);
            if("v".equals(v.getTag(R.id.iv_ph_tag_border))){
                videoPool.add(v);
            }
            if("d".equals(v.getTag(R.id.iv_ph_tag_border))){
                docPool.add(v);;
            }
            if("p".equals(v.getTag(R.id.iv_ph_tag_border))){
                photoPool.add((ImageView)v);
                ((ImageView)v).setImageBitmap(null);
            }
        }
        view.removeAllViews();
        ArrayList<PhotoPlace> places = new ArrayList<PhotoPlace>();
        // Places go in as all photos, then all videos, then all documents, so videos and documents
        // always follow every photo in the mosaic.
        for(Photo photo : images){
	        places.add(new PhotoPlace(photo));
        }
        for (Video vid : videos) {
        	places.add(new PhotoPlace(vid));        	
        }
        for (Document doc : docs) {
        	places.add(new PhotoPlace(doc));
        }
        ArrayList<PhotoRow> rows = calculateMosaic(places, big_photos, available_width, mosaic_enabled, Helper.getScale());
        int image_num = 0;
        for(PhotoRow row : rows){
        	for(PhotoPlace place : row.photos) {
                if(place.type == 0) {
                    ImageView v = (ImageView) photoPool.poll();
                    if(v == null) {
                        v = new ImageView(activity);
                        v.setTag(R.id.iv_ph_tag_border, "p");
                    }
                    v.setScaleType(ImageView.ScaleType.FIT_START);
                    // image_num counts only photo tiles. The accessibility label therefore numbers
                    // photos from 1, and the click index image_num - 1 is the photo's position in
                    // images, since rows keep the input order.
                    v.setContentDescription(KApplication.current.getText(R.string.label_photo) + " " + (++image_num));
                    AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(1, 1, 1, 1);
                    p.width = place.width;
                    p.height = place.height;
                    p.x = place.x;
                    p.y = place.y;
                    view.addView(v, p);
                    v.setVisibility(View.VISIBLE);
                    v.setTag(R.id.accounts, post_ids);
                    v.setTag(R.id.action_audio, ad_data);
                    v.setTag(R.id.action_faves, track_code);
                    // A link preview photo opens its link, with snippet ad reporting, instead of
                    // the viewer. Normal photos carry their index and the full images list for
                    // photoClick.
                    if (!linkPreviews.containsKey(place.photo)) {
                        v.setTag(R.id.action_all, image_num - 1);
                        v.setTag(R.id.action_comments, images);
                        v.setOnClickListener(photoClickListener);
                    } else {
                        v.setTag(linkPreviews.get(place.photo).url);
                        v.setOnClickListener(linkClickListener);
                    }

                    String url = big_photos ? place.photo.src_big : place.photo.src;
                    int resId = getResIdForNoPhoto4();
                    KApplication.getImageLoader().DisplayImage(url, v, true, place.width, place.height, resId, true, false, false);
                }

        		if (place.type == 1) {
        		    View v = (View) videoPool.poll();
        		    if(v == null) {
        		        v = LayoutInflater.from(activity).inflate(R.layout.video_item_attachment, view, false);
        		        v.setTag(R.id.iv_ph_tag_border, "v");
                    }
        			AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(1, 1, 1, 1);
        			p.width = place.width;
        			p.height = place.height;
        			p.x = place.x;
        			p.y = place.y;
        			view.addView(v, p);
        			Video video = place.video;
        			final ImageView thumb = v.findViewById(R.id.image);
        			TextView title = v.findViewById(R.id.title);

        			// The thumbnail and title inside the tile are resized to it, because a
        			// recycled view still carries the previous tile's sizes.
        			FrameLayout.LayoutParams pv = (FrameLayout.LayoutParams) thumb.getLayoutParams();
                    pv.width = place.width;
                    pv.height = place.height;
                    thumb.requestLayout();

                    pv = (FrameLayout.LayoutParams) title.getLayoutParams();
                    pv.width = place.width;
                    title.requestLayout();

                    // When the video has a platform name, it prefixes the duration text, joined by
                    // a middle dot.
                    String duration_str = Helper.getDurationTextBySeconds(video.duration);
                    if (!TextUtils.isEmpty(video.platform)) {
                        duration_str = video.platform + " \u00b7 " + duration_str;
                    }
        			((TextView) v.findViewById(R.id.duration)).setText(duration_str);
        			title.setText(video.title);
        			KApplication.getImageLoader().DisplayImage(video.image_big, thumb, true, place.width, place.height, R.drawable.d_solid_background_dark, true, false, false);
        			// The tile and its play button carry the same ad data under different keys.
        			// The tile keeps post_ids under action_comments for videoClick; the play
        			// button keeps it under accounts for videoPlayClick.
        			v.setTag(R.id.action_comments, post_ids);
                    v.setTag(R.id.action_audio, ad_data);
                    v.setTag(R.id.action_faves, track_code);
        			v.setOnClickListener(this::videoClick);
        			v.setTag(video);

        			v.setTag(R.id.albums, video.vid);
        			v.setTag(R.id.accounts, video.owner_id);
        			v.setTag(R.id.action_all, video.access_key);

                    // The play button starts playback directly; a click elsewhere on the tile
                    // opens the video menu.
                    View playButton = v.findViewById(R.id.play);
                    playButton.setOnClickListener(videoPlayClick);
                    playButton.setTag(video);
                    playButton.setTag(R.id.accounts, post_ids);
                    playButton.setTag(R.id.action_audio, ad_data);
                    playButton.setTag(R.id.action_faves, track_code);
        		}

                if (place.type == 2) {
                    View v = (View) docPool.poll();
                    if(v == null) {
                        v = LayoutInflater.from(activity).inflate(R.layout.doc_preview_attachment, view, false);
                        v.setTag(R.id.iv_ph_tag_border, "d");
                    }
                    AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(1, 1, 1, 1);
                    p.width = place.width;
                    p.height = place.height;
                    p.x = place.x;
                    p.y = place.y;
                    view.addView(v, p);
                    Document doc = place.doc;
                    final ImageView thumb = v.findViewById(R.id.image);
                    TextView title = v.findViewById(R.id.title);

                    FrameLayout.LayoutParams pv = (FrameLayout.LayoutParams) thumb.getLayoutParams();
                    pv.width = place.width;
                    pv.height = place.height;
                    thumb.requestLayout();

                    pv = (FrameLayout.LayoutParams) title.getLayoutParams();
                    pv.width = place.width;
                    title.requestLayout();

                    String size = Helper.getDocumentDisplaySize(doc.size);

                    title.setText(doc.title + " (" + size + ")");
                    // Graffiti documents hide the title and load the document file itself as the
                    // image. Other documents prefer thumb_o and fall back to thumb.
                    if (PhotoViewerActrivity.isGraffiti(doc.title)) {
                        title.setVisibility(View.GONE);
                    } else {
                        title.setVisibility(View.VISIBLE);
                    }

                    String thumb_url = TextUtils.isEmpty(doc.thumb_o) ? doc.thumb : doc.thumb_o;

                    if (PhotoViewerActrivity.isGraffiti(doc.title)) {
                        thumb_url = doc.url;
                    }
                    int resId = getResIdForNoPhoto4();
                    KApplication.getImageLoader().DisplayImage(thumb_url, thumb, true, place.width, place.height, resId, true, false, false);
                    v.setOnClickListener(documentWithPreviewClickListener);
                    v.setOnLongClickListener(documentWithPreviewLongClickListener);
                    v.setTag(doc);
                }
        	}
        }
	}

    /**
     * Plays the video at once; a video start is reported only when the button carries ad data.
     */
    public final View.OnClickListener videoPlayClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Video vid = (Video) v.getTag();
            VideoLogic.fetchAndPlay(vid.vid, vid.owner_id, vid.access_key, activity);
            String accounts = (String) v.getTag(R.id.accounts);
            String ad_data = (String) v.getTag(R.id.action_audio);
            String track_code = (String) v.getTag(R.id.action_faves);
            if(!TextUtils.isEmpty(ad_data)) {
                AdEvents.reportVideoStart(accounts, ad_data, track_code);
            }
        }
    };

    /**
     * Reads the poll id, owner id and board flag set by displayPollAttachment. The board flag is
     * unboxed, so that tag must be present.
     */
    public final View.OnClickListener pollClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long poll_id = (Long) v.getTag(R.id.albums);
            Long owner_id = (Long) v.getTag(R.id.accounts);
            boolean is_board = (Boolean) v.getTag(R.id.action_all);
            Intent intent = new Intent();
            intent.setClass(activity, PollActivity.class);
            intent.putExtra("com.zaltatro.app.poll_id", poll_id);
            intent.putExtra("com.zaltatro.app.owner_id", owner_id);
            intent.putExtra("com.zaltatro.app.is_board", is_board);
            activity.startActivity(intent);
        }
    };

    /**
     * Shared by link rows, page rows and link preview photos. After opening the URL, it reports an
     * ad click only when ad data is present: a snippet click if the URL belongs to a preview in
     * linkPreviews, an attached-link click otherwise.
     */
    public final View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            Helper.openUrl(url, activity);

            String accounts = (String) v.getTag(R.id.accounts);
            String ad_data = (String) v.getTag(R.id.action_audio);
            String track_code = (String) v.getTag(R.id.action_faves);
            if(!TextUtils.isEmpty(ad_data)) {
                if (!isSnippet(url)) {
                    AdEvents.reportAttachedLinkClick(accounts, ad_data, track_code, url);
                } else {
                    AdEvents.reportSnippetClick(accounts, ad_data, track_code, url);
                }
            }
        }
    };

    public final View.OnClickListener geoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Failures are reported to Helper.reportError and not rethrown, like the other
            // listeners wrapped this way.
            try {
                Geo geo = (Geo) v.getTag();
                Helper.openMap(geo.lat, geo.lon, activity);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
                Helper.reportError(ignored, null);
            }
        }
    };

    public final View.OnClickListener albumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Album al =(Album) v.getTag();
            Helper.ShowAlbum(Long.toString(al.owner_id), al.aid, activity);
        }
    };

    /**
     * Plain document rows open a menu of actions. Preview tiles instead open the document directly
     * on click and show the same menu on long click.
     */
    public final View.OnClickListener documentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Document doc = (Document) v.getTag();
                DocClickHelper helper = new DocClickHelper(activity, null);
                helper.createContextMenu(doc.id, doc.owner_id, doc.url, doc.title, doc.ext, false, doc.access_key, doc.thumb);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
                Helper.reportError(ignored, null);
            }
        }
    };

    public final View.OnClickListener documentWithPreviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Document doc = (Document) v.getTag();
                DocClickHelper helper = new DocClickHelper(activity, null);
                helper.click(doc.url, doc.title, doc.ext, doc.id, doc.owner_id, doc.access_key, doc.thumb);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
                Helper.reportError(ignored, null);
            }
        }
    };

    /**
     * Returns true even after a failure, so the long click is always consumed.
     */
    public final View.OnLongClickListener documentWithPreviewLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            try {
                Document doc = (Document) v.getTag();
                DocClickHelper helper = new DocClickHelper(activity, null);
                helper.createContextMenu(doc.id, doc.owner_id, doc.url, doc.title, doc.ext, false, doc.access_key, doc.thumb);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
                Helper.reportError(ignored, null);
            }
            return true;
        }
    };

    /**
     * Opens the 256-pixel gift thumbnail in the photo viewer, passing its URL as both the first
     * and third arguments.
     */
    public final View.OnClickListener giftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Gift gift =(Gift) v.getTag();
                String url = gift.thumb_256;
                Helper.openPhoto(url, activity, url);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
                Helper.reportError(ignored, null);
            }
        }
    };

    /**
     * Passes the attached post itself with cache_post set to false; without a wallMessage, the
     * activity starts with no post extra.
     */
    public final View.OnClickListener wallMessageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent(activity, WallMessageActivity.class);
                Attachment att =(Attachment)v.getTag();
                if(att.wallMessage != null) {
                    intent.putExtra("post", att.wallMessage);
                    intent.putExtra("cache_post", false);
                }
                activity.startActivity(intent);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
                Helper.reportError(ignored, null);
            }
        }
    };

    /**
     * Builds the comment's web address from the commented post's to_id and id plus the comment's
     * cid. It then opens that address in WebActivity, titled as a comment.
     */
    public final View.OnClickListener wallCommentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Attachment att =(Attachment)v.getTag();
                String url = "https://social.example/wall"+att.comment.post.to_id + "_" + att.comment.post.id + "?reply=" + att.comment.cid;
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("com.zaltatro.app.title", activity.getString(R.string.text_comment));
                intent.putExtra("com.zaltatro.app.url", url);
                activity.startActivity(intent);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
                Helper.reportError(ignored, null);
            }
        }
    };

    /**
     * Opens the forwarded-messages screen with the Message objects taken from the tagged list;
     * attachmenttsToMessages marks them read as a side effect.
     */
    public final View.OnClickListener forwardedMessageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent(activity, ForwardedMessagesActivity.class);
                ArrayList<Attachment> atts = (ArrayList<Attachment>)v.getTag();
                ArrayList<Message> mess = attachmenttsToMessages(atts);
                intent.putExtra("messages", mess);
                activity.startActivity(intent);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
                Helper.reportError(ignored, null);
            }
        }
    };

    public final View.OnClickListener notesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            noteClick(v, activity);
        }
    };

    public final View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            photoClick(v, activity);
        }
    };

    /**
     * Collects each attachment's message and sets read_state to true on it in place. Attachments
     * without a message are reported with the list size and their type, then skipped, so the
     * result can be shorter than the input.
     */
    public final ArrayList<Message> attachmenttsToMessages(ArrayList<Attachment> atts){
        ArrayList<Message> mess = new ArrayList<Message>();
        for(Attachment att: atts){
            if(att.message == null) {
                Helper.reportError(new NullPointerException(), "size=" + atts.size() + ",type=" + att.type);
            }else {
                mess.add(att.message);
                att.message.read_state = true;
            }
        }
        return mess;
    }

    /**
     * The label is the poll string when the URL contains "/poll" and the link string otherwise;
     * the stories string overrides both whenever the URL contains "/story". The text after the
     * colon is the title, or the URL when the title is null or empty.
     */
    public void displayLink(TextView v, String url, String title, Activity activity, String post_ids, String ad_data, String track_code) {
    	String txt = activity.getText(url.contains("/poll") ? R.string.poll : R.string.link).toString();
    	if (url.contains("/story")) {
    		txt = activity.getString(R.string.stories);
    	}
		if (title == null || title.isEmpty()){
			txt += ": " + url;
		} else {
			txt += ": " + title;			
		}
		v.setText(txt);
		v.setTag(url);
        v.setTag(R.id.accounts, post_ids);
        v.setTag(R.id.action_audio, ad_data);
        v.setTag(R.id.action_faves, track_code);
		v.setOnClickListener(linkClickListener);

		v.setVisibility(View.VISIBLE);
	}

    public void displayPollAttachment(TextView v, VkPoll poll, Activity activity) {
        v.setVisibility(View.VISIBLE);
        v.setText(activity.getText(R.string.poll) + ": " + poll.question);
        v.setOnClickListener(pollClickListener);
        // The poll data goes under three keyed tags, which pollClickListener reads back.
        v.setTag(R.id.albums, poll.id);
        v.setTag(R.id.accounts, poll.owner_id);
        v.setTag(R.id.action_all, poll.is_board);
	}

    /**
     * Placeholder drawable for images not yet loaded, chosen by exact match on the current theme.
     * Both green themes share one drawable, and any theme not listed gets the default.
     */
    public static int getResIdForNoPhoto4() {
        int noPhotoDrawable = R.drawable.d_no_photo4;
        int theme = BaseActivity.Theme;
        if(theme == R.style.KateDark){
            noPhotoDrawable = R.drawable.d_no_photo4_dark;
        }else
        if(theme == R.style.KateGreen){
            noPhotoDrawable = R.drawable.d_no_photo4_green;
        }else
        if(theme == R.style.KateLightGreen){
            noPhotoDrawable = R.drawable.d_no_photo4_green;
        }else
        if(theme == R.style.KatePink){
            noPhotoDrawable = R.drawable.d_no_photo4_pink;
        }else
        if(theme == R.style.KateOrange){
            noPhotoDrawable = R.drawable.d_no_photo4_orange;
        }else
        if(theme == R.style.KateMetal){
            noPhotoDrawable = R.drawable.d_no_photo4_metal;
        }else
        if(theme == R.style.KateCoffee){
            noPhotoDrawable = R.drawable.d_no_photo4_coffee;
        }else
        if(theme == R.style.KateHolo){
            noPhotoDrawable = R.drawable.d_no_photo4_holo;
        }else
        if(theme == R.style.KateMaterialDark){
            noPhotoDrawable = R.drawable.d_no_photo4_material_dark;
        }else
        if(theme == R.style.KateTransparent){
            noPhotoDrawable = R.drawable.item_transparent_bg;
        }
        return noPhotoDrawable;
    }

	/**
	 * Adds image views only for the shortfall. Extra views are hidden and their bitmaps dropped.
	 * Every gift gets the same square size from getImageViewSizeGift, applied to the existing
	 * LinearLayout parameters.
	 */
	public void displayGifts(ViewGroup lay, ArrayList<Gift> gifts, Activity activity) {
		int needed_count = gifts.size() - lay.getChildCount();
		for (int i = 0; i < needed_count; ++i) {
            ImageView v = new ImageView(activity);
            v.setScaleType(ImageView.ScaleType.FIT_START);
            v.setContentDescription("Подарок");
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(1, 1);
            int m = Helper.getDIP(3);
            p.setMargins(0, m, 0, m);
            lay.addView(v, p);
        }

		int[] sizes = getImageViewSizeGift(available_width, Helper.getScale());

        for (int i = 0; i < lay.getChildCount(); ++i) {
            ImageView v = (ImageView) lay.getChildAt(i);
			if (i < gifts.size()) {
				Gift gift = gifts.get(i);
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)v.getLayoutParams();
				p.width = sizes[0];
                p.height = sizes[1];
				v.requestLayout();
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(giftClickListener);
				v.setTag(gift);
				int resId = getResIdForNoPhoto4();
				KApplication.getImageLoader().DisplayImage(gift.thumb_256, v, true, sizes[0], sizes[1], resId, true, false, false);
			} else {
				v.setVisibility(View.GONE);
				v.setImageBitmap(null);
			}
		}		
	}

	/**
	 * Square side for gifts: 256 pixels scaled to fill available_width, capped at
	 * getMaxPhotoScale. Example: width 600 at density 2 gives 600 / 256 ≈ 2.34, which is capped to
	 * 2.3, and 256 × 2.3 truncates to 588.
	 */
	public static int[] getImageViewSizeGift(int available_width, float density) {
		double max_scale = getMaxPhotoScale(density);
		int max_size = 256;
		double scale = available_width / (double)max_size;
		if (scale >= max_scale) {
			scale = max_scale;
		}
		int vsize = (int)(max_size * scale);
		return new int[] {vsize, vsize};
	}

    /**
     * Shows each sticker as a 128 dp square at the top-left of lay, and a click loads and plays
     * its animation. Views are created only for the shortfall and looked up by index. Children
     * past the sticker count are hidden and emptied.
     */
    public void displayStickers(ViewGroup lay, ArrayList<Sticker> stickers, Activity activity) {
        lay.setVisibility(View.VISIBLE);
        int needed_count = stickers.size() - lay.getChildCount();
        for (int i = 0; i < needed_count; ++i) {
            ImageView v = new ImageView(activity);
            v.setScaleType(ImageView.ScaleType.FIT_START);
            v.setContentDescription(KApplication.current.getText(R.string.sticker));
            AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(1, 1, 1, 1);
            lay.addView(v, p);
        }

        int[] sizes = {Helper.getDIP(128), Helper.getDIP(128)};

        int count = 0;
        for (Sticker sticker : stickers) {
            final ImageView v = (ImageView) lay.getChildAt(count);
            AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
            p.width = sizes[0];
            p.height = sizes[1];
            p.x = 0;
            p.y = 0;
            v.requestLayout();
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The animation JSON is fetched and parsed on a new thread, and only the
                    // drawable setup is posted to the UI thread. Without an animation_url, the
                    // address is built from the sticker id. Dark themes request the variant with
                    // "b" before ".json".
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                String anim_url = sticker.animation_url;
                                if(TextUtils.isEmpty(anim_url)) {
                                    anim_url = com.zaltatro.app.api.Api.server("https://social.example") + "/sticker/3-" + sticker.id+ ".json";
                                }
                                if(!ThemeColorsHelper.isLightTheme()) {
                                    anim_url = anim_url.replace(".json", "b.json");
                                }
                                final String url = anim_url;

                                ((BaseActivity)activity).showProgressBar(true);
                                final String json = getServerResponse(url);
                                ((BaseActivity)activity).showProgressBar(false);
                                // A null or empty response, or a failed parse, leaves the static
                                // image in place; parse errors are reported together with the URL.
                                if (!TextUtils.isEmpty(json)) {
                                    LottieResult<LottieComposition> result = LottieCompositionFactory.fromJsonStringSync(json, url);
                                    Throwable ex = result.getException();
                                    if(ex != null){
                                        Helper.reportError(ex, url);
                                        ex.printStackTrace();
                                    }
                                    final LottieComposition comp = result.getValue();
                                    if(comp != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The font delegate answers every font request with
                                                    // the default typeface, so text layers render
                                                    // without font assets. The animation is given a
                                                    // repeat count of 3.
                                                    LottieDrawable d = new LottieDrawable();
                                                    d.setFontAssetDelegate(new FontAssetDelegate() {
                                                        @Override
                                                        public Typeface fetchFont(String s) {
                                                            return Typeface.DEFAULT;
                                                        }
                                                    });
                                                    d.setComposition(comp);
                                                    v.setImageDrawable(d);
                                                    d.setRepeatCount(3);
                                                    d.playAnimation();
                                                } catch (Throwable ex){
                                                    ex.printStackTrace();
                                                    Helper.reportError(ex);
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                                Helper.reportError(ex);
                            }
                        }
                    }.start();
                }
            });

            // Chooses the static image from the pixel size. Over 64 pixels uses photo_128; over
            // 128 uses photo_256 when it is not empty. Example: at 256 pixels, photo_256 is
            // chosen, or photo_128 is kept if photo_256 is empty, while size becomes 256 either
            // way for the fallback address.
            String url = sticker.photo_64;
            int size = 64;
            if(sizes[0] > 64) {
                url = sticker.photo_128;
                size = 128;
            }
            if(sizes[0] > 128) {
                if (!TextUtils.isEmpty(sticker.photo_256)) {
                    url = sticker.photo_256;
                }
                size = 256;
            }

            // With no URL, one is built from the sticker id and size. In dark themes, "b" is
            // appended to any URL containing "/sticker/", whether built here or supplied.
            if(TextUtils.isEmpty(url)) {
                url = com.zaltatro.app.api.Api.server("https://social.example") + "/sticker/1-" + sticker.id + "-" + size;
            }
            if (!ThemeColorsHelper.isLightTheme() && url.contains("/sticker/")) {
                url = url.concat("b");
            }

            int resId = getResIdForNoPhoto4();
            KApplication.getImageLoader().DisplayImage(url, v, true, sizes[0], sizes[1], resId, true, false, false);

            // When SmileHelper.isBlind is true, the generic label is replaced with the sticker's
            // own description.
            if(SmileHelper.isBlind()) {
                v.setContentDescription(StickerHints.getStickerDescription(sticker.id));
            }
            ++count;
        }
        for (int i = count; i < lay.getChildCount(); ++i) {
            ImageView v = (ImageView) lay.getChildAt(i);
            v.setVisibility(View.GONE);
            v.setImageBitmap(null);
        }
    }

    /**
     * Rebuilds the audio rows on each call. All children go to audioPool with their tags cleared,
     * so no row keeps a stale Audio. Then one row per audio is taken from the pool or inflated.
     * Only newly inflated rows are added to audioViews, because pooled rows are already listed
     * there.
     */
    public void displayAudios(ViewGroup lay, ArrayList<Audio> objects_audio, Activity a, Long wall_owner_id, String post_ids, String ad_data, String track_code) {
        for (int i = 0; i < lay.getChildCount(); ++i) {
            View v = lay.getChildAt(i);
            audioPool.add(v);
            v.setTag(null);
        }
        lay.removeAllViews();
        int needed_count = objects_audio.size() - lay.getChildCount();
        for(int i = 0; i < needed_count; ++i){
            View v = (View)audioPool.poll();
            if(v == null) {
                v = LayoutInflater.from(a).inflate(R.layout.audio_attachment_item, lay, false);
                audioViews.add((ViewGroup)v);
            }
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int m = Helper.getDIP(3);
            p.setMargins(m, m, m, m);
            lay.addView(v, p);
        }

		// The service's current episode decides which row, if any, shows the pause icon; 0 and 0
		// stand for no episode.
		Audio playAudio = PlaybackService.episode;
		long cur_plays_aid = 0;
		long cur_plays_oid = 0;
		if(playAudio != null){
			cur_plays_aid = playAudio.aid;
			cur_plays_oid = playAudio.owner_id;
		}

        for (int i = 0; i < lay.getChildCount(); ++i) {
            ViewGroup v = (ViewGroup) lay.getChildAt(i);
            if (i < objects_audio.size()) {
                Audio b = objects_audio.get(i);
                v.setVisibility(View.VISIBLE);
                // Rows without a URL are drawn at 20% opacity.
                v.setAlpha((float) (TextUtils.isEmpty(b.url) ? 0.2 : 1));
                v.setTag(b);
                // The sign of aid selects the kind of row. Positive ids are regular tracks: row
                // click, artist line and a play listener tied to the service. Negative ids are
                // voice records: relabelled, given a seek bar and the voice listener. An aid of 0
                // gets no row click, the voice listener and no seek bar.
                if(b.aid > 0) {
                    v.setOnClickListener(new AudioClickListener(objects_audio, post_ids, ad_data, track_code));
                }else{
                    v.setOnClickListener(null);
                }

                if(b.aid < 0) {
                    b.title = a.getString(R.string.record_audio);
                    b.artist = a.getString(R.string.record_audio);
                }
                TextView t = (TextView) v.findViewById(R.id.artist);
                t.setText(b.isPodcast() ? a.getString(R.string.podcast) + ": " + b.artist : b.artist);
                t.setVisibility(b.aid > 0 ? View.VISIBLE : View.GONE);

                t = (TextView) v.findViewById(R.id.title);
                t.setText(b.title + " (" + Helper.getDurationTextBySeconds(b.duration) + ")");

                t = (TextView) v.findViewById(R.id.text);
                // The transcript shows only when present and when show_transcript, read from
                // preferences at construction, is on.
                if (!TextUtils.isEmpty(b.transcript) && show_transcript) {
                    t.setText(b.transcript);
                    t.setVisibility(View.VISIBLE);
                } else {
                    t.setVisibility(View.GONE);
                }

                ImageView iv = (ImageView) v.findViewById(R.id.button);
                if(b.aid > 0) {
                    iv.setOnClickListener(new AudioPlayClickListener(objects_audio, b, wall_owner_id, post_ids, ad_data, track_code));
                }else{
                    iv.setOnClickListener(new VoicePlayClickListener(b));
                }

                // Only voice rows get the seek bar. The bar's tag is the Audio, so
                // seekBarChangeListener can match it to the current voice.
                SeekBar b1 = (SeekBar) v.findViewById(R.id.SeekBar01);
                if(b.aid < 0) {
                    b1.setVisibility(View.VISIBLE);
                    b1.setOnSeekBarChangeListener(seekBarChangeListener);
                    b1.setTag(b);
                    SeekBarHelper.setSeekBarColor(b1, BaseActivity.Theme);
                }else{
                    b1.setVisibility(View.GONE);
                }

                displayAudioStatus(v, cur_plays_aid, cur_plays_oid);
            } else {
                v.setVisibility(View.GONE);
                v.setTag(null);
            }
        }
    }

    /**
     * Row click for regular tracks. It passes the clicked Audio, the post's whole audio list and
     * the ad tags to audioHelper.click.
     */
    public class AudioClickListener implements View.OnClickListener{
		public final ArrayList<Audio> audios;
		public final String post_ids;
        public final String ad_data;
        public final String track_code;

		public AudioClickListener(ArrayList<Audio> objects_audio, String post_ids, String ad_data, String track_code){
			audios = objects_audio;
            this.post_ids = post_ids;
            this.ad_data = ad_data;
            this.track_code = track_code;
		}

		@Override
		public void onClick(View v) {
            Audio audio = (Audio)v.getTag();
            audioHelper.click(audio, audios, source, post_ids, ad_data, track_code);
		}
	}

    /**
     * Play-button handler for regular tracks. It pauses if this exact track, matched by aid and
     * owner_id, is the service episode and playing; otherwise it starts the track. audios is not
     * final because a wall's list may replace it.
     */
    public class AudioPlayClickListener implements View.OnClickListener{
        public final Audio audio;
        public final String post_ids;
        public final String ad_data;
        public final String track_code;
        public final Long wall_owner_id;
        public ArrayList<Audio> audios;

        public AudioPlayClickListener(ArrayList<Audio> audios, Audio audio, Long wall_owner_id, String post_ids, String ad_data, String track_code){
            this.audios = audios;
            this.audio = audio;
            this.wall_owner_id = wall_owner_id;
            this.post_ids = post_ids;
            this.ad_data = ad_data;
            this.track_code = track_code;
        }

        @Override
        public void onClick(View v) {
            Audio playAudio = PlaybackService.episode;
            long cur_plays_aid = 0;
            long cur_plays_oid = 0;
            if(playAudio != null){
                cur_plays_aid = playAudio.aid;
                cur_plays_oid = playAudio.owner_id;
            }
            // state 0: playing
            if (PlaybackService.player != null && PlaybackService.player.state == 0 && cur_plays_aid == audio.aid && cur_plays_oid == audio.owner_id) {
                pauseAudio();
            } else {
                // Activates the mini player if the screen has one. For wall posts, it plays within
                // the wall's audios from the database instead of the post's own list when that
                // result is not empty. A database failure is reported and the post's list is kept.
                MiniPlayer mini_player = (MiniPlayer) activity.findViewById(R.id.mini_player);
                if (mini_player != null) {
                    mini_player.setActive(true);
                }
                if (wall_owner_id != null) {
                    try {
                        ArrayList<Audio> wall_audios = KApplication.db.fetchAudiosFromWall(wall_owner_id);
                        if (!wall_audios.isEmpty()) {
                            audios = wall_audios;
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        Helper.reportError(ex);
                    }
                }
                audioHelper.fetchAndPlayAudio(audio, activity, audios, source);

                // An ad audio start is reported only when playback was started, never on pause.
                if(!TextUtils.isEmpty(ad_data)) {
                    AdEvents.reportAudioStart(post_ids, ad_data, track_code);
                }
            }
        }
    }

    /**
     * Fetches a URL as text through ProxyManager's connection with 5-second timeouts, asking for
     * gzip and unwrapping it when the response says so. Any failure returns null after printing
     * the trace, including an error status that makes getInputStream throw. The connection is
     * disconnected whenever one was opened. The call blocks, so callers run it off the UI thread,
     * as the sticker click does.
     */
    public static String getServerResponse(String addr) {
        HttpURLConnection c = null;
        try {
            URL url = new URL(addr);
            c = ProxyManager.getConnection(url);
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestProperty("Accept-Encoding", "gzip");
            UserAgent.set(c);
            // -1: no valid HTTP response
            if (c.getResponseCode() != -1) {
                InputStream instream = new BufferedInputStream(c.getInputStream());
                String contentEncoding = c.getHeaderField("Content-Encoding");
                if ("gzip".equalsIgnoreCase(contentEncoding)) {
                    instream = new GZIPInputStream(instream);
                }
                return Utils.convertStreamToString(instream);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        return null;
    }

    /**
     * Read by the constructor into mosaic_enabled; defaults to true.
     */
    public boolean isMosaicEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return preferences.getBoolean("key_mosaic", true);
    }

    public boolean isTranscriptEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return preferences.getBoolean("transcript", true);
    }

    /**
     * Linear search over linkPreviews values, comparing URLs with exact string equality; url must
     * not be null.
     */
    public final boolean isSnippet(String url) {
        Set<Map.Entry<Photo, Link>> entries = linkPreviews.entrySet();
        for (Map.Entry<Photo, Link> entry : entries) {
            if(url.equals(entry.getValue().url)) {
               return true;
            }
        }
        return false;
    }

    /**
     * Replaces each photo in the tagged list with its stored copy from the database when one
     * exists, keeping the tagged photo's access_key. The list is changed in place, so other tiles
     * tagged with the same list see the new objects. Then it opens the viewer at the tagged index
     * and reports a photo open only when ad data is present.
     */
    public static void photoClick(View v, Activity activity) {
        ArrayList<Photo> photos = (ArrayList<Photo>) v.getTag(R.id.action_comments);
        long userId = Long.parseLong(KApplication.session.getMid());
        for(int i = 0; i < photos.size(); ++i) {
            long pid = photos.get(i).pid;
            long oid = Long.parseLong(photos.get(i).owner_id);
            Photo dbPhoto = KApplication.db.fetchPhoto(pid, oid, userId);
            if(dbPhoto != null) {
                dbPhoto.access_key = photos.get(i).access_key;
                photos.set(i, dbPhoto);
            }
        }
        int current = (Integer) v.getTag(R.id.action_all);
        Intent intent = new Intent();
        intent.setClass(activity, PhotoViewerActrivity.class);
        intent.putExtra("com.zaltatro.app.position", current);
        intent.putExtra("com.zaltatro.app.photos", photos);
        activity.startActivity(intent);
        String accounts = (String) v.getTag(R.id.accounts);
        String ad_data = (String) v.getTag(R.id.action_audio);
        String track_code = (String) v.getTag(R.id.action_faves);
        if(!TextUtils.isEmpty(ad_data)) {
            AdEvents.reportPhotoOpen(accounts, ad_data, track_code);
        }
    }

    public static void ShowNoteActivity(String uid, String nid, Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, NoteActivity.class);
        intent.putExtra("com.zaltatro.app.uid", uid);
        intent.putExtra("com.zaltatro.app.nid", nid);
        activity.startActivity(intent);
    }

    /**
     * Splits the "nid,owner_id" tag and passes owner_id as uid and nid as nid. Null tags and tags
     * without exactly two parts do nothing.
     */
    public static void noteClick(View v, Activity activity) {
        String tag = (String) v.getTag();
        if (tag != null){
            String[] array = tag.split(",");
            if (array.length == 2){
                ShowNoteActivity(array[1], array[0], activity);	        	
            }
        }
    }

    /**
     * Updates one row from its tagged Audio; untagged rows, such as pooled ones, are skipped. The
     * button shows pause when the row is the service episode in a playing or buffering state, or
     * the current voice in such a state, and play otherwise.
     */
    public void displayAudioStatus(ViewGroup l, long cur_plays_aid, long cur_plays_oid){
        Audio audio = (Audio)l.getTag();
        if(audio == null) {
            return;
        }
        ImageView imb = (ImageView) l.findViewById(R.id.button);
        long cur_voice_aid = 0;
        long cur_voice_oid = 0;
        if(voice != null){
            cur_voice_aid = voice.aid;
            cur_voice_oid = voice.owner_id;
        }
        // player states: 0 playing, 3 buffering, 1 paused
        if (audio.aid == cur_plays_aid && audio.owner_id == cur_plays_oid && PlaybackService.player != null && (PlaybackService.player.state == 0 || PlaybackService.player.state == 3)) {
            imb.setImageResource(AudioListAdapter.getAudioIconByTheme(false));
            imb.setContentDescription(activity.getText(R.string.pause));
        } else if(audio.aid == cur_voice_aid && audio.owner_id == cur_voice_oid && voicePlayer != null && (voicePlayer.state == 0 || voicePlayer.state == 3)) {
            imb.setImageResource(AudioListAdapter.getAudioIconByTheme(false));
            imb.setContentDescription(activity.getText(R.string.pause));
        } else {
            imb.setImageResource(AudioListAdapter.getAudioIconByTheme(true));
            imb.setContentDescription(activity.getText(R.string.play_video));
        }
        // Voice progress stays visible while paused too, so the bar keeps its position; every
        // other row is reset to 0.
        ProgressBar pb = (ProgressBar)l.findViewById(R.id.SeekBar01);
        if(audio.aid == cur_voice_aid && audio.owner_id == cur_voice_oid && voicePlayer != null && (voicePlayer.state == 0 || voicePlayer.state == 3 || voicePlayer.state == 1)) {
            pb.setMax((int)voice.duration);
            pb.setProgress(voicePlayer.getCurrentPosition());
        } else {
            pb.setProgress(0);
        }
    }

    /**
     * Entry point for the refresh task and all player callbacks. It returns at once after destroy
     * or while the activity is finishing, so late callbacks change nothing.
     */
    public final void displayAudioPlayersStates() {
        if(activity == null || activity.isFinishing()) {
            return;
        }
        Audio playAudio = PlaybackService.episode;
        long cur_plays_aid = 0;
        long cur_plays_oid = 0;
        if(playAudio != null){
            cur_plays_aid = playAudio.aid;
            cur_plays_oid = playAudio.owner_id;
        }

        for(ViewGroup l : audioViews) {
            displayAudioStatus(l, cur_plays_aid, cur_plays_oid);
        }
    }

    /**
     * Voice playback speed stored under voice_speed, defaulting to 1.0; setVoiceSpeed writes it
     * through saveVoiceSpeed.
     */
    public static float getVoiceSpeed() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sp.getFloat("voice_speed", 1.0f);
    }

    public static boolean voiceOverSpeakerphoneEnabled() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // Speakerphone routing applies only to Player. Whenever useExoForVoice is true, this
        // returns false whatever the preference says.
        return !useExoForVoice() && sp.getBoolean("voice_speakerphone", false);
    }

    public static boolean useExoForVoice() {
        final int sdkVersion = Build.VERSION.SDK_INT;
        // PlayerExo is used on SDK 21 and below, or up to SDK 28 when AudioMessage reports Ogg
        // support; otherwise Player is used.
        return (sdkVersion <= 28 && AudioMessage.isOggSupported()) || sdkVersion <= 21;
    }

    /**
     * Off by default. When it is on, or a proxy is enabled, voice files are downloaded to the
     * cache before playing. It also allows seeking with Player.
     */
    public static boolean downloadVoiceEnabled() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sp.getBoolean("download_voice", false);
    }

    public static void saveVoiceSpeed(float speed) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        sp.edit().putFloat("voice_speed", speed).apply();
    }

    /**
     * Toggles a voice message. If it is the current voice and playing, it pauses. Otherwise it
     * pauses music, makes the message the current voice and plays it from a cache file or the
     * network.
     */
    public class VoicePlayClickListener implements View.OnClickListener{
        public final Audio audio;

        public VoicePlayClickListener(Audio a){
            audio = a;
        }

        @Override
        public void onClick(View v) {
            long cur_plays_aid = 0;
            long cur_plays_oid = 0;
            if(voice != null){
                cur_plays_aid = voice.aid;
                cur_plays_oid = voice.owner_id;
            }
            if ((audio.aid == cur_plays_aid && audio.owner_id == cur_plays_oid) && voicePlayer != null && voicePlayer.state == 0) {
                getVoicePlayer().pause();// not unpause!
                // Stopping the refresh leaves every row as last drawn, so the paused voice's bar
                // keeps its position.
                handler.removeCallbacks(task);
                return;
            } else {
                if(PlaybackService.player != null && PlaybackService.player.state == 0) {
                    pauseAudio();
                }
                voice = audio;

                // With a proxy or voice downloads enabled, the file plays from the image loader's
                // cache, downloaded first on a new thread if absent. After the download, activity
                // is checked for null in case destroy ran meanwhile. An empty URL returns before
                // the refresh is restarted.
                if(ProxyManager.getEnabled() || downloadVoiceEnabled()) {
                    final String path = audio.url;
                    if (TextUtils.isEmpty(path)) {
                        return;
                    }
                    final File gif_file = KApplication.getImageLoader().getCacheFile(path);
                    if (gif_file.exists()) {
                        getVoicePlayer().play(gif_file.getAbsolutePath());
                        if(voiceOverSpeakerphoneEnabled()) {
                            activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        }
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    activity.showProgressBar(true);
                                    KApplication.getImageLoader().downloadImage(path, gif_file, null);
                                    if(activity != null) {
                                        activity.showProgressBar(false);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                getVoicePlayer().play(gif_file.getAbsolutePath());
                                                if(voiceOverSpeakerphoneEnabled()) {
                                                    activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                                                }
                                            }
                                        });
                                    }
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                    if(!Helper.isNoiseException(ex)) {
                                        Helper.reportError(ex);
                                    }
                                    if(activity != null) {
                                        activity.showProgressBar(false);
                                    }
                                }
                            }
                        }).start();
                    }
                } else {
                    // Otherwise the URL is handed straight to the player.
                    getVoicePlayer().play(audio.url);
                    if(voiceOverSpeakerphoneEnabled()) {
                        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                    }
                }
            }
            // Removes any pending run before posting, so only one refresh loop runs.
            handler.removeCallbacks(task);
            handler.postDelayed(task, 1000);
        }
    };

    /**
     * Registered with PlaybackService for music; every event simply refreshes all audio rows.
     */
    public final Player.PlayerCallback playerCallback = new Player.PlayerCallback() {
        @Override
        public void onStartBuffering() {
            displayAudioPlayersStates();
        }

        @Override
        public void onPrepared() {
            displayAudioPlayersStates();
            Log.i("Kate.AttachmentsHelper", "onPrepared");
        }

        @Override
        public void onCompletion() {
            displayAudioPlayersStates();
            Log.i("Kate.AttachmentsHelper", "onCompletion");
        }

        @Override
        public void onError() {
            displayAudioPlayersStates();
            Log.i("Kate.AttachmentsHelper", "onError");
        }

        @Override
        public void onNextEpisode() {
            displayAudioPlayersStates();
        }

        @Override
        public void onStateChanged() {
            displayAudioPlayersStates();
        }
    };

    /**
     * Attached to the shared voice player. It refreshes rows like playerCallback and, on
     * completion, plays the next voice message unless this helper was destroyed.
     */
    public final Player.PlayerCallback playerCallbackVoice = new Player.PlayerCallback() {
        @Override
        public void onStartBuffering() {
            displayAudioPlayersStates();
        }

        @Override
        public void onPrepared() {
            displayAudioPlayersStates();
            Log.i("Kate.AttachmentsHelper", "onPrepared");
        }

        @Override
        public void onCompletion() {
            displayAudioPlayersStates();
            Log.i("Kate.AttachmentsHelper", "onCompletion");
            if(activity == null) {
                return;
            }
            final Audio voice = getNextVoice();
            playVoice(voice);
        }

        @Override
        public void onError() {
            displayAudioPlayersStates();
            Log.i("Kate.AttachmentsHelper", "onError");
        }

        @Override
        public void onNextEpisode() {
            displayAudioPlayersStates();
        }

        @Override
        public void onStateChanged() {
            displayAudioPlayersStates();
        }
    };

    /**
     * Finds the first message with an attachment whose audio aid equals the current voice's aid.
     * It returns the first voice attachment, of type audio with a negative aid, from the very next
     * message only. It returns null when that message has none or the list ends. Matching uses aid
     * alone. Example: voices in consecutive messages chain, while a text message between them
     * stops the chain.
     */
    public final Audio getNextVoice() {
        if(messages_all == null) {
            return null;
        }
        boolean selected = false;
        for(Message m : messages_all) {
            if(!selected) {
                for (Attachment att : m.attachments) {
                    if (att.audio != null && att.audio.aid == voice.aid) {
                        selected = true;
                    }
                }
                continue;
            }
            for(Attachment att : m.attachments) {
                if(att.type.equals("audio") && att.audio.aid < 0) {
                    return att.audio;
                }
            }
            break;
        }
        return null;
    }

    /**
     * A null voice ends auto-advance. Otherwise the voice becomes current before playing, so the
     * rows can match it.
     */
    public final void playVoice(Audio voice) {
        if(voice == null) {
            return;
        }
        AttachmentsHelper.voice = voice;
        getVoicePlayer().play(voice.url);
    }

    /**
     * Created on first use and then reused by every instance, so its type, speed and stream are
     * fixed at creation; later speed changes go through setVoiceSpeed. The voice-call stream is
     * chosen only when the speakerphone setting applies and no wired or Bluetooth A2DP headset is
     * on at that moment.
     */
    public final Player getVoicePlayer() {
        if(voicePlayer == null) {
            if (useExoForVoice()) {
                voicePlayer = new PlayerExo(playerCallbackVoice);
            } else {
                voicePlayer = new Player(playerCallbackVoice);
            }
            voicePlayer.setVoiceSpeed(getVoiceSpeed());
            voicePlayer.isVoice = true;
            if (voiceOverSpeakerphoneEnabled()) {
                AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if (!am.isWiredHeadsetOn() && !am.isBluetoothA2dpOn()) {
                    voicePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }
            }
        }
        return voicePlayer;
    }

    /**
     * Saves the speed and applies it to an existing player; a player created later reads it from
     * preferences.
     */
    public void setVoiceSpeed(float speed) {
        saveVoiceSpeed(speed);
        if(voicePlayer != null) {
            voicePlayer.setVoiceSpeed(speed);
        }
    }

    /**
     * Acts only when the touch ends. Seeking needs PlayerExo or downloaded voices; otherwise a
     * dialog explains this and the position is ignored. The seek happens only if the bar's Audio
     * is the current voice and the player is playing, and the bar's progress is passed to seek as
     * it is.
     */
    public SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
         
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if(!downloadVoiceEnabled() && !useExoForVoice()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.scroll_voice_message).create().show();
                return;
            }
            Audio audio = (Audio)seekBar.getTag();
            int position = seekBar.getProgress();

            long cur_voice_aid = 0;
            long cur_voice_oid = 0;
            if(voice != null){
                cur_voice_aid = voice.aid;
                cur_voice_oid = voice.owner_id;
            }
            if (voicePlayer != null && voicePlayer.state == 0 && (audio.aid == cur_voice_aid && audio.owner_id == cur_voice_oid)) {
                voicePlayer.seek(position);
            }
        }
         
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
    };

    /**
     * Nested subclass that only forwards to the app-level AudioClickHelper constructor; the outer
     * constructor creates it with a null callback.
     */
    public static class AudioClickHelper extends com.zaltatro.app.AudioClickHelper {
        public AudioClickHelper(BaseActivity activity, com.zaltatro.app.AudioClickHelper.AudioClickHelperCallback callback) {
            super(activity, callback);
        }
    }
}
