/*
 * Records notifications posted by other apps into Realm and tells the rest of the app about
 * notification events through package-scoped ACTION_LISTENER broadcasts. A posted notification has
 * its content intent and actions stored, then passes the filter check and reaches updateDBBySbn.
 * That method runs saveNotification in a write transaction, which writes the record, broadcasts,
 * refreshes widgets and hands off to sendCsbNotification. That step may post a replacement
 * notification and schedule a delayed REMOVE broadcast back to CommandReceiver, which cancels the
 * original. The receiver is registered in onCreate and must be unregistered in onDestroy, and it
 * also serves CLEARALL and LIST commands.
 */
package com.rb.notifykeeper.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.rb.notifykeeper.ActionsHolder;
import com.rb.notifykeeper.App;
import com.rb.notifykeeper.PendingIntentHolder;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.database.DBHelperWidgetSettings;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.FilteredAppPackage;
import com.rb.notifykeeper.model.Note;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.model.WidgetSettings;
import com.rb.notifykeeper.widget.notifications.NotificationsAppWidgetManager;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;

@SuppressLint("OverrideAbstract")
public class NLService extends NotificationListenerService {

    /**
     * Id of the foreground notification started in onCreate.
     */
    public static final int DEFAULT_NOTIFICATION_ID = 9012345;
    public static final int NOTES_NOTIFICATION_ID = 9012346;

    private static String TAG = NLService.class.getSimpleName();

    public static final String NOTIFICATION_EVENT = "notification_event";
    public static final String SERVICE_IS_INACTIVE = "service_inactive";
    /**
     * Action of the outgoing event broadcasts that other components register for; every sender
     * limits delivery to this package.
     */
    public static final String ACTION_LISTENER = "com.rb.notifykeeper.services.NOTIFICATION_LISTENER";
    /**
     * Action CommandReceiver listens on; the delayed CSB removal broadcast uses it to reach this
     * same service.
     */
    public static final String ACTION_SERVICE = "com.rb.notifykeeper.services.NOTIFICATION_LISTENER_SERVICE";

    /**
     * COMMAND holds one of REMOVE, CLEARALL or LIST, and CommandReceiver dispatches on that value.
     */
    public static final String COMMAND = "command";
    public static final String REMOVE = "remove";
    public static final String CLEARALL = "clearall";
    public static final String LIST = "list";

    private CommandReceiver notificationReceiver;
    private NotificationsAppWidgetManager widgetManager;
    private ExecutorService executorService;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Bound to the looper of the thread that constructs the service; it is used only to delay the
     * CSB removal broadcast.
     */
    final android.os.Handler handler = new android.os.Handler();

