/*
 * A started, unbound Android service that runs database maintenance jobs on a shared executor and
 * relays inline notification replies. onStartCommand handles a reply intent at once on the calling
 * thread, then reads a PARAM_TASK code and queues one Runnable for it. Each Runnable opens its own
 * Realm instance and reports on BROADCAST_DB_ACTION: a STATUS_START broadcast, then STATUS_FINISH
 * on the same reused intent. It ends by calling stopSelf with the startId it was created with.
 * Several tasks also send "remove" or "list" commands to the notification listener action and
 * refresh the app's own notification through NotificationHelper.
 */
package com.rb.notifykeeper.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.RemoteInput;

import com.rb.notifykeeper.ActionsHolder;
import com.rb.notifykeeper.App;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.FilteredAppPackage;
import com.rb.notifykeeper.model.NPerson;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.model.Settings;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javax.annotation.ParametersAreNonnullByDefault;

import xdroid.toaster.Toaster;

public class DBService extends Service {

    /**
     * Assigned in onCreate from App.getDBExecutorService(); Android always runs onCreate before
     * the first onStartCommand, so the field is set before any task is queued.
     */
    private ExecutorService executor;

    /**
     * BROADCAST_DB_ACTION is the action of every status broadcast the tasks send; ACTION_REPLY is
     * matched against the incoming intent's action in onStartCommand.
     */
    public static final String
            BROADCAST_DB_ACTION = "com.rb.notifykeeper.services.DBService",

            PARAM_STATUS = "status",
            PARAM_TASK = "task",
            PARAM_PROGRESS = "progress",
            PARAM_RESULT = "result",

            ACTION_REPLY = "action_reply";

    /**
     * Task codes come in under PARAM_TASK and are echoed back in each status broadcast so
     * receivers can tell jobs apart. A code of 0 is only acted on when the extra is present,
     * because onStartCommand checks hasExtra before reading it with default 0.
     */
    public static final int
            REMOVE_NOTIFIS_BY_LIMIT_CODE = 0,
            SET_NOTIFI_IS_READ_CODE = 1,
            UPDATE_INSTALLED_PACKAGES_LIST_CODE = 2,
            SET_ALL_UNREAD_NOTIFIS_IS_READ_CODE = 3,
            SET_NOTIFI_IS_READ_WITHOUT_REMOVE_CODE = 4,
            REMOVE_LOST_DATA_CODE = 5,

            DEFAULT_NOTIFICATION_DBSERVICE_ID = 9012347,

            STATUS_START = 1002, STATUS_PROGRESS = 3002,
            STATUS_FINISH = 2002;

    private String logTag = getClass().getSimpleName();
    /**
     * Every progress update reuses this one id, so each post replaces the previous notification
     * rather than adding a new one.
     */
    private int notificationId = DEFAULT_NOTIFICATION_DBSERVICE_ID;

    /**
     * Posts the removing-notifications text with a progress of 0 of 0. It is called on create, on
     * destroy and at the end of the trim task, so the progress notification is reset each time.
     */
    private void showRemovingNotification() {
        NotificationHelper.sendCompatWithProgress(App.getContext(),
                getString(R.string.removing_notifications), "", 0, 0,
                notificationId, true, true, false);
    }

