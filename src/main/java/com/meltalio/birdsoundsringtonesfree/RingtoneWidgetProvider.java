/*
 * Handles widget update broadcasts by passing them to the base class, whose onUpdate does nothing,
 * so configured buttons stay as set.
 */
package com.meltalio.birdsoundsringtonesfree;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public final class RingtoneWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
