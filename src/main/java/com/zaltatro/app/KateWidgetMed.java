package com.zaltatro.app;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.zaltatro.app.api.Group;

/**
 * Home-screen widget that shows one news post at a time, with previous and next arrows. The
 * current index is stored per widget id in WidgetPreferences as a string.
 */
public class KateWidgetMed extends AppWidgetProvider {
   /**
    * A disabled arrow gets the gray drawable, so the first and last posts show a dead end.
    */
   public static int getResourceForButtonByTheme(boolean next, boolean enabled) {
      if(next) {
    	  return !enabled?R.drawable.wg_button_next_disabled_gray:R.drawable.wg_button_next_white;
      } else {
    	  return !enabled?R.drawable.wg_button_previous_disabled_gray:R.drawable.wg_button_previous_white;
      
      }
   }


   /**
    * Renders the post at the stored index. With no session or no posts it returns without
    * updating, so the widget keeps its last view. Any Throwable is reported, and the cursor is
    * always closed in finally.
    */
   public static void buildUpdate(Context context, int widgetId) {
      Cursor cursor = null;
      try {
    	  if(KApplication.session != null) {
    		  BaseActivity.GetTheme(context);
    		  
    		  // A stored value that isn't numeric throws here, and the catch below leaves the
    		  // widget unchanged.
    		  int position = Integer.parseInt(WidgetPreferences.GetPostPosition(context, String.valueOf(widgetId)));
    		  Intent myIntent = Helper.createMainIntent(context);
    		  PendingIntent onClickApp = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
    		  myIntent = Helper.createMainIntent(context);
    		  myIntent.putExtra("com.zaltatro.app.post_cursor_position", position);
    		  // The widget id as request code gives each widget its own PendingIntent.
    		  // FLAG_UPDATE_CURRENT replaces the extras of an existing one, so the position extra
    		  // follows the latest render.
    		  PendingIntent onClickUser = PendingIntent.getActivity(context, widgetId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
    		  PendingIntent onClickPost = PendingIntent.getActivity(context, 0, new Intent(context, WallPostActivity.class), PendingIntent.FLAG_IMMUTABLE);
    		  
    		  myIntent = new Intent(context, KateWidgetMed.class);
    		  myIntent.setAction("previous");
    		  myIntent.putExtra("com.zaltatro.app.id_widget", widgetId);
    		  // Previous and next share the request code but differ in action, so the system keeps
    		  // them as separate PendingIntents.
    		  PendingIntent onClickPrevious = PendingIntent.getBroadcast(context, widgetId, myIntent, PendingIntent.FLAG_MUTABLE);
    		  
    		  myIntent = new Intent(context, KateWidgetMed.class);
    		  myIntent.setAction("next");
    		  myIntent.putExtra("com.zaltatro.app.id_widget", widgetId);
    		  PendingIntent onClickNext = PendingIntent.getBroadcast(context, widgetId, myIntent, PendingIntent.FLAG_MUTABLE);
    		  RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_med_provider);
    		  widgetView.setOnClickPendingIntent(R.id.iv_wg_app_acon, onClickApp);
    		  widgetView.setOnClickPendingIntent(R.id.ll_wg_user, onClickUser);
    		  widgetView.setOnClickPendingIntent(R.id.ll_wg_post_news, onClickUser);
    		  widgetView.setOnClickPendingIntent(R.id.fl_wg_field, onClickPost);
    		  widgetView.setOnClickPendingIntent(R.id.iv_wg_button_previous, onClickPrevious);
    		  widgetView.setOnClickPendingIntent(R.id.iv_wg_button_next, onClickNext);
    		  long mid = Long.parseLong(KApplication.session.getMid());
    		  cursor = KApplication.db.fetchPostNews(mid, 0);
    		  int count = cursor.getCount();
    		  // An empty feed returns before displayWidget; finally still closes the cursor.
    		  if(count == 0) {
    			  return;
    		  } else {
    			  String photoUrl = null;
    		  
    			  // Clamp the index into [0, count-1] and save it back, because onReceive moves it
    			  // without bounds. For example, with count 5 a stored 7 becomes 4, and a stored
    			  // -1 becomes 0.
    			  if(position < 0) {
    				  position = 0;
    				  WidgetPreferences.SetPostPosition(context, String.valueOf(widgetId), String.valueOf(position));
    			  }

    			  if(position >= count) {
    				  position = count - 1;
    				  WidgetPreferences.SetPostPosition(context, String.valueOf(widgetId), String.valueOf(position));
    			  }
         
    			  cursor.moveToPosition(position);
    			  // With count 1 both arrows show as disabled.
    			  widgetView.setImageViewResource(R.id.iv_wg_button_previous, getResourceForButtonByTheme(false, position != 0));
    			  widgetView.setImageViewResource(R.id.iv_wg_button_next, getResourceForButtonByTheme(true, position != count - 1));
    			  String type = cursor.getString(cursor.getColumnIndex("type"));
    			  String name = cursor.getString(cursor.getColumnIndex("first_name")) + " " + cursor.getString(cursor.getColumnIndex("last_name"));
    			  String ago = Helper.getAgo(context, cursor.getLong(cursor.getColumnIndex("date")));
    			  long sourceId = cursor.getLong(cursor.getColumnIndex("source_id"));
    			  // A positive source_id is a person whose name and photo come from the cursor.
    			  // Zero or negative means a group with id -sourceId, so -123 looks up group 123.
    			  if(sourceId > 0L) {
    				  widgetView.setTextViewText(R.id.tv_wg_posts_news_user_name, name);
    				  photoUrl = cursor.getString(cursor.getColumnIndex("photo"));
    			  } else {
    				  Group group = KApplication.db.fetchGroup(-sourceId);
    				  if(group != null) {
    					  widgetView.setTextViewText(R.id.tv_wg_posts_news_user_name, group.name);
    					  photoUrl = group.photo_medium;
    				  } else {
    					  // With an unknown group the name is left empty and photoUrl stays null,
    					  // so the stub image shows.
    					  widgetView.setTextViewText(R.id.tv_wg_posts_news_user_name, "");
    				  }
    			  }

    			  widgetView.setTextViewText(R.id.tv_wg_posts_news_ago, ago);
    			  if(type.equals("photo")) {
    				  widgetView.setTextViewText(R.id.tv_wg_posts_news_text, context.getText(R.string.text_photo_added));
    			  } else if(type.equals("photo_tag")) {
    				  widgetView.setTextViewText(R.id.tv_wg_posts_news_text, context.getText(R.string.text_photo_tagged));
    			  } else if(type.equals("friend")) {
    				  String friends = getFriendsString(cursor);
    				  widgetView.setTextViewText(R.id.tv_wg_posts_news_text, context.getText(R.string.text_added_friends) + ": " + friends);
    			  } else {
    				  String text = cursor.getString(cursor.getColumnIndex("text"));
    				  widgetView.setTextViewText(R.id.tv_wg_posts_news_text, text);
    			  }
         
    			  // Only the memory cache is read here. On a miss the stub shows and the service
    			  // loads the photo, then calls buildUpdate again, which then takes the cached
    			  // branch.
    			  if(photoUrl == null) {
    				  widgetView.setImageViewResource(R.id.img_wg_posts_news_user_photo, KApplication.STUB_ID);
    			  } else if(KApplication.getImageLoader().isCachedInMemory(photoUrl)) {
    				  Bitmap cachedPhoto = KApplication.getImageLoader().getFromMemoryCache(photoUrl);
    				  // A null from the cache falls back to the stub.
    				  if(cachedPhoto != null) {
    					  widgetView.setImageViewBitmap(R.id.img_wg_posts_news_user_photo, cachedPhoto);
    				  } else {
    					  widgetView.setImageViewResource(R.id.img_wg_posts_news_user_photo,KApplication.STUB_ID);
    				  }
    			  } else {
    				  // Show the stub now and let the service load the photo in the background
    				  widgetView.setImageViewResource(R.id.img_wg_posts_news_user_photo,KApplication.STUB_ID);
    				  requestImage(context, widgetId, photoUrl);
    			  }

    			  displayWidget(context, widgetView, widgetId);
    		  }
    	  	}
      } catch(Throwable e) {
    	  Helper.reportError(e);
    	  e.printStackTrace();
         return;
      } finally {
    	  if(cursor != null) {
    		  cursor.close();
    	  }
      }
   }

