/*
 * Shows one album's photos in a grid backed by a PhotoList. The PhotoList loads pages and reports
 * each change through a listener, which copies its list into the PhotoListAdapter on the UI
 * thread. A tap opens a viewer, and a long press opens a menu of actions for that photo. The
 * select_mode field decides what the footer's done button does: return the selected ids to the
 * caller, delete them, or move them after an album picker. Request codes tie the screens together:
 * 7 carries upload options into single or sequential uploads, 1 triggers a refresh after the
 * single viewer, and 13 returns the target album for a move. Sort order and grid cell size are
 * kept in default shared preferences.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaltatro.app.api.Album;
import com.zaltatro.app.api.IdsPair;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.notifications.PhotoUploadNotification;
import com.zaltatro.app.photoupload.AlbumUploader;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.photoupload.UploadCallback;
import com.zaltatro.app.session.Callback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class PhotosActivity extends BaseActivity
{
	 /**
	  * Shared by the grid and all handlers. Its photos field is reassigned to photoList.photos
	  * after each fetch, and its selected_photos set holds the keys that the done buttons read.
	  */
	 public PhotoListAdapter photo_list_adapter;
	 /**
	  * Album id from the intent extra, 0 when missing. Several negative values switch menu items
	  * and the click behaviour below.
	  */
	 public long aid;
	 public long album_owner_id;
	 /**
	  * Set to null in onDestroy. Every UI-thread block that touches it checks for null first, so
	  * results that arrive after destroy are dropped.
	  */
	 public PhotoList photoList;
	 public GridView gv_photos;
	 /**
	  * Set only when the owner id is negative, to its positive form (owner -42 gives 42). It is
	  * passed to every AlbumUploader.
	  */
	 public Long group_id=null;
	 public int select_mode=0; //0 - off, 1 - select to attach, 2 - delete photos, 3 - move photos
	 /**
	  * True when the uid extra equals the session's mid, compared as strings. It gates album
	  * editing, reordering and the cover action.
	  */
	 public boolean is_me=false;
	 
	 /**
	  * Installed only in attach mode by onCreate. It returns the selected keys with RESULT_OK and
	  * finishes. With nothing selected it shows a toast and the screen stays open.
	  */
	 public final View.OnClickListener selectBtn_listener=new View.OnClickListener()
	 {
		 public void onClick(View v) 
	        {
			    int count=photo_list_adapter!=null?photo_list_adapter.selected_photos.size():0;
		    	if(count==0)
		    	{
		    		Toast.makeText(getApplicationContext(), R.string.please_select_at_least_one_image, Toast.LENGTH_LONG).show();
		    		return;
		    	}
		    	
		    	
		    	
		    	Intent intent=new Intent();
		    	// putStringArrayListExtra needs an ArrayList, while the selection is a set, so the
		    	// keys are copied in their set order.
		    	ArrayList<String> ids=new ArrayList<String>();
		    	for(String id:photo_list_adapter.selected_photos)
		    		ids.add(id);
		        
		    	intent.putStringArrayListExtra("selected_photos", ids);
		    	setResult(RESULT_OK, intent);
		    	finish();
		    	
	       }
	 };
	
	
	/**
	 * While photo_move is set, a tap chooses the reorder target instead of opening a viewer. With
	 * aid -10000 the Photo object itself goes to SinglePhotoViewer with request code 1, and
	 * RESULT_OK then refreshes the list. Other albums open PhotoViewerActrivity by position, album
	 * id and owner.
	 */
	public final AdapterView.OnItemClickListener photo_click_listener=new AdapterView.OnItemClickListener()
	{
		
		 public void onItemClick(AdapterView parent, View v, int position, long id) 
		 {
			 try
			 {
				 // The reorder writes the local database and calls the session, so it runs on a
				 // worker thread instead of inside the click.
				 if(photo_move!=null)
				 {
					 reorderPhotoInThread(position);
					 return;
				 }
				 
				 
				 if(aid==-10000)
				 {
					 Intent intent = new Intent();
					 intent.setClass(PhotosActivity.this, SinglePhotoViewer.class);
				
					 intent.putExtra("com.zaltatro.app.photo", (Serializable)photoList.photos.get(position));
					 
					 intent.putExtra("com.zaltatro.app.confirm_tag", true);
					 
					
					 	startActivityForResult(intent,1); 
				 }
				 else
				 {
					 Intent intent = new Intent();
					 intent.setClass(PhotosActivity.this, PhotoViewerActrivity.class);
					 intent.putExtra("com.zaltatro.app.position", position);
					 intent.putExtra("album_id", aid);
					 intent.putExtra("com.zaltatro.app.owner_id", album_owner_id);
					 
					 startActivity(intent);
				 }
			 }
			 catch(Throwable ex)
			 {
				 // Failures are printed and reported but not rethrown, so a bad position or extra
				 // does not crash the click handler.
				 ex.printStackTrace();
				 Helper.reportError(ex);
			 }
		 }
	};
	
	/**
	 * Non-null only between choosing the reorder menu item and the next grid tap. reorderPhoto
	 * clears it on both success and failure.
	 */
	public Photo photo_move; //for reorder
	
	 /**
	  * The menu rows depend on the photo and the album, so each row carries a code and the click
	  * dispatches on that code, not on the row index. For example, with like_count 0, row 0 is
	  * comments (code 2), not who-likes.
	  */
	 public final AdapterView.OnItemLongClickListener photo_long_click_listener=new AdapterView.OnItemLongClickListener()
	 {

	
		public boolean onItemLongClick(AdapterView arg0, View arg1,
				final int position, long arg3) 
		{
			final Photo photo=photoList.photos.get(position); 
			final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
			// When the like count is unknown (null) the who-likes row is still offered. It is
			// hidden only for a known zero.
			if(photo.like_count==null || photo.like_count>0)
			menuItems.add(new MenuItemDetails(R.string.who_likes,1));
			menuItems.add(new MenuItemDetails(R.string.label_menu_comments,2));
			menuItems.add(new MenuItemDetails(R.string.label_copy_video_link,5));
			
			if((aid>=0||aid==-7)&& PhotoViewerActrivity.canEdit(photo)) //album
				menuItems.add(new MenuItemDetails(R.string.label_change_description,4));
			
			if(aid!=-7 && PhotoViewerActrivity.canEdit(photo))
				menuItems.add(new MenuItemDetails(R.string.label_move_to_album,6));
			
			// The session's mid is a String. Parsing it here throws if it is not numeric.
			long mid=Long.parseLong(KApplication.session.getMid());
			// Reordering is allowed in the user's own albums, or when the owner is a group
			// (negative id) in which the local database marks the user as admin or editor. The
			// group id is the negated owner id.
			boolean can_reorder=is_me || (album_owner_id<0 && KApplication.db.isAdminOrEditorInGroup(mid, -album_owner_id));
			
			if(aid!=-1000 && aid!=-9000 && can_reorder)
			menuItems.add(new MenuItemDetails(R.string.reorder_photo,8));
			if(PhotoViewerActrivity.canDelete(photo))
				menuItems.add(new MenuItemDetails(R.string.delete,3));
			
			
			// The cover action needs a positive album id plus the same owner-or-group-editor test
			// as reordering.
			if(aid >0 && (is_me || (album_owner_id<0&& KApplication.db.isAdminOrEditorInGroup(mid, -album_owner_id)))) //cover
				menuItems.add(new MenuItemDetails(getString(R.string.make_cover),9));
			
			
			final Dialog dialog = new AlertDialog.Builder(PhotosActivity.this)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        
                        // which is the index among the rows actually shown, so it is mapped
                        // through menuItems to the action code.
                        switch(menuItems.get(which).code)
                        {
                        case 1: //who likes
                        	
                        	Intent intent = new Intent();
   	        			 	intent.setClass(PhotosActivity.this, LikesActivity.class);
   	        			 	intent.putExtra("com.zaltatro.app.item_id", photo.pid);
   	        			 	// Photo.owner_id is a String, so it is parsed to a long for the likes
   	        			 	// screen.
   	        			 	intent.putExtra("com.zaltatro.app.owner_id", Long.parseLong(photo.owner_id));
   	        			 	intent.putExtra("com.zaltatro.app.item_type", "photo");
   	        			 	startActivity(intent);
                        	
                        	break;
                        case 2: //comments
                        	
                        	Helper.ShowComments(0,photo.pid,Long.parseLong(photo.owner_id),PhotosActivity.this);
                        	
							break;
                        	
                        	
                        case 3: //delete photo
                        	// Delete and move do not act immediately. They enter select mode 2 or
                        	// 3 with this photo preselected, so more photos can be added before
                        	// the footer button confirms.
                        	selectPhotoForAction(photo,2);
                        	
                        	break;
                        	
                        case 4: //description
                        	photoEdit(photo);
                        	break;
                        case 5:
                        	
                        	Helper.copyPhotoLink(photo, PhotosActivity.this, null);
                        	
                        	break;
                        	
                        case 6: //move to album
                        	
                        	selectPhotoForAction(photo,3);
                        	
                        	break;
                        	
                        case 8: //reorder
                        	
                        	// Only the photo is recorded here, with a hint toast. The move itself
                        	// happens on the next grid tap, through photo_click_listener.
                        	photo_move=photo;
                        	
                        	displayToast(R.string.reorder_toast);
                        	
                        	break;
                        case 9:
                        	makeCover(photo);
                        	break;
                        	
                        
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
		
        

			
			// Returning true consumes the long press, so the item click listener does not also
			// fire for it.
			return true;
		}
		 
	 };
	 
	 /**
	  * Unlike the other screens, this one receives the owner id as the raw String from the Photo.
	  */
	 public final void photoEdit(Photo photo)
	 {
		 Intent intent = new Intent();
   			 	intent.setClass(PhotosActivity.this, PhotoEditActivity.class);
   			 	intent.putExtra("com.zaltatro.app.pid", photo.pid);
   			 	intent.putExtra("com.zaltatro.app.owner_id", photo.owner_id);
   			
   			 	startActivity(intent);
	 }
	 
	 @Override
	public void onCreate(Bundle savedInstanceState)
	{
		// When there is no session, or the uid extra is empty, the activity finishes before
		// photoList and the adapter are created. onDestroy copes with that because it checks
		// photoList for null.
		super.onCreate(savedInstanceState);
		if(KApplication.session==null)
		{
			finish();
			return;
		}
	
		setContentView(R.layout.photos_list);
		this.setHeaderTitle(R.string.str_title_photos);
		this.setupMenuButton();
		
		gv_photos=(GridView)findViewById(R.id.gv_photos);
        
         
        gv_photos.setOnItemClickListener(photo_click_listener);
        gv_photos.setOnItemLongClickListener(photo_long_click_listener);
        gv_photos.setOnScrollListener(scrollListener);
        
		// Column width follows the persisted size preference: 98 dp or 75 dp.
		gv_photos.setColumnWidth(getPhotoSize());

        String uid_str=getIntent().getStringExtra("com.zaltatro.app.uid");
        if(TextUtils.isEmpty(uid_str))
		{
			finish();
			return;
		}
        	
        
        // A negative owner id marks a group. The code below derives group_id from it and uses it
        // in the admin checks.
        album_owner_id=Long.parseLong(uid_str);
        
       
        
        is_me=uid_str!=null && uid_str.equals(KApplication.session.getMid());
        	
        
        
        // aid defaults to 0 when the extra is missing.
        aid= getIntent().getLongExtra("com.zaltatro.app.aid", 0);
        
        // The PhotoList calls this listener after its loads. It hops to the UI thread, returns if
        // the activity was destroyed, swaps the adapter's list and hides the progress bar that the
        // scroll listener shows.
        photoList=new PhotoList(album_owner_id,aid,() -> {
				runOnUiThread(() -> {
		     			if(photoList==null)
		     				return;
		     			photo_list_adapter.photos=photoList.photos;
		     			photo_list_adapter.notifyDataSetChanged();
		     			showProgressBar(false);
		     	});
        });
        
        
        displayAlbumTitle();
        
        Button btn_action=null;
        
       
       // This local variable shadows the int field. The field is set explicitly through
       // this.select_mode.
       boolean select_mode=getIntent().getBooleanExtra("com.zaltatro.app.select_mode",false);
       
       if(select_mode)
       {
    	   // Attach mode shows only the done button, relabelled to attach, in the footer. It sends
    	   // the selection back through selectBtn_listener.
    	   this.select_mode=1;
    	   
    	   findViewById(R.id.footer2_include).setVisibility(View.VISIBLE);
    	   findViewById(R.id.btn_cancel).setVisibility(View.GONE);
    	 
    	   findViewById(R.id.vertical_divider).setVisibility(View.GONE);
       	Button btn_done=(Button)findViewById(R.id.btn_done);
       	btn_done.setText(R.string.attach);
       	 btn_done.setOnClickListener(selectBtn_listener);
       	 btn_action=btn_done;
       }
    	 
    	   
    	   if(album_owner_id<0)
    		   group_id=-album_owner_id;
    	   
    	  // btn_action stays null outside attach mode. The adapter gets the mode and the button
    	  // along with the list.
    	  photo_list_adapter=new PhotoListAdapter(photoList.photos,this,this.select_mode,btn_action);
    	   
    	  // The first fetch runs off the UI thread. Only its result is handed to the adapter on
    	  // the UI thread.
    	  new Thread(() -> {
    	  	photoList.fetchPhotos();  // do this stuff in thread
    	  	runOnUiThread(() -> {
    	  		if(photoList==null)
    	  			return;
    	  		photo_list_adapter.photos=photoList.photos;
    	  		photo_list_adapter.notifyDataSetChanged();
    	  	});
    	  }).start();
    	   
       	gv_photos.setAdapter(photo_list_adapter);
 		
 		
       	  // After the initial fetch, the list is refreshed through PhotoList, whose completion
       	  // reaches the listener given above.
       	  photoList.refreshInThread(this);
     	 
       	  
       	  // When arriving from a share, a single uri extra and a list extra are each checked. Each
       	  // one that is present opens the upload options screen with request code 7.
       	  if(getIntent().getBooleanExtra("upload_from_share", false))
       	  {
       		  Uri uri=getIntent().getParcelableExtra("photo_to_upload"); //from share
       		  if(uri!=null)
       		  {
       			  displayUploadOptions(Helper.makeUriList(uri));
       		  }
       		  
       		  ArrayList<Uri> photos=(ArrayList<Uri>)getIntent().getSerializableExtra("photos_to_upload");
       		  
       		  if(photos !=null)
       		  {
       			  displayUploadOptions(Helper.makeUriList(photos));
       		  }
       	  }
       	  
     	 
       	  
       	
	}
	
	 /**
	  * Loads the next page as the grid nears its end. The load starts only while photoList.state
	  * is 0.
	  */
	 public final AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener()
     {
     	
     	 public void onScrollStateChanged(AbsListView view, int scrollState) 
     	 {
     	 }

     	 public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) 
     	 {
     		
     		 if(totalItemCount==0)
     			 return;
     		
     		 // Example: with 30 items, first visible 20 and 8 visible, 28 >= 28, so more are
     		 // loaded.
     		 if(firstVisibleItem+visibleItemCount>=totalItemCount-2)
     	     {
     			 // load more before the last 2 items are reached
     			 if(photoList.state==0)
     			 {
     				 // Paging shows the progress bar, and the PhotoList listener hides it again
     				 // after the load.
     				 Log.i("Kate.PhotosActivity", "Loading more");
     				 
     				 photoList.loadMore(PhotosActivity.this);
     				 showProgressBar(true);
     			 }
     			 
     	     }
     		
     	 }
     };
     
     @Override
 	public boolean fillMenuItems(Menu menu)
     {
 		// onPrepareOptionsMenu clears the menu and calls this every time, so visibility always
 		// reflects the current aid, is_me, rev and size.
 		MenuInflater inflater = getMenuInflater();
 		inflater.inflate(R.menu.photos_menu, menu);
 		
 		// Album editing is offered only in the user's own non-negative albums. Uploading is hidden
 		// for any negative aid.
 		if(!is_me || aid<0)
 			menu.findItem(R.id.album_edit).setVisible(false);
 		
 		if(aid<0)
 			menu.findItem(R.id.upload).setVisible(false);
 		
 		// Only the order opposite to the current one is offered. Both order items are hidden for
 		// aid -1000 and -10000.
 		if(photoList.rev)
 			menu.findItem(R.id.start_with_new).setVisible(false);
		else
			menu.findItem(R.id.start_with_old).setVisible(false);
 		
 		if(aid==-1000 || aid==-10000)
		{
 			menu.findItem(R.id.start_with_new).setVisible(false);
 			menu.findItem(R.id.start_with_old).setVisible(false);
		}
 		
 		// Album comments are hidden for negative ids except -1000, which keeps the item under a
 		// plural title.
 		if(aid<0&& aid!=-1000)
 			menu.findItem(R.id.album_comments).setVisible(false);
 		else
 		if (aid==-1000)
 			menu.findItem(R.id.album_comments).setTitle(R.string.albums_comments);
 		
 		// The size item is checked while the preference afs is 1, the larger cell size.
 		menu.findItem(R.id.size).setChecked(getSize()==1);
 		
 		return true;
     }
     
    
     
     public void uploadClick()
     {
    	 // The chosen images come back through onActivityResult into
    	 // PhotoChooser.onActivityResult. Its selected callback then opens the upload options.
    	 PhotoChooser.requestPhoto(PhotosActivity.this, null, true, false, false,null);
     }
     
     
     public void editClick()
     {
    	 Intent intent = new Intent();
			 intent.setClass(PhotosActivity.this, NewAlbumActivity.class);
			 // The edit screen gets the album id only. The owner is not passed.
			 intent.putExtra("com.zaltatro.app.aid",aid);
			 intent.putExtra("com.zaltatro.app.edit_mode",true);
			 startActivity(intent);
     }
     
     public void albumCommentsClick()
     {
    	 Intent intent = new Intent();
    	 intent.setClass(PhotosActivity.this, AlbumCommentsActivity.class);
		 intent.putExtra("com.zaltatro.app.album_id",aid);
		 intent.putExtra("com.zaltatro.app.owner_id",album_owner_id);
		 startActivity(intent);
     }
     
     
     @Override
 	public boolean onPrepareOptionsMenu(Menu menu)
 	{
     	
     		// The menu is rebuilt from scratch on each prepare, so items hidden earlier can
     		// reappear when the conditions change.
     		menu.clear();
     		fillMenuItems(menu);
     	
 		return super.onPrepareOptionsMenu(menu);
 	}
     
     /**
      * The server reply is ignored. Delete and move have already updated the local database and
      * the grid before the request is sent.
      */
     public final Callback callback_delete=new Callback(this)
    	{
    		public void ready(Object result) 
    		{
    			
    		}
    	}; 
     
     @Override
 	public boolean onOptionsItemSelected(MenuItem item)
 	 {
 		final int itemId = item.getItemId();
 		 if(itemId==R.id.upload)
 		 {
 			uploadClick();
 			 
 			return true;
 		 }
 		 if(itemId==R.id.album_edit)
 		 {
 			editClick();
 			 
 			return true;
 		 }
 		 
 		 if(itemId==R.id.start_with_new)
 		 {
 			 // The order flag is persisted only for real albums (positive aid). In any case the
 			 // list is then refreshed in the new order.
 			 photoList.rev=true;
 			 if(aid>0)
 				 setRev(true);
 			 photoList.refreshInThread(this);
 			 
 			 return true;
 		 }
 		 
 		 if(itemId==R.id.start_with_old)
 		 {
 			 photoList.rev=false;
 			 if(aid>0)
 				 setRev(false);
 			 photoList.refreshInThread(this);
 			 return true;
 		 }
 		 
 		 if(itemId==R.id.download_all)
 		 {
 			 // An empty list does nothing, not even a permission prompt.
 			 if(photoList.photos.isEmpty())
 				 return true;
 			 
 			 // Under scoped storage the write permission is not requested. Otherwise a missing
 			 // permission is requested, and onRequestPermissionsResult continues the download.
 			 if(PhotoSaver.isScopedStorage() || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
 				 confirmDownloadAll(this, photoList.photos);
 			 else
 			 {
 				 ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
 			 }
 			 
 			 
 			 return true;
 		 }
 		 
 		 if(itemId==R.id.album_comments)
 		 {
 			 
 			 albumCommentsClick();
 			return true;
 		 }
 		 
 		 if(itemId==R.id.size)
 		 {
 			 // Toggles the size between 1 and 2, then re-applies the column width and redraws the
 			 // cells.
 			 setSize(getSize()==1?2:1);
 			 gv_photos.setColumnWidth(getPhotoSize());
 			 photo_list_adapter.notifyDataSetChanged();
 			return true;
 		 }
 		 
 		 
 		 return super.onOptionsItemSelected(item);
 		 
 	 }
     
     @Override
     public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
     {
    	 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	 // Code 1 here is the permission request from download_all. It continues the download only
    	 // when the first permission was granted.
    	 if(requestCode==1 && grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
    		 confirmDownloadAll(this, photoList.photos);
     }
     
     /**
      * Static, so any BaseActivity can reuse it with its own photo list. The saved-photo-size
      * preference, default "0", is parsed as an int. The value 4 asks for a size each time through
      * selectPhotoSize, and any other value is passed straight to downloadAll.
      */
     public static void confirmDownloadAll(final BaseActivity ba,final ArrayList<Photo> photos)
     {
    	 
    	 AlertDialog.Builder adb=new AlertDialog.Builder(ba);
    	 adb.setMessage(R.string.text_download_all_photos)
    	 .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    	 {
			
			public void onClick(DialogInterface dialog, int which) 
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
	        	String photo_size=prefs.getString("key_size_saved_photo", "0");
	        	int size=Integer.parseInt(photo_size);
	        	if(size!=4)
	        		downloadAll(size, ba, photos);
	        	else
	        		selectPhotoSize(ba, photos);
				
			}
		}).setNegativeButton(R.string.no, null);
    	 Dialog dialog = adb.create();
         dialog.setCanceledOnTouchOutside(true);
         dialog.show();
    	 
     }
     
     /**
      * The index of the chosen label is used as the size, so the order of the photo_size_values3
      * array defines which size each row means.
      */
     public static void selectPhotoSize(final BaseActivity ba, final ArrayList<Photo> photos)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ba);
			builder.setTitle(R.string.title_choose_photo_size);

			String[] size_labels=ba.getResources().getStringArray(R.array.photo_size_values3);
			
			builder.setItems(size_labels, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item) 
			    {
					downloadAll(item,ba, photos);
			    }

			});
			AlertDialog alert = builder.create();
			alert.show();
		}
     
     public static void downloadAll(int size,BaseActivity ba,final ArrayList<Photo> photos)
        {
        	// PhotoSaver gets a copy of the list, so later changes to the activity's list, such as
        	// a refresh or an append, do not alter the list being saved.
        	ArrayList<Photo> photos2=new ArrayList<Photo>(photos);
        	
        	PhotoSaver.savePhotos(ba, photos2,size);
        
        }
     
     /**
      * New photos go at the front when rev is set and at the end otherwise. The adapter is
      * notified even when photoList is already null.
      */
     public final void appendNewPhotos(ArrayList<Photo> new_photos)
 	{
    	 if(photoList!=null)
    	 {
    	 
    		 if(photoList.rev)
    			 photoList.photos.addAll(0, new_photos);
    			 else
    				 photoList.photos.addAll(new_photos);
    	 }
    	 photo_list_adapter.notifyDataSetChanged();
 	}
     

    
 	/**
 	 * The session call runs on a new thread with the progress bar shown around it. The done toast
 	 * comes from the callback.
 	 */
 	public final void makeCover(final Photo photo)
 	{
 		final PhotosActivity activity=this;
 		new Thread(() -> {
 			activity.showProgressBar(true);
 			KApplication.session.makePhotoAlbumCover(photo.pid, Long.parseLong(photo.owner_id), aid, new Callback(activity){

 				@Override
 				public void ready(Object result) {
 					activity.displayToast(R.string.done);
 				}
 					
 				}, PhotosActivity.this);
 				activity.showProgressBar(false);
 		}).start();
 	}
 	
 	/**
 	 * Static read from the default preferences through the application context. It defaults to
 	 * false when the key is missing.
 	 */
 	public static boolean getRev()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return prefs.getBoolean("photo_rev", false);
	}
 	
 	public final void setRev(boolean rev)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("photo_rev", rev).apply();
	}

 	@Override
 	public void onRestart() 
 	{
 		super.onRestart();
 		// The list is reloaded whenever the activity comes back from being stopped, so edits made
 		// in other screens show up.
 		requery();
 	}
 	
 	/**
 	 * Fetches synchronously on the calling thread. Delete and move call it right after changing
 	 * the local database, so the grid drops those photos before the server replies.
 	 */
 	public final void requery()
 	{
 		
 		photoList.fetchPhotos();
 		photo_list_adapter.photos=photoList.photos;
		photo_list_adapter.notifyDataSetChanged();
 		
 	}
 	
 	public static int getSize()
 	{
 		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		// The key afs defaults to 1. 1 means 98 dp cells and 2 means 75 dp cells.
		return prefs.getInt("afs", 1);
 	}
 	
 	public static int getPhotoSize()
 	{
 		// Converts the dp value into pixels through Helper.getDIP for setColumnWidth.
 		return Helper.getDIP(getSize()==1?98.0:75.0);
 	}
 	
 	
 	public final void setSize(int size)
 	{
 		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("afs", size).apply();
 		
 	}
 	
 	
 	/**
 	 * Moves photo_move to just before the tapped photo. Example: in A,B,C,D, moving A and tapping
 	 * C (position 2) gives prev_id B and new_prev_id C; A is removed, the position becomes 1, and
 	 * the result is B,A,C,D. Moving D and tapping B gives A,D,B,C. Tapping the photo itself leaves
 	 * the order unchanged.
 	 */
 	public final void reorderPhoto(int position)
 	{
 		try
 		{
 		 // A refresh replaces the list's objects, so the moved photo is looked up by its id.
 		 for(Photo p : photoList.photos)
 			 if(p.pid==photo_move.pid)
 				 photo_move=p;
 		 int old_pos=photoList.photos.indexOf(photo_move);
 		
 		 // new_prev_id is the tapped photo. prev_id is the photo shown before it, or null at
 		 // position 0.
 		 long new_prev_id=photoList.photos.get(position).pid;
 		 Long prev_id=null;
 		 
 		if(position!=0)	
 			prev_id=photoList.photos.get(position-1).pid;
 		
 		// The grid order is reversed when rev is set, so the ids passed as before and after to the
 		// server swap. Without rev, moving A before C sends before=C and after=B.
 		Long before=photoList.rev?prev_id:Long.valueOf(new_prev_id);
 		Long after=!photoList.rev?prev_id:Long.valueOf(new_prev_id);
 		
 		ArrayList<Photo> reordered=new ArrayList<Photo>(photoList.photos);
 		reordered.remove(photo_move);
 		// Once the moved photo is removed, every index past its old slot shifts down by one, so a
 		// forward target is decremented.
 		if(position>old_pos)
 			position--; //adjust position
 		reordered.add(position, photo_move);
 		
 		
 		// The cached album rows are deleted and rewritten from the reordered list so the local
 		// order matches the new one before the server call.
 		KApplication.db.deleteAlbumPhotos(aid, album_owner_id);
 		KApplication.db.createAlbumPhotos(reordered, aid, album_owner_id);
 		
 		// reorderPhoto runs on a worker thread, so the shown list is replaced and the adapter
 		// notified on the UI thread.
 		runOnUiThread(() -> {
 			if(photoList==null)
 				return;
 			photoList.photos.clear();
 			photoList.photos.addAll(reordered);
 			photo_list_adapter.notifyDataSetChanged();
 		});
 		
 		
 		// The pid is kept before photo_move is cleared, so the next tap opens a viewer again while
 		// the request is still running.
 		long pid=photo_move.pid;
 		photo_move=null;
 		 showProgressBar(true);
 		Callback callback=new Callback(this) {

 			@Override
 			public void ready(Object result) {
 				
 				
 			}
 		
 		};
 		// The local list and database are already reordered. The server request carries only the
 		// moved id and its neighbours.
 		KApplication.session.reorderPhotos(album_owner_id, pid, before, after, callback, this);
 		showProgressBar(false);
 		}
 		catch(Throwable ex)
 		{
 			ex.printStackTrace();
 			// photo_move is added to the error report and then cleared, so a failed reorder does
 			// not capture the next tap.
 			Helper.reportError(ex,"photo_move="+photo_move);
 			photo_move=null;
 		}
 		
 	}
 	
 	/**
 	 * Runs reorderPhoto on a new thread, because it writes to the database and makes a session
 	 * call.
 	 */
 	public final void reorderPhotoInThread(final int position)
 	{
 		final PhotosActivity activity=this;
 		new Thread(() -> {
 		    
 			activity.reorderPhoto(position);
 	}).start();
 	}
 	
 	/**
 	 * With aid -10000 the title is a fixed string. Otherwise the header is built from the locally
 	 * cached album as the shortened title, " - ", then the description; either part may be absent.
 	 * When both are empty, the header set in onCreate stays.
 	 */
 	public final void displayAlbumTitle()
 	{  
 		if(aid==-10000)
			setHeaderTitle(R.string.new_photos_me);
		else
			{
			Album album=KApplication.db.fetchAlbum(aid, album_owner_id);
			String album_title="";
		    if(album!=null)
		    {
		    
		    if(!TextUtils.isEmpty(album.title))
		    	album_title=AlbumsFragment.shorten(album.title);
		    
		    
		    if(!TextUtils.isEmpty(album.description))
		    {
		    	if(!TextUtils.isEmpty(album_title))
		    		album_title+=" - ";
		    	album_title+=album.description;
		    }
		    
		    if(!TextUtils.isEmpty(album_title))
		    {
		     setHeaderTitle(album_title);
		     TextView tvHeaderTitle=(TextView)findViewById(R.id.header_text);
		     // A marquee needs the TextView to be selected before it scrolls, so long titles can
		     // be read in full.
		     tvHeaderTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		     tvHeaderTitle.setSelected(true);
		    }
		   
		    }
		   
			}
 	}
 	
 	/**
 	 * Mode 2 deletes and mode 3 moves. The done label starts at "(1)" because this photo is
 	 * preselected. The adapter receives the button together with the photo and the mode.
 	 */
 	public final void selectPhotoForAction(Photo photo,int select_mode)
     {
     	this.select_mode=select_mode;
     
     	 findViewById(R.id.footer2_include).setVisibility(View.VISIBLE);
     	 
     	Button btn_cancel=(Button)findViewById(R.id.btn_cancel);
     	btn_cancel.setText(R.string.label_cancel);
     	btn_cancel.setOnClickListener(cancelOnClickListener);
     	
     	Button btn_done=(Button)findViewById(R.id.btn_done);
     	
     	String action=getString(this.select_mode==3?R.string.move:R.string.delete);
     	
     	btn_done.setText(action+" (1)");
     	btn_done.setOnClickListener(actionOnClickListener);
     	
     	
     	photo_list_adapter.setSelectModeForAction(btn_done,photo,this.select_mode);

     }
 	
 	public final View.OnClickListener cancelOnClickListener=new View.OnClickListener()
 	{

		@Override
		public void onClick(View arg0) {
			// Clears the mode and hides the footer. The adapter drops its selection state through
			// cancelSelectModeForAction.
			disableSelectModeForAction();
			
		}
 	};
 	
 	/**
 	 * Mode 2 deletes at once and leaves select mode. Any other mode opens the album picker; select
 	 * mode stays on until movePhotos runs from the code 13 result.
 	 */
 	public final View.OnClickListener actionOnClickListener=new View.OnClickListener()
 	{

		@Override
		public void onClick(View arg0) {
			
			int count=photo_list_adapter!=null?photo_list_adapter.selected_photos.size():0;
	    	if(count==0)
	    	{
	    		Toast.makeText(getApplicationContext(), R.string.please_select_at_least_one_image, Toast.LENGTH_LONG).show();
	    		return;
	    	}
	    	
			
			if(select_mode==2)
			{
				deletePhotos(convertToIdsPairs(photo_list_adapter.selected_photos));
				disableSelectModeForAction();
				return;
			}
			
			showAlbumsForMove();
			
			
		}
 	};
 	
 	/**
 	 * Each key has the form owner_id, with an optional "photo" prefix. Example: "photo-5_100"
 	 * splits into "photo-5" and "100", which gives owner -5 and id 100. A key without an
 	 * underscore or with non-numeric parts throws.
 	 */
 	public final ArrayList<IdsPair> convertToIdsPairs(LinkedHashSet<String> sel_photos)
 	{
 		ArrayList<IdsPair> idsPairs=new ArrayList();
		for(String key:sel_photos)
		{
			String[] refs=key.split("_");
			IdsPair idsPair=new IdsPair();
			idsPair.owner_id=Long.parseLong(refs[0].replace("photo",""));
			idsPair.id=Long.parseLong(refs[1]);
			idsPairs.add(idsPair);
		}
		
		return idsPairs;
 	}
 
 	public final void deletePhotos(final ArrayList<IdsPair> idsPairs)
 	
 	{
 		// Rows are removed from the local database first, so requery can show the result before
 		// the background server request finishes.
 		for(IdsPair idsPair: idsPairs)
 			KApplication.db.deletePhoto(idsPair.owner_id, idsPair.id);
 		
 		requery();
 		
 		 Thread th= new Thread()
		    	{public void run() 
		    	{
		    		KApplication.session.deletePhotos(idsPairs, callback_delete, PhotosActivity.this);
		    	}}; 
		    	
		     th.start();
 	}
 	
 	public final void disableSelectModeForAction()
 	{
 		 // Resets the field to 0, so a later tap on a done button is not read as an earlier
 		 // action.
 		 select_mode=0;
		 findViewById(R.id.footer2_include).setVisibility(View.GONE);
		 photo_list_adapter.cancelSelectModeForAction();
 	}
 	
 	public final void showAlbumsForMove()
 	{
 		Intent intent = new Intent();
  	   intent.setClass(this, AlbumsActivity2.class);
	    	 intent.putExtra("com.zaltatro.app.owner_id",album_owner_id);
	    	 intent.putExtra("com.zaltatro.app.select_for_move", true);
	    	 // The picker is asked to select a target, and its chosen album id returns under
	    	 // request code 13.
	    	 startActivityForResult(intent, 13); 
 	}
 	
 	public final void movePhotos(final long new_album_id)
 	{
 		// Does nothing without an adapter, without a selection, or when the target is the current
 		// album.
 		if(photo_list_adapter==null || photo_list_adapter.selected_photos.isEmpty() || aid==new_album_id)
 			return;
 		
 		// The ids are taken from the selection before select mode is turned off below.
 		final ArrayList<IdsPair> idsPairs=convertToIdsPairs(photo_list_adapter.selected_photos);
 		
 		for(IdsPair idsPair: idsPairs)
 			KApplication.db.deleteAlbumPhoto(aid, album_owner_id, idsPair.id, idsPair.owner_id);
 		
 		disableSelectModeForAction();
 		requery();
 		
 		Thread th= new Thread()
 		{
	    	public void run() 
	    	{
		KApplication.session.movePhotos(idsPairs, new_album_id, callback_delete, PhotosActivity.this);
	    	}
	    }; 
 		th.start();
 	}
 	
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
 	 // PhotoChooser.onActivityResult sees every result first, and it may call
 	 // photoChooserCallback. The codes this activity owns are handled after it. Any failure is
 	 // reported, not rethrown.
 	 super.onActivityResult(requestCode, resultCode, data);
 	 
 	 try
 	 {
 		PhotoChooser.onActivityResult(PhotosActivity.this, requestCode, resultCode, data,photoChooserCallback);
 	 
  	 // Code 7 is the upload options screen. resize_option defaults to 2 and rotate to 0. One uri
  	 // uses a single AlbumUploader with the caption and rotation; several uris go to
  	 // MultiUploader, which passes no caption and no rotation.
  	 if(requestCode==7 && resultCode==RESULT_OK)
  	 {
  		 @SuppressWarnings("unchecked")
 		ArrayList<Uri> uris = (ArrayList<Uri>) data.getSerializableExtra("uris");
  		 
  		 String caption=data.getStringExtra("caption");
  		 
  		 
  		int resize_option=data.getIntExtra("resize_option", 2);
  		 
  		int rotate=data.getIntExtra("rotate", 0);
  		 
  		 
  		  String title=getString(R.string.title_uploading_image);
  		  
  		displayToast(R.string.photo_upload_started);
  		 
  		if(uris.size()==1)
  		{
  		 AlbumUploader au=new AlbumUploader(this, uris.get(0), aid, group_id, caption, resize_option , uploadCallback,title,rotate);
  		 au.upload();
  		}
  		else
  		{
  			MultiUploader mu=new MultiUploader(uris,resize_option);
  			mu.start();
  			
  			
  		}
  	 }
  	 
  	 // Code 1 comes from SinglePhotoViewer, opened for aid -10000.
  	 if(requestCode==1 && resultCode==RESULT_OK)
  		photoList.refreshInThread(this);
  	 
  	 if(requestCode==13 && resultCode==RESULT_OK)
  	 {
  		 long to_album= data.getLongExtra("com.zaltatro.app.aid", 0);
  		 // Only a positive album id from the picker starts a move.
  		 if(to_album>0)
  		 {
  		 movePhotos(to_album);
  		 }
  	 }
 	 }
