package com.zaltatro.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Session;

/**
 * Dialog-list widget with three layouts: init when there is no session, locked when the block flag
 * is set, and the full list otherwise.
 */
public class KateWidgetMessages extends AppWidgetProvider {

	public static void buildUpdate(Context context, int appWidgetId) {
		try {
			System.out.println("WIDGET buildUpdate  appWidgetId " + appWidgetId);
			Session session = KApplication.session;
			// Stays null without a session, which selects the init layout.
			Long mid = null;
			if (session != null) {
				mid = Long.parseLong(session.getMid());
			}

			PendingIntent appPendingIntent;
			RemoteViews widgetView;
			Intent activityMainPageIntent;

			// Opens the main screen; the tap target differs for each of the three layouts.
			appPendingIntent= PendingIntent.getActivity(context,
					0, Helper.createMainIntent(context),
					PendingIntent.FLAG_IMMUTABLE);

			if (mid == null) {
				widgetView = new RemoteViews(context.getPackageName(),
						R.layout.widget_messages_provider_init);
				widgetView.setOnClickPendingIntent(R.id.fl_wg_init_root,
						appPendingIntent);
			} else {
				// if locked
				if (BlockActivity.getBlockFlag(context)) {

					widgetView = new RemoteViews(context.getPackageName(),
							R.layout.widget_messages_provider_locked);
					widgetView.setOnClickPendingIntent(R.id.fl_wg_locked,
							appPendingIntent);

				} else {

					widgetView = new RemoteViews(context.getPackageName(),
							R.layout.widget_messages_provider);

					// Account
					User user = KApplication.db.fetchUser(mid);
					widgetView.setTextViewText(R.id.tv_account_name, user.first_name+" "+user.last_name);
					widgetView.setOnClickPendingIntent(R.id.tv_account_name, appPendingIntent);
					
					activityMainPageIntent = new Intent(context, CheckMembersActivity.class);
					activityMainPageIntent.putExtra("com.zaltatro.app.new_chat", true);
					PendingIntent newMessagePendingIntent = PendingIntent.getActivity(
							context, 
							0,
							activityMainPageIntent, 
							PendingIntent.FLAG_MUTABLE
							);
					widgetView.setOnClickPendingIntent(R.id.iv_new_message, newMessagePendingIntent);

					// Refresh
					Intent refreshIntent = new Intent(context, KateWidgetMessages.class);
					refreshIntent.setAction("refresh");
					refreshIntent.putExtra("com.zaltatro.app.id_widget", appWidgetId);
					// The widget id as request code keeps each widget's refresh intent separate,
					// since they all share one action.
					PendingIntent onClickRefresh = PendingIntent.getBroadcast(context,
							appWidgetId, refreshIntent,
							PendingIntent.FLAG_MUTABLE);
					widgetView.setOnClickPendingIntent(R.id.iv_refresh, onClickRefresh);

					// Specify the service to provide data for the collection widget.  Note that we need to
					// embed the appWidgetId via the data otherwise it will be ignored.
					Intent intent = new Intent(context, MessagesWidgetService.class);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// The extras alone don't count in Intent equality. The data URI does, so each
					// widget gets its own adapter.
					intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
					widgetView .setRemoteAdapter(appWidgetId, R.id.lv_dialogs, intent);

					// Create an intent to launch MessageThreadActivity
					Intent MessageThreadIntent = new Intent(context, MessageThreadActivity.class);
					MessageThreadIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					MessageThreadIntent.setData(Uri.parse(MessageThreadIntent.toUri(Intent.URI_INTENT_SCHEME)));
					// Mutable so each list row's fill-in intent can be merged into this template.
					// The widget id as request code keeps the templates apart per widget.
					PendingIntent MessageThreadPendingIntent = PendingIntent.getActivity(context, appWidgetId, MessageThreadIntent, PendingIntent.FLAG_MUTABLE);

					// Set the pending intent template for the
					// collection
					widgetView.setPendingIntentTemplate(R.id.lv_dialogs, MessageThreadPendingIntent);
				}
			}

			displayWidget(context, widgetView, appWidgetId);

		} catch (Throwable e) {
			Helper.reportError(e);
			System.out.println("WIDGET buildUpdate Throwable "+e.getMessage());
		}
	}

	public static void displayWidget(Context context, RemoteViews widgetView,
			int appWidgetId) {

		System.out.println("WIDGET displayWidget appWidgetId "+appWidgetId);
		AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, widgetView);
	}

	public static void startUpdateService(Context context){
		Intent serviceIntent = new Intent(context, UpdateService.class);
		serviceIntent.setAction("widget_refresh");
		context.startService(serviceIntent);
	}

	/**
	 * Rebuilds the views, then tells each list to reload its rows.
	 */
	public static void updateAll(Context context) {
		int[] appWidgetIds = getWidgetIds(context);
		for (int appWidgetId: appWidgetIds) {
			buildUpdate(context, appWidgetId);
		}
		displayNewData(context);
	}

	public static void displayNewData(Context context) {
		int[] appWidgetIds = getWidgetIds(context);
		for (int appWidgetId: appWidgetIds) {
			AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.lv_dialogs);
		}
	}

	/**
	 * Returns an empty array on failure, so callers' loops do nothing.
	 */
	public static int[] getWidgetIds(Context context) {
		try {
			ComponentName widgetId = new ComponentName(context, KateWidgetMessages.class);
			return AppWidgetManager.getInstance(context).getAppWidgetIds(widgetId);
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
			return new int[0];
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Starts the update service and reloads this widget's list. Errors are swallowed, and
			// super still runs.
			if ("refresh".equals(intent.getAction())) {
				startUpdateService(context);
				int appWidgetId = intent.getIntExtra("com.zaltatro.app.id_widget", -1);
				AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.lv_dialogs);
			}
		} catch (Throwable e) {
		}

		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int appWidgetId : appWidgetIds) {
			buildUpdate(context, appWidgetId);
		}
	}
}
