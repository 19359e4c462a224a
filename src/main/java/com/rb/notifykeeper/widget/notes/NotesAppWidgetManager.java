/*
 * Looks up the placed notes widgets and refreshes them: reconfigureWidgets broadcasts the standard
 * update action so NotesWidget rebuilds their layouts, and updateWidgets makes their list views
 * reload rows from the view factories.
 */
package com.rb.notifykeeper.widget.notes;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.rb.notifykeeper.App;
import com.rb.notifykeeper.R;

public class NotesAppWidgetManager {

    private final Context context;
    private final AppWidgetManager appWidgetManager;

    public NotesAppWidgetManager() {
        context = App.getContext();
        appWidgetManager = AppWidgetManager.getInstance(context);

    }

    public int[] getWidgetIds() {
        return appWidgetManager.getAppWidgetIds(new ComponentName(context, NotesWidget.class));
    }

    /**
     * With no ids given, every placed notes widget is rebuilt. The broadcast reaches
     * NotesWidget.onUpdate, and updateWidgets then makes all notes lists reload, not only the
     * given ones.
     */
    public void reconfigureWidgets(int... widgetIds) {
        Intent intent = new Intent(context, NotesWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                widgetIds.length == 0 ? getWidgetIds() : widgetIds
        );
        context.sendBroadcast(intent);
        updateWidgets();
    }

    public void updateWidgets() {
        appWidgetManager.notifyAppWidgetViewDataChanged(
                getWidgetIds(),
                R.id.list_view
        );
    }
}
