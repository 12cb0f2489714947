/*
 * A floating playback bar that mirrors the static state in PlaybackService: it shows the current
 * episode title, a play/pause button and a seek bar, and opens PlayerActivity on tap. init
 * inflates the layout once, picks icons for the theme, registers playerCallback with the service
 * and starts a one-second polling loop that redraws the seek bar. User actions go back to the
 * service as intents with the actions "play", "resume" and "pause", or as a direct seek on the
 * player. The owner must call destroy to stop the loop and unregister the callback.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.SeekBarHelper;

public class MiniPlayer extends FrameLayout {
    public ImageButton mPlay;
    public SeekBar seekBar;
    /**
     * When false the view stays hidden: onStateChanged re-shows it only while this is true and an
     * episode is loaded.
     */
    public boolean is_active = true;
    /**
     * Drawable resource ids, set in init from the light or dark theme.
     */
    public int player_play_button;
    public int player_pause_button;
    /**
     * Carries the repeating progress task; destroy clears everything posted to it.
     */
    public final Handler handler = new Handler();
    public final View.OnClickListener playButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PlaybackService.player != null) {
                // States 1, 4 and 2 lead to playAudio and state 0 to pauseAudio; any other state
                // makes the tap do nothing.
                if (PlaybackService.player != null && (PlaybackService.player.state == 1 || PlaybackService.player.state == 4 || PlaybackService.player.state == 2))
                    playAudio();
                else if (PlaybackService.player != null && PlaybackService.player.state == 0)
                    pauseAudio();
            } else {
                // With no player yet, a tap asks the service to start playback.
                playAudio();
            }
        }
    };
    public final View.OnClickListener miniPlayerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getContext().startActivity(new Intent(getContext(), PlayerActivity.class));
        }
    };
    public final View.OnClickListener closePlayerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only hides the bar; the polling timer and the service callback keep running.
            setActive(false);
        }
    };
    public final Player.PlayerCallback playerCallback = new Player.PlayerCallback() {
        @Override
        public void onNextEpisode() {
            // Child 0 is the layout inflated in init, so the title is looked up inside it.
            displayEpisode(getChildAt(0));
        }

        @Override
        public void onPrepared() {
            displayPlayButton();
        }

        @Override
        public void onCompletion() {
            displayPlayButton();
        }

        @Override
        public void onStartBuffering() {
        }

        @Override
        public void onError() {
            displayPlayButton();
        }

        @Override
        public void onStateChanged() {
            // Visibility is raised here but never lowered, so a closed bar stays hidden.
            if (is_active && PlaybackService.episode != null)
                setVisibility(View.VISIBLE);
            displayEpisode(getChildAt(0));
            displayPlayButton();
        }
    };
    public final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The progress is in the units of the max set by displayProgress, which come from the
            // player's duration, so it is passed to seek unchanged.
            int progress = seekBar.getProgress();
            // Seeking is allowed only in states 1 and 0, and not while an ad plays.
            if (PlaybackService.player != null && (PlaybackService.player.state == 1 || PlaybackService.player.state == 0) && !PlaybackService.ad_playing) {
                PlaybackService.player.seek(progress);
            }
        }
    };
    /**
     * Runs about once a second on the handler and reads duration, position and buffer percent. It
     * draws nothing when there is no player or episode, the state is not 0 or 1, or the duration
     * is 0.
     */
    public final Runnable task = new Runnable() {
        @Override
        public void run() {

            try {
                if (PlaybackService.player == null || (PlaybackService.player.state != 0 && PlaybackService.player.state != 1) || PlaybackService.episode == null)
                    return;

                final int dur = PlaybackService.player.getDuration();
                final int pos = PlaybackService.player.getCurrentPosition();
                final int buffer = PlaybackService.player.getBufferPercents();
                if (dur == 0)
                    return;

                // Drawing goes through the view's own message queue.
                post(new Runnable() {
                    @Override
                    public void run() {
                        displayProgress(dur, pos, buffer);
                    }
                });
            } finally {
                // Rescheduling sits in finally, so the early returns above still keep the loop
                // alive.
                scheduleNextRun();
            }

        }
    };


    /**
     * Both branches switch to the pause icon at once, before the service reports a state change;
     * "resume" is sent when an episode is already loaded, "play" otherwise.
     */
    public final void playAudio() {
        if (PlaybackService.episode != null) {
            Intent intent = new Intent(getContext(), PlaybackService.class);
            intent.setAction("resume");
            getContext().startService(intent);
            mPlay.setImageResource(player_pause_button);
        } else {
            Intent intent = new Intent(getContext(), PlaybackService.class);
            intent.setAction("play");
            getContext().startService(intent);
            mPlay.setImageResource(player_pause_button);
        }
    }

    public final void pauseAudio() {
        Intent intent = new Intent(getContext(), PlaybackService.class);
        intent.setAction("pause");
        getContext().startService(intent);
        Log.i("Kate.MiniPlayer", "pauseAudio");
        mPlay.setImageResource(player_play_button);
    }

    public MiniPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * setActive(true) calls this again, and an existing child means the view is already built.
     * Returning here avoids a second layout, a second callback and a second timer, so on a built
     * view setActive(true) only sets is_active, and visibility comes back on the next
     * onStateChanged.
     */
    public final void init(Context context) {
        if (getChildCount() > 0)
            return;

        LeakDetector.getInstance().monitorObject(this);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, then attached to this frame as child 0.
        View v = inflater.inflate(R.layout.mini_player, null, false);
        addView(v);
        if (ThemeColorsHelper.isLightTheme()) {
            player_play_button = R.drawable.player_play_button_grey;
            player_pause_button = R.drawable.player_pause_button_grey;
        } else {
            player_play_button = R.drawable.player_play_button_white;
            player_pause_button = R.drawable.player_pause_button_white;
        }
        mPlay = (ImageButton)v.findViewById(R.id.btn_play_pause);
        mPlay.setOnClickListener(playButtonClick);
        findViewById(R.id.open_player).setOnClickListener(miniPlayerClick);
        findViewById(R.id.close_player).setOnClickListener(closePlayerClick);
        if (PlaybackService.episode != null) {
            setVisibility(View.VISIBLE);
            displayPlayButton();
            displayEpisode(v);
        } else {
            setVisibility(View.GONE);
        }
        // Registered only after mPlay and the title view exist, because the callbacks use them.
        PlaybackService.addCallback(playerCallback);

        seekBar = (SeekBar)findViewById(R.id.SeekBar01);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        SeekBarHelper.setSeekBarColor(seekBar, BaseActivity.Theme);

        // Live player values are used in states 0 and 1. Otherwise the episode's stored duration
        // and PlaybackService.position are shown with no buffer mark.
        if (PlaybackService.episode!=null && PlaybackService.player!=null) {
            if (PlaybackService.player.state == 0 || PlaybackService.player.state == 1)
                displayProgress(PlaybackService.player.getDuration(), PlaybackService.player.getCurrentPosition(), PlaybackService.player.getBufferPercents());
            else {
                displayProgress((int)PlaybackService.episode.duration, PlaybackService.position, 0);
            }
        } else if (PlaybackService.episode!=null)
            displayProgress((int)PlaybackService.episode.duration, PlaybackService.position, 0);

        // The first poll runs one second after init.
        startTimer();

        View text = v.findViewById(R.id.mini_artist);
        // A TextView scrolls as a marquee only while selected.
        text.setSelected(true);
    }

    /**
     * Removing every message also drops the pending task, which ends the polling loop.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        PlaybackService.removeCallback(playerCallback);
    }

    /**
     * Stops the loop once the hosting Activity is finishing. Any other context type is reported as
     * an error, but the loop keeps running.
     */
    public final void scheduleNextRun() {
        Context context = getContext();
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing())
                return;
        } else {
            Helper.reportError(new Exception("Context "+context.getClass()));
        }
        handler.postDelayed(task, 1000);
    }

    public final void displayPlayButton() {
        // States 0, 5 and 3 show the pause icon; every other state, or no player, shows play, with
        // a matching content description.
        if (PlaybackService.player != null && (PlaybackService.player.state == 0 || PlaybackService.player.state == 5 || PlaybackService.player.state == 3)) {
            mPlay.setImageResource(player_pause_button);
            mPlay.setContentDescription(getContext().getText(R.string.pause));
            Log.i("Kate.MiniPlayer","Display Pause");
        } else {
            mPlay.setImageResource(player_play_button);
            mPlay.setContentDescription(getContext().getText(R.string.play_video));
            Log.i("Kate.MiniPlayer","Display Play");
        }
    }

    public final void displayProgress(int max, int progress, int secondary) {
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        // The buffer percent is scaled to the max; for example, max 300000 and 40 percent give
        // 300000 / 100 * 40 = 120000.
        seekBar.setSecondaryProgress((int) ((double) max / 100.0 * secondary));
    }

    /**
     * While an ad plays the line shows the ad string. Otherwise it shows "artist - title", with
     * the podcast string and ": " in front for podcasts.
     */
    public final void displayEpisode(View v) {
        if (PlaybackService.episode==null)
            return;
        TextView artist = (TextView) v.findViewById(R.id.mini_artist);
        if (PlaybackService.ad_playing) {
            artist.setText(R.string.ad);
        } else {
            String text = PlaybackService.episode.artist + " - " + PlaybackService.episode.title;
            if (PlaybackService.episode.isPodcast())
                text = getContext().getString(R.string.podcast)+": "+text;
            artist.setText(text);
        }
    }

    public void setActive(boolean _is_active) {
        this.is_active = _is_active;
        if (!is_active)
            setVisibility(View.GONE);
        if (is_active)
            init(getContext());
    }

    public void startTimer() {
        handler.postDelayed(task, 1000);
    }
}
