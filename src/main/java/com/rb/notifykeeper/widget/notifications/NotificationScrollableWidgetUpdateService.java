/*
 * Hosts the list widget's row factory: when the system binds, onGetViewFactory builds a new
 * NotificationScrollableViewsFactory for the widget id in the intent's extras.
 */
package com.rb.notifykeeper.widget.notifications;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViewsService;

public class NotificationScrollableWidgetUpdateService extends RemoteViewsService {
    private final String className = this.getClass().getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A plain start stops the service at once; serving the list goes through binding instead.
        stopSelf();
    }

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Without an intent or extras no factory is made; a missing widget id reads as 0.
        if (intent == null) return null;
        Bundle bundle = intent.getExtras();
        if (bundle == null) return null;

        int appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        return new NotificationScrollableViewsFactory(appWidgetId);
    }
}
