/*
 * Builds and posts the app's own notifications: one pinned, ongoing slot (id
 * NLService.DEFAULT_NOTIFICATION_ID) showing either the last captured notification, a rolling log
 * of recent ones or just counts, plus notes, backup and progress notifications on a second
 * channel. Builders read display settings through DBHelperSettings and the captured tap intents
 * and actions through PendingIntentHolder and ActionsHolder, all looked up by the key that
 * getSbnId derives from a StatusBarNotification's content. The send methods pick a builder, make
 * sure its channel exists on Android 8+, then call NotificationManager.notify. Builders of the
 * pinned slot record their kind in lastNotificationMode, and sendCSBNotificationLast records the
 * shown record's id in currentNotificationId. Template checks, the listener-access check with its
 * dialogs, and tryOpenNotification (replay a captured tap or launch the source app) complete the
 * helper.
 */
package com.rb.notifykeeper.helpers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.rb.notifykeeper.ActionsHolder;
import com.rb.notifykeeper.App;
import com.rb.notifykeeper.PendingIntentHolder;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.activities.ABackup;
import com.rb.notifykeeper.activities.MainActivity;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.FilteredAppPackage;
import com.rb.notifykeeper.model.NMessage;
import com.rb.notifykeeper.model.Note;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.receivers.ActionReceiver;
import com.rb.notifykeeper.services.DBService;
import com.rb.notifykeeper.services.NLService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.List;

import xdroid.toaster.Toaster;

/**
 * Static-only helper; the values it remembers between calls live in static fields shared by every
 * caller in the process.
 */
public class NotificationHelper {
    /**
     * Key of the RemoteInput that addReplyAction attaches, so the reply text typed by the user
     * comes back in the delivered intent's remote-input results under this name.
     */
    public static final String EXTRA_TEXT_REPLY = "extra_text_reply";
    public static final String OPEN_NOTIFICATION = "openNotification";
    public static Integer[] delays = {60000, 300000, 1800000, 3600000, 7200000, 18000000, 43200000, 86400000};
    private static String TAG = "NotificationHelper";
    /**
     * Id of the stored record last posted into the pinned slot; written only by
     * sendCSBNotificationLast, after notify has been called, and read through
     * getCurrentNotificationId.
     */
    private static long currentNotificationId;
    /**
     * Kind of content the pinned slot was last built with, one of SUMMARY, APPLICATION, LOGMODE or
     * CLEAR; each builder for that slot sets it first thing, and getCurrentNotificationType
     * exposes it.
     */
    private static int lastNotificationMode;
    public static int SUMMARY = 1;
    public static int APPLICATION = 2;
    public static int LOGMODE = 3;
    /**
     * Has no initializer, so it holds 0, the same value lastNotificationMode has before any
     * builder has run; getCurrentNotificationType therefore reports CLEAR until a notification is
     * built.
     */
    public static int CLEAR;

