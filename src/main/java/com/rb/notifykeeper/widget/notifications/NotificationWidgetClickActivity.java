/*
 * Receives taps from the notifications widget and acts on them by intent action: reconfigure
 * widgets, create a note, open a notification or its summary, delete it or mark it read. The
 * notification id travels in EXTRA_NOTIFICATION_ID and the widget id in WIDGET_ID, with -1 meaning
 * absent. Each handled action finishes the activity after its work. Deletion refreshes all widget
 * lists through NotificationsAppWidgetManager.
 */
package com.rb.notifykeeper.widget.notifications;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lib.customedittext.CustomEditText;
import com.rb.notifykeeper.activities.FCreateNote;
import com.rb.notifykeeper.activities.MainActivity;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.helpers.Const;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.services.DBService;

import io.realm.Realm;

import javax.annotation.ParametersAreNonnullByDefault;

public class NotificationWidgetClickActivity extends AppCompatActivity {
    private final String className = this.getClass().getSimpleName();

    /**
     * Extra keys and action strings shared with the widget's intents. The row factory uses the id
     * extra and the open, summary, delete and read actions.
     */
    public static final String WIDGET_ID = "widget_id";
    public static final String EXTRA_NOTIFICATION_ID = "widget_extra_notification_id";
    public static final String RECONFIGURE_WIDGETS = "widget_reconfigure";
    public static final String OPEN_NOTIFICATION = "widget_open_notification";
    public static final String OPEN_SUMMARY = "widget_open_summary";
    public static final String DELETE_NOTIFICATION = "widget_delete_notification";
    public static final String READ_NOTIFICATION = "widget_read_notification";
    public static final String CREATE_NOTE = "widget_create_note";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        NotificationsAppWidgetManager appWidgetManager = new NotificationsAppWidgetManager(this);

        String action = intent.getAction();
        if (CustomEditText.isNullOrEmpty(action)) return;

        // -1 is the default when the extra is absent, and each branch that needs an id skips its
        // work on it.
        Long notifiID = intent.getLongExtra(EXTRA_NOTIFICATION_ID, -1L);
        int widgetID = intent.getIntExtra(WIDGET_ID, -1);

        switch (action) {
            case RECONFIGURE_WIDGETS:
                // Only a real widget id triggers the update broadcast and list refresh.
                if (widgetID != -1) {
                    appWidgetManager.reconfigureWidgets(widgetID);
                }

                finish();
                break;
            case CREATE_NOTE:
                startActivity(new Intent(this, FCreateNote.class));

                finish();
                break;
            case OPEN_NOTIFICATION:
                if (notifiID != -1) {
                    Notifi notifi = DBHelper.getNotifiById(notifiID);

                    // The row may point at a notification deleted since the list was built, so a
                    // missing or invalid object is ignored.
                    if (notifi != null && notifi.isValid())
                        NotificationHelper.tryOpenNotification(notifi, this);
                }

                finish();
                break;
            case OPEN_SUMMARY:
                if (notifiID != -1) {
                    // Opens the main screen in search mode on this notification. CLEAR_TOP clears
                    // any activities above an existing MainActivity in its task.
                    Intent sumIntent = new Intent(this, MainActivity.class);
                    sumIntent.putExtra("notifiID", notifiID);
                    sumIntent.putExtra("favoritesMode", false);
                    sumIntent.putExtra("viewMode", 0);
                    sumIntent.putExtra("titleB", Const.DEFAULT_VIEW);
                    sumIntent.putExtra("search", true);
                    sumIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sumIntent);
                }

                finish();
                break;
            case DELETE_NOTIFICATION:
                if (notifiID != -1) {
                    Notifi notifi = DBHelper.getNotifiById(notifiID);

                    if (notifi != null && notifi.isValid()) {
                        removeNotificationFromDB(notifi);
                        // After deletion the widget lists are told to reload, so the row
                        // disappears.
                        appWidgetManager.updateWidgets();
                    }
                }

                finish();
                break;
            case READ_NOTIFICATION:
                if (notifiID != -1) {
                    Notifi notifi = DBHelper.getNotifiById(notifiID);

                    if (notifi != null && notifi.isValid()) {
                        // Marking as read is handed to DBService with task SET_NOTIFI_IS_READ_CODE
                        // and read set to true.
                        startService(new Intent(this, DBService.class).putExtra("notifiID", notifi.getNotifiID()).putExtra("read", true).putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE));
                    }
                }

                finish();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Deletes the notification inside a write transaction on a default Realm, re-checking validity
     * inside it. The Realm is closed in finally even if the transaction throws.
     */
    public void removeNotificationFromDB(final Notifi notifi) {
        final Realm realm = Realm.getDefaultInstance();

        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                @ParametersAreNonnullByDefault
                public void execute(Realm realm) {
                    if (notifi != null && notifi.isValid()) notifi.deleteFromRealm();
                }
            });
        } finally {
            if (!realm.isClosed()) realm.close();
        }
    }
}