    /**
     * Read once at class load; the running device's API level cannot change while the process
     * lives.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Intent getIntentNotificationListenerSettings() {
        return new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
    }

    /**
     * Returns true from API 19 (KitKat), the level the settings intent above is targeted at.
     */
    public static boolean supportsNotificationListenerSettings() {
        return sdkVersion >= Build.VERSION_CODES.KITKAT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executorService = App.getNLExecutorService();
        // When App has no context the widget manager stays null, and the non-ongoing widget
        // refresh in saveNotification checks for that.
        if(App.getContext() != null)
            widgetManager = new NotificationsAppWidgetManager(App.getContext());
        notificationReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SERVICE);
        // The service is promoted to foreground before the receiver is registered or notes are
        // re-sent, using the clear notification under DEFAULT_NOTIFICATION_ID.
        startForeground(DEFAULT_NOTIFICATION_ID, NotificationHelper.createClearNotification(getApplicationContext()));
        // From API 33 the export flag can be passed; not exported means only broadcasts from this
        // app reach the receiver, matching the setPackage calls on every sender.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationReceiver, filter);
        }
        // Every service creation re-posts the notes that DBHelper reports as undead, so they
        // reappear after the process restarts.
        resendUndeadNotes();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; skipping it would leak the receiver when the
        // service is destroyed.
        unregisterReceiver(notificationReceiver);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the intent itself is
        // ignored.
        return START_STICKY;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.d(TAG, "onNotificationPosted");
        // A Realm instance is opened for this callback and closed in the finally block, even when
        // a save throws.
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);
        try {
            // Notifications that Utils judges empty are neither held nor saved.
            if(!Utils.isNotifyEmpthy(sbn)){
                // Content intent and actions are kept under the id from getSbnId, so they can be
                // used after the notification is gone; this happens before the filter check, so
                // unsaved notifications are held too.
                PendingIntentHolder.save(NotificationHelper.getSbnId(sbn), sbn.getNotification().contentIntent);
                ActionsHolder.save(NotificationHelper.getSbnId(sbn), sbn.getNotification().actions);
                RealmQuery<FilteredAppPackage> query = realm.where(FilteredAppPackage.class).equalTo("packageName", sbn.getPackageName());
                RealmResults<FilteredAppPackage> results = query.findAll();
                // With show-all every notification is saved; otherwise only when the first
                // FilteredAppPackage record for the package is marked filtered. Either way
                // isPosted is true here, while the LIST command passes false.
                if (settings.isShowAllFilter()) {
                    updateDBBySbn(sbn, true,  this);
                } else if (!results.isEmpty() && results.first().isFiltered()) {
                    updateDBBySbn(sbn, true, getApplicationContext());
                }
            }
        }finally {
            realm.close();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removal only broadcasts the package, id and sbnId and touches no stored data;
        // NLTestService matches notifiID against its test id.
        Intent localIntent = new Intent(ACTION_LISTENER);
        localIntent.setPackage(getPackageName());
        localIntent.putExtra("packageName", sbn.getPackageName());
        localIntent.putExtra("notifiID", sbn.getId());
        localIntent.putExtra("sbnId", NotificationHelper.getSbnId(sbn));
        sendBroadcast(localIntent);
    }


    /**
     * Each call opens its own Realm, closed by try-with-resources; executeTransaction commits when
     * saveNotification returns and cancels when it throws.
     */
    public void updateDBBySbn(StatusBarNotification sbn, boolean isPosted, Context context) {
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(realm1 -> saveNotification(sbn, context, isPosted, realm1));
            }
    }

    /**
     * Always runs inside the transaction opened by updateDBBySbn, so DBHelper.updateHelper writes
     * there.
     */
    private void saveNotification(StatusBarNotification sbn, Context context, boolean isPosted, Realm realm) {
        int sbnId = NotificationHelper.getSbnId(sbn);
        Settings settings = DBHelperSettings.getSettings(realm);
        // This app's own notifications, or a missing Settings row, skip the write, but the
        // broadcast and the widget and CSB steps below still run.
        if(!sbn.getPackageName().equals(context.getApplicationContext().getPackageName()) && settings != null){
            Long time = System.currentTimeMillis();
            if (settings.isShowAllFilter()) {
                DBHelper.updateHelper(realm, sbn, sbnId, time, isPosted, context);
            } else {
                RealmQuery<FilteredAppPackage> query = realm.where(FilteredAppPackage.class).equalTo("packageName", sbn.getPackageName());
                query.findAll().where().equalTo(FilteredAppPackage.FILTERED, "0");
                // In this branch any FilteredAppPackage record for the package lets the write
                // through, whatever its filtered flag.
                if (!query.findAll().isEmpty() || settings.isShowAllFilter()) {
                    DBHelper.updateHelper(realm, sbn, sbnId, time, isPosted, context);
                }
            }
        }
        WidgetSettings widgetSettings = DBHelperWidgetSettings.getWidgetSettings(realm);
        // Sent for every call, saved or not, so listeners also learn of notifications that were
        // filtered out here.
        Intent localIntent = new Intent(ACTION_LISTENER);
        localIntent.setPackage(context.getPackageName());
        localIntent.putExtra("packageName", sbn.getPackageName());
        localIntent.putExtra("sbnId", sbnId);
        localIntent.putExtra("notifiID", sbn.getId());
        context.sendBroadcast(localIntent);
        // Widgets refresh for non-ongoing notifications when a manager exists, or for ongoing ones
        // when the widget settings include ongoing notifications.
        if(  (widgetManager != null && !sbn.isOngoing()) || (sbn.isOngoing() && widgetSettings.iswNotificationOngoing())  )
            widgetManager.updateWidgets();
        // Ongoing notifications reach the CSB step only when the settings wrap ongoing
        // notifications.
        if(!sbn.isOngoing() || (sbn.isOngoing() && settings.isCsbWrapOngoing()) )
            sendCsbNotification(sbn, context, sbnId);

    }

    private void resendUndeadNotes(){
        List<Note> noteList = DBHelper.getUndeadNotes();
        for (Note note: noteList) {
            NotificationHelper.sendNote(note, App.getContext());
        }
    }

    /**
     * Own-app notifications are skipped. Work continues only when a stored Notifi exists for sbnId
     * and the package has a FilteredAppPackage record. A second Realm is opened here while the
     * transaction's Realm is still open on the same thread.
     */
    private void sendCsbNotification(StatusBarNotification sbn, Context context, int sbnId) {
        if(!sbn.getPackageName().equals(context.getApplicationContext().getPackageName())){
            Realm realm = Realm.getDefaultInstance();
            Settings settings = DBHelperSettings.getSettings(realm);
            try {
                RealmResults<Notifi> notifiRealmResults = DBHelper.getNotifisBySbnId(sbnId);
                if (notifiRealmResults != null && !notifiRealmResults.isEmpty() && notifiRealmResults.first() != null) {
                    RealmQuery<FilteredAppPackage> query = realm.where(FilteredAppPackage.class);
                    query.equalTo("packageName", sbn.getPackageName());
                    RealmResults<FilteredAppPackage> filteredRes = query.findAll();
                    if (filteredRes != null && !filteredRes.isEmpty()) {
                        // Outside log mode the first stored Notifi is re-posted as a CSB
                        // notification: always when ongoing notifications are wrapped, otherwise
                        // only when it is not ongoing or the notification is media. In log mode a
                        // log notification is posted instead.
                        if (!settings.isCsbNotificationTypeLog()) {
                            AppPackage appPackage = notifiRealmResults.first().getAppPackage();
                            if (appPackage != null) {
                                if (settings.isCsbWrapOngoing()) {
                                    NotificationHelper.sendCSBNotificationLast(notifiRealmResults.first(), context, appPackage);
                                } else if (!notifiRealmResults.first().isOngoing() || NotificationHelper.isMedia(sbn)) {
                                    NotificationHelper.sendCSBNotificationLast(notifiRealmResults.first(), context, appPackage);
                                }
                            }
                        } else if (!sbn.getPackageName().equals(context.getApplicationContext().getPackageName())) {
                            NotificationHelper.sendLogNotification(context);
                        }
                        // The removal is scheduled in both modes; sendCsbRemoveBroadcast applies
                        // its own conditions.
                        sendCsbRemoveBroadcast(sbn, settings, notifiRealmResults.first(), context, filteredRes);
                        // When the helper's current notification type is CLEAR, the clear
                        // notification is sent again so it stays current.
                        if (NotificationHelper.getCurrentNotificationType() == NotificationHelper.CLEAR)
                            NotificationHelper.sendClearNotification(App.getContext());
                    }
                }
            } finally {
                // Closed only if still open, so a Realm that was already closed is not closed
                // again.
                if(!realm.isClosed())
                    realm.close();
            }
        }
    }

    /**
     * Removal needs CSB enabled, a non-media notification, and either the package's first filter
     * record marked CSB or show-all CSB. The intent carries the key for API 21 and up, and
     * package, tag and id for older devices.
     */
    private void sendCsbRemoveBroadcast(StatusBarNotification sbn, Settings settings, Notifi notifi, Context context, RealmResults<FilteredAppPackage> filteredRes) {
        if (settings.isCsbEnabled() && !NotificationHelper.isMedia(sbn) && (filteredRes.first().isFilteredCSB() || settings.isShowAllCSBFilter()) ) {
            Intent intent = new Intent(ACTION_SERVICE);
            intent.setPackage(context.getPackageName());
            intent.putExtra(COMMAND, REMOVE);
            intent.putExtra("key", notifi.getKey());
            intent.putExtra("sbnId", notifi.getSbnId());
            intent.putExtra("packageName", sbn.getPackageName());
            intent.putExtra("tag", notifi.getTag());
            intent.putExtra("idNotify", sbn.getId());
            // postDelayed takes milliseconds, so a CSB delay of 3000 sends the REMOVE broadcast
            // about three seconds later; it goes to CommandReceiver in this service.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    context.sendBroadcast(intent);
                }}, settings.getCsbDelayTime());
        }
    }

    /**
     * Registered in onCreate for ACTION_SERVICE, so it serves commands from this app, including
     * the service's own delayed REMOVE.
     */
    class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(COMMAND) && intent.getStringExtra(COMMAND).equals(REMOVE)) {
                // The key-based cancel exists from API 21; older devices cancel by package, tag
                // and id instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String key = intent.getStringExtra("key");
                    try {
                        // A failed cancel throws a RuntimeException, which is logged so the
                        // receiver does not crash.
                        cancelNotification(key);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Defaults to 0 when the extra is absent.
                    int notificationId = intent.getIntExtra("idNotify", 0);
                    String appName = intent.getStringExtra("packageName");
                    String notificationTag = intent.getStringExtra("tag");
                    try {
                        cancelNotification(appName, notificationTag, notificationId);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            } else if (intent.hasExtra(COMMAND) && intent.getStringExtra(COMMAND).equals(CLEARALL)) {
                // Dismisses all active notifications that can be cleared.
                cancelAllNotifications();
            } else if (intent.hasExtra(COMMAND) && intent.getStringExtra(COMMAND).equals(LIST)) {
                // LIST re-saves every active notification with isPosted false, using the same
                // filter rule as onNotificationPosted.
                try {
                Realm realm = Realm.getDefaultInstance();
                Settings settings = DBHelperSettings.getSettings(realm);
                try {
                    // When the active list is null, the else branch broadcasts SERVICE_IS_INACTIVE
                    // on ACTION_LISTENER instead.
                    if (getActiveNotifications() != null) {
                        for (StatusBarNotification sbn : getActiveNotifications()) {
                            if(!Utils.isNotifyEmpthy(sbn)) {
                                RealmQuery<FilteredAppPackage> query = realm.where(FilteredAppPackage.class).equalTo("packageName", sbn.getPackageName());
                                RealmResults<FilteredAppPackage> result = query.findAll();
                                if (settings.isShowAllFilter()) {

                                    updateDBBySbn(sbn, false, getApplicationContext());
                                } else if (!result.isEmpty() && result.first().isFiltered()) {
                                    updateDBBySbn(sbn, false, getApplicationContext());
                                }
                            }
                        }
                    } else {
                        if (intent.hasExtra("command")) {
                            Intent i = new Intent("com.rb.notifykeeper.services.NOTIFICATION_LISTENER");
                            i.setPackage(getPackageName());
                            i.putExtra(NOTIFICATION_EVENT, SERVICE_IS_INACTIVE);
                            sendBroadcast(i);
                        }
                    }
                }finally {
                    realm.close();
                }
                }catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