    /**
     * Reads the reply text from the RemoteInput results under "extra_text_reply" and the "sbnId"
     * extra (0 when absent), then looks up the stored Notifi with that sbnId and takes the first
     * match. The whole body is gated on API 20, the level at which
     * Notification.Action.getRemoteInputs and android.app.RemoteInput became available.
     */
    private void handleReplyIntent(Intent intent, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            CharSequence reply = null;
            // With no RemoteInput results the reply stays null; String.valueOf then turns it into
            // the text "null" when it is stored by addReply.
            if (remoteInput != null)
                reply = remoteInput.getCharSequence("extra_text_reply");
            int sbnId = intent.getIntExtra("sbnId", 0);

            RealmResults<Notifi> bySbnId = DBHelper.getNotifisBySbnId(sbnId);
            Notifi notifi = bySbnId.isEmpty() ? null : bySbnId.first();
            if (notifi != null) {
                AppPackage appPackage = notifi.getAppPackage();
                // When no actions are recorded for this sbnId, nothing is sent to the posting app,
                // but the app's own notification is still reposted below.
                Notification.Action[] actions = ActionsHolder.read(sbnId);

                android.app.RemoteInput[] remoteInputs = null;
                PendingIntent replyPendingIntent = null;
                Intent replyIntent = new Intent();
                Bundle extras = new Bundle();
                if (actions != null) {
                    // Use the last action that accepts remote input as the reply target
                    for (Notification.Action action : actions) {
                        if (action.getRemoteInputs() != null && action.getRemoteInputs().length != 0) {
                            remoteInputs = action.getRemoteInputs();
                            replyPendingIntent = action.actionIntent;
                        }
                    }
                    // Every result key gets the same reply text, and addResultsToIntent packs that
                    // bundle into replyIntent. The target app's PendingIntent later receives
                    // replyIntent as its fill-in intent.
                    if (remoteInputs != null) {
                        for (android.app.RemoteInput remoteInputItem : remoteInputs) {
                            extras.putCharSequence(remoteInputItem.getResultKey(),
                                    reply);
                        }
                        android.app.RemoteInput.addResultsToIntent(remoteInputs, replyIntent, extras);
                        // replyPendingIntent is reassigned inside the loop, so it is not
                        // effectively final; this final copy is what the listener below can
                        // capture.
                        PendingIntent pendingIntent = replyPendingIntent;
                        // The posting app's action is fired only from the listener, after addReply
                        // reports a change. A CanceledException, thrown when the posting app has
                        // cancelled its PendingIntent, is only logged.
                        DBHelper.addReply(notifi.getNotifiID(), String.valueOf(reply), new DBHelper.OnDBChangeListener() {
                            @Override
                            public boolean onChanged() {
                                try {
                                    pendingIntent.send(App.getContext(), 0,
                                            replyIntent);
                                } catch (PendingIntent.CanceledException e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        });
                    }
                }
                // Reposts the app's own notification for this Notifi whether or not a reply was
                // sent.
                NotificationHelper.sendCSBNotificationLast(notifi, context, appPackage);
            } else {
                // With no stored Notifi for the sbnId, the app's own notification falls back to
                // the clear state.
                NotificationHelper.sendClearNotification(context);
            }
        }
    }

    @Override
    public void onCreate() {
        // Shows the progress notification as soon as the service is created, before any task runs.
        showRemovingNotification();
        executor = App.getDBExecutorService();
    }

    @Override
    public void onDestroy() {
        showRemovingNotification();
    }

    /**
     * One intent can carry both a reply and a task: the reply is handled synchronously first, then
     * the task is queued. Task codes outside the switch queue nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null checks matter because the default return below lets the system restart the
        // service with a null intent.
        if (intent != null && ACTION_REPLY.equals(intent.getAction()))
            handleReplyIntent(intent, App.getContext());
        if (intent != null && intent.hasExtra(PARAM_TASK)) {
            int taskCode = intent.getIntExtra(PARAM_TASK, 0);

            switch (taskCode) {
                case REMOVE_NOTIFIS_BY_LIMIT_CODE:
                    Toaster.toast(getResources().getString(R.string.notifications_cleanup_inprogress));
                    // The toast is shown on the calling thread before the trim task is queued, so
                    // it appears even while earlier queued work is still running.
                    executor.execute(new RemoveNotifisByLimitTask(startId, taskCode));
                    break;
                case UPDATE_INSTALLED_PACKAGES_LIST_CODE:
                    executor.execute(new UpdateInstalledPackagesTask(startId, taskCode));
                    break;
                case SET_ALL_UNREAD_NOTIFIS_IS_READ_CODE:
                    executor.execute(new SetAllUnreadReadTask(startId, taskCode));
                    break;
                case SET_NOTIFI_IS_READ_CODE:
                    // A missing "notifiID" extra gives -1 and a missing "read" extra gives false.
                    long notifiID = intent.getLongExtra("notifiID", -1);
                    boolean isRead = intent.getBooleanExtra("read", false);
                    executor.execute(new SetNotifiReadTask(startId, taskCode, notifiID, isRead));
                    break;
                case SET_NOTIFI_IS_READ_WITHOUT_REMOVE_CODE:
                    long notifiID2 = intent.getLongExtra("notifiID", -1);
                    boolean isRead2 = intent.getBooleanExtra("read", false);
                    executor.execute(new SetNotifiReadWithoutRemoveTask(startId, taskCode, notifiID2, isRead2));
                    break;
                case REMOVE_LOST_DATA_CODE:
                    executor.execute(new RemoveLostDataTask(startId, taskCode));
                    break;
            }
        }
        // Service's default return is START_STICKY, or START_STICKY_COMPATIBILITY for old targets.
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService intents.
        return null;
    }

    /**
     * Sets one stored notification's read flag. When the flag actually changes, it also asks the
     * notification listener action to remove the matching status-bar entry, identified by key,
     * sbnId, package name and tag.
     */
    class SetNotifiReadTask implements Runnable {

        int startId;
        long notifiId;
        boolean read;
        int taskCode;

        SetNotifiReadTask(int startId, int task, long notifiId, boolean read) {
            this.startId = startId;
            this.notifiId = notifiId;
            this.read = read;
            this.taskCode = task;
        }

        /**
         * stopSelf(startId) stops the service only if startId is the latest start request, so an
         * older task finishing does not stop a service that has newer work queued.
         */
        void finish() {
            stopSelf(startId);
        }

        @Override
        public void run() {
            // The same intent is sent for start and finish; PARAM_STATUS is overwritten in place
            // between the two sends.
            Intent broadcastIntent = new Intent(BROADCAST_DB_ACTION);
            broadcastIntent.putExtra(PARAM_TASK, taskCode);
            broadcastIntent.putExtra(PARAM_STATUS, STATUS_START);
            DBService.this.sendBroadcast(broadcastIntent);
            Realm realm = Realm.getDefaultInstance();
            final Settings settings = DBHelperSettings.getSettings(realm);
            try {
                realm.executeTransaction(realm1 -> {
                    Notifi notifi = DBHelper.getNotifiById(notifiId);
                    if (notifi != null) {
                        // The remove command is sent only on an actual change, so repeating the
                        // same read value does not touch the status bar.
                        if (notifi.isRead() != read) {
                            notifi.setRead(read);
                            Intent intent = new Intent("com.rb.notifykeeper.services.NOTIFICATION_LISTENER_SERVICE");
                            intent.putExtra("command", "remove");
                            intent.putExtra("key", notifi.getKey());
                            intent.putExtra("sbnId", notifi.getSbnId());
                            intent.putExtra("packageName", notifi.getPackageName());
                            intent.putExtra("tag", notifi.getTag());
                            App.getContext().sendBroadcast(intent);
                        }
                        // In log mode the log notification is rebuilt after every change.
                        // Otherwise the app's notification is cleared only when it is currently
                        // showing this notification's id.
                        if (settings.isCsbNotificationTypeLog())
                            NotificationHelper.sendLogNotification(App.getContext());
                        else {
                            if (notifiId == NotificationHelper.getCurrentNotificationId())
                                NotificationHelper.sendClearNotification(App.getContext());
                        }
                    }
                });
                // Runs after executeTransaction has returned, so the clear notification is resent
                // outside the transaction.
                if (NotificationHelper.getCurrentNotificationType() == NotificationHelper.CLEAR)
                    NotificationHelper.sendClearNotification(App.getContext());
            } finally {
                if (!realm.isClosed())
                    realm.close();
            }
            broadcastIntent.putExtra(PARAM_STATUS, STATUS_FINISH);
            DBService.this.sendBroadcast(broadcastIntent);
            finish();
        }
    }

    /**
     * Same flow as SetNotifiReadTask, except no remove command is broadcast, so the status-bar
     * entry stays while the stored flag changes.
     */
    class SetNotifiReadWithoutRemoveTask implements Runnable {

        int startId;
        long notifiId;
        boolean read;
        int taskCode;

        SetNotifiReadWithoutRemoveTask(int startId, int task, long notifiId, boolean read) {
            this.startId = startId;
            this.notifiId = notifiId;
            this.read = read;
            this.taskCode = task;
        }

        void finish() {
            stopSelf(startId);
        }

        @Override
        public void run() {
            Intent broadcastIntent = new Intent(BROADCAST_DB_ACTION);
            broadcastIntent.putExtra(PARAM_TASK, taskCode);
            broadcastIntent.putExtra(PARAM_STATUS, STATUS_START);
            DBService.this.sendBroadcast(broadcastIntent);
            Realm realm = Realm.getDefaultInstance();
            final Settings settings = DBHelperSettings.getSettings(realm);
            try {
                realm.executeTransaction(realm1 -> {
                    Notifi notifi = DBHelper.getNotifiById(notifiId);
                    if (notifi != null) {
                        if (notifi.isRead() != read)
                            notifi.setRead(read);
                        if (settings.isCsbNotificationTypeLog())
                            NotificationHelper.sendLogNotification(App.getContext());
                        else {
                            if (notifiId == NotificationHelper.getCurrentNotificationId())
                                NotificationHelper.sendClearNotification(App.getContext());
                        }
                    }
                });
                if (NotificationHelper.getCurrentNotificationType() == NotificationHelper.CLEAR)
                    NotificationHelper.sendClearNotification(App.getContext());
            } finally {
                if (!realm.isClosed())
                    realm.close();
            }
            broadcastIntent.putExtra(PARAM_STATUS, STATUS_FINISH);
            DBService.this.sendBroadcast(broadcastIntent);
            finish();
        }
    }

    /**
     * Marks every stored unread notification as read inside a single transaction, and sends a
     * remove command to the listener action for each one.
     */
    class SetAllUnreadReadTask implements Runnable {

        int startId;
        int taskCode;

        SetAllUnreadReadTask(int startId, int taskCode) {

            this.startId = startId;
            this.taskCode = taskCode;
        }

        void finish() {
            stopSelf(startId);
        }

        @Override
        public void run() {

            Intent broadcastIntent = new Intent(BROADCAST_DB_ACTION);
            broadcastIntent.putExtra(PARAM_TASK, taskCode);
            broadcastIntent.putExtra(PARAM_STATUS, STATUS_START);
            DBService.this.sendBroadcast(broadcastIntent);

            Realm realm = Realm.getDefaultInstance();

            try {
                realm.executeTransaction(realm1 -> {
                    // copyFromRealm gives a detached Settings copy, read once per notification
                    // inside the loop.
                    Settings settings = realm.copyFromRealm(DBHelperSettings.getSettings(realm));
                    List<Notifi> notifis = DBHelper.getNotifis(
                            null, "", null, null,
                            false, false, true,
                            false, true, true,
                            true, -1, false);

                    if (notifis != null)
                        for (Notifi notifi : notifis) {
                            if (notifi != null) {
                                if (!notifi.isRead()) {
                                    // The write goes to the object fetched again by id, while the
                                    // remove broadcast reads key, sbnId, package and tag from the
                                    // list element.
                                    Notifi notifiById = DBHelper.getNotifiById(notifi.getNotifiID());
                                    if (notifiById != null) {
                                        notifiById.setRead(true);
                                        if (settings.isCsbNotificationTypeLog())
                                            NotificationHelper.sendLogNotification(App.getContext());
                                        else {
                                            if (notifi.getNotifiID() == NotificationHelper.getCurrentNotificationId()) {
                                                NotificationHelper.sendClearNotification(App.getContext());
                                            }
                                        }
                                        final Intent intent = new Intent("com.rb.notifykeeper.services.NOTIFICATION_LISTENER_SERVICE");
                                        intent.putExtra("command", "remove");
                                        intent.putExtra("key", notifi.getKey());
                                        intent.putExtra("sbnId", notifi.getSbnId());
                                        intent.putExtra("packageName", notifi.getPackageName());
                                        intent.putExtra("tag", notifi.getTag());
                                        App.getContext().sendBroadcast(intent);
                                        // This only sets the status on the intent; no broadcast is
                                        // sent inside the loop, and the next send after the loop
                                        // carries STATUS_FINISH.
                                        broadcastIntent.putExtra(PARAM_STATUS, STATUS_PROGRESS);
                                    }
                                }
                            }
                        }
                });
                if (NotificationHelper.getCurrentNotificationType() == NotificationHelper.CLEAR)
                    NotificationHelper.sendClearNotification(App.getContext());
            } finally {
                if (!realm.isClosed())
                    realm.close();
            }
            broadcastIntent.putExtra(PARAM_STATUS, STATUS_FINISH);
            DBService.this.sendBroadcast(broadcastIntent);
            finish();
        }
    }

    /**
     * Deletes the records DBHelper reports as lost messages and lost people in one transaction;
     * try-with-resources closes the Realm even if the transaction throws.
     */
    class RemoveLostDataTask implements Runnable {
        int startId;
        int taskCode;

        RemoveLostDataTask(int startId, int taskCode) {

            this.startId = startId;
            this.taskCode = taskCode;
        }

        void finish() {
            stopSelf(startId);
        }

        @Override
        public void run() {

            Intent broadcastIntent = new Intent(BROADCAST_DB_ACTION);
            broadcastIntent.putExtra(PARAM_TASK, taskCode);
            broadcastIntent.putExtra(PARAM_STATUS, STATUS_START);
            DBService.this.sendBroadcast(broadcastIntent);

            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(r -> {
                    RealmResults<NPerson> lostPeople = DBHelper.getLostPeople(false);
                    DBHelper.getLostMessages(false).deleteAllFromRealm();
                    lostPeople.deleteAllFromRealm();
                });
            }

            broadcastIntent.putExtra(PARAM_STATUS, STATUS_FINISH);
            DBService.this.sendBroadcast(broadcastIntent);
            finish();
        }
    }

