/*
 * Drives a home-screen audio widget from PlaybackService's static playback state and
 * PlayerActivity's repeat setting. buildUpdate shows a minimal layout when no player exists, or
 * else a full layout with the track name and repeat, shuffle, previous, next and play buttons.
 * Taps on repeat, shuffle and play come back to onReceive, which changes state or sends a command
 * to PlaybackService. Repeat and shuffle then redraw every widget through updateAll; previous and
 * next go to PlaybackService directly.
 */
package com.zaltatro.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class KateWidgetAudio extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int i=0; i<appWidgetIds.length; i++) {  
			buildUpdate(context, appWidgetIds[i]);
	    }
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if (action == null || action.isEmpty()) return;
			
			// Repeat cycles 0, 1, 2 and back to 0, e.g. 2 becomes 3 and wraps to 0. Shuffle flips
			// the shared flag and tells the service.
			if (action.equals("repeat") || action.equals("shuffle")) {
				if (action.equals("repeat")) {
					int curr_repeat = PlayerActivity.getRepeat(context);
					curr_repeat++;
					if (curr_repeat > 2) curr_repeat = 0;
					PlayerActivity.setRepeat(context, curr_repeat);
				} else {
					PlaybackService.is_shuffle = !PlaybackService.is_shuffle;
					PlaybackService.changeShuffleState();
				}
				updateAll(context);
			}
			
			if (action.equals("play")) {
				Intent serv = new Intent(context, PlaybackService.class);
				// State 0 is treated as playing, as is_playing in buildUpdate does: a playing
				// track is paused, a loaded episode is resumed, and otherwise playback starts.
				if (PlaybackService.player != null && PlaybackService.player.state == 0)
					serv.setAction("pause");
				else if (PlaybackService.episode != null) serv.setAction("resume");
				else serv.setAction("play");
				context.startService(serv);
			}
		} catch (Throwable e) {
			Helper.reportError(e);
		}
		super.onReceive(context, intent);
	}
	
	public static void buildUpdate(Context context, int widgetId) {
		try {
			Intent intent = new Intent(context, PlayerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("com.audioanywhere.from_notification", true);
			// Using widgetId as the request code keeps a separate PendingIntent for each widget.
			PendingIntent activity = PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_MUTABLE);
			RemoteViews views;
			// Without a player, the icon opens the main screen and the text opens the player
			// screen.
			if (PlaybackService.player == null) {
				views =new RemoteViews(context.getPackageName(), R.layout.widget_audio_provider_init); 
				Intent new_intent = Helper.createMainIntent(context);
				PendingIntent main_activity = PendingIntent.getActivity(context, 0, new_intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.iv_wg_audio_icon, main_activity);
                views.setOnClickPendingIntent(R.id.tv_wg_audio, activity);
			} else {
				views =new RemoteViews(context.getPackageName(), R.layout.widget_audio_provider); 
				// Repeat, shuffle and play are broadcasts back to this receiver, handled in
				// onReceive; previous and next are sent straight to PlaybackService.
				Intent repeat = new Intent(context, KateWidgetAudio.class);
				repeat.setAction("repeat");
				PendingIntent prepeat = PendingIntent.getBroadcast(context, widgetId, repeat, PendingIntent.FLAG_IMMUTABLE);
				
				Intent shuffle = new Intent(context, KateWidgetAudio.class);
				shuffle.setAction("shuffle");
				PendingIntent pshuffle = PendingIntent.getBroadcast(context, widgetId, shuffle, PendingIntent.FLAG_IMMUTABLE);
				
				Intent prev = new Intent(context, PlaybackService.class);
				prev.setAction("previous");
				PendingIntent pprev = PendingIntent.getService(context, widgetId, prev, PendingIntent.FLAG_IMMUTABLE);
				
				Intent next = new Intent(context, PlaybackService.class);
				next.setAction("next");
				PendingIntent pnext = PendingIntent.getService(context, widgetId, next, PendingIntent.FLAG_IMMUTABLE);
				
				Intent play = new Intent(context, KateWidgetAudio.class);
				play.setAction("play");
				PendingIntent pplay = PendingIntent.getBroadcast(context, widgetId, play, PendingIntent.FLAG_IMMUTABLE);
				
				if (PlaybackService.episode != null)
					views.setTextViewText(R.id.tv_wg_audio_name, PlaybackService.episode.artist+ " - " + PlaybackService.episode.title);
				
                int repeat_state = PlayerActivity.getRepeat(context);
                // A value of 1 shows the repeat-one icon, 2 shows the repeat icon, and any other
                // value shows the off icon.
                int repeat_btn = repeat_state == 1 ? R.drawable.player_repeat_one_button : repeat_state == 2 ? R.drawable.player_repeat_button : R.drawable.player_repeat_button_off;
				views.setImageViewResource(R.id.wg_audio_repeat_button, repeat_btn);
				
				views.setImageViewResource(R.id.wg_audio_shuffle_button, PlaybackService.is_shuffle ? R.drawable.player_shuffle_button : R.drawable.player_shuffle_button_off);
					

				boolean is_playing = PlaybackService.player != null && PlaybackService.player.state == 0;
                views.setImageViewResource(R.id.wg_audio_play_button, is_playing ? R.drawable.player_pause_button : R.drawable.player_play_button);
                
  
                views.setOnClickPendingIntent(R.id.tv_wg_audio_name, activity);
                views.setOnClickPendingIntent(R.id.wg_audio_repeat_button, prepeat);
                views.setOnClickPendingIntent(R.id.wg_audio_shuffle_button, pshuffle);
                views.setOnClickPendingIntent(R.id.wg_audio_previous_button, pprev);
                views.setOnClickPendingIntent(R.id.wg_audio_next_button, pnext);
                views.setOnClickPendingIntent(R.id.wg_audio_play_button, pplay);
			}
		
			displayWidget(context, views, widgetId);
			
		 } catch (Throwable e) {
			 Helper.reportError(e);
		 }
	}
	
	
	
	public static void displayWidget(Context context, RemoteViews views, int widgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(widgetId, views);
	}
	
	public static int[] getWidgetIds(Context context) {
		ComponentName thisWidget = new ComponentName(context, KateWidgetAudio.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		return widgetIds;
	}
	
	/**
	 * Redraws every placed instance of this widget; when none is placed, nothing happens.
	 */
	public static void updateAll(Context context) {
		int[] widgetIds = getWidgetIds(context);
		for (int i=0; i<widgetIds.length; i++){  
			buildUpdate(context, widgetIds[i]);
		}
	}
}
