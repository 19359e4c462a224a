/*
 * Supplies the rows of a scrollable notifications app widget. onDataSetChanged loads the page of
 * notifications chosen by PHeldler from the database, getCount and getItemId read that list, and
 * getViewAt fills one RemoteViews template per notification through buildItemViews. Each row
 * carries fill-in intents for open, summary, delete and mark-read, all keyed by the notification
 * id, which the widget's collection pending-intent template has to handle. The theme is read once
 * in the constructor, so a theme change only shows with a new factory.
 */
package com.rb.notifykeeper.widget.notifications;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bosphere.filelogger.FL;
import com.rb.notifykeeper.PHeldler;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.database.DBHelperWidgetSettings;
import com.rb.notifykeeper.helpers.ThemeHelper;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.model.WidgetSettings;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class NotificationSmallScrollableViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    private WidgetSettings settings;
    private boolean darkTheme;
    /**
     * Starts empty, so getCount returns 0 before the first onDataSetChanged.
     */
    private List<Notifi> notifis = new ArrayList<>();
    private Realm realm;
    private final String tag = NotificationSmallScrollableViewsFactory.class.getSimpleName();

    public NotificationSmallScrollableViewsFactory(int appWidgetId, Context context) {
        this.context = context;
        realm = Realm.getDefaultInstance();
        DBHelperSettings.getSettings(realm);
        settings = DBHelperWidgetSettings.getWidgetSettings(realm);

        settings.getEffectsIcons().booleanValue();

        darkTheme = ThemeHelper.isWidgetNotificationsDark(realm);
        // The Realm is closed once settings and theme are read; the row-building calls go through
        // DBHelper without this instance.
        realm.close();
    }

    /**
     * Read notifications get one icon and unread ones another. The result is a Bitmap so it can be
     * passed to setImageViewBitmap.
     */
    private Bitmap statusIcon(Notifi notifi){
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, notifi.isRead() ? R.drawable.ic_one_finger_tap_a0 : R.drawable.ic_open_in_browser_black_24dp));

        return Utils.drawableToBitmap(drawable);
    }

    /**
     * The dark theme picks one layout and the light theme the other. buildItemViews uses the same
     * view ids for both, so both layouts need them. getLoadingView reuses this, so the placeholder
     * matches the row style.
     */
    private RemoteViews createTemplateViews() {
        return darkTheme
                ? new RemoteViews("com.rb.notifykeeper", R.layout.notification_template_big_media)
                : new RemoteViews("com.rb.notifykeeper", R.layout.notification_template_big_media_custom);
    }

    /**
     * Any exception, including a position at or past the list size, is logged and returns null for
     * that row.
     */
    private RemoteViews buildItemViews(int position){
        try {
            Notifi notifi = notifis.get(position);

            RemoteViews itemView = createTemplateViews();

            // A null entry returns the template unfilled, with no click intents.
            if (notifi != null) {
                Intent notificationIntent = new Intent("widget_open_notification");
                notificationIntent.putExtra("widget_extra_notification_id", notifi.getNotifiID());
                itemView.setOnClickFillInIntent(R.id.right_side, notificationIntent);

                Intent openSummaryIntent = new Intent("widget_open_summary");
                openSummaryIntent.putExtra("widget_extra_notification_id", notifi.getNotifiID());
                itemView.setOnClickFillInIntent(R.id.openSummaryButton, openSummaryIntent);

                Intent deleteIntent = new Intent("widget_delete_notification");
                deleteIntent.putExtra("widget_extra_notification_id", notifi.getNotifiID());
                itemView.setOnClickFillInIntent(R.id.deleteNotifWidgetButton, deleteIntent);

                // Title and text are shown on one line, joined by a bullet.
                itemView.setTextViewText(R.id.text_input_password_toggle, notifi.getClearTitle() + " " + "•" + " " + notifi.getClearText());
                itemView.setTextViewText(R.id.visible, Utils.sdfTimeDate.format(notifi.getPostTime()));

                if (notifi.getClearSubText().isEmpty()) {
                    itemView.setViewVisibility(R.id.text_text_viewF, View.GONE);
                    itemView.setViewVisibility(R.id.image_view_dot, View.GONE);
                } else {
                    itemView.setViewVisibility(R.id.text_text_viewF, View.VISIBLE);
                    itemView.setViewVisibility(R.id.image_view_dot, View.VISIBLE);
                    itemView.setTextViewText(R.id.text_text_viewF, notifi.getClearSubText());
                }

                itemView.setViewVisibility(R.id.widget_app_button, View.VISIBLE);
                Bitmap icon = statusIcon(notifi);
                itemView.setImageViewBitmap(R.id.widget_app_button, icon);
                Intent readIntent = new Intent("widget_read_notification");
                readIntent.putExtra("widget_extra_notification_id", notifi.getNotifiID());
                itemView.setOnClickFillInIntent(R.id.widget_app_button, readIntent);

                // The bar is hidden when the max is "0" or the literal text "null". Otherwise both
                // values are parsed, so max "100" and progress "40" show 40 of 100. Non-numeric
                // text leaves the bar visible with its layout defaults.
                if (notifi.getExtraProgressMax().equals("0") || notifi.getExtraProgressMax().equals("null")){
                    itemView.setViewVisibility(R.id.progressBar, View.GONE);
                } else {
                    itemView.setViewVisibility(R.id.progressBar, View.VISIBLE);
                    try {
                        itemView.setInt(R.id.progressBar, "setMax", Integer.parseInt(notifi.getExtraProgressMax()));
                        itemView.setInt(R.id.progressBar, "setProgress", Integer.parseInt(notifi.getExtraProgress()));
                    } catch (NumberFormatException error){
                        error.printStackTrace();
                    }
                }

                Bitmap bmp = Utils.bytes2Bitmap(notifi.getSmallIcon());
                // The labelled block lets break skip the app-icon fallback once the notification's
                // own small icon is set. If the app package is not found, the view is hidden. If
                // the package exists but its icon does not decode, the view keeps its layout
                // state.
                infoicon:
                {
                    if (bmp != null) {
                        itemView.setImageViewBitmap(R.id.smallLabel, bmp);
                        break infoicon;
                    }

                    AppPackage appPackage = DBHelper.getAppPackageById(notifi.getPackageID());
                    if (appPackage != null) {
                        bmp = Utils.bytes2Bitmap(appPackage.getAppIcon());
                        if (bmp != null) {
                            itemView.setImageViewBitmap(R.id.smallLabel, bmp);
                        }
                    } else {
                        itemView.setViewVisibility(R.id.smallLabel, View.GONE);
                    }
                }

                // bmp now holds the notification icon, the app icon, or null. A light icon is
                // tinted with the subtext colour so it stays visible on the widget background.
                if (Utils.isImageLightFast(bmp)){
                    itemView.setInt(R.id.smallLabel, "setColorFilter", ContextCompat.getColor(context, darkTheme ? R.color.colorSubtextNight : R.color.colorSubtextWidget));
                }

                // Without a big picture, the large icon is shown if it decodes. With one, the big
                // picture takes the large-icon view and the picture marker and its dot are shown.
                if (notifi.getBigPicture() == null) {
                    itemView.setViewVisibility(R.id.imageIcon, View.GONE);
                    itemView.setViewVisibility(R.id.image_view_dot_2, View.GONE);
                    Bitmap bitmap = Utils.bytes2Bitmap(notifi.getLargeIcon());
                    if (bitmap != null) {
                        itemView.setViewVisibility(R.id.large_icon_image_view, View.VISIBLE);
                        itemView.setImageViewBitmap(R.id.large_icon_image_view, bitmap);
                    } else {
                        itemView.setViewVisibility(R.id.large_icon_image_view, View.GONE);
                    }
                } else {
                    itemView.setViewVisibility(R.id.imageIcon, View.VISIBLE);
                    itemView.setViewVisibility(R.id.image_view_dot_2, View.VISIBLE);
                    itemView.setViewVisibility(R.id.large_icon_image_view, View.VISIBLE);
                    itemView.setImageViewBitmap(R.id.large_icon_image_view, Utils.bytes2Bitmap(notifi.getBigPicture()));
                }

                if (notifi.isInFavorites()) {
                    itemView.setViewVisibility(R.id.inFavorites, View.VISIBLE);
                    itemView.setViewVisibility(R.id.image_view_dot_3, View.VISIBLE);
                } else {
                    itemView.setViewVisibility(R.id.inFavorites, View.GONE);
                    itemView.setViewVisibility(R.id.image_view_dot_3, View.GONE);
                }

                // The message list is queried twice, once to test for emptiness and once for the
                // count shown.
                if (!DBHelper.getMessagesByNotifiId(notifi.getNotifiID(), false).isEmpty()) {
                    itemView.setViewVisibility(R.id.messagesCountTV, View.VISIBLE);
                    itemView.setViewVisibility(R.id.image_view_dot_4, View.VISIBLE);
                    itemView.setViewVisibility(R.id.message, View.VISIBLE);
                    itemView.setTextViewText(R.id.message, String.valueOf(DBHelper.getMessagesByNotifiId(notifi.getNotifiID(), false).size()));
                } else {
                    itemView.setViewVisibility(R.id.messagesCountTV, View.GONE);
                    itemView.setViewVisibility(R.id.image_view_dot_4, View.GONE);
                    itemView.setViewVisibility(R.id.message, View.GONE);
                }
            }

            return itemView;
        } catch (Exception error) {
            FL.e(tag, error);
            return null;
        }
    }

    /**
     * Setup happens in the constructor and data loading in onDataSetChanged, so this stays empty.
     */
    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged() {
        // The widget host calls this before reading rows. Replacing the whole list means getCount
        // and getViewAt always see the same page.
        notifis = DBHelper.getNotifisForWidget(new PHeldler(context).getWidgetPage());
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return notifis.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        return buildItemViews(position);
    }

    @Override
    public RemoteViews getLoadingView() {
        return createTemplateViews();
    }

    @Override
    public int getViewTypeCount() {
        // Only one template is used per factory, so a single view type covers every row.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are notification ids. A position past the list size gives 0.
        Notifi notifi = position < notifis.size()
                ? notifis.get(position)
                : null;
        return notifi == null
                ? 0
                : notifi.getNotifiID();
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids let the host match rows by notification id across refreshes.
        return true;
    }
}