    /**
     * Trims stored notifications down to the count in Settings. It walks app packages, oldest
     * notification first within each, and deletes until deltaLimit rows are gone. It skips
     * delete-locked packages, favourites, and notifications with a big picture when
     * keepBigPictures is on.
     */
    class RemoveNotifisByLimitTask implements Runnable {

        int startId;
        int taskCode;

        RemoveNotifisByLimitTask(int startId, int taskCode) {
            this.startId = startId;
            this.taskCode = taskCode;
        }

        /**
         * Stops by startId and then resets the progress notification once more.
         */
        void finishAndExit() {
            stopSelf(startId);
            showRemovingNotification();
        }

        @Override
        public void run() {

            Intent broadcastIntent = new Intent(BROADCAST_DB_ACTION);
            broadcastIntent.putExtra(PARAM_TASK, this.taskCode);
            broadcastIntent.putExtra(PARAM_STATUS, STATUS_START);
            DBService.this.sendBroadcast(broadcastIntent);

            Realm realm = Realm.getDefaultInstance();
            // Settings is a live object of this realm, so it is read only before the finally block
            // closes the realm.
            Settings settings = DBHelperSettings.getSettings(realm);
            try {
                RealmResults<Notifi> notifis = DBHelper.getNotifis(
                        null, "", null,
                        null, false,
                        false, false,
                        false, true,
                        true, true, -1, false);

                RealmResults<AppPackage> allAppPackages = DBHelper.getAllAppPackages();
                if (notifis != null) {
                    int notificationsCount = settings.getNotificationsCount();
                    int count = notifis.size();
                    // A one-element array, because the transaction lambda cannot assign a captured
                    // local but can increment an array slot.
                    int[] removedCount = new int[1];
                    removedCount[0] = 0;
                    // Example: 120 stored notifications and a limit of 100 give deltaLimit 20. A
                    // value of 0 or less skips the loops, and only the notification reset runs.
                    int deltaLimit = count - notificationsCount;
                    if (deltaLimit > 0) {
                        int i = 0;
                        iteration:
                        for (AppPackage ap : allAppPackages) {
                            if (!ap.isDeleteLock()) {
                                // Oldest first, so the trim keeps the newest notifications.
                                for (final Notifi notifi : DBHelper.getNotifis(
                                        ap.getPackageID(), "", null,
                                        null, false,
                                        false, false,
                                        false, true,
                                        true, true, -1,
                                        false).where().sort("postTime", Sort.ASCENDING).findAll()) {
                                    // i counts every notification visited, including skipped ones.
                                    // So if 5 favourites come first, i reaches 25 by the time
                                    // removedCount reaches 20, and the progress passed on can
                                    // exceed deltaLimit.
                                    i++;
                                    NotificationHelper.sendCompatWithProgress(App.getContext(),
                                            getString(R.string.removing_notifications) + " (" + removedCount[0] + ")", "",
                                            i, deltaLimit, notificationId, false, false, false);
                                    broadcastIntent.putExtra(PARAM_STATUS, STATUS_PROGRESS);
                                    broadcastIntent.putExtra(PARAM_PROGRESS, i);
                                    DBService.this.sendBroadcast(broadcastIntent);
                                    if (!notifi.isInFavorites() && !(settings.isKeepBigPictures() && notifi.getBigPicture() != null)) {
                                        // Each deletion commits in its own transaction. Exceptions
                                        // are caught inside the lambda, so executeTransaction
                                        // commits instead of cancelling, and removedCount is not
                                        // incremented for that row.
                                        realm.executeTransaction(realm1 -> {
                                            try {
                                                // The package's stored count is decremented
                                                // alongside the delete. The delete queries by
                                                // notifiID, so every row with that id is removed,
                                                // not just the iterated object.
                                                ap.setNotifCount(ap.getNotifCount() - 1);
                                                RealmResults<Notifi> notifisByIds = realm1
                                                        .where(Notifi.class)
                                                        .equalTo("notifiID", notifi.getNotifiID())
                                                        .findAll();
                                                notifisByIds.deleteAllFromRealm();

                                                removedCount[0]++;
                                            } catch (RuntimeException e) {
                                                e.printStackTrace();
                                            }
                                        });
                                    }

                                    // Once a package has no notifications left,
                                    // removeAppPackageFromDB deletes it and any remaining rows
                                    // under its packageID.
                                    if (ap.getNotifis().size() == 0) {
                                        removeAppPackageFromDB(ap);
                                    }
                                    // The labelled break leaves both loops as soon as enough rows
                                    // are deleted, and the remaining packages are left untouched.
                                    if (removedCount[0] >= deltaLimit) {
                                        showRemovingNotification();
                                        break iteration;
                                    }
                                }
                            }
                        }
                    }
                    showRemovingNotification();
                }
            } finally {
                if (!realm.isClosed())
                    realm.close();
            }
            // After the trim, a "list" command goes to the notification listener action, outside
            // the Realm block.
            Intent listIntent = new Intent("com.rb.notifykeeper.services.NOTIFICATION_LISTENER_SERVICE");
            listIntent.putExtra("command", "list");
            sendBroadcast(listIntent);

            broadcastIntent.putExtra(PARAM_STATUS, STATUS_FINISH);
            DBService.this.sendBroadcast(broadcastIntent);
            finishAndExit();
        }
    }

