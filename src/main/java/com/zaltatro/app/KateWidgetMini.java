package com.zaltatro.app;

import android.appwidget.AppWidgetProvider;

/**
 * Abstract and empty; adds nothing to AppWidgetProvider and cannot be instantiated.
 */
public abstract class KateWidgetMini extends AppWidgetProvider {

}
