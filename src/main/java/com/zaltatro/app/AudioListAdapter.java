/*
 * Binds a list of Audio objects to reusable row views, showing title, artist, duration, an
 * optional cover, cache and download state, a lyrics marker and a play/pause button. The button's
 * icon follows the shared PlaybackService episode and player state. Its click handler reads a tag
 * array written by getView and either sends pause or resume to PlaybackService or starts playback
 * through AudioClickHelper, then redraws the rows. In check mode, checkbox clicks fill an
 * insertion-ordered set and update an optional select button's count; otherwise rows whose
 * "owner_id_aid" key is in selectedAudios show a marker. downloadStates uses the same key format.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltatro.app.api.Audio;
import com.zaltatro.app.audio_cache.AudioCacheService;
import com.zaltatro.app.db.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class AudioListAdapter extends BaseAdapter {
    /**
     * Raw list whose elements getView, getItemId and the play handler all cast to Audio; the play
     * handler passes the whole list to AudioClickHelper along with the clicked item.
     */
    public ArrayList audios = new ArrayList();
    /**
     * Passed unchanged to AudioClickHelper.PlayAudio when a row starts playback.
     */
    public boolean fromPlayer = false;
    public final Activity activity;
    public final int source;
    public boolean displayDownloadStates = false;
    /**
     * Maps "owner_id_aid" keys to Integer download states; both showCacheStatusOnView and
     * displayDownloadState read it.
     */
    public HashMap downloadStates = new HashMap();
    public boolean use_checks = false;
    /**
     * Stays null unless the check-mode constructor runs with use_checks true; its insertion order
     * sets the id order in getCheckedAudios.
     */
    public LinkedHashSet checked_audios = null;
    public Button selectButton = null;
    /**
     * Holds "owner_id_aid" strings; while it is null, no row shows the selected marker.
     */
    public HashSet selectedAudios=null;

    public AudioListAdapter(Activity activity, int source) {
        this.activity = activity;
        this.source = source;
    }
    /**
     * Creates the checked set only in check mode, so without it getCheckedAudios returns "" and
     * getCheckedAudioObjects returns null.
     */
    public AudioListAdapter(Activity activity,boolean use_checks, HashSet selectedAudios, int source) {
        this.activity = activity;
        this.use_checks = use_checks;
        if (use_checks)
            this.checked_audios = new LinkedHashSet();
        if(selectedAudios!=null)
            this.selectedAudios=selectedAudios;
        this.source = source;
    }
    public int getCount() {
        return audios.size();
    }

    public Object getItem(int position) {
        return audios.get(position);
    }

    public long getItemId(int position) {
        // The row id is the audio's aid, so every list element must be an Audio.
        return ((Audio) audios.get(position)).aid;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null)
            vi = LayoutInflater.from(activity).inflate(R.layout.audio_item, parent, false);
        // Any failure while binding is printed and reported rather than thrown, so one bad item
        // leaves its row partly bound while the rest of the list still draws.
        try {
            Audio audio = (Audio) audios.get(position);
            // Setting all values in listview
            TextView title = (TextView) vi.findViewById(R.id.tv_audio_artist);
            title.setText(audio.title);
            TextView duration = (TextView) vi.findViewById(R.id.tv_audio_title);
            duration.setText(audio.isPodcast() ? activity.getString(R.string.podcast) + ": " + audio.artist : audio.artist);
            TextView durationView = (TextView) vi.findViewById(R.id.tv_audio_duration);
            durationView.setText(Helper.getDurationTextBySeconds(audio.duration));
            // The preference is read again on every row bind; when it is off the cover view is
            // hidden.
            boolean displayAudioCovers = coversEnabled();
            if (displayAudioCovers) {
                KApplication.getImageLoader().DisplayImage(audio.thumb1, (ImageView) vi.findViewById(R.id.img1), true, Helper.getDIP(45.0), Helper.getSquareStubId(), false);
            } else {
                vi.findViewById(R.id.img1).setVisibility(View.GONE);
            }
            vi.setTag(audio);
            showCacheStatusOnView(audio, vi);
            ImageView playAudioBtn = (ImageView) vi.findViewById(R.id.iv_play_audio_icon);
            // Tag layout is [url, aid, position, owner_id]; play_OnClickListener reads indexes 1,
            // 2 and 3, so the order here must match it.
            playAudioBtn.setTag(new Object[]{audio.url, audio.aid, position, audio.owner_id});
            playAudioBtn.setOnClickListener(play_OnClickListener);
            // Only the row whose aid and owner_id both match the current episode, with a player
            // present, can show the pause icon; every other row shows play.
            if (PlaybackService.episode != null && PlaybackService.episode.aid == audio.aid && PlaybackService.episode.owner_id == audio.owner_id && PlaybackService.player != null) {
                // player states 0 and 3 show the pause icon
                if (PlaybackService.player.state == 0 || PlaybackService.player.state == 3) {
                    playAudioBtn.setImageResource(getAudioIconByTheme(false));
                    playAudioBtn.setContentDescription(activity.getText(R.string.pause));
                } else {
                    playAudioBtn.setImageResource(getAudioIconByTheme(true));
                    playAudioBtn.setContentDescription(activity.getText(R.string.play_video));
                }
            } else {
                playAudioBtn.setImageResource(getAudioIconByTheme(true));
                playAudioBtn.setContentDescription(activity.getText(R.string.play_video));
            }
            View lyrics_icon = vi.findViewById(R.id.has_lyrics);
            // lyrics_id is boxed, so it is checked for null before the comparison with zero.
            lyrics_icon.setVisibility(audio.lyrics_id != null && audio.lyrics_id > 0 ? View.VISIBLE : View.GONE);

            // The checkbox state is taken from checked_audios on each bind, not from the recycled
            // view, so a reused row does not keep another item's check.
            if (use_checks) {
                CheckBox check = (CheckBox) vi.findViewById(R.id.checkbox);
                check.setVisibility(View.VISIBLE);
                check.setOnClickListener(checkboxClickListener);
                check.setTag(audio);
                check.setChecked(checked_audios.contains(audio));
            } else {
                View fl_select = vi.findViewById(R.id.fl_select);
                // Key example: owner_id -5 and aid 42 give "-5_42", which must match the strings
                // in selectedAudios exactly.
                fl_select.setVisibility(selectedAudios != null && selectedAudios.contains("" + audio.owner_id + "_" + audio.aid) ? View.VISIBLE : View.GONE);
            }
            if (displayDownloadStates)
                displayDownloadState(vi, audio);

        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return vi;

    }

    /**
     * Joins checked items in insertion order as "audio<owner_id>_<aid>" with commas between them;
     * checking (1,10) then (2,20) gives "audio1_10,audio2_20".
     */
    public String getCheckedAudios() {
        String res = "";
        if (checked_audios != null) {
            for (Audio audio : (Set<Audio>) checked_audios) {
                if (!res.isEmpty()) res += ",";
                res += "audio" + audio.owner_id + "_" + audio.aid;
            }
        }
        return res;
    }

    public Set getCheckedAudioObjects() {
        return checked_audios;
    }

    /**
     * Chooses the white or gray play/pause drawable from the global BaseActivity.Theme; any theme
     * not listed falls through to gray.
     */
    public static int getAudioIconByTheme(boolean play) {
        if (BaseActivity.Theme == R.style.KateDark) {
            return play ? R.drawable.play_audio_icon_white : R.drawable.pause_audio_icon_white;
        } else if (BaseActivity.Theme == R.style.KatePink) {
            return play ? R.drawable.play_audio_icon_gray : R.drawable.pause_audio_icon_gray;
        } else if (BaseActivity.Theme == R.style.KateGreen) {
            return play ? R.drawable.play_audio_icon_white : R.drawable.pause_audio_icon_white;
        } else if (BaseActivity.Theme == R.style.KateLightGreen) {
            return play ? R.drawable.play_audio_icon_white : R.drawable.pause_audio_icon_white;
        } else if (BaseActivity.Theme == R.style.KateOrange) {
            return play ? R.drawable.play_audio_icon_gray : R.drawable.pause_audio_icon_gray;
        } else if (BaseActivity.Theme == R.style.KateMetal) {
            return play ? R.drawable.play_audio_icon_white : R.drawable.pause_audio_icon_white;
        } else if (BaseActivity.Theme == R.style.KateCoffee) {
            return play ? R.drawable.play_audio_icon_white : R.drawable.pause_audio_icon_white;
        } else if (BaseActivity.Theme == R.style.KateHolo) {
            return play ? R.drawable.play_audio_icon_white : R.drawable.pause_audio_icon_white;
        } else if (BaseActivity.Theme == R.style.KateOldLight) {
            return play ? R.drawable.play_audio_icon_gray : R.drawable.pause_audio_icon_gray;
        } else if (BaseActivity.Theme == R.style.KateMaterialDark) {
            return play ? R.drawable.play_audio_icon_white : R.drawable.pause_audio_icon_white;
        } else if (BaseActivity.Theme == R.style.KateTransparent) {
            return play ? R.drawable.play_audio_icon_white : R.drawable.pause_audio_icon_white;
        }
        return play ? R.drawable.play_audio_icon_gray : R.drawable.pause_audio_icon_gray;

    }

    /**
     * Same episode with state 0 sends "pause", same episode with state 1 sends "resume", and any
     * other case starts this row's audio; notifyDataSetChanged then redraws every row so the icons
     * follow the new state.
     */
    public final View.OnClickListener play_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Long aid = ((Long) ((Object[]) v.getTag())[1]);
            long oid = ((Long) ((Object[]) v.getTag())[3]);
            int position = (int) (((Integer) ((Object[]) v.getTag())[2]));
            if ((PlaybackService.episode != null && PlaybackService.episode.aid == aid && PlaybackService.episode.owner_id == oid) && (PlaybackService.player != null&&PlaybackService.player.state==0)) {
                Intent i = new Intent(activity, PlaybackService.class);
                i.setAction("pause");
                activity.startService(i);
            } else if ((PlaybackService.episode != null && PlaybackService.episode.aid == aid && PlaybackService.episode.owner_id == oid) && (PlaybackService.player != null&&PlaybackService.player.state==1)) {
                Intent i = new Intent(activity, PlaybackService.class);
                i.setAction("resume");
                activity.startService(i);
            } else {
                Audio audio = (Audio) audios.get(position);
                // Returns before the redraw, so clicking an item that DataHelper.isAudioUri
                // accepts changes nothing.
                if (DataHelper.isAudioUri(audio)) return;
                MiniPlayer mp = null;
                // The mini player is activated only when the current activity's layout contains
                // one.
                if ((mp = (MiniPlayer) activity.findViewById(R.id.mini_player)) != null) {
                    mp.setActive(true);
                }

                AudioClickHelper.PlayAudio(audio, activity, audios, fromPlayer, source);
            }
            notifyDataSetChanged();

        }
    };


    /**
     * Reads the Audio that getView stored on the checkbox and ignores the click when the adapter
     * has no checked set.
     */
    public final View.OnClickListener checkboxClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            CheckBox cb = (CheckBox) v;
            Audio audio = (Audio) v.getTag();
            if (cb == null || audio == null || checked_audios == null) return;
            if (cb.isChecked())
                checked_audios.add(audio);
            else
                checked_audios.remove(audio);
            updateSelectButton();
        }
    };

    /**
     * Label is the attach string plus the count in parentheses, e.g. three checks give "<attach>
     * (3)", with no suffix when nothing is checked; nothing happens until setSelectButton supplies
     * a button.
     */
    public final void updateSelectButton() {
        if (selectButton != null && checked_audios != null) {
            String res = activity.getString(R.string.attach);
            if (!checked_audios.isEmpty())
                res += " (" + checked_audios.size() + ")";
            selectButton.setText(res);
        }
    }


    private void showCacheStatusOnView(Audio audio, View view) {
        String key = "" + audio.owner_id + "_" + audio.aid;

        Integer state = null;
        if (this.downloadStates != null)
            state = (Integer) downloadStates.get(key);

        // download state 2 means the file is cached
        boolean cached = (state != null) && (state == 2);
        // Rows with a url are fully opaque, rows without a url but cached use 0.7, and all others
        // are dimmed to 0.2.
        float alpha = 0.2f;
        if (!TextUtils.isEmpty(audio.url)) {
            alpha = 1f;
        } else if (cached)
            alpha = 0.7f;
        view.setAlpha(alpha);

        View icon = view.findViewById(R.id.cached);
        // The cached icon is shown only for download state 2, whatever the url.
        icon.setVisibility(cached ? View.VISIBLE : View.GONE);
    }

    public boolean coversEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return preferences.getBoolean("audio_covers", true);
    }

    public final void displayDownloadState(View view, Audio audio) {
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        LinearLayout progressDetails = (LinearLayout) view.findViewById(R.id.progress_details);
        TextView progressCurrent = (TextView) view.findViewById(R.id.progress_current);
        TextView progressPersent = (TextView) view.findViewById(R.id.progress_persent);
        TextView tvStatus = (TextView) view.findViewById(R.id.status);
        // A key missing from downloadStates is treated as state 0 and shows the queued text.
        int state = 0;
        String key = "" + audio.owner_id + "_" + audio.aid;
        if (downloadStates.containsKey(key))
            state = (Integer) downloadStates.get(key);
        switch (state) {
            case 0:
                progress.setVisibility(View.GONE);
                progressDetails.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.queued);
                break;
            case 1:
                progress.setVisibility(View.VISIBLE);
                progressDetails.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.GONE);
                // Progress figures are filled only for the row whose aid equals
                // AudioCacheService.currentDownloadId; other rows in state 1 show the bar without
                // new numbers.
                if (AudioCacheService.currentDownloadId != null && audio.aid == AudioCacheService.currentDownloadId) {
                    progress.setMax(AudioCacheService.currentLength);
                    progress.setProgress(AudioCacheService.currentProgress);
                    // Example: progress 512000 of 1024000 bytes shows "500/1000 KB" and "50%"; the
                    // percent is multiplied as a long so large sizes do not overflow int, and a
                    // zero length shows 0%.
                    progressCurrent.setText((AudioCacheService.currentProgress / 1024) + "/" + (AudioCacheService.currentLength / 1024) + " KB");
                    progressPersent.setText("" + (AudioCacheService.currentLength == 0 ? 0L : AudioCacheService.currentProgress * 100L / AudioCacheService.currentLength) + "%");
                }
                break;
            case 3:
                progress.setVisibility(View.GONE);
                progressDetails.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.failed_to_load_file);
                break;
            // Every other state, including the cached state 2, hides both the progress views and
            // the status text.
            default:
                progress.setVisibility(View.GONE);
                progressDetails.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                break;

        }
    }

    /**
     * Assigns the given list itself and redraws; checked_audios and downloadStates are kept as
     * they are.
     */
    public void displayNewData(ArrayList newData) {
        audios = newData;
        notifyDataSetChanged();
    }

    public void setSelectButton(Button button) {
        selectButton = button;

    }
}
