/*
 * Renders every notifications widget instance from the Realm widget settings. onUpdate builds one
 * RemoteViews per widget ID: theme and transparency come from the settings, the header row with
 * its four buttons is shown or hidden, and the list is bound to a remote adapter service with one
 * shared click template. The first build also opens a static Realm whose change listener refreshes
 * all widgets on any database change. It stays open until onDisabled runs after the last widget is
 * removed, which closes it and clears the field so a later build opens a new one.
 */
package com.rb.notifykeeper.widget.notifications;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.graphics.ColorUtils;

import com.bosphere.filelogger.FL;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.activities.FWidgetSettings;
import com.rb.notifykeeper.activities.MainActivity;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.database.DBHelperWidgetSettings;
import com.rb.notifykeeper.helpers.ThemeHelper;
import com.rb.notifykeeper.model.WidgetSettings;
import com.rb.notifykeeper.receivers.ActionReceiver;

import io.realm.Realm;
import io.realm.RealmChangeListener;

/**
 * Provider for the notifications widget. It builds the frame, the optional header with its
 * buttons, and the list bound to NotificationScrollableWidgetUpdateService.
 */
public class NotificationsWidget extends AppWidgetProvider  {

    private final String tag = NotificationsWidget.class.getSimpleName();
    // Kept open while widgets exist, so its change listener, added once, keeps delivering.
    private static Realm watchedRealm;