catch(Throwable ex)
{
	 ex.printStackTrace();
	 Helper.reportError(ex);
}
  }
  
  @Override
  public void onDestroy() {
  	// The listener is detached and photoList nulled, so any pending UI-thread block returns early
  	// instead of touching a finished activity.
  	if(photoList!=null)
  		photoList.listener=null;
  	photoList=null;
  	super.onDestroy();
  }
  


  /**
   * Used for single uploads. It appends on the UI thread, in the order given by rev, and confirms
   * with a toast.
   */
  public final UploadCallback uploadCallback=new UploadCallback()
	{
		public void success(final ArrayList<Photo> new_photos)
		{
			PhotosActivity.this.runOnUiThread(new Runnable() 
			{
	     		public void run()
	     		{
	     			appendNewPhotos(new_photos);
	     		displayToast(R.string.photo_added_to_album);
	     		}
	     	});
			
		}
	};
  
  /**
   * Only the selected path acts: it opens the upload options. Picks from an album and
   * cancellations are ignored here.
   */
  public final PhotoChooser.Callback photoChooserCallback=new PhotoChooser.Callback()
  {
  	
	@Override
	public void selected(final ArrayList<Uri> uris) {
		
		displayUploadOptions(uris);
		
	}

	@Override
	public void selectedFromAlbum(ArrayList<String> photos) {
		
	}

	@Override
	public void canceled() {
		
	}
  	
  };
  
  public final void displayUploadOptions(ArrayList<Uri> uris)
  {
	  // The uri list goes to the options screen, and the caption field is shown there. The answer
	  // comes back as request code 7.
	  Intent intent=new Intent(this,PhotoUploadOptionsActivity.class);
	  intent.putExtra("uris", uris);
	  intent.putExtra("show_caption",true);
	  startActivityForResult(intent, 7);
  }

	 /**
	  * Uploads the uris one after another. Each success appends the new photos and only then
	  * starts the next upload, so at most one upload runs at a time.
	  */
	 public class MultiUploader
	 {
		 public final UploadCallback cyclicUploadCallback=new UploadCallback()
		 	{
		 		public void success(final ArrayList<Photo> new_photos)
		 		{
		 			PhotosActivity.this.runOnUiThread(new Runnable() 
					{
			     		public void run()
			     		{
			     			appendNewPhotos(new_photos);
			     			uploadNextPhoto();
			     			
			     		}
    	     	});
		 }
		 };
		 
		 
		 /**
		  * Starts at -1 so that the first uploadNextPhoto, which increments first, uses index 0.
		  */
		 public int index=-1;
		 
		 
		 public final void uploadNextPhoto()
		 {
			 index++;
			 
			 // Past the last uri, the finishing toast is shown and the shared upload notification
			 // is cancelled.
			 if(index>=uris.size())
			 {
				 displayToast(R.string.photo_added_to_album);
				 PhotoUploadNotification.cancel();
			 }
			 else
			 {
				 
				 // Example: the second of five uris gets the title "<uploading> 2/5".
				 String title= getText(R.string.title_uploading_image)+" "+(index+1)+"/"+uris.size();
				 
				 Uri uri=uris.get(index);
				 String type=getContentResolver().getType(uri);
				
				 Log.i("Kate.PhotosActivity", "type="+type);
				 
				 // only images are uploaded, everything else is skipped
				 if(type==null ||!type.startsWith("image/"))
				 {
					 // Skipping recurses at once, so a run of non-image uris is walked through in
					 // a single call chain.
					 uploadNextPhoto();
					 return;
				 }
				 
				 AlbumUploader au=new AlbumUploader(PhotosActivity.this, uri, aid, group_id, null, resize_option , cyclicUploadCallback,title,null);
				 // cancel_notification is false for every photo in the loop. The notification is
				 // cancelled only after the last uri.
				 au.cancel_notification=false;
				 au.upload();
				
			 }
			 
		 }
		 
		 public void start()
		 {
			 displayToast(R.string.photo_upload_started);
			 // Announces the start once, then begins the chain at the first uri.
			 uploadNextPhoto();
		 }
		 
		 public final ArrayList<Uri> uris;
		 public final int resize_option;
		 
		/**
		 * Keeps the uri list and the resize option, which every AlbumUploader in the chain reuses.
		 */
		public MultiUploader(ArrayList<Uri> uris,int resize_option)
		 {
			this.uris=uris;
			this.resize_option=resize_option;
		 }
	 }
}
