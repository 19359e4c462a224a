/*
 * Supplies the rows of the notifications widget's scrolling list. The constructor reads widget
 * settings and the theme from Realm once. onDataSetChanged then loads the notifications of the
 * current widget page, and getCount, getItemId and getViewAt read that cached list. Each row is
 * built from a themed layout chosen by createRowLayout and filled from one Notifi. Its click areas
 * get fill-in intents carrying the notification id, which NotificationWidgetClickActivity
 * dispatches by action.
 */
package com.rb.notifykeeper.widget.notifications;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.rb.notifykeeper.App;
import com.rb.notifykeeper.PHeldler;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperWidgetSettings;
import com.rb.notifykeeper.helpers.ThemeHelper;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.NMessage;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.model.WidgetSettings;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class NotificationScrollableViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final String className = this.getClass().getSimpleName();
    /**
     * Null until onDataSetChanged first runs, so the widget shows zero rows before the first load.
     */
    private List<Notifi> notifications = null;

    private final int iconPadding;
    private boolean effectsIcons, compactView;
    private WidgetSettings widgetSettings;
    private String theme;
    private PHeldler pageHolder;
    private final int appWidgetId;

    public NotificationScrollableViewsFactory(int appWidgetId) {
        this.appWidgetId = appWidgetId;
        // 20 dp converted to pixels, e.g. 40 px at density 2.0.
        this.iconPadding = (int) (20 * App.getContext().getResources().getDisplayMetrics().density);

        // Settings and theme are read only here, so a change to compact view or theme shows only
        // in a factory built after it.
        Realm realm = Realm.getDefaultInstance();
        widgetSettings = DBHelperWidgetSettings.getWidgetSettings(realm);
        effectsIcons = widgetSettings.getEffectsIcons();
        compactView = widgetSettings.getwNotificationCompactView();
        theme = ThemeHelper.getWidgetNotificationsTheme(realm);
        pageHolder = new PHeldler(App.getContext());

        // Everything needed later is already copied into fields, so the Realm can be closed before
        // any row is built.
        if (!realm.isClosed()) realm.close();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Reloads the list for whatever page pageHolder currently holds. The host calls this after
        // notifyAppWidgetViewDataChanged, so a page switch or a deletion shows up here.
        notifications = DBHelper.getNotifisForWidget(pageHolder.getWidgetPage());
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return notifications == null ? 0 : notifications.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        return buildRowViews(position);
    }

    @Override
    public RemoteViews getLoadingView() {
        return createRowLayout();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Guards both a null list and a position left over after the list shrank; such positions
        // get id 0.
        Notifi notifi = notifications != null && position < getCount() ? getNotifiAt(position) : null;
        return notifi == null ? 0 : notifi.getNotifiID();
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from getNotifiID, so a row keeps its id when its position shifts after a
        // reload.
        return true;
    }

    /**
     * Builds one row. Any exception is printed and yields null instead of a row. A position past
     * the list's end gives an empty themed row with no click targets.
     */
    private RemoteViews buildRowViews(int position) {
        try {
            Notifi notifi = getNotifiAt(position);
            RemoteViews views = createRowLayout();

            if (notifi != null) {
                // Each clickable area gets its own action with the same id. The host merges it
                // into the list's template intent, so one click activity can tell open, summary,
                // delete and read apart.
                views.setOnClickFillInIntent(R.id.rlBaseGroupWidget, new Intent(NotificationWidgetClickActivity.OPEN_NOTIFICATION).putExtra(NotificationWidgetClickActivity.EXTRA_NOTIFICATION_ID, notifi.getNotifiID()));
                views.setOnClickFillInIntent(R.id.openSummaryWidgetButton, new Intent(NotificationWidgetClickActivity.OPEN_SUMMARY).putExtra(NotificationWidgetClickActivity.EXTRA_NOTIFICATION_ID, notifi.getNotifiID()));
                views.setOnClickFillInIntent(R.id.deleteNotifWidgetButton, new Intent(NotificationWidgetClickActivity.DELETE_NOTIFICATION).putExtra(NotificationWidgetClickActivity.EXTRA_NOTIFICATION_ID, notifi.getNotifiID()));

                // Full view puts title and text on separate lines, hiding the text line when it is
                // empty. Compact view joins them, e.g. title "Mail" and text "New message" become
                // "Mail | New message".
                if (!compactView) {
                    views.setTextViewText(R.id.title_text_view, notifi.getClearTitle());

                    if (!notifi.getClearText().isEmpty()) {
                        views.setViewVisibility(R.id.text_text_view, View.VISIBLE);
                        views.setTextViewText(R.id.text_text_view, notifi.getClearText());
                    } else {
                        views.setViewVisibility(R.id.text_text_view, View.GONE);
                    }
                } else {
                    views.setViewVisibility(R.id.text_text_view, View.GONE);

                    if (!notifi.getClearText().isEmpty()) {
                        views.setTextViewText(R.id.title_text_view, notifi.getClearTitle() + " | " + notifi.getClearText());
                    } else {
                        views.setTextViewText(R.id.title_text_view, notifi.getClearTitle());
                    }
                }

                views.setTextViewText(R.id.when_text_view, Utils.sdfTimeDate.format(notifi.getPostTime()));

                // The sub text and its separator dot are shown or hidden together.
                if (notifi.getClearSubText().isEmpty()) {
                    views.setViewVisibility(R.id.text_view_sub_text, View.GONE);
                    views.setViewVisibility(R.id.image_view_dot, View.GONE);
                } else {
                    views.setViewVisibility(R.id.text_view_sub_text, View.VISIBLE);
                    views.setViewVisibility(R.id.image_view_dot, View.VISIBLE);
                    views.setTextViewText(R.id.text_view_sub_text, notifi.getClearSubText());
                }

                views.setViewVisibility(R.id.widget_complete_box, View.VISIBLE);
                // The checkbox image reflects the read state, and tapping it sends
                // READ_NOTIFICATION for this id.
                views.setImageViewBitmap(R.id.widget_complete_box, createCheckBitmap(notifi));
                views.setOnClickFillInIntent(R.id.widget_complete_box, new Intent(NotificationWidgetClickActivity.READ_NOTIFICATION).putExtra(NotificationWidgetClickActivity.EXTRA_NOTIFICATION_ID, notifi.getNotifiID()));

                // The maximum is stored as a string, and "0" and "null" both mean no progress.
                // With max "100" and progress "40" the bar shows 40 of 100. If either fails to
                // parse, the bar stays visible with the values it already has.
                if (!notifi.getExtraProgressMax().equals("0") && !notifi.getExtraProgressMax().equals("null")) {
                    views.setViewVisibility(R.id.progressBarOngoing, View.VISIBLE);

                    try {
                        views.setInt(R.id.progressBarOngoing, "setMax", Integer.parseInt(notifi.getExtraProgressMax()));
                        views.setInt(R.id.progressBarOngoing, "setProgress", Integer.parseInt(notifi.getExtraProgress()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else {
                    views.setViewVisibility(R.id.progressBarOngoing, View.GONE);
                }

                // The notification's own small icon is tinted with the theme's subtext colour.
                // Without it, the tint is made transparent and the app's icon is shown in its own
                // colours. The slot is hidden when the notification has no app package.
                Bitmap smallIconBitmap = Utils.bytes2Bitmap(notifi.getSmallIcon());

                if (smallIconBitmap != null) {
                    views.setImageViewBitmap(R.id.small_icon_image_view, smallIconBitmap);

                    switch (theme) {
                        case "light":
                            views.setInt(R.id.small_icon_image_view, "setColorFilter", ContextCompat.getColor(App.getContext(), R.color.colorSubtextLight));
                            break;
                        case "dark":
                            views.setInt(R.id.small_icon_image_view, "setColorFilter", ContextCompat.getColor(App.getContext(), R.color.colorSubtextNight));
                            break;
                        default:
                            views.setInt(R.id.small_icon_image_view, "setColorFilter", ContextCompat.getColor(App.getContext(), R.color.colorSubtext));
                            break;
                    }
                } else {
                    views.setInt(R.id.small_icon_image_view, "setColorFilter", ContextCompat.getColor(App.getContext(), R.color.transperent));
                    AppPackage appPackage = notifi.getAppPackage();

                    if (appPackage != null) {
                        Bitmap appIconBitmap = Utils.bytes2Bitmap(appPackage.getAppIcon());

                        if (appIconBitmap != null) {
                            views.setImageViewBitmap(R.id.small_icon_image_view, appIconBitmap);
                        }
                    } else {
                        views.setImageViewBitmap(R.id.small_icon_image_view, null);
                        views.setViewVisibility(R.id.small_icon_image_view, View.GONE);
                    }
                }

                // A big picture takes the large icon slot and turns on its picture marker and dot.
                // Otherwise the large icon is shown if it decodes, else the slot is hidden.
                if (notifi.getBigPicture() == null) {
                    views.setViewVisibility(R.id.imageIcon, View.GONE);
                    views.setViewVisibility(R.id.image_view_dot_2, View.GONE);
                    Bitmap bitmap = Utils.bytes2Bitmap(notifi.getLargeIcon());

                    if (bitmap != null) {
                        views.setViewVisibility(R.id.large_icon_image_view, View.VISIBLE);
                        views.setImageViewBitmap(R.id.large_icon_image_view, bitmap);
                    } else {
                        views.setImageViewBitmap(R.id.large_icon_image_view, null);
                        views.setViewVisibility(R.id.large_icon_image_view, View.GONE);
                    }
                } else {
                    views.setViewVisibility(R.id.imageIcon, View.VISIBLE);
                    views.setViewVisibility(R.id.image_view_dot_2, View.VISIBLE);
                    views.setViewVisibility(R.id.large_icon_image_view, View.VISIBLE);
                    views.setImageViewBitmap(R.id.large_icon_image_view, Utils.bytes2Bitmap(notifi.getBigPicture()));
                }

                // The favourite marker and its dot are toggled together.
                if (notifi.isInFavorites()) {
                    views.setViewVisibility(R.id.inFavorites, View.VISIBLE);
                    views.setViewVisibility(R.id.image_view_dot_3, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.inFavorites, View.GONE);
                    views.setViewVisibility(R.id.image_view_dot_3, View.GONE);
                }

                // A Realm instance is held open while the message query runs and its size is read,
                // and closed when the block ends. A non-empty result shows the message icon, dot
                // and count, e.g. "3" for three messages.
                try (Realm realm = Realm.getDefaultInstance()) {
                    RealmResults<NMessage> messages = DBHelper.getMessagesByNotifiId(notifi.getNotifiID(), false);

                    if (messages != null && !messages.isEmpty()) {
                        views.setViewVisibility(R.id.messagesIcon, View.VISIBLE);
                        views.setViewVisibility(R.id.image_view_dot_4, View.VISIBLE);
                        views.setViewVisibility(R.id.messagesCountTV, View.VISIBLE);
                        views.setTextViewText(R.id.messagesCountTV, String.valueOf(messages.size()));
                    } else {
                        views.setViewVisibility(R.id.messagesIcon, View.GONE);
                        views.setViewVisibility(R.id.image_view_dot_4, View.GONE);
                        views.setViewVisibility(R.id.messagesCountTV, View.GONE);
                    }
                }

                // Compact view overrides the layout to single lines, a 14 sp title and 12 sp for
                // the other texts; setTextSize with one float argument uses sp.
                if (compactView) {
                    views.setInt(R.id.title_text_view, "setLines", 1);
                    views.setInt(R.id.text_text_view, "setLines", 1);
                    views.setFloat(R.id.when_text_view, "setTextSize", 12);
                    views.setFloat(R.id.text_view_sub_text, "setTextSize", 12);
                    views.setFloat(R.id.title_text_view, "setTextSize", 14);
                    views.setFloat(R.id.text_text_view, "setTextSize", 12);
                }
            }

            return views;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Bitmap createCheckBitmap(Notifi notifi) {
        // Picks the filled or empty checkbox drawable by read state and renders it to a bitmap for
        // setImageViewBitmap.
        return Utils.drawableToBitmap(DrawableCompat.wrap(AppCompatResources.getDrawable(App.getContext(), notifi.isRead() ? R.drawable.ic_outline_check_box_24px : R.drawable.ic_outline_check_box_outline_blank_24px)));
    }

    private Notifi getNotifiAt(final int index) {
        // An index past the end gives null rather than throwing; the list must already be loaded.
        return index < notifications.size() ? notifications.get(index) : null;
    }

    /**
     * Also serves as the loading view. "light" and "dark" pick their own layouts, and any other
     * theme value falls back to the auto layout.
     */
    private RemoteViews createRowLayout() {
        switch (theme) {
            case "light":
                return new RemoteViews("com.rb.notifykeeper", R.layout.notification_widget_row_light);
            case "dark":
                return new RemoteViews("com.rb.notifykeeper", R.layout.notification_widget_row_dark);
            default:
                return new RemoteViews("com.rb.notifykeeper", R.layout.notification_widget_row_auto);
        }
    }
}
