/*
 * Gives each standard-size widget instance two tap targets, its whole root and a voice button, and
 * both open voice capture.
 */
package com.rennelia.solorecall;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class QuickTaskWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_task_widget);
            views.setOnClickPendingIntent(
                    R.id.quick_task_widget_root,
                    QuickTaskWidgetHelper.buildVoiceCapturePendingIntent(context, appWidgetId)
            );
            // Adding 1000 gives the button a different request code from the root: for widget 7
            // the codes are 7 and 1007.
            views.setOnClickPendingIntent(
                    R.id.quick_task_widget_voice_button,
                    QuickTaskWidgetHelper.buildVoiceCapturePendingIntent(context, appWidgetId + 1000)
            );
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
