/*
 * Binds every compact widget instance so that a tap anywhere on its root opens voice capture.
 * Adding 3000 to the widget id keeps its request code apart from those the other providers use for
 * the same id.
 */
package com.rennelia.solorecall;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class QuickTaskWidgetCompactProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_task_widget_compact);
            views.setOnClickPendingIntent(
                    R.id.quick_task_widget_compact_root,
                    QuickTaskWidgetHelper.buildVoiceCapturePendingIntent(context, appWidgetId + 3000)
            );
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
