/*
 * Shows the audio player screen for the playback service's current episode and queue, and turns
 * button, seek-bar, list and menu actions into service intents or direct changes to the service's
 * static state. The service's static fields (player, episode, audios, position, source, shuffle
 * and ad flags) are the shared state; this activity reads them and never keeps its own copy. A
 * registered player callback redraws the title, play button and list when playback events arrive.
 * A handler task polls the player once a second to redraw the time and seek bar. onCreate must run
 * first, because it picks the theme drawables, finds the views and starts the poll.
 */
package com.zaltatro.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.utils.AudioBroadcast;
import com.zaltatro.utils.SeekBarHelper;

import java.util.ArrayList;

public class PlayerActivity extends BaseActivity
{
    private static final String TAG = "Kate.PlayerActivity";

    protected ListView lv_audio_list;
    private AudioListAdapter audioListAdapter;
    /**
     * Read once from the launching intent in onCreate; when set, playAudio sends "resume" even if
     * the service has no episode.
     */
    private boolean from_notification;
    /**
     * Assigned only in displayEpisode, so it refers to the view only after an episode has been
     * displayed; displayProgress and the callbacks write through it.
     */
    private TextView duration;
    
    protected ImageButton mPlay, mBroadcast, mRepeat, mShuffle;
    /**
     * Filled in onCreate from the light or dark theme. The two broadcast fields hold color values
     * for setColorFilter; the rest hold drawable ids.
     */
    protected int player_play_button,player_pause_button, player_repeat_button_all, player_repeat_button, player_repeat_button_inactive,
            player_broadcast_button, player_broadcast_button_inactive;
    protected SeekBar seekBar;

    /**
     * Created with the activity, so it runs both the one-second progress poll and the 300 ms
     * delayed scroll on the thread that built the activity.
     */
    private final Handler handler = new Handler();
    private final DropListener dropListener = new DropListener()
    {
        @Override
        public void drop(int from, int to) {
            // A drop onto its own row changes nothing, so neither the list nor the adapter is
            // touched.
            if (from == to) {
                return;
            }

            // The move edits the service's queue in place, so playback order changes too. For
            // example, [A,B,C] dragged from 2 to 0 becomes [A,B] after removal, then [C,A,B] after
            // insertion.
            Audio item = PlaybackService.audios.get(from);
            PlaybackService.audios.remove(from);
            PlaybackService.audios.add(to, item);

            audioListAdapter.displayNewData(PlaybackService.audios);
        }
    };
    /**
     * Only forwards the constructor. Inside this class, the plain name AudioClickHelper resolves
     * to this nested type, including the static searchSongArtist call.
     */
    public static class AudioClickHelper extends com.zaltatro.app.AudioClickHelper
    {
        public AudioClickHelper(BaseActivity activity, AudioClickHelperCallback callback) {
            super(activity, callback);
        }
    }
    
    /**
     * Built with a null callback; onDestroy destroys it and clears the reference.
     */
    private AudioClickHelper audioHelper = new AudioClickHelper(this, null);
    
