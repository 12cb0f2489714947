/*
 * Binds a list of Video objects to rows in one of two layouts. The plain layout shows platform,
 * view count and an optional like count. The cache layout shows each video's download progress
 * instead. Download states live in downloadStates, keyed "ownerId_videoId", with 0 queued, 1
 * downloading, 2 complete and 3 failed; a complete entry also shows the cached marker in either
 * layout. Live byte counts for the active download are read from static fields of
 * VideoCacheService. Tapping a thumbnail fetches and plays that video through VideoLogic.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltatro.app.api.Video;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.app.video_cache.VideoCacheService;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoListAdapter extends BaseAdapter {

    /**
     * displayNewData replaces this with the caller's list reference, not a copy.
     */
    public ArrayList<Video> items = new ArrayList<Video>();

    public final Activity activity;
    /**
     * This is read on every getView call. showLikeCounts sets it without refreshing, so rows
     * change only when they are next bound.
     */
    public boolean show_counts_views = false;
    /**
     * Picks both the inflated layout and which fields get bound. A row's layout is chosen only
     * when the row is created, so recycled rows keep the layout they were inflated with.
     */
    public boolean displayDownloadStates = false;
    /**
     * Keys join owner and video id with an underscore; owner 5 with video 77 is "5_77".
     */
    public HashMap<String, Integer> downloadStates = new HashMap<String, Integer>();

    public VideoListAdapter(final Activity a) {
        activity = a;
    }

    public void displayNewData(ArrayList<Video> videos) {
        this.items = videos;
        notifyDataSetChanged();
    }

    public final View.OnClickListener videoPreviewClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The thumbnail's tag is the row's Video, set in getView.
            Video tag = (Video) view.getTag();
            VideoLogic.fetchAndPlay(tag.vid, tag.owner_id, null, ((BaseActivity) activity));
        }
    };

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The video id serves as the row id.
        return items.get(position).vid;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        try {
            // A recycled row is reused as it is; only a missing row is inflated.
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(activity);
                v = vi.inflate(displayDownloadStates ? R.layout.video_cache_item : R.layout.video_item, parent, false);
            }

            Video video = items.get(position);

            final TextView title = ((TextView) v.findViewById(R.id.tv_video_title));
            title.setText(video.title);
            final TextView description = (TextView) v.findViewById(R.id.tv_video_artist);
            if (Helper.isNotEmpty(video.description)) {
                description.setText(video.description);
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }
            ((TextView) v.findViewById(R.id.tv_video_duration)).setText(Helper.getDurationTextBySeconds(video.duration));

            // The platform field is bound only in the plain layout.
            if (!displayDownloadStates) {
                TextView platform = (TextView) v.findViewById(R.id.platform);
                if (Helper.isNotEmpty(video.platform)) {
                    platform.setText(video.platform);
                    platform.setVisibility(View.VISIBLE);
                } else {
                    platform.setVisibility(View.GONE);
                }
            }

            // The row carries two tags: an Object array of id, owner, player, URL and like flag,
            // and the Video itself under the iv_ph_tag_border key.
            v.setTag(new Object[]{video.vid, video.owner_id, video.player, Video.getVideoUrl(video.owner_id, video.vid), video.user_likes});

            v.setTag(R.id.iv_ph_tag_border, video);
            ImageView img = (ImageView) v.findViewById(R.id.iv_video_pic);
            String default_size = video.image;
            int thumb = Helper.getDIP(130);
            // When KApplication.screenSize is 3 or more the row gets image_big, otherwise image.
            // The requested size is 130 dip converted by Helper.getDIP.
            String url = KApplication.screenSize >= 3 ? video.image_big : default_size;
            KApplication.getImageLoader().DisplayImage(url, img, true, thumb, KApplication.STUB_ID, false);
            img.setTag(video);
            img.setOnClickListener(videoPreviewClick);

            if (displayDownloadStates) {
                displayDownloadState(v, video);
            } else {
                final TextView views = ((TextView) v.findViewById(R.id.tv_video_views));
                views.setText(activity.getText(R.string.label_views) + ": " + video.views);
                final View likes_block = v.findViewById(R.id.likes_view);
                if (show_counts_views) {
                    // The like block shows only when counts are enabled and like_count is non-null
                    // and positive. The heart takes the theme's like colour when user_likes is
                    // true, else a fixed grey.
                    if (video.like_count != null && video.like_count > 0) {
                        likes_block.setVisibility(View.VISIBLE);
                        TextView tv_like_count = (TextView) v.findViewById(R.id.tv_like_count);
                        ImageView heart = (ImageView) v.findViewById(R.id.likes_heart);
                        tv_like_count.setText(String.valueOf(video.like_count));
                        if (video.user_likes != null && video.user_likes) {
                            heart.setColorFilter(ColorTheme.getColorTheme().getLikeColor());
                        } else {
                            heart.setColorFilter(0xFFBBBBBB);
                        }
                    } else {
                        likes_block.setVisibility(View.GONE);
                    }
                } else {
                    likes_block.setVisibility(View.GONE);
                }
            }

            View cached = v.findViewById(R.id.cached);
            String key = video.owner_id + "_" + video.vid;
            // Only state 2 shows the cached marker; a missing key hides it.
            if (downloadStates.containsKey(key) && downloadStates.get(key) == 2) {
                cached.setVisibility(View.VISIBLE);
            } else {
                cached.setVisibility(View.GONE);
            }
        } catch (Throwable th) {
            th.printStackTrace();
            Helper.reportError(th);
        }
        return v;
    }

    public final void displayDownloadState(View v, Video video) {
        ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
        LinearLayout progress_details = (LinearLayout) v.findViewById(R.id.progress_details);
        TextView tv_progress = (TextView) v.findViewById(R.id.progress_current);
        TextView tv_progress_persent = (TextView) v.findViewById(R.id.progress_persent);
        TextView status = (TextView) v.findViewById(R.id.status);

        String key = video.owner_id + "_" + video.vid;
        // A video missing from the map is treated as queued (0).
        int state = downloadStates.containsKey(key) ? downloadStates.get(key) : 0;
        switch (state) {
            case 0: { // planned
                progress.setVisibility(View.GONE);
                progress_details.setVisibility(View.GONE);

                status.setVisibility(View.VISIBLE);
                status.setText(R.string.queued);
                break;
            }
            case 1: { // start
                progress.setVisibility(View.VISIBLE);
                progress_details.setVisibility(View.VISIBLE);
                status.setVisibility(View.GONE);
                Long curId = VideoCacheService.currentDownloadId;
                // Numbers are filled in only for the video VideoCacheService is downloading right
                // now. Other rows in state 1 show the bar without their values being set here.
                if (curId != null && video.vid == curId) {
                    // The bar counts thousands of bytes and the text counts KiB. For example,
                    // 512000 of 2048000 bytes gives a bar at 512 of 2048, text "500/2000 KB" and
                    // 25%. A zero length shows 0%.
                    progress.setMax((int) (VideoCacheService.currentLength / 1000));
                    progress.setProgress((int) (VideoCacheService.currentProgress / 1000));
                    tv_progress.setText(VideoCacheService.currentProgress / 1024 + "/" + VideoCacheService.currentLength / 1024 + " KB");
                    tv_progress_persent.setText("" + (VideoCacheService.currentLength != 0 ? (VideoCacheService.currentProgress * 100 / VideoCacheService.currentLength) : 0) + "%");
                }
                break;
            }
            case 2: // complete
            // Complete and any unrecognised state hide both progress and status; case 3 is still
            // matched even though it follows default.
            default: {
                progress.setVisibility(View.GONE);
                progress_details.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                break;
            }
            case 3: { // Error
                progress.setVisibility(View.GONE);
                progress_details.setVisibility(View.GONE);
                status.setVisibility(View.VISIBLE);
                status.setText(R.string.failed_to_load_file);
                break;
            }
        }
    }

    /**
     * Takes effect only when rows are next bound, since nothing is refreshed here.
     */
    public void showLikeCounts() {
        show_counts_views = true;
    }
}
