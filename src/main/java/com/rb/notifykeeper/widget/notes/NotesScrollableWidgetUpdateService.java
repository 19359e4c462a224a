/*
 * Binds each notes widget's list to a NotesScrollableViewsFactory for the widget id in the adapter
 * intent. An intent that is null or has no extras gets no factory, and a missing id reads as 0.
 */
package com.rb.notifykeeper.widget.notes;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViewsService;

public class NotesScrollableWidgetUpdateService extends RemoteViewsService {

    private final String className = getClass().getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        if(intent == null) return null;

        Bundle extras = intent.getExtras();
        if(extras == null) return null;

        int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

        return new NotesScrollableViewsFactory(widgetId);
    }

    /**
     * A plain start request stops the service right away, since list rows are served through
     * binding.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        stopSelf();
    }
}
