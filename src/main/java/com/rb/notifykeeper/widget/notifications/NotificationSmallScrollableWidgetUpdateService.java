/*
 * Serves the notifications widget's row factory: each bind request gets a new
 * NotificationSmallScrollableViewsFactory. It returns null when the intent or its extras are
 * missing. A plain start stops the service at once, because it is only meant to be bound.
 */
package com.rb.notifykeeper.widget.notifications;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViewsService;

import com.rb.notifykeeper.App;

public class NotificationSmallScrollableWidgetUpdateService  extends RemoteViewsService {

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent){
        if (intent == null){
            return null;
        }

        Bundle extras = intent.getExtras();
        if (extras == null){
            return null;
        }

        // A missing widget id extra reads as 0.
        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

        // The factory gets the application context rather than this service.
        Context context = App.getContext();

        return new NotificationSmallScrollableViewsFactory(appWidgetId, context);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Stop the service if it is started without the use of a bound connection (e.g. by calling startService() on it)
        stopSelf();
    }
}
