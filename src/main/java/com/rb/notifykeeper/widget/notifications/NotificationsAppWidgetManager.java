/*
 * Wraps AppWidgetManager for NotificationsWidget: finds its widget ids, sends update broadcasts,
 * and tells each widget's list view that its data changed so the row factories reload.
 */
package com.rb.notifykeeper.widget.notifications;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.rb.notifykeeper.R;

public class NotificationsAppWidgetManager {
    private final AppWidgetManager appWidgetManager;
    private final Context context;

    public NotificationsAppWidgetManager(Context context) {
        this.context = context;
        this.appWidgetManager = AppWidgetManager.getInstance(context);
    }

    public int[] getWidgetIds() {
        return appWidgetManager.getAppWidgetIds(new ComponentName(context, NotificationsWidget.class));
    }

    public void reconfigureWidgets(int... widgetIds) {
        Intent intent = new Intent(context, NotificationsWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Called with no ids, it targets every NotificationsWidget instance. Given ids, only those
        // get the broadcast, though the data refresh below still covers all of them.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds.length == 0 ? getWidgetIds() : widgetIds);
        context.sendBroadcast(intent);
        updateWidgets();
    }

    public void updateWidgets() {
        // This makes each list's factory run onDataSetChanged and rebuild its rows.
        appWidgetManager.notifyAppWidgetViewDataChanged(getWidgetIds(), R.id.list_view);
    }
}
