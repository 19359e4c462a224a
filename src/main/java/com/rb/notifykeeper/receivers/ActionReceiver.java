/*
 * Handles broadcast commands that act on the app's notifications and stored records. The string
 * extra under ACTION picks a branch; each branch is a separate if on a distinct constant, so at
 * most one runs. Database writes go to DBService through startService with a task code, while
 * reads go straight through DBHelper. The HIDE and SHOW_LAST branches then redraw the log
 * notification from the list that DBHelper.getNotifisForLog returns.
 */
package com.rb.notifykeeper.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.rb.notifykeeper.App;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.activities.MainActivity;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.helpers.Const;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.services.DBService;

import io.realm.Realm;

import java.util.List;

import xdroid.toaster.Toaster;

public class ActionReceiver extends BroadcastReceiver {

    /**
     * Extra key holding the command; the next five constants are its accepted values, compared
     * with equals, so any other value does nothing.
     */
    public static String ACTION = "action";
    public static String READ_ALL = "read_all";
    public static String HIDE = "hide";
    public static String HIDE_NOTE = "hide_note";
    public static String SHOW_LAST = "show_last";
    public static String OPEN_SUMMARY = "open_summary";

    private String className = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getStringExtra(ACTION);
        if (action.equals(READ_ALL)) {

            // The Realm instance is only needed to read Settings here; the finally block closes it
            // even if startService or sending the log notification throws.
            Realm realm = Realm.getDefaultInstance();
            Settings settings = DBHelperSettings.getSettings(realm);
            try {
                // mark all notifications as read
                context.startService(new Intent(context, DBService.class)
                        .putExtra("task", DBService.SET_ALL_UNREAD_NOTIFIS_IS_READ_CODE));

                //show logging notification
                if (settings.isCsbNotificationTypeLog()) {
                    // Only runs when the settings enable the log notification type; otherwise
                    // marking everything read leaves the log notification as it is.
                    NotificationHelper.sendLogNotification(context);
                }

            } finally {
                if (!realm.isClosed()) {
                    realm.close();
                }
            }
        }

        if (action.equals(HIDE_NOTE)) {
            // Defaults to 0 when the extra is absent, so the system notification with id 0 is the
            // one cancelled in that case.
            int id = intent.getIntExtra("notificationID", 0);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        }

        if (action.equals(HIDE)) {
            // Defaults to -1 when the extra is missing; the lookup result, not this value, decides
            // whether anything below runs.
            Long notifiId = intent.getLongExtra("notifiID", -1);
            Notifi notifi = DBHelper.getNotifiById(notifiId);
            if (notifi != null) {
                // Captured before the record is marked read, so the refreshed log notification
                // below still knows which app the hidden entry came from.
                AppPackage appPackageLast = notifi.getAppPackage(); //save for show next log

                if (notifiId != -1) {
                    // startService can throw IllegalStateException on platform versions that
                    // restrict starting services from the background; the failure is only shown as
                    // a toast, and the removal broadcast below still goes out.
                    try {
                        //set read mode
                        context.startService(new Intent(context, DBService.class)
                                .putExtra("notifiID", notifi.getNotifiID())
                                .putExtra("read", true)
                                .putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE));
                    } catch (IllegalStateException
                            ignore) {
                        Toaster.toast(context.getString(R.string.something_went_wrong_error));
                    }
                }

                // remove sbn from notification bar
                Intent intentToSend = new Intent("com.rb.notifykeeper.services.NOTIFICATION_LISTENER_SERVICE");
                // The extras identify the status bar entry by key, id, package and tag, all taken
                // from the stored record.
                intentToSend.putExtra("command", "remove");
                intentToSend.putExtra("key", notifi.getKey());
                intentToSend.putExtra("idNotify", notifi.getIdNotify());
                intentToSend.putExtra("packageName", notifi.getPackageName());
                intentToSend.putExtra("tag", notifi.getTag());
                context.sendBroadcast(intentToSend);

                //update log
                List<Notifi> notifis = DBHelper.getNotifisForLog(5, 0);
                // Requires at least two entries and shows the one at index 1, paired with the
                // package saved above; a list of one entry leaves the log notification as it was.
                if (!notifis.isEmpty() && notifis.size()>1) {
                    NotificationHelper.sendCSBNotificationLast(notifis.get(1), context, appPackageLast);  //not next log, previous log == notifis.get(1);
                }

            }



        }

        if (action.equals(OPEN_SUMMARY)) {
            // Defaults to 0 here, unlike the -1 used by HIDE.
            Long notifiId = intent.getLongExtra("notifiID", 0);
            Intent intentApp = new Intent(context, MainActivity.class);
            intentApp.putExtra("notifiID", notifiId);

            intentApp.putExtra("favoritesMode", false);
            intentApp.putExtra("viewMode", 0);
            intentApp.putExtra("titleB", Const.DEFAULT_VIEW);
            intentApp.putExtra("search", true);


            // NEW_TASK is required because the activity is started from a non-activity context;
            // CLEAR_TOP clears activities above an existing MainActivity instead of stacking
            // another copy.
            intentApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ContextCompat.startActivity(App.getContext(), intentApp, null);


            // Collapses the notification shade so the opened activity is visible.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        }

        if (action.equals(SHOW_LAST)) {
            // Shows the first entry of the log list with its own package; an empty list sends
            // nothing.
            List<Notifi> notifis = DBHelper.getNotifisForLog(5, 0);
            if (!notifis.isEmpty()) {
                AppPackage appPackageLast = notifis.get(0).getAppPackage(); //save for show next log
                NotificationHelper.sendCSBNotificationLast(notifis.get(0), context, appPackageLast);
            }
        }



    }



}