   public static void displayWidget(Context context, RemoteViews views, int widgetId) {
      AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views);
   }

   /**
    * Pairs comma-separated first and last names by index and stops at the shorter list. "Ann,Bob"
    * with "Lee,Kim" gives "Ann Lee, Bob Kim". If either column is null the result is "".
    */
   public static String getFriendsString(Cursor cur) {
      String res = "";
      String firstNames = cur.getString(cur.getColumnIndex("friend_first_names"));
      String lastNames = cur.getString(cur.getColumnIndex("friend_last_names"));
      if(firstNames != null && lastNames != null) {
	      String[] arra = firstNames.split(",");
	      String[] arrb = lastNames.split(",");
	      
	      for(int i = 0; i < arra.length && i < arrb.length; ++i) {
	         if(!res.isEmpty()) {
	        	 res = res + ", ";
	         }
	
	         res = res + arra[i] + " " + arrb[i];
	      }
      }

      return res; 
   }

   public static int[] getWidgetIds(Context context) {
      ComponentName widgetId = new ComponentName(context, KateWidgetMed.class);
      return AppWidgetManager.getInstance(context).getAppWidgetIds(widgetId);
   }

   public static void requestImage(Context context, int widgetId, String photoUrl) {
      Intent myIntent = new Intent(context, WgUpdateService.class);
      myIntent.setAction("get_image");
      myIntent.putExtra("com.zaltatro.app.id_widget", widgetId);
      myIntent.putExtra("com.zaltatro.app.url_photo", photoUrl);
      context.startService(myIntent);
   }

   /**
    * Every widget handles this by going back to the first post and redrawing.
    */
   public static void refresh(Context context) {
      Intent myIntent = new Intent(context, KateWidgetMed.class);
      myIntent.setAction("refresh_widgets");
      context.sendBroadcast(myIntent);
   }

   /**
    * Drops the stored position of each removed widget.
    */
   public void onDeleted(Context context, int[] widgetIds) {
      super.onDeleted(context, widgetIds);

      for(int i = 0; i < widgetIds.length; ++i) {
         WidgetPreferences.Delete(context, String.valueOf(widgetIds[i]));
      }

   }

   /**
    * Handles the custom actions first, then passes the intent to super so the standard widget
    * broadcasts still reach onUpdate and onDeleted.
    */
   public void onReceive(Context context, Intent intent) {
	   try {
		    String action = intent.getAction();
		    if(action == null || action.isEmpty()) {
		    	return;
		    }
		    if(action.equals("previous") || action.equals("next")) {
		    	// A missing extra gives -1, which then reads and writes preferences under "-1".
		    	int widgetId = intent.getIntExtra("com.zaltatro.app.id_widget", -1);
		    	int position = Integer.parseInt(WidgetPreferences.GetPostPosition(context, String.valueOf(widgetId)));
		    	if(action.equals("previous")) {
		    		--position;
		    	} else {
		    		++position;
		    	}
	
		    	// Saved unclamped; buildUpdate pulls it back into range and saves the clamped
		    	// value.
		    	WidgetPreferences.SetPostPosition(context, String.valueOf(widgetId), String.valueOf(position));
		    	buildUpdate(context, widgetId);
		    }

		    if(action.equals("refresh_widgets")) {
		    	Log.i("Kate.KateWidgetMed", "refresh_widgets received");
		    	int[] widgetIds = getWidgetIds(context);
	
		    	for(int i = 0; i < widgetIds.length; ++i) {
		    		// Reset to the first post before redrawing.
		    		WidgetPreferences.SetPostPosition(context, String.valueOf(widgetIds[i]), "0");
		    		buildUpdate(context, widgetIds[i]);
		    	}
		    }
	    } catch(Throwable e) {
	    	Helper.reportError(e);
	    }

	    super.onReceive(context, intent);
  }

   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
      super.onUpdate(context, appWidgetManager, appWidgetIds);

      for(int i = 0; i < appWidgetIds.length; ++i) {
         buildUpdate(context, appWidgetIds[i]);
      }

   }

   /**
    * Loads one photo off the main thread, puts it in the memory cache and redraws the widget that
    * asked for it.
    */
   public static class WgUpdateService extends Service {
      public final void handleStart(Intent intent) {
         try {
            String action = intent.getAction();
            if(action != null && !action.isEmpty()) {
               int widgetId = intent.getIntExtra("com.zaltatro.app.id_widget", -1);
               if(action.equals("get_image")) {
                  String photoUrl = intent.getStringExtra("com.zaltatro.app.url_photo");
                  (new Thread() {
                     public void run() {
                	 	try {
                                ImageLoader imageLoader = KApplication.getImageLoader();
                                // Fetched at 90x90.
                                Bitmap photo = imageLoader.getBitmap(photoUrl, 90, 90, false, null, false);
                                imageLoader.putToMemoryCache(photoUrl, photo);
                                buildUpdate(WgUpdateService.this, widgetId);
                     	} catch(Throwable e) {
                                e.printStackTrace();
                     	} finally {
                                // In finally, so the service stops after each load, whether it
                                // succeeds or fails.
                                WgUpdateService.this.stopSelf();
                     	} 
                     }
                  	}).start();
               } else {
                  // Any other action only stops the service.
                  this.stopSelf();
               }
            }
         } catch(Throwable e) {
            e.printStackTrace();
                Helper.reportError(e);
         }
      }

      public IBinder onBind(Intent intent) {
         return null;
      }

      public int onStartCommand(Intent intent, int flags, int startId) {
         this.handleStart(intent);
         // 2 is START_NOT_STICKY, so a killed service is not restarted and its pending loads are
         // dropped.
         return 2;
      }
   }
}
