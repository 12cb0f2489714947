/*
 * Shows the downloaded audios from the database, with their download states, in a list that can be
 * filtered by text, reordered by dragging, and cleared through a confirmed menu action. The field
 * audios always holds the full list in stored order, while the adapter may hold a filtered subset,
 * so handlers that receive positions look them up in adapter.audios first. Callbacks from the
 * download service and the player refresh the list on the UI thread; they are registered in
 * onCreate and removed in onDestroy. Reordering is written back to the database through
 * updateOrder.
 */
package com.zaltatro.app.audio_cache;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.zaltatro.app.AudioListAdapter;
import com.zaltatro.app.BaseActivity;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.PlaybackService;
import com.zaltatro.app.Player;
import com.zaltatro.app.R;
import com.zaltatro.app.api.Audio;

import java.util.ArrayList;
import java.util.Arrays;

public class AudioCacheActivity extends BaseActivity {
	private AudioListAdapter adapter;
	private EditText filterText;
	private ImageButton btn_clear;
	ArrayList<Audio> audios;
	/**
	 * Throttles progress redraws to one per second. Because it starts at 0 the first update always
	 * redraws; after a redraw at 5000 ms, an update at 5400 is skipped and one at 6100 redraws.
	 */
	long last_notify = 0;
	AudioCacheService.Callback serviceCallback = new AudioCacheService.Callback(){
		@Override
		public void onProgressChanged(){
			// Adapter changes must happen on the UI thread, so the work is posted there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					long now = System.currentTimeMillis();
					if(now - last_notify > 1000){
						adapter.notifyDataSetChanged();
						last_notify = now;
					}

				}
			});

		}

		@Override
		public void onListChanged() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayNewData();
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_cache);
		setHeaderTitle(R.string.audio_cache);
		setupPlayerButton();
		setupMenuButton();
		ListView lv = (ListView) findViewById(R.id.list);
		TextView emptyView = (TextView)findViewById(R.id.text_no_data);
		emptyView.setText(R.string.no_downloads);
		lv.setEmptyView(emptyView);
		filterText = (EditText)findViewById(R.id.filter_box);
		filterText.addTextChangedListener(filterTextWatcher);
		btn_clear  = (ImageButton)findViewById(R.id.clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterText.setText("");
			}
		});
		// The list view is cast to DragSortListView below, so the layout's list must be of that
		// type.
		adapter = new AudioListAdapter(this, 14);
		adapter.displayDownloadStates = true;
		lv.setAdapter(adapter);
		displayNewData();
		lv.setOnItemClickListener(listener);

		DragSortListView dslv = ((DragSortListView) lv);
		dslv.setDropListener(dropListener);
		dslv.setMaxScrollSpeed(4.0f);

		AudioCacheService.addCallback(serviceCallback);
		PlaybackService.addCallback(playerCallback);
	}

	/**
	 * States are loaded before the list and the adapter gets the whole list, whatever text is in
	 * the filter box.
	 */
	private void displayNewData(){
		adapter.downloadStates = KApplication.db.getDownloadStates();
		audios = KApplication.db.getDownloads();
		adapter.displayNewData(audios);
	}

	/**
	 * Unregisters both callbacks so the services stop calling into a destroyed activity.
	 */
	public void onDestroy(){
		AudioCacheService.removeCallback(serviceCallback);
		PlaybackService.removeCallback(playerCallback);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}

	/**
	 * The clear item (id 1, handled in onOptionsItemSelected) is only offered when there are
	 * downloads; audios is already filled by onCreate.
	 */
	public boolean fillMenuItems(Menu menu){
		if(!audios.isEmpty())
			menu.add(Menu.NONE, 1, 500, R.string.label_clear);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case 1:
				confirmClearCache();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The list is emptied on screen at once, while database and file deletion run on a background
	 * thread.
	 */
	private void clearCache(){
		audios.clear();
		adapter.displayNewData(audios);
		AudioCache.clearInThread();
	}

	private void confirmClearCache(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.clear_cache_confirm)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						clearCache();
					}
				})
				.setNegativeButton(R.string.no, null);
		AlertDialog alert = builder.create();
		// Touching outside the dialog or pressing No just dismisses it without clearing.
		alert.setCanceledOnTouchOutside(true);
		alert.show();

	}

	private final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View v, int position,
				long id) {
			// The position refers to the adapter's possibly filtered list, not to audios; the
			// second argument is true when the current session user owns the audio.
			Audio a = (Audio) adapter.audios.get(position);
			audioHelper.CreateContextMenu(a, a.owner_id==Long.parseLong(KApplication.session.getMid()), audios, false, null, true, true, PlaybackService.source, 14L, null, null, null, false, false, false);
		}
	};

	/**
	 * Expects text already lower-cased by the caller and matches it as a substring of the
	 * lower-cased title or artist, e.g. "rock" matches artist "Rock Band". Empty text shows the
	 * full list.
	 */
	private void onFilterAudios(String text) {
		if (adapter == null || audios == null || text == null)
			return;
		if (text.isEmpty()) {
			adapter.displayNewData(audios);
		} else {
			ArrayList<Audio> results = new ArrayList<>();
			for (Audio a : audios) {
				if ((a.title != null && a.title.toLowerCase().contains(text)) || (a.artist != null && a.artist.toLowerCase().contains(text)))
					results.add(a);
			}
			adapter.displayNewData(results);
		}
	}

	private final TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			onFilterAudios(s.toString().toLowerCase());
			// The clear button is visible only while the box holds text.
			if(btn_clear != null)
				btn_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}

	};

	public static class AudioClickHelper extends com.zaltatro.app.AudioClickHelper {

		public AudioClickHelper(BaseActivity activity, AudioClickHelperCallback callback) {
			super(activity, callback);
		}
	}

	/**
	 * Redraws rows on episode change, state change and error; the other events are ignored.
	 */
	Player.PlayerCallback playerCallback = new Player.PlayerCallback() {
		@Override
		public void onNextEpisode() {
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onStartBuffering() {

		}

		@Override
		public void onPrepared() {

		}

		@Override
		public void onStateChanged() {
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onCompletion() {

		}

		@Override
		public void onError() {
			adapter.notifyDataSetChanged();
		}
	};

	private final AudioClickHelper.AudioClickHelperCallback audioCallback = new AudioClickHelper.AudioClickHelperCallback() {
		@Override
		public void audioSelectForMove(long aid, boolean isCurrent, long owner_id) {
			// Sends a single id in "owner_aid" form, e.g. owner 5 and audio 77 give "5_77".
			audioHelper.showAlbumActivityForMove(new ArrayList<>(Arrays.asList(owner_id+"_"+aid)), Long.parseLong(KApplication.session.getMid()));
		}

		@Override
		public void audioDeletedFromCache(long aid) {
			displayNewData();
		}
	};

	/**
	 * from and to are positions in the filtered adapter list and are mapped onto the full list.
	 * The target index is taken before removal: with [A,B,C,D] unfiltered, dragging A (0) onto C
	 * (2) gives toIndex 2, removal leaves [B,C,D], and insertion gives [B,C,A,D]. The filter is
	 * then applied again to refresh the adapter, and the full order is saved.
	 */
	DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			Audio a = (Audio) adapter.audios.get(from);
			int toIndex = audios.indexOf(adapter.audios.get(to));
			audios.remove(audios.indexOf(a));
			audios.add(toIndex, a);
			onFilterAudios(filterText.getText().toString().toLowerCase());
			KApplication.db.updateOrder(audios);
		}
	};

	/**
	 * Field initializers run in source order, so audioCallback is already assigned when this
	 * helper is built.
	 */
	AudioClickHelper audioHelper = new AudioClickHelper(this, audioCallback);
}