    /**
     * Syncs FilteredAppPackage rows with the installed apps. It first creates a row for each
     * installed package that has none, then walks all rows to set or clear the deleted flag
     * according to whether the package is still installed.
     */
    class UpdateInstalledPackagesTask implements Runnable {

        int startId;
        int taskCode;

        UpdateInstalledPackagesTask(int startId, int taskCode) {

            this.startId = startId;
            this.taskCode = taskCode;
        }

        void finish() {
            stopSelf(startId);
        }

        @Override
        public void run() {
            Intent broadcastIntent = new Intent(BROADCAST_DB_ACTION);
            broadcastIntent.putExtra(PARAM_TASK, taskCode);
            broadcastIntent.putExtra(PARAM_STATUS, STATUS_START);
            DBService.this.sendBroadcast(broadcastIntent);

            Realm realm = Realm.getDefaultInstance();
            try {
                final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                PackageManager manager = getPackageManager();

                List<ApplicationInfo> packageInfos = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                // Launcher activities are queried once and reused for every new row's hasActivity
                // check.
                List<ResolveInfo> list = manager.queryIntentActivities(mainIntent, 0);
                Iterator<ApplicationInfo> iterator = packageInfos.iterator();
                int i = 0;
                while (iterator.hasNext()) {
                    String packageName = iterator.next().packageName;

                    RealmResults<FilteredAppPackage> results = realm.where(FilteredAppPackage.class)
                            .equalTo("packageName", packageName).findAll();

                    // Existing rows are left untouched, so filter settings already stored for a
                    // package survive a rerun; only new packages get the defaults below.
                    if (results.isEmpty())
                        realm.executeTransaction(new Realm.Transaction() {
                            @ParametersAreNonnullByDefault
                            @Override
                            public void execute(Realm realm) {
                                // The primary key is the high 64 bits of a random UUID.
                                FilteredAppPackage filteredApp =
                                        realm.createObject(FilteredAppPackage.class,
                                                UUID.randomUUID().getMostSignificantBits());
                                filteredApp.setDelted(false);
                                filteredApp.setAppIcon(Utils.bitmap2bytes(Utils.drawableToBitmap
                                        (Utils.getAppIcon(packageName, App.getContext())),
                                        DBHelper.smallIconQuality));
                                filteredApp.setAppName(Utils.getAppName(packageName, App.getContext()));
                                filteredApp.setPackageName(packageName);
                                // New packages start with all four filter flags set to true.
                                filteredApp.setFiltered(true);
                                filteredApp.setFilteredCSB(true);
                                filteredApp.setFilteredShowInNotif(true);
                                filteredApp.setFilteredShowInWidget(true);
                                filteredApp.setHasActivity(false);
                                for (ResolveInfo info : list) {
                                    if (packageName.equals(info.activityInfo.packageName)) {
                                        filteredApp.setHasActivity(true);
                                        break;
                                    }
                                }
                            }
                        });

                    // "i" is 1-based and "size" is the total installed count; for example, the
                    // third of 150 packages sends i=3, size=150.
                    ++i;
                    broadcastIntent.putExtra(PARAM_STATUS, STATUS_PROGRESS);
                    broadcastIntent.putExtra("i", i);
                    broadcastIntent.putExtra("size", packageInfos.size());
                    broadcastIntent.putExtra("packageName", packageName);
                    DBService.this.sendBroadcast(broadcastIntent);
                }

                RealmResults<FilteredAppPackage> allExistingApps =
                        realm.where(FilteredAppPackage.class).findAll();
                // A row counts as installed when any ApplicationInfo has the same package name.
                // Transactions run only when the deleted flag must change, so unchanged rows cause
                // no writes.
                for (FilteredAppPackage fap : allExistingApps) {
                    boolean contains = false;
                    for (ApplicationInfo appInfo : packageInfos) {
                        if (fap.getPackageName().equals(appInfo.packageName))
                            contains = true;
                    }
                    if (!contains) {
                        if (!fap.isDelted())
                            realm.executeTransaction(new Realm.Transaction() {
                                @ParametersAreNonnullByDefault
                                @Override
                                public void execute(Realm realm) {
                                    fap.setDelted(true);
                                }
                            });
                    } else {
                        if (fap.isDelted())
                            realm.executeTransaction(new Realm.Transaction() {
                                @ParametersAreNonnullByDefault
                                @Override
                                public void execute(Realm realm) {
                                    fap.setDelted(false);
                                }
                            });
                    }
                    // Second-pass progress sets only status and packageName; "i" and "size" keep
                    // their last first-pass values, because the same intent is reused.
                    broadcastIntent.putExtra(PARAM_STATUS, STATUS_PROGRESS);
                    broadcastIntent.putExtra("packageName", fap.getPackageName());
                    DBService.this.sendBroadcast(broadcastIntent);
                }
            } finally {
                realm.close();
            }
            broadcastIntent.putExtra(PARAM_STATUS, STATUS_FINISH);
            DBService.this.sendBroadcast(broadcastIntent);
            finish();
        }
    }

    /**
     * Deletes every Notifi and AppPackage row that shares the given package's packageID, in one
     * transaction on a default Realm instance. Called from the trim task's thread,
     * getDefaultInstance returns that thread's reference-counted instance, so closing it here
     * leaves the task's own reference open.
     */
    public void removeAppPackageFromDB(AppPackage appPackage) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @ParametersAreNonnullByDefault
                @Override
                public void execute(Realm realm1) {
                    // A package object that was already deleted, or whose realm is closed, fails
                    // isValid, and the call then does nothing.
                    if (appPackage != null && appPackage.isValid()) {
                        RealmResults<Notifi> notifis = realm.where(Notifi.class)
                                .equalTo("packageID", appPackage.getPackageID())
                                .findAll();
                        RealmResults<AppPackage> packages = realm.where(AppPackage.class)
                                .equalTo("packageID", appPackage.getPackageID())
                                .findAll();
                        notifis.deleteAllFromRealm();
                        packages.deleteAllFromRealm();
                    }
                }
            });
        } finally {
            if (!realm.isClosed())
                realm.close();
        }
    }
}