    /**
     * Formats each log entry's post time as 24-hour hours and minutes, for example 14:05; the lint
     * suppression covers building the format without an explicit locale.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private NotificationChannel notificationChannel = null;

    /**
     * Creates the low-importance channel "9012346", used by notes, backup and progress
     * notifications, only when it is not yet registered, so calling it before every build is
     * harmless. Below Android 8 it does nothing because channels do not exist there; from Android
     * 8 a notification posted to an unregistered channel is not shown, which is why every sender
     * on this channel calls it first.
     */
    private static void createNoteChannel(Context context) {
        // for api 26>
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Looking the channel up first keeps this call from touching a channel that already
            // exists, including an importance the user may have changed in system settings.
            NotificationChannel channel = notificationManager.getNotificationChannel(String.valueOf(9012346));
            if (channel == null) {
                // create notification channel
                CharSequence name = context.getString(R.string.note_channel_name);
                String description = context.getString(R.string.note_channel_description);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel newChannel = new NotificationChannel(String.valueOf(9012346), name, importance);
                newChannel.setDescription(description);
                notificationManager.createNotificationChannel(newChannel);
            }
        }
    }

    /**
     * Shows the listener-access dialog and returns it only when access is missing; otherwise
     * returns null and shows nothing, so callers must handle null.
     */
    public static AlertDialog assessNotificationPermissions(Context context) {
        if (isNotificationPermissionRequired(context)) {
            return requestForNotificationsPermission(context);
        }
        return null;
    }

    /**
     * Same create-if-absent logic as createNoteChannel, for channel "9012345", which is used by
     * every builder of the pinned slot and by createNotification when it is given that id.
     */
    private static void createNotificationChannel(Context context) {
        // for api 26>
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            NotificationChannel channel = notificationManager.getNotificationChannel(String.valueOf(9012345));
            if (channel == null) {
                // create notification channel
                CharSequence name = context.getString(R.string.notification_channel_name);
                String description = context.getString(R.string.notification_channel_description);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel newChannel = new NotificationChannel(String.valueOf(9012345), name, importance);
                newChannel.setDescription(description);
                notificationManager.createNotificationChannel(newChannel);
            }
        }
    }

    /**
     * Prefers a notification whose tap replays the captured content intent of the source
     * notification, found by its sbnId. Without a stored intent it falls back to
     * createMainActivityNotification, which overwrites lastNotificationMode with SUMMARY, so
     * APPLICATION remains set only when an intent was found. Android 8+ goes to
     * createNewNotification, which uses the framework builder that takes a channel id, and older
     * versions go to the compat builder.
     */
    private static Notification createTappableNotification(final Context context, Notifi notifi, AppPackage appPackage) {
        NotificationHelper.lastNotificationMode = NotificationHelper.APPLICATION;
        final PendingIntent pendingIntent = PendingIntentHolder.read(notifi.getSbnId());
        if (pendingIntent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return createNewNotification(context, notifi, appPackage, pendingIntent);
            } else {
                return createCompatNotification(context, notifi, appPackage, pendingIntent);
            }
        } else {
            return NotificationHelper.createMainActivityNotification(context, notifi, appPackage);
        }
    }

    /**
     * Builds the pinned slot's plain state: no captured content, only counts of records, and a tap
     * that opens MainActivity. It sets lastNotificationMode to CLEAR and is also the fallback when
     * createLogNotification finds no entries.
     */
    public static Notification createClearNotification(Context context) {
        NotificationHelper.lastNotificationMode = NotificationHelper.CLEAR;
        Intent historyIntent = new Intent(context, MainActivity.class);
        historyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with a bare MainActivity intent matches the intents built in
        // sendLogNotification, sendNote and sendCompatWithProgress, so they all resolve to one
        // PendingIntent; intent flags and extras play no part in that match.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Realm realm = Realm.getDefaultInstance();
        // Only the seventh argument differs between this query and the history queries below (true
        // here, false there); its size is the first number of the "x/y" count.
        List<Notifi> unreadNotifiList = DBHelper.getNotifis(null, "", null, null, false, false, true, false, true, true, true, -1, false);

        Notification ongoingNotification;
        // From Android 7 the subtext is shown in the header next to the app name, so this branch
        // leaves title and text empty and puts the count in the subtext; older versions get the
        // app name as title and the count as text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (unreadNotifiList.size() > 0) {
                List<Notifi> historyList = DBHelper.getNotifis(null, "",
                        null, null, false, false, false, false, true, true, true, -1, false);
                // With 3 records in the first list and 40 in the history list the subtext reads
                // "3/40"; with 0 in the first list it reads just "40", and createNotification
                // drops a subtext equal to "0", so an empty history shows no count at all.
                ongoingNotification = createNotification("", "", "", "", null, null, String.valueOf(unreadNotifiList.size()) + "/" + String.valueOf(historyList.size()), pIntent, context, -1, true, 9012345);
            } else {
                List<Notifi> historyList = DBHelper.getNotifis(null, "",
                        null, null, false, false, false, false, true, true, true, -1, false);
                ongoingNotification = createNotification("", "", "", "", null, null, String.valueOf(historyList.size()), pIntent, context, -1, true, 9012345);
            }
        } else {
            if (unreadNotifiList.size() > 0) {
                List<Notifi> historyList = DBHelper.getNotifis(null, "",
                        null, null, false, false, false, false, true, true, true, -1, false);
                // Here the count travels as the text argument, so createNotification replaces it
                // with the text_is_hidden string when isShowNotifTextInAppNotif is off.
                ongoingNotification = createNotification("", context.getResources().getString(R.string.app_name), String.valueOf(unreadNotifiList.size()) + "/" + String.valueOf(historyList.size()), "", null, null, "", pIntent, context, -1, true, 9012345);
            } else {
                List<Notifi> historyList = DBHelper.getNotifis(null, "",
                        null, null, false, false, false, false, true, true, true, -1, false);
                ongoingNotification = createNotification("", context.getResources().getString(R.string.app_name), String.valueOf(historyList.size()), "", null, null, "", pIntent, context, -1, true, 9012345);
            }
        }

        // Balances the getDefaultInstance call above; the isClosed check keeps an already closed
        // instance from being closed again.
        if (!realm.isClosed()) {
            realm.close();
        }
        return ongoingNotification;
    }


    /**
     * Builds a user note on channel "9012346" with high priority; whether it is ongoing comes from
     * the note, and ongoing notes also get a Hide action, since an ongoing notification cannot be
     * swiped away.
     */
    public static Notification createCompatNote(Context context, Note note, PendingIntent pendingIntent) {
        createNoteChannel(context);
        Realm realm = Realm.getDefaultInstance();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, String.valueOf(9012346));
        try {
            // This setWhen is overwritten further down by note.getWhen(); on the builder the last
            // call wins.
            notificationBuilder
                    .setContentIntent(pendingIntent)
                    .setOngoing(note.getOngoing())
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setWhen(System.currentTimeMillis());

            // Removes the title from the text before showing it, so with title "Ann" and text
            // "Ann: hello" the content text becomes ": hello"; when nothing is left the text line
            // is not set.
            String text = note.getText().replace(note.getTitle(), "").trim();
            if (!text.isEmpty()) {
                notificationBuilder.setContentText(text);
            }
            if (!note.getTitle().isEmpty()) {
                notificationBuilder.setContentTitle(note.getTitle());
            }
            if (!note.getTickerText().isEmpty()) {
                notificationBuilder.setTicker(note.getTickerText());
            }

            if (!note.getSubText().isEmpty()) {
                notificationBuilder.setSubText(note.getSubText());
            }
            // The expanded style appears only when the note has non-empty big text, and it shows
            // the same title-stripped text as the collapsed view, with the title as its big title
            // when present.
            if (note.getBigText() != null && !note.getBigText().isEmpty()) {
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(text);
                if (!note.getTitle().isEmpty()) {
                    style.setBigContentTitle(note.getTitle());
                }
                notificationBuilder.setStyle(style);
            }

            notificationBuilder.setWhen(note.getWhen());
            notificationBuilder.setShowWhen(note.getExtraShowWhen());
            if (note.getOngoing()) {
                Intent hideIntent = new Intent(context, ActionReceiver.class);
                hideIntent.putExtra(ActionReceiver.ACTION, ActionReceiver.HIDE_NOTE);
                hideIntent.putExtra("notificationID", note.getNotificationID());
                // The current time, narrowed to int, serves as request code so each note gets its
                // own PendingIntent and the notificationID extra of an earlier note is not
                // overwritten by FLAG_UPDATE_CURRENT; the cast can yield a negative code, which is
                // allowed.
                final PendingIntent resultIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), hideIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.addAction(0, context.getResources().getString(R.string.hide), resultIntent);
            }
            // Priority only governs below Android 8; from Android 8 the channel's importance
            // (created as low) decides how the note is presented.
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
        return notificationBuilder.build();
    }

    /**
     * Rebuilds a captured record as the pinned slot's content with NotificationCompat, the path
     * taken below Android 8: text, title, ticker, subtext, icons, progress and style come from the
     * record, followed by the source's actions and the Hide and app-name actions. It opens a Realm
     * only to read the settings and closes it in the finally block.
     */
    public static Notification createCompatNotification(Context context, Notifi notifi, AppPackage appPackage, PendingIntent pendingIntent) {
        createNotificationChannel(context);
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);
        byte[] largeIcon;
        // When the record has no large icon its big picture bytes stand in, so a picture-only
        // notification still shows a thumbnail in the collapsed view.
        if (notifi.getLargeIcon() != null) {
            largeIcon = notifi.getLargeIcon();
        } else {
            largeIcon = notifi.getBigPicture();
        }
        byte[] bigPicture = notifi.getBigPicture();

        // Subtext is the source app's name, followed by the record's subtext after a bullet when
        // there is one, for example "Calendar • Work".
        String summary = Utils.getAppName(appPackage.getPackageName(), context);
        if (!notifi.getClearSubText().isEmpty()) {
            summary += " \u2022 " + notifi.getClearSubText();
        }
        Bitmap largeIconBitmap = null;
        Bitmap bigPictureBitmap = null;
        if (largeIcon != null) {
            largeIconBitmap = Utils.bytes2Bitmap(largeIcon);
        }
        if (bigPicture != null) {
            bigPictureBitmap = Utils.bytes2Bitmap(bigPicture);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, String.valueOf(9012345));
        try {
            notificationBuilder
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setWhen(System.currentTimeMillis());
            if (!notifi.getClearText().isEmpty()) {
                // With isShowNotifTextInAppNotif off, the text_is_hidden string replaces the real
                // text, but only when the record had text at all.
                if (settings.isShowNotifTextInAppNotif()) {
                    notificationBuilder.setContentText(notifi.getClearText());
                } else {
                    notificationBuilder.setContentText(context.getResources().getString(R.string.text_is_hidden));
                }
            }
            if (!notifi.getClearTitle().isEmpty()) {
                notificationBuilder.setContentTitle(notifi.getClearTitle());
            }
            if (!notifi.getClearTickerText().isEmpty()) {
                notificationBuilder.setTicker(notifi.getClearTickerText());
            }
            if (!summary.isEmpty()) {
                notificationBuilder.setSubText(summary);
            }
            if (largeIconBitmap != null) {
                notificationBuilder.setLargeIcon(largeIconBitmap);
            }
            // The progress maximum is stored as a string; "0" and "null" mean no bar. Any other
            // value, and the current progress, go through parseInt, so a non-numeric string throws
            // NumberFormatException here.
            if (!notifi.getExtraProgressMax().equals("0") && !notifi.getExtraProgressMax().equals("null")) {
                notificationBuilder.setProgress(Integer.parseInt(notifi.getExtraProgressMax()), Integer.parseInt(notifi.getExtraProgress()), notifi.getExtraProgressIndeterminate());
            }

            // Big text takes precedence over a big picture; with text hidden by the setting the
            // content text is replaced again and no expanded style is set, not even the picture.
            if (notifi.getBigText() != null && !notifi.getBigText().isEmpty()) {
                if (settings.isShowNotifTextInAppNotif()) {
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.bigText(notifi.getBigText());
                    if (!notifi.getClearTitle().isEmpty()) {
                        style.setBigContentTitle(notifi.getClearTitle());
                    }
                    notificationBuilder.setStyle(style);
                } else {
                    notificationBuilder.setContentText(context.getResources().getString(R.string.text_is_hidden));
                }
            } else if (bigPictureBitmap != null) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPictureBitmap));
            }


            // An sbnId of -1 means there is no source key, so no actions are looked up; for each
            // stored action only its title and intent are copied, with icon 0.
            if (notifi.getSbnId() != -1) {
                Notification.Action[] actions = ActionsHolder.read(notifi.getSbnId());
                if (actions != null) {
                    for (Notification.Action a : actions) {
                        // Notification.Action and its title and actionIntent fields exist from
                        // Android 4.4 onward, hence the version check on each copy.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            notificationBuilder.addAction(0, a.title, a.actionIntent);
                        }
                    }
                }


            }


            // Overrides the earlier setWhen with the source's own time, and shows that time only
            // when the source itself did.
            notificationBuilder.setWhen(notifi.getWhen());
            notificationBuilder.setShowWhen(notifi.getExtraShowWhen());
            Intent hideIntent = new Intent(context, ActionReceiver.class);
            hideIntent.putExtra(ActionReceiver.ACTION, ActionReceiver.HIDE);
            hideIntent.putExtra("notifiID", notifi.getNotifiID());
            // The distinct request codes 1 and 2 keep the Hide and app-name broadcasts apart; both
            // target ActionReceiver with no action, and PendingIntent identity ignores extras, so
            // with equal codes they would collapse into one.
            final PendingIntent resultIntent = PendingIntent.getBroadcast(context, 1, hideIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.addAction(0, context.getResources().getString(R.string.hide), resultIntent);

            Intent summaryIntent = new Intent(context, ActionReceiver.class);
            summaryIntent.putExtra(ActionReceiver.ACTION, ActionReceiver.OPEN_SUMMARY);
            summaryIntent.putExtra("notifiID", notifi.getNotifiID());
            final PendingIntent summaryResultIntent = PendingIntent.getBroadcast(context, 2, summaryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.addAction(0, context.getResources().getString(R.string.app_name), summaryResultIntent);


            // Low priority keeps the mirrored copy quiet below Android 8; from Android 8 the
            // low-importance channel does the same.
            notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
        return notificationBuilder.build();
    }


    /**
     * Builds the ongoing, high-priority backup-started notification on channel "9012346": fixed
     * title and text, no timestamp, and an indeterminate progress bar.
     */
    public static Notification createCompatStartBackup(Context context, PendingIntent pendingIntent, String title, String text) {
        createNoteChannel(context);
        Realm realm = Realm.getDefaultInstance();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, String.valueOf(9012346));
        try {
            notificationBuilder
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setWhen(System.currentTimeMillis());

            notificationBuilder.setContentText(text);

            notificationBuilder.setContentTitle(title);


            notificationBuilder.setShowWhen(false);
            // Max 0 with indeterminate set shows a moving bar with no measured progress.
            notificationBuilder.setProgress(0, 0, true);


            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
        return notificationBuilder.build();
    }

    /**
     * Builds a progress notification on channel "9012346" without touching the database. The
     * arguments are reordered for setProgress(max, progress, indeterminate), so current 30 and max
     * 120 draw a bar a quarter full.
     */
    public static Notification createCompatWithProgress(Context context, PendingIntent pendingIntent, String title, String text, int current, int max, boolean indeterminate, boolean ongoing) {
        createNoteChannel(context);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, String.valueOf(9012346));
        notificationBuilder
                .setContentIntent(pendingIntent)
                .setOngoing(ongoing)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setWhen(System.currentTimeMillis());

        notificationBuilder.setContentText(text);

        notificationBuilder.setContentTitle(title);


        notificationBuilder.setShowWhen(false);
        notificationBuilder.setProgress(max, current, indeterminate);


        notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        return notificationBuilder.build();
    }

    /**
     * Builds the pinned slot's log view: the newest entry forms the title and the next ones form
     * the lines of the text, with counts in the subtext and Show last and Read all actions. It
     * returns null when the log query returns null, and hands over to createClearNotification,
     * which sets mode CLEAR, when the list is empty.
     */
    public static Notification createLogNotification(PendingIntent pendingIntent, Context context) {
        NotificationHelper.lastNotificationMode = NotificationHelper.LOGMODE;
        Realm realm = Realm.getDefaultInstance();

        Settings settings = DBHelperSettings.getSettings(realm);
        Notification ongoingNotification = null;
        try {
            // The entry count comes from the log-count setting; a null list leaves
            // ongoingNotification null, and that is what gets returned.
            List<Notifi> notifiListStatusBar = DBHelper.getNotifisForLog(settings.getLogNotifCount(), 0);
            if (notifiListStatusBar != null) {
                if (!notifiListStatusBar.isEmpty()) {
                    StringBuilder tickerText = new StringBuilder();
                    StringBuilder logString = new StringBuilder();
                    // The first entry goes into logString, which becomes the content title;
                    // entries from index 1 onward go into tickerText.
                    AppPackage appPackage = notifiListStatusBar.get(0).getAppPackage();
                    if (settings.isShowNotifTextInAppNotif()) {
                        // Each entry reads bullet, time, app name, title and text separated by
                        // bullets, for example "• 14:05 • Clock • Alarm • Wake up".
                        logString.append("\u2022 ").append(timeFormat.format(notifiListStatusBar.get(0).getPostTime())).append(" \u2022 ").append(appPackage.getAppName()).append(" \u2022 ").append(notifiListStatusBar.get(0).getClearTitle()).append(" \u2022 ").append(notifiListStatusBar.get(0).getClearText());
                        // Each later entry ends in a newline, so four entries give a title line
                        // for entry 0 and a text of three lines, the last followed by a trailing
                        // newline.
                        for (int i = 1; i < notifiListStatusBar.size(); i++) {
                            AppPackage entryAppPackage = notifiListStatusBar.get(i).getAppPackage();
                            tickerText.append("\u2022 ").append(timeFormat.format(notifiListStatusBar.get(i).getPostTime())).append(" \u2022 ").append(entryAppPackage.getAppName()).append(" \u2022 ").append(notifiListStatusBar.get(i).getClearTitle()).append(" \u2022 ").append(notifiListStatusBar.get(i).getClearText()).append("\n");
                        }
                    } else {
                        // With isShowNotifTextInAppNotif off, every entry stops after its title
                        // and no record text is shown.
                        logString.append("\u2022 ").append(timeFormat.format(notifiListStatusBar.get(0).getPostTime())).append(" \u2022 ").append(appPackage.getAppName()).append(" \u2022 ").append(notifiListStatusBar.get(0).getClearTitle());
                        for (int i = 1; i < notifiListStatusBar.size(); i++) {
                            AppPackage entryAppPackage = notifiListStatusBar.get(i).getAppPackage();
                            tickerText.append("\u2022 ").append(timeFormat.format(notifiListStatusBar.get(i).getPostTime())).append(" \u2022 ").append(entryAppPackage.getAppName()).append(" \u2022 ").append(notifiListStatusBar.get(i).getClearTitle()).append("\n");
                        }
                    }
                    createNotificationChannel(context);
                    // Created only after the list proved non-empty, on the channel ensured just
                    // above.
                    NotificationCompat.Builder NotificationBuilderHistory = new NotificationCompat.Builder(context, String.valueOf(9012345));
                    NotificationBuilderHistory
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setContentTitle(logString.toString())
                            .setContentText(tickerText.toString())

                            .setWhen(System.currentTimeMillis());

                    // The same count pattern as createClearNotification: "unread/total" when the
                    // first list has entries, else the total alone, written straight to the
                    // subtext, so here a total of 0 does show as "0".
                    List<Notifi> unreadNotifiList = DBHelper.getNotifis(null, "", null, null, false, false, true, false, true, true, true, -1, false);
                    if (unreadNotifiList.size() > 0) {
                        List<Notifi> historyList = DBHelper.getNotifis(null, "",
                                null, null, false, false, false, false, true, true, true, -1, false);
                        NotificationBuilderHistory.setSubText(String.valueOf(unreadNotifiList.size()) + "/" + String.valueOf(historyList.size()));
                    } else {
                        List<Notifi> historyList = DBHelper.getNotifis(null, "",
                                null, null, false, false, false, false, true, true, true, -1, false);
                        NotificationBuilderHistory.setSubText(String.valueOf(historyList.size()));
                    }
                    NotificationCompat.BigTextStyle styleHistory = new NotificationCompat.BigTextStyle();
                    // The expanded view repeats the collapsed title and text, so all log lines
                    // become visible once the notification is expanded.
                    styleHistory.bigText(tickerText.toString());
                    styleHistory.setBigContentTitle(logString.toString());
                    NotificationBuilderHistory.setStyle(styleHistory);

                    NotificationBuilderHistory.setPriority(Notification.PRIORITY_LOW);
                    Intent showLastIntent = new Intent(context, ActionReceiver.class);
                    showLastIntent.putExtra(ActionReceiver.ACTION, ActionReceiver.SHOW_LAST);
                    // Request codes 2 here and 1 for Read all keep the two ActionReceiver
                    // broadcasts distinct, because PendingIntent identity does not look at extras.
                    final PendingIntent showLastPendingIntent = PendingIntent.getBroadcast(context, 2, showLastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationBuilderHistory.addAction(0, context.getString(R.string.show_last), showLastPendingIntent);

                    Intent readAllIntent = new Intent(context, ActionReceiver.class);
                    readAllIntent.putExtra(ActionReceiver.ACTION, ActionReceiver.READ_ALL);
                    final PendingIntent readAllPendingIntent = PendingIntent.getBroadcast(context, 1, readAllIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationBuilderHistory.addAction(0, context.getResources().getString(R.string.read_all), readAllPendingIntent);

                    ongoingNotification = NotificationBuilderHistory.build();
                } else
                    ongoingNotification = NotificationHelper.createClearNotification(context);
            }
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
        return ongoingNotification;

    }

    /**
     * Android 8+ version of createCompatNotification built on the framework Notification.Builder,
     * which takes the channel id. Beyond the compat version it swaps source actions that carry
     * remote inputs for a reply action of its own and shows stored messages in MessagingStyle.
     * Every path in this class that calls it first checks for Android 8.
     */
    public static Notification createNewNotification(Context context, Notifi notifi, AppPackage appPackage, PendingIntent pendingIntent) {
        createNotificationChannel(context);
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);
        byte[] largeIcon;
        // When the record has no large icon its big picture bytes are used instead, as in
        // createCompatNotification.
        if (notifi.getLargeIcon() != null) {
            largeIcon = notifi.getLargeIcon();
        } else {
            largeIcon = notifi.getBigPicture();
        }
        byte[] bigPicture = notifi.getBigPicture();

        String summary = Utils.getAppName(appPackage.getPackageName(), context);
        if (!notifi.getClearSubText().isEmpty()) {
            summary += " \u2022 " + notifi.getClearSubText();
        }
        Bitmap largeIconBitmap = null;
        Bitmap bigPictureBitmap = null;
        if (largeIcon != null) {
            largeIconBitmap = Utils.bytes2Bitmap(largeIcon);
        }
        if (bigPicture != null) {
            bigPictureBitmap = Utils.bytes2Bitmap(bigPicture);
        }

        Notification.Builder notificationBuilder = null;

        // The builder is created only inside this version check; both callers in this class test
        // the same version before calling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(context, String.valueOf(9012345));
            try {
                notificationBuilder
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setWhen(System.currentTimeMillis());
                if (!notifi.getClearText().isEmpty()) {
                    if (settings.isShowNotifTextInAppNotif()) {
                        notificationBuilder.setContentText(notifi.getClearText());
                    } else {
                        notificationBuilder.setContentText(context.getResources().getString(R.string.text_is_hidden));
                    }
                }
                if (!notifi.getClearTitle().isEmpty()) {
                    notificationBuilder.setContentTitle(notifi.getClearTitle());
                }
                if (!notifi.getClearTickerText().isEmpty()) {
                    notificationBuilder.setTicker(notifi.getClearTickerText());
                }
                if (!summary.isEmpty()) {
                    notificationBuilder.setSubText(summary);
                }
                if (largeIconBitmap != null) {
                    notificationBuilder.setLargeIcon(largeIconBitmap);
                }
                // Progress strings follow the same rule as in createCompatNotification: "0" and
                // "null" mean no bar, other values must parse as integers.
                if (!notifi.getExtraProgressMax().equals("0") && !notifi.getExtraProgressMax().equals("null")) {
                    notificationBuilder.setProgress(Integer.parseInt(notifi.getExtraProgressMax()), Integer.parseInt(notifi.getExtraProgress()), notifi.getExtraProgressIndeterminate());
                }

                // Big text wins over the big picture here too, and the messaging style below
                // replaces either style when messages exist.
                if (notifi.getBigText() != null && !notifi.getBigText().isEmpty()) {
                    if (settings.isShowNotifTextInAppNotif()) {
                        Notification.BigTextStyle style = new Notification.BigTextStyle();
                        style.bigText(notifi.getBigText());
                        if (!notifi.getClearTitle().isEmpty()) {
                            style.setBigContentTitle(notifi.getClearTitle());
                        }
                        notificationBuilder.setStyle(style);
                    } else {
                        notificationBuilder.setContentText(context.getResources().getString(R.string.text_is_hidden));
                    }
                } else if (bigPictureBitmap != null) {
                    notificationBuilder.setStyle(new Notification.BigPictureStyle().bigPicture(bigPictureBitmap));
                }

                // Unlike the compat version, a source action that accepts remote input is not
                // copied; addReplyAction adds this app's own reply action instead, once for each
                // such action.
                if (notifi.getSbnId() != -1) {
                    Notification.Action[] actions = ActionsHolder.read(notifi.getSbnId());
                    if (actions != null) {
                        for (Notification.Action notificationAction : actions) {
                            if (notificationAction.getRemoteInputs() != null && notificationAction.getRemoteInputs().length != 0) {
                                addReplyAction(context, notifi, notificationBuilder);
                            } else {
                                notificationBuilder.addAction(0, notificationAction.title, notificationAction.actionIntent);
                            }
                        }
                    }
                }

                // Messages stored for this record, looked up by its id; when there are any,
                // MessagingStyle becomes the only style, since each setStyle call replaces the
                // previous one.
                RealmResults<NMessage> messages = DBHelper.getMessagesByNotifiId(notifi.getNotifiID(), false);
                if (messages != null && !messages.isEmpty()) {
                    Notification.MessagingStyle messageStyle = new Notification.MessagingStyle(context.getString(R.string.you));
                    for (NMessage message : messages) {
                        String msg = message.getText();
                        String name = message.getSender();
                        // Each message's stored time string goes through Long.parseLong, so it
                        // must hold a whole number of milliseconds or this throws
                        // NumberFormatException.
                        messageStyle.addMessage(
                                new Notification.MessagingStyle.Message(msg, Long.parseLong(message.getTime()), name));
                    }
                    notificationBuilder.setStyle(messageStyle);
                }

                // The source's post time replaces the current time set at the start of the builder
                // chain.
                notificationBuilder.setWhen(notifi.getWhen());
                notificationBuilder.setShowWhen(notifi.getExtraShowWhen());
                Intent hideIntent = new Intent(context, ActionReceiver.class);
                hideIntent.putExtra(ActionReceiver.ACTION, ActionReceiver.HIDE);
                hideIntent.putExtra("notifiID", notifi.getNotifiID());
                // Same request codes 1 and 2 as in the compat version, keeping the Hide and
                // app-name broadcasts apart.
                final PendingIntent resultIntent = PendingIntent.getBroadcast(context, 1, hideIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.addAction(0, context.getResources().getString(R.string.hide), resultIntent);

                Intent summaryIntent = new Intent(context, ActionReceiver.class);
                summaryIntent.putExtra(ActionReceiver.ACTION, ActionReceiver.OPEN_SUMMARY);
                summaryIntent.putExtra("notifiID", notifi.getNotifiID());
                final PendingIntent summaryResultIntent = PendingIntent.getBroadcast(context, 2, summaryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.addAction(0, context.getResources().getString(R.string.app_name), summaryResultIntent);

                notificationBuilder.setPriority(Notification.PRIORITY_LOW);
            } finally {
                if (!realm.isClosed()) {
                    realm.close();
                }
            }
        }

        return notificationBuilder.build();
    }

    /**
     * General builder on the channel named by ID, with a timestamp never shown and low priority;
     * all its callers in this class pass 9012345. Text, title, ticker, subtext, icon and style are
     * set only when non-empty or non-null, and the actions stored under sbnId are copied unless
     * sbnId is -1.
     */
    public static Notification createNotification(String ticker, String title, String text,
                                                  String bigText,
                                                  Bitmap largeIcon, Bitmap bigPicture, String summary, PendingIntent pendingIntent,
                                                  Context context, int sbnId, boolean isOngoing, int ID){
        // Ensures channel "9012345" only; any other ID passed in must already be registered on
        // Android 8+ for the notification to show.
        createNotificationChannel(context);
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, String.valueOf(ID));
        try {
            notificationBuilder
                    .setContentIntent(pendingIntent)
                    .setOngoing(isOngoing)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setWhen(System.currentTimeMillis());
            // An empty text stays unset even when the hide setting is on, so the text_is_hidden
            // string appears only when there was text to hide.
            if (!text.isEmpty()) {
                if (settings.isShowNotifTextInAppNotif()) {
                    notificationBuilder.setContentText(text);
                } else {
                    notificationBuilder.setContentText(context.getResources().getString(R.string.text_is_hidden));
                }
            }
            if (!title.isEmpty()) {
                notificationBuilder.setContentTitle(title);
            }
            if (!ticker.isEmpty()) {
                notificationBuilder.setTicker(ticker);
            }
            // A subtext of "0" counts as empty, so count callers that end up with zero records
            // show no subtext.
            if (!summary.isEmpty() && !summary.equals("0")) {
                notificationBuilder.setSubText(summary);
            }
            if (largeIcon != null) {
                notificationBuilder.setLargeIcon(largeIcon);
            }
            // Big text takes precedence over the big picture; when text is hidden by the setting
            // no expanded style is set.
            if (!bigText.isEmpty()) {
                if (settings.isShowNotifTextInAppNotif()) {
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.bigText(bigText);
                    if (!title.isEmpty()) {
                        style.setBigContentTitle(title);
                    }
                    notificationBuilder.setStyle(style);
                } else {
                    notificationBuilder.setContentText(context.getResources().getString(R.string.text_is_hidden));
                }
            } else if (bigPicture != null) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture));
            }


            // Copies title and intent of each stored action, the same way as
            // createCompatNotification.
            if (sbnId != -1) {
                Notification.Action[] actions = ActionsHolder.read(sbnId);
                if (actions != null) {
                    for (Notification.Action a : actions) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            notificationBuilder.addAction(0, a.title, a.actionIntent);
                        }
                    }
                }

            }

            notificationBuilder.setShowWhen(false);
            notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
        return notificationBuilder.build();
    }

    /**
     * Builds the pinned-slot notification whose tap opens MainActivity with extras pointing at
     * this record, and sets mode SUMMARY. NEW_TASK allows the start from a PendingIntent outside
     * any activity, and CLEAR_TOP drops activities above an existing MainActivity.
     */
    private static Notification createMainActivityNotification(Context context, Notifi notifi, AppPackage appPackage) {
        NotificationHelper.lastNotificationMode = NotificationHelper.SUMMARY;
        Intent historyIntent = new Intent(context, MainActivity.class);
        historyIntent.putExtra("notifiID", notifi.getNotifiID());
        historyIntent.putExtra("favoritesMode", false);
        historyIntent.putExtra("viewMode", 0);
        historyIntent.putExtra("titleB", Const.DEFAULT_VIEW);
        historyIntent.putExtra("search", true);
        historyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 9012345, the id of the slot this notification is posted in, keeps it apart
        // from the other MainActivity PendingIntents here (request code 0), so building a note,
        // progress, clear or log notification does not replace these extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, 9012345, historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Framework builder on Android 8+, compat builder below, the same split as
        // createTappableNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return createNewNotification(context, notifi, appPackage, pIntent);
        } else {
            return createCompatNotification(context, notifi, appPackage, pIntent);
        }
    }

    /**
     * Needs API 20, where RemoteInput and the Action builder first appear. It adds a reply action
     * whose typed text is sent to DBService with action "action_reply" and the record's sbnId.
     * Using sbnId as request code gives each source notification its own PendingIntent, so replies
     * to two different sources do not share one set of extras.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
    private static void addReplyAction(Context context, Notifi notifi, Notification.Builder notificationBuilder) {
        Intent intent = new Intent(context, DBService.class);
        intent.setAction("action_reply");
        intent.putExtra("sbnId", notifi.getSbnId());
        PendingIntent pendingIntent = PendingIntent.getService(context, notifi.getSbnId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteInput remoteInput = new RemoteInput.Builder(EXTRA_TEXT_REPLY)
                .setLabel(context.getString(R.string.type_message))
                .build();

        Notification.Action replyAction = new Notification.Action.Builder(
                android.R.drawable.ic_menu_send, context.getString(R.string.reply), pendingIntent)
                .addRemoteInput(remoteInput)
                .build();
        notificationBuilder.addAction(replyAction);
    }


    /**
     * Matches three fixed package names; getSbnId leaves the key or tag out of the sum for these
     * packages.
     */
    private static boolean isMessengerPackage(String packageName) {
        return ((packageName.equals("org.thunderdog.challegram")) ||
                (packageName.equals("org.telegram.messenger")) ||
                (packageName.equals("com.google.android.gm")));


    }

    /**
     * Matches one fixed package name; getSbnId leaves titles out of the sum for that package.
     */
    private static boolean isDownloadManagerPackage(String packageName) {
        if (packageName.equals("com.dv.adm")) {
            return true;
        }else {
            return false;
        }


    }

    public static long getCurrentNotificationId() {
        return currentNotificationId;
    }

    /**
     * Returns the int mode widened to long; before any builder has run it is 0, the value of
     * CLEAR.
     */
    public static long getCurrentNotificationType() {
        return lastNotificationMode;
    }

    // Builds an id for a status bar notification by summing the characters of its content
    public static int getSbnId(StatusBarNotification notification) {
        int sbnId = 0;
        Integer progress = -1;
        // Bundle.get returns an Object, and String.valueOf turns a missing progress max into
        // "null", which leaves progress at -1; any other value must parse as an integer.
        if (!String.valueOf(notification.getNotification().extras.get("android.progressMax")).equals("null")) {
            progress = Integer.parseInt(String.valueOf(notification.getNotification().extras.get("android.progressMax")));
        }

        // Text, big text and subtext count only for non-ongoing or media notifications without a
        // progress bar (max 0 or -1), so a notification whose bar is moving keeps one key while
        // its text changes.
        if (!notification.isOngoing() || isMedia(notification)) {
            if (progress == 0 || progress == -1) {
                CharSequence text = notification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
                if (text != null) {
                    for (int i = 0; i < text.length(); i++) {
                        sbnId += text.charAt(i);

                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CharSequence bigText = notification.getNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                    if (bigText != null) {
                        for (int i = 0; i < bigText.length(); i++) {
                            sbnId += bigText.charAt(i);

                        }
                    }
                }

                CharSequence subText = notification.getNotification().extras.getCharSequence("android.subText");
                if (subText != null) {
                    for (int i = 0; i < subText.length(); i++) {
                        sbnId += subText.charAt(i);

                    }
                }
            }

        }
        // Post time and key or tag are added only for dismissible, non-media notifications, so
        // ongoing and media notifications keep the same key when reposted with a new time.
        if (!notification.isOngoing() && !isMedia(notification)) {
            // The post time counts in steps of 10 seconds by integer division: when = 25000 gives
            // 25000 / 10000 = 2, then 2 * 6 * 2 = 24 is added.
            sbnId += ((notification.getNotification().when / 10000) * 6)*2;
            if (!(isMessengerPackage(notification.getPackageName()))) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    if (notification.getKey() != null) {
                        // getKey exists from API 20; older versions sum the tag instead, and a
                        // null key or tag adds nothing.
                        for (char b : notification.getKey().toCharArray()) {
                            sbnId += (int) b;

                        }
                    }
                } else {
                    if (notification.getTag() != null) {
                        for (char b : notification.getTag().toCharArray()) {
                            sbnId += (int) b;

                        }
                    }
                }
            }

        }
        // All additions are plain int arithmetic and wrap around silently on overflow. Worked
        // case: an ongoing, non-media notification with title "Hi" from package "a.b" skips both
        // blocks above, adds 3 for the name length and 72 + 105 for the title, returning 180.
        sbnId += notification.getPackageName().length();
        if (!(isDownloadManagerPackage(notification.getPackageName()))) {
            CharSequence title = notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null) {
                for (int i = 0; i < title.length(); i++) {
                    sbnId += title.charAt(i);

                }
            }
            CharSequence bigTitle = notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
            if (bigTitle != null) {
                for (int i = 0; i < bigTitle.length(); i++) {
                    sbnId += bigTitle.charAt(i);

                }
            }
        }

        return sbnId;
    }

    public static String getTAG() {
        return TAG;
    }

    /**
     * Sends a HIDE_NOTE broadcast to ActionReceiver at once, so hiding goes through the same
     * receiver as the note's Hide button; the time-based request code keeps this intent's extras
     * from overwriting another pending one. A canceled intent is only printed.
     */
    public static void hideBackupNote(int notificationId) {
        Intent hideIntent = new Intent(App.getContext(), ActionReceiver.class);
        hideIntent.putExtra(ActionReceiver.ACTION, ActionReceiver.HIDE_NOTE);
        hideIntent.putExtra("notificationID", notificationId);
        final PendingIntent resultIntent = PendingIntent.getBroadcast(App.getContext(), (int)System.currentTimeMillis(), hideIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            resultIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same broadcast as hideBackupNote; sendCompatWithProgress uses it to remove a progress
     * notification when kill is set.
     */
    public static void hideNotification(int notificationId) {
        Intent hideIntent = new Intent(App.getContext(), ActionReceiver.class);
        hideIntent.putExtra(ActionReceiver.ACTION, ActionReceiver.HIDE_NOTE);
        hideIntent.putExtra("notificationID", notificationId);
        final PendingIntent resultIntent = PendingIntent.getBroadcast(App.getContext(), (int)System.currentTimeMillis(), hideIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            resultIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * EXTRA_TEMPLATE holds the class name of the style the source app used; below Android 5 this
     * reports false.
     */
    public static boolean isInboxStyle(StatusBarNotification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String template = Utils.getNotNullString(notification.getNotification().extras.getCharSequence(Notification.EXTRA_TEMPLATE));
            return template.equals(Notification.InboxStyle.class.getName());
        }
        return false;
    }

    /**
     * Same template check against MediaStyle; getSbnId relies on it to treat media notifications
     * apart from other ongoing ones.
     */
    public static boolean isMedia(StatusBarNotification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String template = Utils.getNotNullString(notification.getNotification().extras.getCharSequence(Notification.EXTRA_TEMPLATE));
            return template.equals(Notification.MediaStyle.class.getName());
        }
        return false;
    }

    /**
     * The secure setting "enabled_notification_listeners" lists flattened component names of the
     * enabled listeners; access counts as granted only when NLService's flattened name occurs in
     * it, and a missing setting means permission is required.
     */
    public static boolean isNotificationPermissionRequired(Context context) {
        ComponentName cn = new ComponentName(context, NLService.class);
        String flat = android.provider.Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        final boolean enabled = flat != null && flat.contains(cn.flattenToString());
        if (enabled) {
            return false;
        } else {
            return true;

        }
    }


    /**
     * Shows a dialog that can only be left through its buttons: the positive one opens the
     * system's listener-access settings through NLService, the negative one just closes it.
     */
    public static void nLServiceError(final AppCompatActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.service_error))
                .setMessage(activity.getString(R.string.service_error_description))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.open_settings),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                activity.startActivity(NLService.getIntentNotificationListenerSettings());
                            }
                        });
        builder.setNegativeButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog shape as nLServiceError, for missing listener access; it returns the shown
     * dialog so the caller can dismiss it later.
     */
    public static AlertDialog requestForNotificationsPermission(final Context activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.notification_permission))
                .setMessage(activity.getString(R.string.provide_n_permission))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.open_settings),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The toast is queued before the settings screen starts, so its
                                // hint shows on top of that screen.
                                Toaster.toast(activity.getString(R.string.notificationPermissionDescription, activity.getString(R.string.app_name)));
                                dialog.cancel();
                                activity.startActivity(NLService.getIntentNotificationListenerSettings());
                            }
                        });
        builder.setNegativeButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Posts an already built backup notification under the given id after making sure channel
     * "9012346" exists.
     */
    public static void sendBackupNotification(Context context, Notification notification, int notificationId) {
        createNoteChannel(context);
        NotificationManager notificationManager =
                (NotificationManager) App.getContext().getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        Realm realm = Realm.getDefaultInstance();


        if (!realm.isClosed()) {
            realm.close();
        }
        notificationManager.notify(notificationId, notification);
    }


    /**
     * The tap opens ABackup; request code 0 with that class gives a PendingIntent separate from
     * the MainActivity ones that also use 0.
     */
    public static void sendBackupStartedNote(Context context, String title, String text, int notificationId) {
        final Intent historyIntent = new Intent(context, ABackup.class);
        historyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification note = createCompatStartBackup(context, pIntent, title, text);
        sendBackupNotification(context, note, notificationId);

    }

    /**
     * Puts a newly captured record into the pinned slot, unless it is already read or its package
     * is not cleared for showing. The slot id is NLService.DEFAULT_NOTIFICATION_ID, so this
     * replaces whatever log or count view was there.
     */
    public static void sendCSBNotificationLast(Notifi notifi, Context context, AppPackage appPackage) {
        if (notifi.isRead()) return;
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);
        try {
            String packageName = appPackage.getPackageName();
            RealmResults<FilteredAppPackage> filteredPackages =
                    realm.where(FilteredAppPackage.class).equalTo("packageName", packageName).findAll();
            // A package with no filter entry is never shown, even with the show-all setting on.
            if (!filteredPackages.isEmpty()) {
                // Either the package's own show flag or the global show-all setting lets the
                // record through, once a filter row exists.
                if (filteredPackages.first().isFilteredShowInNotif() || settings.isShowAllNotificationFilter()) {
                    createNotificationChannel(context);


                    Notification note = null;
                    // isCsbTryToOpenApp chooses between replaying the source app's tap and opening
                    // this app's MainActivity on tap.
                    if (settings.isCsbTryToOpenApp()) {
                        note = createTappableNotification(context, notifi, appPackage);
                    } else {
                        note = createMainActivityNotification(context, notifi, appPackage);
                    }
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(NLService.DEFAULT_NOTIFICATION_ID, note);
                    // Set only after a successful notify, so it names the record now visible in
                    // the slot.
                    NotificationHelper.currentNotificationId = notifi.getNotifiID();
                }
            }
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }


    /**
     * Replaces the pinned slot with the count-only view and leaves lastNotificationMode at CLEAR.
     */
    public static void sendClearNotification(Context context) {
        Notification notification = NotificationHelper.createClearNotification(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NLService.DEFAULT_NOTIFICATION_ID, notification);
    }

    /**
     * With kill set, the notification is hidden through an ActionReceiver broadcast and the
     * remaining arguments are ignored; otherwise a progress notification is built whose tap opens
     * MainActivity, then posted under notificationId.
     */
    public static void sendCompatWithProgress(Context context, String title, String text, int current, int max, int notificationId, boolean kill, boolean indeterminate, boolean ongoing) {
        if (kill) {
            hideNotification(notificationId);
        } else {

            final Intent historyIntent = new Intent(context, MainActivity.class);
            historyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification note = createCompatWithProgress(context, pIntent, title, text, current, max, indeterminate, ongoing);
            sendNotification(context, note, notificationId);
        }
    }

    /**
     * Builds the log view and posts it into the pinned slot, replacing the last-record or count
     * view.
     */
    public static void sendLogNotification(Context context) {
        createNotificationChannel(context);
        Intent historyIntent = new Intent(App.getContext().getApplicationContext(), MainActivity.class);
        historyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(App.getContext().getApplicationContext(), 0, historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager)
                App.getContext().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Realm realm = Realm.getDefaultInstance();
        // When the log is empty, createLogNotification hands back the count-only view, so the slot
        // then shows counts and mode becomes CLEAR.
        Notification note = NotificationHelper.createLogNotification(pIntent, context);
        if (!realm.isClosed()) {
            realm.close();
        }
        notificationManager.notify(NLService.DEFAULT_NOTIFICATION_ID, note);
    }

    /**
     * Builds a note whose tap opens MainActivity and posts it under the note's own notification
     * id.
     */
    public static void sendNote(Note note, Context context) {
        final Intent historyIntent = new Intent(context, MainActivity.class);
        historyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification noteNotification = createCompatNote(context, note, pIntent);
        sendNoteNotification(context, noteNotification, note);

    }

    /**
     * Each note is posted under its own getNotificationID, so several notes can show at once and
     * posting a note again replaces its earlier version.
     */
    public static void sendNoteNotification(Context context, Notification notification, Note note) {
        createNoteChannel(context);
        NotificationManager notificationManager =
                (NotificationManager) App.getContext().getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        Realm realm = Realm.getDefaultInstance();

        if (!realm.isClosed()) {
            realm.close();
        }
        notificationManager.notify(note.getNotificationID(), notification);
    }

    /**
     * Posts any notification under the given id after ensuring channel "9012346", which suits only
     * notifications built for that channel.
     */
    public static void sendNotification(Context context, Notification notification, int notificationId) {
        createNoteChannel(context);
        NotificationManager notificationManager =
                (NotificationManager) App.getContext().getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Returns true once something was started: the captured content intent found under the
     * record's sbnId, or else the source package's launch intent. A canceled captured intent also
     * falls back to the launch intent; false means neither was available.
     */
    public static Boolean tryOpenNotification(Notifi notifi, Context context) {
        PendingIntent pendingIntent = PendingIntentHolder.read(notifi.getSbnId());
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
                return true;
            } catch (PendingIntent.CanceledException e) {
                // The stack trace is printed only when the fallback launch intent is missing too,
                // just before returning false.
                Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(notifi.getPackageName());
                if (appIntent != null) {
                    context.startActivity(appIntent);
                    return true;
                }
                e.printStackTrace();
            }
        } else {
            Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(notifi.getPackageName());
            if (appIntent != null) {
                context.startActivity(appIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the stored template name of a record against InboxStyle; a null record, or Android
     * below 5, gives false.
     */
    public static boolean isInboxStyle(Notifi notifi) {
        if (notifi != null) {
            String template = notifi.getExtraTemplate();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return template.equals(Notification.InboxStyle.class.getName());
            }
        }
        return false;
    }

    /**
     * Same check as the record-based isInboxStyle, against MediaStyle.
     */
    public static boolean isMedia(Notifi notifi) {
        if (notifi != null) {
            String template = notifi.getExtraTemplate();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return template.equals(Notification.MediaStyle.class.getName());
            }
        }
        return false;
    }


}
