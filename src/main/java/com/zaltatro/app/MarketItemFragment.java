/*
 * Shows one market item: its photos, title, description with clickable web links, price, the
 * owning group's wiki page and message button, and a like toggle. The item either arrives whole in
 * the arguments or, when only owner and item ids are given, is loaded in the background. In that
 * case the load's callback stores the first result in item and redraws through
 * displayDataOnUiThread. Editing, album changes and returning from the edit screen all copy the
 * item's ids into owner_id and item_id before calling refreshOnThread, because that load reads
 * only those two fields. A group owner id is negative, so it is negated wherever a group id is
 * needed.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.MarketItem;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.utils.Linkify;
import com.zaltatro.utils.MarketAlbumsHelper;

import java.util.ArrayList;

public class MarketItemFragment extends BaseFragment {

	/**
	 * Stays null until the load finishes when only ids were passed, so handlers that use it either
	 * check for null or are attached only by displayData.
	 */
	public MarketItem item;
	/**
	 * Ids used to load the item; 0 means not given, and with either one at 0 onCreate starts no
	 * load.
	 */
	public long item_id = 0;
	public long owner_id = 0;

	@Override
	public void fillMenuItems(Menu menu) {
		// Falls back to the argument id while the item is still loading; negating the owner id
		// gives the group id, e.g. owner -42 checks group 42.
		long owner_id_test = item != null ? item.owner_id : owner_id;
		boolean can_edit_admin_editor = Helper.isAdminOrEditorInGroup(owner_id_test*(-1));
		// Edit, albums and delete are offered only to group admins or editors, while the link copy
		// below is added for everyone.
		if (can_edit_admin_editor) {
			menu.add(0, 2, 1001,R.string.label_edit);
			menu.add(0, 3, 1003, R.string.market_albums);
			menu.add(0, 5, 1005, R.string.delete);
		}
		menu.add(0, 6, 1006, R.string.label_copy_video_link);
	}

	/**
	 * Receives the market item list requested by refreshOnThread; onAttach hands it the activity.
	 */
	public final Callback callback = new Callback(getActivity()) {

        @Override
        public void error(Throwable e) {
        	super.error(e);
        	// Hides the spinner shown by refreshOnThread so that a failed load does not leave it
        	// running.
        	showProgressBar(false);
        }

        @SuppressWarnings("unchecked")
	@Override
        public void ready(Object photos) {
			ArrayList<MarketItem> items =  (ArrayList<MarketItem>) photos;
			// An empty list keeps the previous item, if any, but the spinner is still hidden and a
			// redraw is still requested.
			if (!items.isEmpty())
				item = items.get(0);
        	showProgressBar(false);
        	displayDataOnUiThread();
        }
    };

	/**
	 * Receives the group fetched with its market fields and caches it in the local database, so
	 * displayData can read its wiki and contact through fetchGroupFull.
	 */
	public final Callback callback1 = new Callback(getActivity()) {


        @Override
        public void ready(Object groups_objs) {
			@SuppressWarnings("unchecked")
			ArrayList<Group> groups =  (ArrayList<Group>) groups_objs;
			if (groups.isEmpty())
				return;
			KApplication.db.createOrUpdateGroup(groups.get(0),false);
        	displayDataOnUiThread();
        }
    };
	
	private void displayDataOnUiThread() {

		// A callback can finish after the screen has closed, and then there is nothing to draw on.
		if (getActivity() == null || getActivity().isFinishing())
			return;
	
		// Posts to the main thread because the callbacks can be invoked from the loading thread.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				View view = getView();
				
				// The view is null before onCreateView or after the view is destroyed;
				// onCreateView draws on its own when the item is already set.
				if (view == null)
					return;
				
				displayData(view);
			}
		});


	}

	public MarketItemFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // All three values come from the arguments, so the fragment must be created with an
	    // arguments bundle.
	    item = (MarketItem) getArguments().getSerializable("item");
	    item_id = getArguments().getLong("item_id", 0);
	    owner_id = getArguments().getLong("owner_id", 0);
	    
	    // Loads only when no item was passed and both ids are set, on a restore as well, since
	    // the activity keeps the restored fragment.
	    if (item == null && item_id != 0 && owner_id != 0){
	    	refreshOnThread();
	    }
	    
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callback.setActivity(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.market_item, container, false);
		setButtonsBg(view, new int[]{R.id.message_layout});
		// With no item yet, the layout stays unfilled until the load callback calls displayData.
		if (item != null)
			displayData(view);
		return view;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {
		// Before the item has loaded only its ids are known: edit, albums and delete need the item,
		// the link is made from the ids.
		int id = menu_item.getItemId();
		if (item == null && (id == 2 || id == 3 || id == 5))
			return true;
		switch (menu_item.getItemId()) {
		case 2:
			showEditMarketActivity();
			return true;
		case 3:
			// Album changes report back through market_albums_callback, which reloads the item.
			MarketAlbumsHelper.showAlbumsDialogWithCheck((BaseActivity)getActivity(), item.owner_id, item.id, item.albums_ids, market_albums_callback);
			return true;
		case 5:
			// Deletion runs only after the user confirms with yes.
			new AlertDialog.Builder(getActivity())
	    	.setTitle(R.string.please_confirm)
	    	.setMessage(R.string.delete).setPositiveButton(R.string.yes, (dialog, which) -> deleteThisItem()).setNegativeButton(R.string.no, null)
	    	.create().show();

			return true;
		case 6:
			// Joins owner id and item id with an underscore, e.g. owner -42 and item 7 end the
			// link with -42_7, using the argument ids while the item is not loaded.
			Helper.copyText("https://store-host.example/product"+(item != null ? item.owner_id : owner_id)+"_"+(item != null ? item.id : item_id), getActivity());
			return true;
		default:
			
		}

		return super.onOptionsItemSelected(menu_item);
	}
	
	/**
	 * Reports the deleted item's id to the calling activity and closes this screen; item must be
	 * set.
	 */
	public final void ResultOkAfterDelete(){
		Intent data = new Intent();
		data.putExtra("deleted_item_id", item.id);
		getActivity().setResult(android.app.Activity.RESULT_OK, data);
		getActivity().finish();
	}

	public final void deleteThisItem(){
		// Only a true result counts as success, and any other result leaves the screen open.
		Callback callback_delete = new Callback(getActivity()){

			@Override
			public void ready(Object result) {
				if ((Boolean)result){
					displayToast(R.string.done);
					ResultOkAfterDelete();
				}
			}
			
		};
		
		// The request runs off the main thread, and the spinner is toggled around the session call
		// on that same thread.
		new Thread(){
			@Override
			public void run(){
				showProgressBar(true);
				KApplication.session.deleteMarket(item.owner_id, item.id,callback_delete, getActivity());
				showProgressBar(false);
			}
		}.start();
	}
	
	/**
	 * Opens the photo viewer on the item's full photo list at the tapped index; index 0 is the
	 * large photo, and strip thumbnails keep their list positions.
	 */
	public class PhotoClick implements View.OnClickListener{

		public final int index;

		public PhotoClick(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View view) {
			Intent photo_activity = new Intent();
			photo_activity.setClass(getActivity(), PhotoViewerActrivity.class);
			photo_activity.putExtra("com.zaltatro.app.photos", item.photos);
			photo_activity.putExtra("com.zaltatro.app.position", index);
			startActivity(photo_activity);
		}
		
	}
	/**
	 * Called after album membership changes; it copies the loaded item's ids first because
	 * refreshOnThread reads only owner_id and item_id.
	 */
	public final MarketAlbumsHelper.MarketAlbumsCallback market_albums_callback = new MarketAlbumsHelper.MarketAlbumsCallback() {
		
		@Override
		public void update() {
			if (item != null){
				owner_id = item.owner_id;
				item_id = item.id;
			}
			refreshOnThread();
		}
	};
	
	/**
	 * Fills every view from item, which must be set; an exception is reported and stops the rest
	 * of the drawing.
	 */
	public final void displayData(View view) {
		try{
			ImageView photo = (ImageView)view.findViewById(R.id.photo);
			// Prefers the first photo's large source and falls back to the thumbnail.
			String src = item.thumb_photo;
			if (item.photos != null && !item.photos.isEmpty()){
				src = item.photos.get(0).src_big;
			}
	 		KApplication.getImageLoader().DisplayImage(src, photo, false, 400, 400, AttachmentsHelper.getResIdForNoPhoto4(), false, true,false);
			photo.setOnClickListener(new PhotoClick(0));
			photo.setBackgroundResource(AttachmentsHelper.getResIdForNoPhoto4());
			
			LinearLayout lllayout = (LinearLayout)view.findViewById(R.id.photos);
			// Cleared first so that a redraw after a reload does not append a second set of
			// thumbnails.
			lllayout.removeAllViews();
			if (item.photos != null){
				// Starts at 1 because photo 0 is already shown large, e.g. 3 photos give strip
				// thumbnails with indices 1 and 2.
				for (int i=1;i<item.photos.size();++i){
					Photo photo1 = item.photos.get(i);
					ImageView photo_view = new ImageView(getActivity());
					photo_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
					ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(Helper.getDIP(80), Helper.getDIP(80));
					layoutParams.setMargins(0, 0, Helper.getDIP(4), 0);
					lllayout.addView(photo_view, layoutParams);
					
					KApplication.getImageLoader().DisplayImage(photo1.src, photo_view, true, 100, AttachmentsHelper.getResIdForNoPhoto4(), false);
					photo_view.setOnClickListener(new PhotoClick(i));
				}
			}
			// With one photo or none, the strip has nothing to show and is hidden.
			if (item.photos == null || item.photos.size()<=1){
				view.findViewById(R.id.photos_scroll).setVisibility(View.GONE);
			}
			
			TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(item.title);
			TextView description = (TextView)view.findViewById(R.id.description);
			
			// Web links in the description become clickable spans, and LinkMovementMethod is what
			// lets taps on them open.
			SpannableStringBuilder ssb = new SpannableStringBuilder(item.description);
			Linkify.addWebLinks(ssb);
			description.setText(ssb);
			description.setMovementMethod(LinkMovementMethod.getInstance());
			
			TextView price = (TextView)view.findViewById(R.id.price);
			
			price.setText(item.price_text);
			
			TextView wiki = (TextView)view.findViewById(R.id.wiki);
			//Wiki
			
			final Group group = KApplication.db.fetchGroupFull(-item.owner_id);
			
			if (group != null && group.market_wiki != null){
				wiki.setVisibility(View.VISIBLE);
				wiki.setText(group.market_wiki.title);
				wiki.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Helper.showWebActivity("https://store-host.example/page"+item.owner_id+"_"+group.market_wiki.id, group.market_wiki.title, getActivity());
					}
				});
				
			}else{
				wiki.setVisibility(View.GONE);
			}
			
			// A null or 0 contact id hides the message button.
			if (group != null && group.market_contact_id!=null && group.market_contact_id != 0){
				view.findViewById(R.id.message_layout).setVisibility(View.VISIBLE);
				view.findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), MessageThreadActivity.class);
						intent.putExtra("com.zaltatro.app.message_uid", group.market_contact_id);
						startActivity(intent);
					}
				});
			}else{
				view.findViewById(R.id.message_layout).setVisibility(View.GONE);
			}

			view.findViewById(R.id.btn_likes).setOnClickListener(likes_OnClickListerer);
			// Kept in fields so that updateLikedMarker can refresh them after a like tap.
			iv_liked_marker = view.findViewById(R.id.iv_liked_marker);
			tv_likes_count = view.findViewById(R.id.tv_likes_count);
			view.findViewById(R.id.btn_comments).setOnClickListener(comments_OnClickListerer);

			updateLikedMarker();
		}catch (Exception e) {
			Helper.reportError(e);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sends the opposite of the current like state, then flips the local count and flag at once;
	 * setLike must run before updateLikeCount, which inverts user_likes.
	 */
	public final View.OnClickListener likes_OnClickListerer = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (item != null){
				setLike(item.owner_id, item.id, !item.user_likes);
				updateLikeCount();
				updateLikedMarker();
			}
			
		}
	};
	
	/**
	 * Sends the like or unlike in the background; the callback ignores the result, so the screen
	 * shows the local change made by updateLikeCount.
	 */
	public void setLike(final Long owner_id, final long product_id, final boolean like){
		final Callback callback_like = new Callback(getActivity()){

			@Override
			public void ready(Object result) {}
			
		};
		
		new Thread(){
			@Override
			public void run() {
				if (like)
					KApplication.session.addLike(owner_id, product_id, "market", null, callback_like, getActivity());
				else
					KApplication.session.deleteLike(owner_id, "market", product_id, callback_like, getActivity());
					
			};
		}.start();
	}
	
	
	public TextView tv_likes_count;
	public ImageView iv_liked_marker;
	
	/**
	 * Toggles the local like, e.g. liked with 5 becomes unliked with 4, and unliked with 5 becomes
	 * liked with 6.
	 */
	private void updateLikeCount(){
		if (item == null)
			return;
		if (item.user_likes)
			item.like_count--;
		else
			item.like_count++;
		
		item.user_likes = !item.user_likes;
	}
	private void updateLikedMarker(){
		// iv_liked_marker is null until displayData has bound the views, so nothing is drawn
		// before that.
		if (item == null || iv_liked_marker == null)
			return;
		long likes = item.like_count;
		// A count of 0 or less hides the number instead of showing it.
		if (likes>0){
			tv_likes_count.setText(String.valueOf(item.like_count));
			tv_likes_count.setVisibility(View.VISIBLE);
		}else{
			tv_likes_count.setVisibility(View.GONE);
		}
		// A liked item uses the theme's like colour, otherwise a fixed grey.
		iv_liked_marker.setColorFilter(item.user_likes ? ColorTheme.getColorTheme().getLikeColor() : 0xFFBBBBBB);
	}

	public final View.OnClickListener comments_OnClickListerer = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (item != null)
				Helper.ShowComments(5, Long.valueOf(item.id), item.owner_id, getActivity(), item.can_comment);
		}
	};


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 11 is the edit screen started by showEditMarketActivity; a successful edit
		// reloads the item and passes RESULT_OK on to this activity's caller.
		if (resultCode == Activity.RESULT_OK && 11 == requestCode){
			if (item != null){
				owner_id = item.owner_id;
				item_id = item.id;
			}
			refreshOnThread();
			getActivity().setResult(Activity.RESULT_OK);
		}
	}
	public final void showEditMarketActivity() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), NewMarketActivity.class);
		intent.putExtra("item", item);
		// The edit screen gets the positive group id.
		intent.putExtra("group_id", -item.owner_id);
		startActivityForResult(intent,11);
	}

	/**
	 * Loads the item by the joined id string, e.g. owner -42 and item 7 give -42_7, and also
	 * fetches the group's market settings when the cache holds no market contact for it.
	 */
	private void refreshOnThread(){
			showProgressBar(true);
			new Thread(){
				@Override
				public void run() {
					String ids = ""+owner_id+"_"+item_id;
					KApplication.session.getMarketItem(ids, callback, getActivity());
					Group group_full = KApplication.db.fetchGroupFull(-owner_id);
					// Load the group's market settings when no market contact is known yet
					if (group_full==null || group_full.market_contact_id == null || group_full.market_contact_id == 0){
						ArrayList<Long> gids = new ArrayList<Long>();
						gids.add(-owner_id);
						KApplication.session.getGroups(gids, "market", callback1, getActivity());
					}
				}
			}.start();
	}
	
}
