/*
 * Provides the notes home-screen widget. onUpdate builds each widget's layout: header colors,
 * background alpha and ripples come from the widget theme and settings in Realm, the header
 * buttons get per-widget pending intents, and the list is bound to
 * NotesScrollableWidgetUpdateService, whose factory fills the rows. The static watchedRealm is
 * opened on the first build and carries a change listener that asks NotesAppWidgetManager to
 * reload every notes list. onDisabled closes it and clears the field, so the next build registers
 * the listener afresh.
 */
package com.rb.notifykeeper.widget.notes;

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

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.activities.FCreateNote;
import com.rb.notifykeeper.activities.FWidgetSettings;
import com.rb.notifykeeper.activities.MainActivity;
import com.rb.notifykeeper.database.DBHelperWidgetSettings;
import com.rb.notifykeeper.helpers.ThemeHelper;

import io.realm.Realm;
import io.realm.RealmChangeListener;

public class NotesWidget extends AppWidgetProvider {

    private final String className = getClass().getSimpleName();
    // Kept open while widgets exist, so its change listener, added once, keeps delivering.
    private static Realm watchedRealm;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, final int[] widgetIds) {

        // Each widget is built in its own try block, so one failure is logged and the rest still
        // update.
        for (final int id : widgetIds) try {

            appWidgetManager.updateAppWidget(id, buildViews(context, id));
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private RemoteViews buildViews(Context context, int widgetId) {

        final Realm realm = Realm.getDefaultInstance();
        // Maps the stored value x to an alpha of 255 - round(x * 2.55). For x from 0 to 100: 0
        // gives 255 (opaque), 40 gives 153, and 100 gives 0, so x acts as a transparency
        // percentage.
        int alpha = 255 - Math.round(DBHelperWidgetSettings.getWidgetSettings(realm).getwNotesAlpha() * 2.55f);
        String theme = ThemeHelper.getWidgetNotesTheme(realm);
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.notes_widget);

        v.setViewVisibility(R.id.progressBar, View.VISIBLE);
        v.setViewVisibility(R.id.widget_header, View.VISIBLE);
        v.setViewVisibility(R.id.widget_app_button, View.VISIBLE);

        // Only the title gets the widget padding, and only on its left edge.
        int padding = (int) context.getResources().getDimension(R.dimen.widget_padding);
        v.setViewPadding(R.id.widget_title, padding,0,0,0);

        // Sets the header text and icon tints per theme. "dark" and "light" use their night and
        // light colors, and any other theme value uses the default resources; the header
        // background takes the computed alpha.
        switch (theme) {

            case "dark":
                v.setInt(R.id.widget_title, "setTextColor", context.getResources().getColor(R.color.colorTextNight));
                v.setInt(R.id.widget_app_button, "setColorFilter", context.getResources().getColor(R.color.colorIconNight));
                v.setInt(R.id.widget_reconfigure, "setColorFilter", context.getResources().getColor(R.color.colorIconNight));
                v.setInt(R.id.widget_button, "setColorFilter", context.getResources().getColor(R.color.colorIconNight));
                v.setInt(R.id.widget_header, "setBackgroundColor", ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.cardViewBackgroundNight), alpha));
                break;
            case "light":
                v.setInt(R.id.widget_title, "setTextColor", context.getResources().getColor(R.color.colorTextLight));
                v.setInt(R.id.widget_app_button, "setColorFilter", context.getResources().getColor(R.color.colorIconLight));
                v.setInt(R.id.widget_reconfigure, "setColorFilter", context.getResources().getColor(R.color.colorIconLight));
                v.setInt(R.id.widget_button, "setColorFilter", context.getResources().getColor(R.color.colorIconLight));
                v.setInt(R.id.widget_header, "setBackgroundColor", ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.cardViewBackgroundLight), alpha));
                break;
            default:
                v.setInt(R.id.widget_title, "setTextColor", context.getResources().getColor(R.color.colorText));
                v.setInt(R.id.widget_app_button, "setColorFilter", context.getResources().getColor(R.color.colorIcon));
                v.setInt(R.id.widget_reconfigure, "setColorFilter", context.getResources().getColor(R.color.colorIcon));
                v.setInt(R.id.widget_button, "setColorFilter", context.getResources().getColor(R.color.colorIcon));
                v.setInt(R.id.widget_header, "setBackgroundColor", ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.cardViewBackground), alpha));
        }
        v.setTextViewText(R.id.widget_title, context.getResources().getString(R.string.notes));
        // Each button gets its own PendingIntent, keyed by widgetId as the request code so that
        // several widgets keep separate intents; FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing one.
        v.setOnClickPendingIntent(R.id.widget_title, createUpdateIntent(context, widgetId));
        v.setOnClickPendingIntent(R.id.widget_button, createNoteIntent(context, widgetId));
        v.setOnClickPendingIntent(R.id.widget_app_button, createMainIntent(context, widgetId));
        v.setOnClickPendingIntent(R.id.widget_reconfigure, createSettingsIntent(context, widgetId));

        int color;
        switch (theme) {

            case "dark":
                color = context.getResources().getColor(R.color.cardViewBackgroundNight);
                break;
            case "light":
                color = context.getResources().getColor(R.color.cardViewBackgroundLight);
                break;
            default:
                color = context.getResources().getColor(R.color.cardViewBackground);
        }

        // The list and the empty view share the card color with the same alpha, so the body
        // matches the header.
        v.setInt(R.id.list_view, "setBackgroundColor", ColorUtils.setAlphaComponent(color, alpha));
        v.setInt(R.id.empty_view, "setBackgroundColor", ColorUtils.setAlphaComponent(color, alpha));

        applyRippleBackground(v, theme, R.id.widget_app_button, R.id.widget_reconfigure, R.id.widget_button);

        // A unique data Uri keeps the system from reusing a previously bound adapter intent
        Intent adapter = new Intent(context, NotesScrollableWidgetUpdateService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        adapter.setData(Uri.parse("notifykeeper" + "://widget/" + System.currentTimeMillis()));
        v.setRemoteAdapter(R.id.list_view, adapter);
        // One template serves all rows, with request code 0 and no action. Each row's fill-in
        // intent supplies the action and note id before NotesWidgetClickActivity starts.
        v.setPendingIntentTemplate(R.id.list_view, createTemplateIntent(context));

        // Whenever the Realm changes, NotesAppWidgetManager refreshes the notes widgets.
        if (watchedRealm == null) {
            watchedRealm = Realm.getDefaultInstance();
            registerRealmListener(watchedRealm, context);
        }

        // The per-build instance used for the settings and theme is closed here, while
        // watchedRealm stays open.
        if(!realm.isClosed()) realm.close();
        v.setViewVisibility(R.id.progressBar, View.GONE);

        return v;
    }

    /**
     * Launches note creation directly, without extras.
     */
    private PendingIntent createNoteIntent(Context context, int widgetId) {

        return PendingIntent.getActivity(context, widgetId, new Intent(context, FCreateNote.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the main screen on its notes page.
     */
    private PendingIntent createMainIntent(Context context, int widgetId) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(MainActivity.SELECTED_PAGE, MainActivity.NOTES_PAGE);

        return PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createTemplateIntent(Context context) {

        return PendingIntent.getActivity(context,
                0,
                new Intent(context, NotesWidgetClickActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Tapping the title routes through NotesWidgetClickActivity with UPDATE_WIDGET and this
     * widget's id, which rebuilds that widget.
     */
    private PendingIntent createUpdateIntent(Context context, int widgetId) {

        Intent resIntent = new Intent(context, NotesWidgetClickActivity.class);
        resIntent.setAction(NotesWidgetClickActivity.UPDATE_WIDGET);
        resIntent.putExtra(NotesWidgetClickActivity.WIDGET_ID, widgetId);
        return PendingIntent.getActivity(context, widgetId, resIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the widget settings with the notes flag set.
     */
    private PendingIntent createSettingsIntent(Context context, int widgetId) {

        Intent intent = new Intent(context, FWidgetSettings.class);
        intent.putExtra("param_notes", true);
        return PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Called when the last notes widget is removed; closing the watched instance ends its change
     * notifications.
     */
    @Override
    public void onDisabled(Context context) {
        if (watchedRealm != null) watchedRealm.close();
        watchedRealm = null;
    }

    @Override
    public void onEnabled(Context context) {

    }

    /**
     * Each change builds a new NotesAppWidgetManager and reloads the lists of all notes widgets,
     * without rebuilding their layouts.
     */
    private void registerRealmListener(Realm realm, Context context) {

        realm.addChangeListener(new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm realm) {

                NotesAppWidgetManager notesAppWidgetManager = new NotesAppWidgetManager();
                notesAppWidgetManager.updateWidgets();
            }
        });
    }

    /**
     * Sets a circular ripple background on the given views on Lollipop and later, where "dark"
     * gets the dark ripple and any other theme gets the light one. On older versions the views
     * keep their layout background.
     */
    private void applyRippleBackground(RemoteViews views,
                                       String theme,
                                       int... layoutIds) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int drawableRes;
            switch (theme) {

                case "dark":
                    drawableRes = R.drawable.widget_ripple_circle_dark;
                    break;
                case "light":
                    drawableRes = R.drawable.widget_ripple_circle_light;
                    break;
                default:
                    drawableRes = R.drawable.widget_ripple_circle_light;
            }

            for (int layoutId : layoutIds) {

                views.setInt(layoutId, "setBackgroundResource", drawableRes);
            }
        }

    }
}