    private final OnItemClickListener listClickListener = new OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            try{
            	// Indexes the adapter's own list, so the position matches the rows actually shown
            	// even if the service queue changes between redraws.
            	ArrayList<Audio> audios = audioListAdapter.audios;
                Audio audio = audios.get(position);
                
                // A podcast gets the podcast menu only when its url is non-null and non-empty;
                // otherwise, podcast or not, the regular context menu opens.
                if (audio.isPodcast() && audio.url != null && !audio.url.isEmpty()) {
                    audioHelper.createPodcastMenu(audio, audios, PlaybackService.source, null, null, null);
                } else {
                	// Ownership compares the audio owner with the session id parsed as a long; a
                	// parse failure is caught below like any other error.
                	boolean is_mine = audio.owner_id == Long.parseLong(KApplication.session.getMid());
                    audioHelper.CreateContextMenu(audio, is_mine, audios, false, null, true, false, PlaybackService.source,
                            0L, null, null, null, false, true, false);
                }
            }catch(Throwable ex){
            	ex.printStackTrace();
            	Helper.reportError(ex);
            }

        }
    };

    private final OnClickListener playButtonClick = new OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
            // With no player the button always plays. With a player, states 1, 4 and 2 resume or
            // play, state 0 pauses, and any other state makes the tap do nothing.
            if(PlaybackService.player != null)
            {
                if(PlaybackService.player!= null && (PlaybackService.player.state == 1 
                        || PlaybackService.player.state == 4
                        || PlaybackService.player.state == 2))
                    playAudio();
                else if(PlaybackService.player!= null && PlaybackService.player.state == 0)
                    pauseAudio();
            }
            else
                playAudio();
        }
    };
    private final OnClickListener nextButtonClick = new OnClickListener()
    {
        @Override
        public void onClick(View v) {
            onNext();
        }
    };
    private final OnClickListener previousButtonClick = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(PlayerActivity.this, PlaybackService.class);
            intent.setAction("previous");
            startService(intent);
        }
    };
    private final OnClickListener shuffleButtonClick = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The order matters: the flag flips first so the button icon, widgets and the service
            // reorder all see the new value, then the list is refreshed before scrolling to the
            // current item.
            PlaybackService.is_shuffle = !PlaybackService.is_shuffle;
            updateShuffleButton();
            onChangeShuffleState();
            PlaybackService.changeShuffleState();
            notifyList();
            scrollToCurrentAudio(true);
        }
    };
    /**
     * Registered in onCreate and removed in onDestroy, so events reach only a live screen.
     */
    private final Player.PlayerCallback playerCallback = new Player.PlayerCallback()
    {
        @Override
        public void onStartBuffering() {
            // This text stays until the next poll tick finds the player in state 0 or 1 with a
            // non-zero duration.
            duration.setText(R.string.title_audio_buffering);
        }

        @Override
        public void onStateChanged() {
            displayEpisode();
            displayPlayButton();
            notifyList();
        }

        @Override
        public void onPrepared() {
            Log.i(TAG, "onPrepared");
            displayPlayButton();
        }

        @Override
        public void onCompletion() {
            Log.i(TAG, "onCompletion");
            displayPlayButton();
        }

        @Override
        public void onNextEpisode() {
            displayEpisode();
            notifyList();
            // Delayed so the list has redrawn with the new episode before it scrolls to it.
            scrollToCurrentAudioDelayed(true);
        }

        @Override
        public void onError() {
            duration.setText(R.string.title_content_is_not_available);
            Log.i(TAG, "onError");
            displayPlayButton();
            notifyList();
        }
    };
    /**
     * Polls the player every second and redraws the progress only in states 0 and 1, and only when
     * an episode is loaded.
     */
    private final Runnable task = new Runnable(){
        @Override
        public void run() {
            try
            {
                if(PlaybackService.player != null && (PlaybackService.player.state == 0 || PlaybackService.player.state == 1))
                {
                    if (PlaybackService.episode != null){
	                    int duration = PlaybackService.player.getDuration();
	                    int position = PlaybackService.player.getCurrentPosition();
	                    int bufferPercent = PlaybackService.player.getBufferPercents();
	                    
	                    // A zero duration means nothing can be drawn, and it would make the seek
	                    // bar max zero. The early return still reposts through finally.
	                    if (duration == 0)
	                        return;
	                    
	                    // After a seek, redraws are held back until the reported position is
	                    // within 5 of the target, so the bar does not jump back. For example, with
	                    // a target of 120, a report of 40 is skipped, while 118 clears the
	                    // override and draws.
	                    if (positionOverride == -1 || Math.abs(position - positionOverride) <= 5){
	                        positionOverride = -1;
	                        runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
	                            	displayProgress(duration, position, bufferPercent);                               
	                            }
	                        });
	                    }
                    }
                }
            }
            finally
            {
                // Reposting in finally keeps the poll alive after early returns and exceptions;
                // only onDestroy stops it.
                handler.postDelayed(task, 1000);
            }
        }
    };

    /**
     * Minus one means no pending target; otherwise it holds the position just sought to, or
     * restored, for the poll to wait on.
     */
    private int positionOverride = -1;
    private final OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // Seeking happens only when the finger lifts, not on every move. The progress value is
            // in the same units as the player duration, because displayProgress sets the bar max
            // to that duration.
            int progress = seekBar.getProgress();

            if (PlaybackService.player == null)
                return;

            // Seeks apply only in states 0 and 1, and never while an ad is playing; in any other
            // case the bar keeps the dragged value until the next redraw.
            if (PlaybackService.player.state == 1 || PlaybackService.player.state == 0)
                if(!PlaybackService.ad_playing)
                {
                    PlaybackService.player.seek(progress);
                    positionOverride = progress;
                }
        }
    };
    private final OnClickListener repeatButtonClick = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Steps through the three repeat values and wraps: 0 to 1, 1 to 2, 2 back to 0.
            int repeat = getRepeat(PlayerActivity.this) + 1;
            if (repeat > 2)
                repeat = 0;
            setRepeat(PlayerActivity.this, repeat);
            updateRepeatButton();
            onChangeRepeatState();
        }
    };
    private final OnClickListener broadcastButtonClick = new OnClickListener()
    {
        @Override
        public void onClick(View v) {
            AudioBroadcast.showBroadcastDialog(PlayerActivity.this);
        }
    };
    public void updateBroadcastButton() {
        mBroadcast.setColorFilter(AudioBroadcast.isEnabled() ? player_broadcast_button : player_broadcast_button_inactive);
    }
    /**
     * Does nothing when no episode is loaded in onCreate. Otherwise the listener reads the service
     * episode at click time, so a long press copies whatever is playing then.
     */
    private void copyEpisode() {
        if(PlaybackService.episode == null)
                return;
		final OnLongClickListener listener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	Audio audio = PlaybackService.episode;
				Helper.copyText(audio.artist + " - " + audio.title, PlayerActivity.this);                                      
            	return true;
            }
        };
        int[] views = {R.id.description, R.id.title};
        for (int res : views) {
            findViewById(res).setOnLongClickListener(listener);
        }
    }

    /**
     * Stored in default shared preferences, defaulting to 0 when unset; other components can read
     * it through this static method.
     */
    public static int getRepeat(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.key_player_repeat), 0);
    }

    public static void setRepeat(Context context, int repeat) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(context.getString(R.string.key_player_repeat), repeat).apply();
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleButton() {
        if(mShuffle == null)
            return;

        boolean is_shuffle = PlaybackService.is_shuffle;

        // The background comes from the custom theme when one is active, else from the built-in
        // theme resource.
        if(IsCustomTheme)
            mShuffle.setBackground(ColorTheme.getColorTheme().getFloatingActionButtonBgDrawable());
        else
            mShuffle.setBackgroundResource(ThemeColorsHelper.getFloatingActionButtonBg());

        mShuffle.setImageResource(is_shuffle ? R.drawable.player_shuffle_check_button_white : R.drawable.player_shuffle_button_white);
    }

    private void displayEpisode() {
        if(PlaybackService.episode == null)
            return;

        TextView textview = (TextView)findViewById(R.id.title);

        // While an ad plays, the title shows the ad label and the description is blanked instead
        // of the episode fields.
        if(!PlaybackService.ad_playing)
        {
	        if(PlaybackService.episode.isPodcast())
	            textview.setText(getString(R.string.podcast) + ": " + PlaybackService.episode.artist);
	        else
	            textview.setText(PlaybackService.episode.artist);
        }
        else
            textview.setText(R.string.ad);
        

        // Shows the episode's stored total length; the poll task later replaces it with position /
        // duration.
        duration = (TextView)findViewById(R.id.duration);
        duration.setText(Helper.getDurationTextBySeconds(PlaybackService.episode.duration));

        textview = (TextView)findViewById(R.id.description);
        if(!PlaybackService.ad_playing)
            textview.setText(PlaybackService.episode.title);
        else
            textview.setText("");
    }

    /**
     * Builds a fresh adapter each call over the service queue, with download states read from the
     * database, and wires item clicks and drag-and-drop. Any exception is reported and shown as a
     * toast instead of ending the activity.
     */
    @SuppressWarnings("unchecked")
	protected void displayListData()
    {
        try
        {
            if(PlaybackService.audios == null)
                return;

            audioListAdapter = new AudioListAdapter(PlayerActivity.this, PlaybackService.source);
            audioListAdapter.displayNewData(PlaybackService.audios);
            audioListAdapter.fromPlayer = true;
            audioListAdapter.downloadStates = KApplication.db.getDownloadStates();

            lv_audio_list.setAdapter(audioListAdapter);
            lv_audio_list.setOnItemClickListener(listClickListener);
            ((DragSortListView) lv_audio_list).setDropListener(dropListener);
        }
        catch (Exception ex)
        {
        	Helper.reportError(ex);
        	Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
			ex.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
	private void displayPlayButton()
    {
        // States 0, 5 and 3 show the pause icon; every other state, and no player at all, show the
        // play icon.
        if(PlaybackService.player != null && (PlaybackService.player.state == 0 
                || PlaybackService.player.state == 5
                || PlaybackService.player.state == 3))
        {
            mPlay.setImageResource(player_pause_button);
            Log.i(TAG, "Display Pause");
        }
        else
        {
            mPlay.setImageResource(player_play_button);
            Log.i(TAG, "Display Play");
        }

        mPlay.setContentDescription(getText(R.string.play_video)+" "+getText(R.string.pause));

    }

	private void displayProgress(int duration, int position, int bufferPercent)
	{
		this.duration.setText(Helper.getDurationTextBySeconds(position) + " / "
		        + Helper.getDurationTextBySeconds(duration));

		seekBar.setMax(duration);
		seekBar.setProgress(position);
		// The buffered part scales the duration by the buffer percentage; for example, a duration
		// of 200 at 50 percent gives 100.
		seekBar.setSecondaryProgress((int) (duration / 100.0 * bufferPercent));							
	}

	@Override
    public boolean fillMenuItems(Menu menu) {
        Audio audio = PlaybackService.episode;
        // The lyrics entry is added only when the lyrics id is present and positive; ids 8 and 9
        // are matched in onOptionsItemSelected.
        if (audio != null && audio.lyrics_id != null && audio.lyrics_id > 0){        	
            menu.add(0, 8, 1019, R.string.title_audio_text);
    	}
        menu.add(0, 9,1021,R.string.label_search_artist);
        return true;
    }

    /**
     * Takes the adapter from the view rather than the field, so it is a no-op before
     * displayListData has attached one.
     */
    private void notifyList() {
        if(lv_audio_list.getAdapter() != null)
           ((BaseAdapter)lv_audio_list.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Protected so subclasses can add work when the repeat state changes; here it only refreshes
     * the audio widgets.
     */
    protected void onChangeRepeatState() {
        KateWidgetAudio.updateAll(this);
    }

    protected void onChangeShuffleState() {
        KateWidgetAudio.updateAll(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {        
        super.onCreate(savedInstanceState);

        // setContentView is must call!
        setContentView(R.layout.player);
        // The header helpers come after setContentView because they need the inflated layout.
        setupMenuButton();
        setHeaderTitle(R.string.title_audio_player);       

        if(ThemeColorsHelper.isLightTheme())
        {
            player_play_button = R.drawable.player_play_button_grey;
            player_pause_button = R.drawable.player_pause_button_grey;
            player_repeat_button_all = R.drawable.player_repeat_button_grey;
            player_repeat_button = R.drawable.player_repeat_one_button_grey;
            player_repeat_button_inactive = R.drawable.player_repeat_button_grey40;
            player_broadcast_button = 0xFF757575;            
            player_broadcast_button_inactive = 0xFFBEBEBE;
        }
        else
        {
            player_play_button = R.drawable.player_play_button_white;
            player_pause_button = R.drawable.player_pause_button_white;
            player_repeat_button_all = R.drawable.player_repeat_button_white;
            player_repeat_button = R.drawable.player_repeat_one_button_white;
            player_repeat_button_inactive = R.drawable.player_repeat_button_white40;
            player_broadcast_button = 0xFFFFFFFF;
            player_broadcast_button_inactive = 0xFF858585;            
        }


        // Restores the service state before any read of episode, position or queue below.
        PlaybackService.restoreState(PlayerActivity.this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The first poll tick runs one second after creation.
        startTimer();

        Intent intent = getIntent();
        from_notification = intent.getBooleanExtra("com.audioanywhere.from_notification", false);

        if(PlaybackService.episode != null)
            displayEpisode();

        mPlay = (ImageButton)findViewById(R.id.btn_play_pause);
        ImageButton mNext = (ImageButton)findViewById(R.id.btn_next);
        ImageButton mPrevous = (ImageButton)findViewById(R.id.btn_previous);
        mShuffle = (ImageButton)findViewById(R.id.btn_shuffle);
        mRepeat = (ImageButton)findViewById(R.id.btn_repeat);
        mBroadcast = (ImageButton)findViewById(R.id.btn_broadcast);

        // These calls must follow the findViewById calls above, because they draw into mRepeat,
        // mBroadcast and mShuffle.
        updateRepeatButton();
        updateBroadcastButton();
        updateShuffleButton();

        seekBar = (SeekBar)findViewById(R.id.SeekBar01);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        SeekBarHelper.setSeekBarColor(seekBar, Theme);

        mPlay.setOnClickListener(playButtonClick);
        mNext.setOnClickListener(nextButtonClick);
        mPrevous.setOnClickListener(previousButtonClick);
        mShuffle.setOnClickListener(shuffleButtonClick);
        mRepeat.setOnClickListener(repeatButtonClick);
        mBroadcast.setOnClickListener(broadcastButtonClick);

        lv_audio_list = (ListView)findViewById(R.id.lv_audio_list);

        PlaybackService.addCallback(playerCallback);

        displayPlayButton();

        if (PlaybackService.episode != null){
            Player player = PlaybackService.player;
            // With no player, or a player outside states 0 and 1, the saved episode length and
            // saved position are drawn. The override then keeps the poll from redrawing until the
            // player reports a position near the saved one.
            if (player == null || player.state != 0 && player.state != 1){
        		int duration = (int) PlaybackService.episode.duration;
            	int position = PlaybackService.position;
                displayProgress(duration, position, 0);
            	positionOverride = position;
            } else {
            	displayProgress(player.getDuration(), player.getCurrentPosition(), player.getBufferPercents());
            }
            showPlayerControls(true);
        } else
            showPlayerControls(false);

        displayListData();
        // Not smooth, and delayed, so the list jumps to the current item after its first layout.
        scrollToCurrentAudioDelayed(false);

        TextView description = (TextView) findViewById(R.id.description);
        description.setMovementMethod(ScrollingMovementMethod.getInstance());
        ((DragSortListView) lv_audio_list).setMaxScrollSpeed(4.0f);

        // Must run after setContentView, since it attaches to the title and description views.
        copyEpisode();
    }

    @Override
    public void onDestroy() {
        // Removing the callback and the poll task stops the service's static callback list and the
        // handler from reaching this activity after it is gone.
        PlaybackService.removeCallback(playerCallback);
        handler.removeCallbacks(task);
        lv_audio_list = null;
        audioListAdapter = null;
        audioHelper.destroy();
        audioHelper = null;
        super.onDestroy();
    }

    
    public void onNext()
    {
        Intent intent = new Intent(PlayerActivity.this, PlaybackService.class);
        intent.setAction("next");
        startService(intent);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids 8 and 9 are the entries added in fillMenuItems; any other id goes to the base class.
		switch (item.getItemId()){			
			case 8:			
				showSongText();
				return true;
			case 9:
				Audio audio = PlaybackService.episode;
				if(audio != null)
					AudioClickHelper.searchSongArtist(PlayerActivity.this, audio.artist);
				return true;
		}	
		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt each time, so the lyrics entry follows the episode that
        // is current now.
        menu.clear();
        fillMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public void onStart()
    {
        super.onStart();
        // Refreshes rows that may have changed while the screen was hidden.
        notifyList();
    }

    private void pauseAudio()
    {
        Intent intent = new Intent(PlayerActivity.this, PlaybackService.class);
        intent.setAction("pause");
        startService(intent);
        Log.i(TAG, "pauseAudio");

        // The icon changes right away, without waiting for a state callback.
        mPlay.setImageResource(player_play_button);
    }

    @SuppressWarnings("deprecation")
	private void playAudio()
    {
        showPlayerControls(true);
        // With an episode loaded, or when opened from the notification, the service is asked to
        // resume; otherwise it is asked to start playing.
        if(from_notification || PlaybackService.episode != null)
        {
            Intent intent = new Intent(PlayerActivity.this, PlaybackService.class);
            intent.setAction("resume");
            startService(intent);
            mPlay.setImageResource(player_pause_button);
            // A saved non-zero position is kept as the override, so the bar stays there until the
            // player catches up.
            if (PlaybackService.position != 0){
                positionOverride = PlaybackService.position;                
            }
        }
        else
        {
            Intent intent = new Intent(PlayerActivity.this, PlaybackService.class);
            intent.setAction("play");
            startService(intent);

            mPlay.setImageResource(player_pause_button);
        }
    }
    private void scrollToCurrentAudio(final boolean smooth){
        // Skips scrolling once the activity is finishing, since the delayed call can fire late.
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {try{
                if (PlaybackService.audios != null && PlaybackService.episode != null){
                    // The index comes from equals on the service queue; an episode not in the
                    // queue leaves the list where it is.
                    int position = PlaybackService.audios.indexOf(PlaybackService.episode);
                    if (position != -1){
                        if (smooth){
                            lv_audio_list.smoothScrollToPosition(position);
                        } else {
                            lv_audio_list.setSelection(position);
                        }
                    }
                }
            }catch(Throwable ex){
            	ex.printStackTrace();
                Helper.reportError(ex);
            }
            }
        });
    }

    private void scrollToCurrentAudioDelayed(final boolean smooth) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToCurrentAudio(smooth);
            }
        }, 300);
    }
    /**
     * Only the seek bar is hidden or shown; the buttons stay visible.
     */
    private void showPlayerControls(boolean show)
    {
        seekBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showSongText() {
        if (PlaybackService.episode == null)
            return;
        Intent intent = new Intent(this, LyricsActivity.class);
        // Lyrics are looked up by the episode's audio id and owner id.
        intent.putExtra("audio_id", PlaybackService.episode.aid);
        intent.putExtra("owner_id", PlaybackService.episode.owner_id);
        startActivity(intent);
    }

    protected void startTimer() {
        handler.postDelayed(task, 1000);
    }
    private void updateRepeatButton() {
        int repeat = getRepeat(PlayerActivity.this);
        // Value 1 shows the repeat-one icon, 2 the repeat-all icon, and 0 or any other value the
        // inactive icon.
        int resId = repeat == 1 ? player_repeat_button : repeat == 2 ? player_repeat_button_all : player_repeat_button_inactive;
        mRepeat.setImageResource(resId);
    }

}
