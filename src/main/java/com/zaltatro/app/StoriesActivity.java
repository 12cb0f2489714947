/*
 * Shows a grid of stories for a user, a group (negative owner id) or, when no owner id is passed,
 * the default list, and lets authorised viewers add photo or video stories. Loading runs on a
 * background thread that calls the session, whose callback swaps the list and builds a new
 * StoriesAdapter on the UI thread. Adding goes through a chooser dialog, then PhotoChooser or the
 * gallery, then onActivityResult, which starts an uploader whose success callback reloads the
 * list. Long-press offers delete, views and share; a completed delete also triggers a reload.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zaltatro.app.api.Story;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.photoupload.StoryPhotoUploader;
import com.zaltatro.app.photoupload.StoryUploadCallback;
import com.zaltatro.app.photoupload.StoryVideoUploader;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class StoriesActivity extends BaseActivity {

	public GridView lv_list;
	/**
	 * Zero when the intent carries no owner id; positive values are user ids, negative values are
	 * group ids negated.
	 */
	public Long owner_id;
	public StoriesAdapter adapter;
	/**
	 * Raw list of Story objects; replaced wholesale on each reload, so positions from the grid
	 * index into the current list.
	 */
	public ArrayList games;

	/**
	 * Splits owners by sign so both lookups get positive ids, e.g. owner_id -42 becomes group id
	 * 42, while 17 stays user 17.
	 */
	static public void getMissingUsers(ArrayList games) {
		ArrayList user_ids = new ArrayList();
		ArrayList group_ids = new ArrayList();

		for (Object game : games) {
			Story g = (Story) game;
			if (g.owner_id > 0) {
				user_ids.add(g.owner_id);
			} else {
				group_ids.add(-g.owner_id);
			}
		}

		KApplication.getMissingUsers(user_ids);
		KApplication.getMissingGroups(group_ids);
	}

	/**
	 * Opens the tapped story, passing the whole list so photo stories can be browsed side by side.
	 */
	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {

			Story g = (Story) games.get(position);
			openStory(g, games, StoriesActivity.this);
		}
	};

	public final PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {

		@Override
		public void selectedFromAlbum(ArrayList photos) {
		}

		// Picked photos go to the options screen first; its result comes back under request code
		// 7.
		@Override
		public void selected(ArrayList photoUris) {
			displayUploadOptions(photoUris);
		}

		@Override
		public void canceled() {
		}

	};
	
	/**
	 * Reloads after an upload, unless the activity is already closing.
	 */
	public final StoryUploadCallback uploadCallback = new StoryUploadCallback() {

		@Override
		public void success(Story story) {
			if (isFinishing())
				return;
			
			refreshInThread();
		}

	};

	private void displayUploadOptions(ArrayList uris) {
		Intent i = new Intent(this, PhotoUploadOptionsActivity.class);
		i.putExtra("uris", uris);
		i.putExtra("show_caption", true);
		startActivityForResult(i, 7);
	}
	
	/**
	 * The photo and video branches are independent checks; the expired check only shows a toast.
	 */
	public static void openStory(Story g, ArrayList items, Context c){
		if (g.is_expired){
			((BaseActivity) c).displayToast(R.string.story_expired);
		}
	
		if (g.photo != null){
			openPhoto(g,  items, c);
		}
		
		if (g.video != null){
			openVideo(g, c);
		}
	}
	/**
	 * Picks the first non-empty source in the order 480, 720, 360, 240, 1080; returns an empty
	 * string when all are empty.
	 */
	public static String getVideoUrl(Video v) {
		String video_src = "";
		if (!TextUtils.isEmpty(v.mp4_480)) {
			video_src = v.mp4_480;
		} else if (!TextUtils.isEmpty(v.mp4_720)) {
			video_src = v.mp4_720;
		} else if (!TextUtils.isEmpty(v.mp4_360)) {
			video_src = v.mp4_360;
		} else if (!TextUtils.isEmpty(v.mp4_240)) {
			video_src = v.mp4_240;
		} else if (!TextUtils.isEmpty(v.mp4_1080)) {
			video_src = v.mp4_1080;
		}
		return video_src;
	}
	/**
	 * Only stories with a photo are passed to the viewer, in list order.
	 */
	public static void openPhoto(Story g, ArrayList items, Context c){
		Intent intent = new Intent();
		intent.setClass(c, PhotoViewerActrivity.class);

		ArrayList photos = new ArrayList();
		for (Object o: items){
			Story s = (Story) o;
			if (s.photo != null){
				photos.add(s.photo);
			}
		}
		
		// передаем не больше 100 фото с каждой стороны от выбранного
		int s = photos.indexOf(g.photo);
		// Windows up to 100 photos on each side of the selection, clamped to the list; e.g. with
		// 50 photos and the selection at 30, lower is 0, up is 50 and position stays 30.
		int lower =s-100;
		int up = s+100;
		if (lower < 0){
			lower = 0;
		} 
		
		if (up > photos.size()){
			up = photos.size();
		}
		ArrayList shorten = new ArrayList(photos.subList(lower,up));
		
		intent.putExtra("com.zaltatro.app.photos", shorten);
		// Position is relative to the window, while the offset and total let the viewer show the
		// place in the full list.
		intent.putExtra("com.zaltatro.app.position", s-lower);
		
		intent.putExtra("com.zaltatro.app.info_position_offset", lower);
		intent.putExtra("com.zaltatro.app.info_total_count", photos.size());
		
		c.startActivity(intent);
	}
	public static void openVideo(Story g, Context c){
		Intent intent = new Intent();
		intent.setClass(c, VideoViewActivity.class);
		String videoSrc = getVideoUrl(g.video);
		intent.putExtra("video_url", videoSrc);
		c.startActivity(intent);
	}
	/**
	 * This runs off the UI thread, so the list swap and adapter creation are posted back. Missing
	 * owners are requested before the adapter reads them from the db.
	 */
	public final Callback game_callback = new Callback(this) {
		// Called off the UI thread.
		public void ready(Object data) {

			final ArrayList newGames = (ArrayList) data;

			StoriesActivity.getMissingUsers(newGames);

			StoriesActivity.this.showProgressBar(false);

			runOnUiThread(new Runnable() {
				public void run() {
					StoriesActivity.this.games = newGames;
					StoriesActivity.this.adapter = new StoriesAdapter(
							StoriesActivity.this.games, StoriesActivity.this);
					StoriesActivity.this.lv_list
							.setAdapter(StoriesActivity.this.adapter);

				}

			});
		}
	};

	/**
	 * Detaches the adapter from the grid before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (null != adapter) {
			adapter.Destroy();
		}
		adapter = null;
		lv_list.setAdapter(null);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		try {
			// Lets PhotoChooser handle its own request codes first; a picked photo reaches
			// photoChooserCallback and then displayUploadOptions.
			PhotoChooser.onActivityResult(this, requestCode, resultCode, imageReturnedIntent, photoChooserCallback);
			
			// Uploads made from a group's stories screen go to that group, using the positive
			// group id.
			Long groupId = null;
			if(owner_id < 0){
				groupId = -owner_id;
			}
			
			// Result of the upload options screen; only the first URI is uploaded, with resize
			// option 2 and rotation 0 when the extras are missing.
			if (requestCode == 7
					&& resultCode == RESULT_OK) {
				ArrayList uris = (ArrayList) imageReturnedIntent
						.getSerializableExtra("uris");
				int checkId = imageReturnedIntent.getIntExtra("resize_option",
						2);
				int rotate = imageReturnedIntent.getIntExtra("rotate", 0);

				String ptitle = getString(R.string.title_uploading_image);
				displayToast(R.string.photo_upload_started);
				StoryPhotoUploader pu = new StoryPhotoUploader(this,  (Uri) uris.get(0),
						checkId, uploadCallback, ptitle, rotate, groupId);
				pu.upload();
			}
			
			// если выбрали видео из галереи
			if (1 == requestCode && resultCode == RESULT_OK){
				Uri selectedVideoUri = imageReturnedIntent.getData();
				String ptitle = getString(R.string.title_uploading_video);
				displayToast(R.string.upload_started);
				
				StoryVideoUploader pu = new StoryVideoUploader(this,  selectedVideoUri, uploadCallback, ptitle, groupId);
				pu.upload();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	@Override
	public void onAddButton() {
		selectDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stories);

		owner_id = getIntent().getLongExtra("owner_id", 0);
		long myId = Long.parseLong(KApplication.session.getMid());
		
		setupRefreshButton();
		// The add button is shown for the default list, one's own stories, or a group the current
		// user administers or edits.
		if (owner_id == 0 ||
			owner_id == Long.parseLong(KApplication.session.getMid())
			|| (owner_id < 0 && KApplication.db.isAdminOrEditorInGroup(myId, -owner_id))) {
			setupAddButton();
		}

		lv_list = (GridView) findViewById(R.id.lv_list);
		lv_list.setOnItemClickListener(this.onItemClickListener);
		lv_list.setOnItemLongClickListener(this.photo_long_click_listener);
		
		setHeaderTitle(R.string.stories);

		// The first load starts as soon as the views and listeners are set up.
		refreshInThread();
	}

	private void refreshInThread() {
		showProgressBar(true);

		(new Thread() {
			public void run() {
				StoriesActivity.this.showProgressBar(true);
				// An owner id of zero is sent as null.
				KApplication.session.getStories(StoriesActivity.this.owner_id == 0 ? null
						: StoriesActivity.this.owner_id,
						StoriesActivity.this.game_callback,
						StoriesActivity.this);
			}
		}).start();
	}

	@Override
	public void onRefreshButton() {
		refreshInThread();
	}

	public final AdapterView.OnItemLongClickListener photo_long_click_listener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View view,
				int position, long id) {
			// Menu codes: 3 delete, 4 views, 5 share; delete and views are offered only to the
			// author or a group admin or editor.
			final Story story = (Story) StoriesActivity.this.games.get(position);

			ArrayList<MenuItemDetails> list = new ArrayList<MenuItemDetails>();

			long myId = Long.parseLong(KApplication.session.getMid());
			// удаление разрешено автору или администраторам и редакторам группы
			if (story.owner_id == myId 
				|| (story.owner_id < 0 && KApplication.db.isAdminOrEditorInGroup(myId, -story.owner_id))) {
				list.add(new MenuItemDetails(R.string.delete, 3));
			}

			if (story.owner_id == myId 
					|| (story.owner_id < 0 && KApplication.db.isAdminOrEditorInGroup(myId, -story.owner_id))) {
					list.add(new MenuItemDetails(R.string.label_views, 4));
			}
			
			list.add(new MenuItemDetails(R.string.label_share, 5));

			
			// Share is always added, so this return is only reached if that line is removed.
			if (list.isEmpty()) return true;

			final ArrayList<MenuItemDetails> menuItems = list;
			AlertDialog dialog = (new AlertDialog.Builder(StoriesActivity.this)).setItems(
					MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							int actId = menuItems.get(which).code;

							switch (actId) {
							case 4:
								Intent i = new Intent();
								i.setClass(StoriesActivity.this, LikesActivity.class);
								i.putExtra("story_id", story.id);
								i.putExtra("com.zaltatro.app.owner_id", story.owner_id);
								
								startActivity(i);
								break;
							case 3:
								(new AlertDialog.Builder(StoriesActivity.this))
										.setTitle(R.string.please_confirm)
										.setMessage(R.string.delete)
										.setPositiveButton(
												R.string.yes,
												(android.content.DialogInterface.OnClickListener)(dialog1, whichButton) -> {
														  // Deletion runs on a background thread;
														  // callback_delete reloads the grid when it finishes.
														  new Thread() {
															public void run() {

																		KApplication.session.deleteStory(story.owner_id,
																				story.id,
																				StoriesActivity.this.callback_delete, StoriesActivity.this);
															}

														}.start(); }).setNegativeButton(
												R.string.no, null)
										.create().show();
								break;
							case 5:
								// Builds the attachment id from owner and story id, e.g. owner -12
								// and story 5 give story-12_5.
								String attachId = "story" +  story.owner_id + "_" + story.id;
								Intent intent = new Intent();
								intent.setClass(StoriesActivity.this, MembersActivity.class);
								intent.putExtra("com.zaltatro.app.only_members", false);
								intent.putExtra("com.zaltatro.app.new_message", true);
								intent.putExtra("com.zaltatro.app.photo_attachment", attachId);
								startActivity(intent);
							}
						}
					}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

			return true;
		}

	};

	/**
	 * Reloads the list after a delete so the removed story disappears.
	 */
	public final Callback callback_delete = new Callback(this) {

		@Override
		public void ready(Object data) {

			StoriesActivity.this.refreshInThread();
		}

	};

	/**
	 * Offers photo (code 0) or video from the gallery (code 1); results come back through
	 * onActivityResult.
	 */
	public final void selectDialog() {
		ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();

		menuItems.add(new MenuItemDetails(R.string.label_photo, 0));
		// Label joins the videos title with the lower-cased from-gallery text.
		String from_gallery = getString(R.string.title_videos_info) +" - "+ getString(R.string.from_gallery).toLowerCase();
		menuItems.add(new MenuItemDetails(from_gallery, 1));
		
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int actId = menuItems.get(which).code;

				switch (actId) {
				case 0:
					PhotoChooser.requestPhoto(StoriesActivity.this, null, false, false, false, null);
					break;
				case 1:
					VideoUploadActivity.getUriFromGallery(StoriesActivity.this,
							null);
					// The size-limit toast is shown right after the gallery is opened.
					displayToast(R.string.story_max_size);
					break;
				}
			}

		}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
