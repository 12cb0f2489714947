package com.zaltatro.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * The smallest home-screen widget: the app's icon with the count of new messages that the main
 * screen and the long poll keep; a tap opens the app.
 */
public class KateWidgetMini extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int count = new Counter("new_messages").getValue();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mini_provider);
        views.setTextViewText(R.id.tv_wg_mini_count, count > 0 ? String.valueOf(count) : "");
        views.setOnClickPendingIntent(R.id.fl_wg_mini_root, PendingIntent.getActivity(context, 0, Helper.createMainIntent(context), PendingIntent.FLAG_IMMUTABLE));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
