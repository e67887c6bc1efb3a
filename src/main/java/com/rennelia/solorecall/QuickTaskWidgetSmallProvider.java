/*
 * Wires each 1x1 widget instance so that tapping its root opens voice capture. The widget id plus
 * 2000 serves as the request code, which keeps it apart from the other providers' codes for the
 * same id.
 */
package com.rennelia.solorecall;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class QuickTaskWidgetSmallProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_task_widget_1x1);
            views.setOnClickPendingIntent(
                    R.id.quick_task_widget_1x1_root,
                    QuickTaskWidgetHelper.buildVoiceCapturePendingIntent(context, appWidgetId + 2000)
            );
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