    /**
     * Nothing is set up here; the first build opens the watched Realm instead.
     */
    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
        // Closing the Realm ends its change listener. The null reset lets the next
        // buildRemoteViews open and watch a new instance.
        if (watchedRealm != null) watchedRealm.close();
        watchedRealm = null;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Update each of the widgets with the remote adapter
        for (int appWidgetId : appWidgetIds) {
            // A failure on one widget is logged and the remaining widgets are still updated.
            try {
                // Each widget receives a fully built RemoteViews that replaces what it showed
                // before.
                appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, appWidgetId));
            } catch (Exception e) {
                FL.e(tag, e);
                continue;
            }

        }
    }

    private PendingIntent createClickPendingIntent(Context context) {
        Intent clickIntent = new Intent(context, NotificationWidgetClickActivity.class);
        // Request code 0 gives one shared click template for every instance. Each row's fill-in
        // intent supplies the action and notification ID.
        return PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private RemoteViews buildRemoteViews(Context context, int appWidgetId) {
        // This Realm serves this build only and is closed again before returning. The watched
        // Realm is kept separately.
        final Realm realm = Realm.getDefaultInstance();
        DBHelperSettings.getSettings(realm);
        WidgetSettings settings = DBHelperWidgetSettings.getWidgetSettings(realm);

        // The setting is a transparency percentage turned into an alpha byte. For example, 0 gives
        // 255 (opaque), 50 gives 255 - 128 = 127, and 100 gives 0.
        int alpha = 255 - Math.round(settings.getwNotificationAlpha() * 2.55f);

        // Resolved from the widget's stored theme, where "system" follows the device's night mode.
        final boolean isDark = ThemeHelper.isWidgetNotificationsDark(realm);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notifications_widget);
        // "premium" is shown while building and hidden again before returning, so the returned
        // views always have it gone.
        rv.setViewVisibility(R.id.premium, View.VISIBLE);
        // With the header on, its bar is shown and each button gets a colour, a background and a
        // click action. With it off, the whole bar is hidden and none of the header intents are
        // set.
        if (settings.iswNotificationHeader()){
            rv.setViewVisibility(R.id.widget_button, View.VISIBLE);
            rv.setViewVisibility(R.id.when_text_view_summary, View.VISIBLE);

            rv.setViewPadding(R.id.widget_next_button, (int) context.getResources().getDimension(R.dimen.widget_padding), 0,0,0);

            // Text and icon colours switch to their Night variants in the dark theme. setInt calls
            // the named setter on the view inside the widget host, so each name must be a method
            // RemoteViews accepts.
            rv.setInt(R.id.widget_next_button, "setTextColor", isDark ? context.getResources().getColor(R.color.colorTextNight) : context.getResources().getColor(R.color.colorText));
            rv.setInt(R.id.when_text_view_summary, "setColorFilter", isDark ? context.getResources().getColor(R.color.colorIconNight) : context.getResources().getColor(R.color.colorIcon));
            rv.setInt(R.id.widget_header, "setColorFilter", isDark ? context.getResources().getColor(R.color.colorIconNight) : context.getResources().getColor(R.color.colorIcon));
            rv.setInt(R.id.widget_complete_box, "setColorFilter", isDark ? context.getResources().getColor(R.color.colorIconNight) : context.getResources().getColor(R.color.colorIcon));
            // The header bar uses the same card colour and alpha as the list, so both show the
            // chosen transparency.
            rv.setInt(R.id.widget_button, "setBackgroundColor", isDark
                    ? ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.cardViewBackgroundNight), alpha) :
                    ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.cardViewBackground), alpha));

            rv.setTextViewText(R.id.widget_next_button, context.getResources().getString(R.string.notification_type));

            // Each header PendingIntent uses appWidgetId as its request code, so instances do not
            // overwrite each other's extras under FLAG_UPDATE_CURRENT.
            rv.setOnClickPendingIntent(R.id.widget_next_button, reconfigurePendingIntent(context, appWidgetId));
            rv.setOnClickPendingIntent(R.id.when_text_view_summary, openMainPendingIntent(context, appWidgetId));
            rv.setOnClickPendingIntent(R.id.widget_header, settingsPendingIntent(context, appWidgetId));
            rv.setOnClickPendingIntent(R.id.widget_complete_box, markAllReadPendingIntent(context, appWidgetId));
        } else {
            rv.setViewVisibility(R.id.widget_button, View.GONE);
        }

        // The list and its empty view get the same alpha-adjusted card colour, so the widget looks
        // alike whether or not rows exist.
        rv.setInt(R.id.list_view, "setBackgroundColor", ColorUtils.setAlphaComponent(isDark ? context.getResources().getColor(R.color.cardViewBackgroundNight) : context.getResources().getColor(R.color.cardViewBackground), alpha));

        rv.setInt(R.id.empty_view, "setBackgroundColor", ColorUtils.setAlphaComponent(isDark ? context.getResources().getColor(R.color.cardViewBackgroundNight) : context.getResources().getColor(R.color.cardViewBackground), alpha));

        // Set buttons background
        setBackgroundResources(rv, isDark, R.id.when_text_view_summary, R.id.widget_header, R.id.widget_complete_box);

        // A new data URI on every build makes the adapter intent differ each time. The host then
        // binds a fresh factory instead of reusing a cached one.
        Uri data = Uri.parse("notifykeeper://widget/" + System.currentTimeMillis());

        // The widget ID travels to the service as EXTRA_APPWIDGET_ID, next to the unique data URI.
        rv.setRemoteAdapter(R.id.list_view, new Intent(context, NotificationScrollableWidgetUpdateService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .setData(data));
        // Rows in a collection cannot carry their own PendingIntents, so this template is combined
        // with each row's fill-in intent.
        rv.setPendingIntentTemplate(R.id.list_view, createClickPendingIntent(context));

        // Only the first build after start-up or after onDisabled opens and watches the shared
        // Realm, so at most one listener is registered at a time. The application context is
        // handed over because the listener outlives this provider instance.
        if (watchedRealm == null) {
            watchedRealm = Realm.getDefaultInstance();
            watchRealm(watchedRealm, context.getApplicationContext());
        }

        // Closes this build's Realm only if it is still open.
        if (!realm.isClosed()) {
            realm.close();
        }

        rv.setViewVisibility(R.id.premium, View.GONE);

        return rv;
    }

    /**
     * Any change to this Realm refreshes all notification widgets.
     */
    private void watchRealm(Realm realm, Context context) {
        realm.addChangeListener(new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm realm) {
                // A new manager is created for each change, using the application context captured
                // when the listener was added.
                new NotificationsAppWidgetManager(context).updateWidgets();
            }
        });
    }

    private void setBackgroundResources(RemoteViews rv, boolean isDark, int... viewIds) {
        // Button backgrounds are replaced only on API 21 and later; older versions keep the
        // layout's backgrounds.
        if (Build.VERSION.SDK_INT >= 21) {
            // Dark widgets get the unselected tab drawable and light ones get the pressed variant.
            // The same resource goes on every listed button.
            int resId = isDark ? R.drawable.vpi__tab_unselected_holo : R.drawable.vpi__tab_unselected_pressed_holo;
            for (int viewId : viewIds) {
                rv.setInt(viewId, "setBackgroundResource", resId);
            }
        }
    }

    private PendingIntent openMainPendingIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, MainActivity.class);
        // The notifications page is sent as "selected_page" to MainActivity.
        intent.putExtra("selected_page", MainActivity.NOTIFICATIONS_PAGE);
        return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent reconfigurePendingIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, NotificationWidgetClickActivity.class);
        // The action lets NotificationWidgetClickActivity recognise a reconfigure request, and the
        // widget ID travels as "widget_id".
        intent.setAction(NotificationWidgetClickActivity.RECONFIGURE_WIDGETS);
        intent.putExtra(NotificationWidgetClickActivity.WIDGET_ID, appWidgetId);
        return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent markAllReadPendingIntent(Context context, int appWidgetId) {
        // Broadcast to ActionReceiver with READ_ALL as its action extra.
        Intent intent = new Intent(context, ActionReceiver.class);
        // READ_ALL is passed as an extra under ActionReceiver.ACTION, not as the intent action.
        // The broadcast is addressed to ActionReceiver explicitly.
        intent.putExtra(ActionReceiver.ACTION, ActionReceiver.READ_ALL);
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent settingsPendingIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, FWidgetSettings.class);
        // Carries no extras; only the request code differs between instances.
        return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
