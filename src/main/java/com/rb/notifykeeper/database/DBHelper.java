/*
 * Stores posted status-bar notifications in Realm and serves every query the screens, widget and
 * log views run over them. Each app is an AppPackage row holding its Notifi rows, which link by id
 * to NMessage rows and through them to NPerson rows; Note rows and FilteredAppPackage filter rows
 * are kept alongside. Incoming notifications enter through updateHelper inside a write transaction
 * the caller already holds, and all three of its paths copy content through
 * fillNotifiFromStatusBar. Deletes run as async transactions that can keep a detached copy, and
 * the snackbar shown afterwards either writes that copy back through an AsyncTask or opens the
 * backup screen. Read methods build queries from the stored Settings sort order and page results
 * in steps of loadDelta rows.
 */
package com.rb.notifykeeper.database;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.rb.notifykeeper.App;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.activities.ABackup;
import com.rb.notifykeeper.helpers.Const;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.FilteredAppPackage;
import com.rb.notifykeeper.model.NMessage;
import com.rb.notifykeeper.model.NPerson;
import com.rb.notifykeeper.model.Note;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.model.WidgetSettings;
import com.rb.notifykeeper.services.DBService;

import de.mateware.snacky.Snacky;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.ParametersAreNonnullByDefault;

import xdroid.toaster.Toaster;

public class DBHelper {
    /**
     * Tag for the debug log lines written by the error handlers of the async transactions below.
     */
    private static String logTag = "DBHelper";

    /**
     * Rows per page for every paged query here: a page argument n becomes a limit of n * 50, so
     * page 1 gives 50 rows, page 3 gives the first 150, and -1 removes the limit.
     */
    public static int loadDelta = 50;
    /**
     * Quality values handed to Utils.bitmap2bytes for large icons, for small icons (also used for
     * app icons and person icons) and for big pictures, in that order.
     */
    private static int largeIconQuality = 100;
    public static int smallIconQuality = 100;
    private static int bigPictureQuality = 100;

    /**
     * Duration given to every delete snackbar built in this class, and with it the time the undo
     * or restore action stays on screen.
     */
    public static int snackUndoDuration = 8000;

    /**
     * Background writer for the undo action after deleting notifications: it writes the detached
     * copies back and raises their app's stored count.
     */
    private static class SaveNotifisTask extends AsyncTask<Void, Void, Void> {
        private List<Notifi> notifis;

        SaveNotifisTask(List<Notifi> notifis) {
            this.notifis = notifis;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Realm realm = Realm.getDefaultInstance();
            // An empty list means no copy was kept, so there is nothing to write;
            // showNotifisDeletedSnack sends that case to the backup screen instead.
            if (!notifis.isEmpty()) {
                // The count is taken from the first notification's package, so the list is
                // expected to hold rows of one app, which is what a single-id delete produces.
                AppPackage appPackage = notifis.get(0).getAppPackage();
                try {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Raises the count by the number restored, e.g. a stored count of 7
                            // and 3 restored rows gives 10, inside the same transaction that
                            // writes the rows back.
                            appPackage.setNotifCount(appPackage.getNotifCount() + notifis.size());
                            // copyToRealmOrUpdate matches rows by primary key, so restoring the
                            // same copy twice overwrites the rows instead of adding duplicates.
                            realm.copyToRealmOrUpdate(notifis);
                        }
                    });
                } finally {
                    if (!realm.isClosed()) realm.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Refreshes stored package names against the installed apps, applies the package filter for
     * one package, turns off the show-all filter and then broadcasts a "list" command.
     * onPreExecute collects the installed apps on the calling thread before doInBackground reads
     * them.
     */
    private static class CheckPackageNameTask extends AsyncTask<Void, Integer, String> {
        private List<ResolveInfo> resolveInfos;
        private List<ApplicationInfo> applicationInfos;

        /**
         * Stays empty; doInBackground passes it to Utils.getAppName to form its result string,
         * which onPostExecute does not read.
         */
        String appName = "";
        String packageName;
        boolean filterEnabled;

        /**
         * Held for the package manager query, the app name lookup and the closing broadcast; the
         * callers in this file pass App.getContext().
         */
        @SuppressLint("StaticFieldLeak")
        private Context context;

        /**
         * Looked up at the start of doInBackground and passed to
         * DBHelperSettings.setAppPackageFilter after the rename loop; it may be null when the
         * package has no filter row.
         */
        FilteredAppPackage filteredAppPackage;

        CheckPackageNameTask(Context context, String packageName, boolean filterEnabled) {
            this.packageName = packageName;
            this.filterEnabled = filterEnabled;
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            Realm realm = Realm.getDefaultInstance();
            try {
                // This lookup opens and closes its own default Realm, separate from the instance
                // opened just above for the rename loop.
                filteredAppPackage = getFilteredAppPackagesByPackageName(packageName);
                int i = 0;
                // applicationInfos was filled in onPreExecute; doInBackground cannot start before
                // that has run.
                for (ApplicationInfo info : applicationInfos) {
                    final String appPackageName = info.packageName;
                    // An exact match, so another app's row whose name begins with this one
                    // ("a.b.c" for installed "a.b") is not renamed.
                    final RealmResults<FilteredAppPackage> filteredAppPackages = realm.where(FilteredAppPackage.class).equalTo("packageName", appPackageName).findAll();
                    // Renames the matched row only when its stored name differs from the installed
                    // package's name.
                    if (filteredAppPackages != null && !filteredAppPackages.isEmpty() && filteredAppPackages.first() != null && !filteredAppPackages.first().getPackageName().equals(appPackageName)) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            @ParametersAreNonnullByDefault
                            public void execute(Realm realm) {
                                filteredAppPackages.first().setPackageName(appPackageName);
                            }
                        });
                    }
                    // Counts checked apps for publishProgress; onProgressUpdate does nothing with
                    // the value.
                    i++;
                    publishProgress(i);
                }
                // The filter is written after the rename loop, and show-all is switched off so the
                // filtered view applies next.
                DBHelperSettings.setAppPackageFilter(filteredAppPackage, filterEnabled);
                DBHelperSettings.setShowAllFilter(false);
            } finally {
                if (!realm.isClosed()) realm.close();
            }
            return Utils.getAppName(appName, context);
        }

        @Override
        protected void onPostExecute(String result) {
            // The broadcast carries the command "list" so whichever receiver listens for this
            // action can refresh once the filter has been written.
            Intent restart = new Intent("com.rb.notifykeeper.services.NOTIFICATION_LISTENER_SERVICE");
            restart.putExtra("command", "list");
            context.sendBroadcast(restart);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the thread that called execute; both lists are read from the package manager
            // here so doInBackground has them ready.
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = context.getPackageManager();
            resolveInfos = pm.queryIntentActivities(mainIntent, 0);
            applicationInfos = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Background writer for the undo action after deleting a single app package; a null package
     * writes nothing.
     */
    private static class SaveAppPackageTask extends AsyncTask<Void, Void, Void> {
        private AppPackage appPackage;

        SaveAppPackageTask(AppPackage appPackage) {
            this.appPackage = appPackage;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Realm realm = Realm.getDefaultInstance();
            if (appPackage != null) {
                try {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Matches by primary key, so the package row is recreated with the id,
                            // settings and links the detached copy holds.
                            realm.copyToRealmOrUpdate(appPackage);
                        }
                    });
                } finally {
                    if (!realm.isClosed()) realm.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Background writer for the undo action after deleting a single note; a null note writes
     * nothing.
     */
    private static class SaveNoteTask extends AsyncTask<Void, Void, Void> {
        private Note note;

        SaveNoteTask(Note note) {
            this.note = note;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Realm realm = Realm.getDefaultInstance();
            if (note != null) {
                try {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Matches by primary key, so the note comes back with its original id.
                            realm.copyToRealmOrUpdate(note);
                        }
                    });
                } finally {
                    if (!realm.isClosed()) realm.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Deletes the given notifications together with their messages and the people of those
     * messages; it must run inside a write transaction. Messages and people are linked only by id
     * fields, so each level is looked up while its parent still exists and the rows are removed
     * from the bottom up: people, then messages, then the notifications. The lookups open the
     * thread's default Realm, so this is meant for the thread that holds the write transaction.
     */
    private static void deleteNotifisWithMessages(RealmResults<Notifi> notifis) {
        for (Notifi notifi : notifis) {
            // The favorites flag is cleared on each row before the rows are deleted.
            notifi.setInFavorites(false);
            RealmResults<NMessage> messages = getMessagesByNotifiId(notifi.getNotifiID(), false);
            for (NMessage message : messages) {
                RealmResults<NPerson> people = getPersonByMessageId(message.getMessageID(), false);
                people.deleteAllFromRealm();
            }
            messages.deleteAllFromRealm();
        }
        // Removes every row of the passed results in one call, after all their messages are gone.
        notifis.deleteAllFromRealm();
    }

    /**
     * Shows the delete count after the label. With a kept copy the action is "undo" and writes the
     * package back; with no copy (several packages, or a large one) the action is "restore" and
     * opens the backup screen.
     */
    private static void showAppDeletedSnack(AppCompatActivity activity, final AppPackage appPackage, int value) {
        Snacky.Builder builder = null;
        if (appPackage != null) {
            builder = Snacky.builder()
                    .setActivity(activity)
                    .setText(activity.getString(R.string.delted) + ": " + value)
                    .setActionText(R.string.undo)
                    .setDuration(snackUndoDuration)
                    .setActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            restoreAppPackage(appPackage, activity);

                        }
                    });
        } else {
            builder = Snacky.builder()
                    .setActivity(activity)
                    .setText(activity.getString(R.string.delted) + ": " + value)
                    .setActionText(R.string.restore)
                    .setDuration(snackUndoDuration)
                    .setActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            restoreAppPackage(appPackage, activity);
                        }
                    });
        }
        // Both branches leave builder set, so build is never reached with a null builder.
        builder.build().show();
    }

    /**
     * Same pattern as the package snackbar, without a count: a kept note copy gives "undo", a null
     * copy gives "restore" and the backup screen.
     */
    private static void showNoteDeletedSnack(AppCompatActivity activity, final Note note) {
        Snacky.Builder builder;
        if (note != null) {
            builder = Snacky.builder()
                    .setActivity(activity)
                    .setText(activity.getString(R.string.delted))
                    .setActionText(R.string.undo)
                    .setDuration(snackUndoDuration)
                    .setActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            restoreNote(note, activity);

                        }
                    });
        } else {
            builder = Snacky.builder()
                    .setActivity(activity)
                    .setText(activity.getString(R.string.delted))
                    .setActionText(R.string.restore)
                    .setDuration(snackUndoDuration)
                    .setActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            restoreNote(note, activity);
                        }
                    });
        }
        builder.build().show();
    }

    /**
     * An empty list means no undo copy was kept, e.g. several ids were deleted or the totals
     * passed the limits, so the action becomes "restore"; the count shows in both cases.
     */
    private static void showNotifisDeletedSnack(AppCompatActivity activity, final List<Notifi> notifis, int value) {
        if (!notifis.isEmpty()) {
            Snacky.builder()
                    .setActivity(activity)
                    .setText(activity.getString(R.string.delted) + ": " + value)
                    .setActionText(R.string.undo)
                    .setDuration(snackUndoDuration)
                    .setActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            restoreNotifis(notifis, activity);
                        }
                    }).build().show();
        } else {
            Snacky.builder()
                    .setActivity(activity)
                    .setText(activity.getString(R.string.delted) + ": " + value)
                    .setActionText(R.string.restore)
                    .setDuration(snackUndoDuration)
                    .setActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            restoreNotifis(notifis, activity);
                        }
                    }).build().show();
        }
    }

    /**
     * Undo path for packages: a copy is written back in the background, otherwise the user is sent
     * to the backup screen.
     */
    private static void restoreAppPackage(AppPackage appPackage, AppCompatActivity activity) {
        if (appPackage != null)
            new SaveAppPackageTask(appPackage).execute();
        else {
            activity.startActivity(new Intent(activity, ABackup.class));
        }
    }

    /**
     * Undo path for notes, with the same split as for packages.
     */
    private static void restoreNote(Note note, AppCompatActivity activity) {
        if (note != null)
            new SaveNoteTask(note).execute();
        else {
            activity.startActivity(new Intent(activity, ABackup.class));
        }
    }

    /**
     * Undo path for notifications; the empty list stands for "no copy kept".
     */
    private static void restoreNotifis(List<Notifi> notifis, AppCompatActivity activity) {
        if (!notifis.isEmpty()) {
            new SaveNotifisTask(notifis).execute();
        } else {
            activity.startActivity(new Intent(activity, ABackup.class));
        }
    }

    /**
     * Copies a status-bar notification into notifi and refreshes ap's name. Must run inside a
     * write transaction, because it may create NMessage and NPerson objects. Each call overwrites
     * the previous values, so a re-posted notification replaces the stored content.
     */
    private static void fillNotifiFromStatusBar(StatusBarNotification sbn, AppPackage ap, Notifi notifi, Long lastUpdateTime, Context context, Boolean updateLastUpdateTime, Realm realm) {
        Bundle extras = sbn.getNotification().extras;
        Settings settings = DBHelperSettings.getSettings(realm);
        // The stored level is an index into Settings.dataStorageLevelsArray; the mapped value
        // gates the stored images below: above 1 keeps small and person icons, above 2 also keeps
        // the large icon.
        int dataStorageLevel = Settings.dataStorageLevelsArray[settings.getDataStorageLevel()];

        // Refreshes the stored display name when it no longer matches what Utils.getAppName
        // reports for the package.
        if (!Utils.getAppName(sbn.getPackageName(), context).equals(ap.getAppName())) {
            ap.setAppName(Utils.getAppName(sbn.getPackageName(), context));
        }

        // StatusBarNotification.getKey exists from API 20, so older devices store no key.
        if (Build.VERSION.SDK_INT >= 20) {
            notifi.setKey(sbn.getKey());
        }
        notifi.setTag(sbn.getTag());
        // sbnId is the value the dedupe and update lookups in this class match on.
        notifi.setSbnId(NotificationHelper.getSbnId(sbn));
        notifi.setIdNotify(sbn.getId());

        // Re-posts that should not count as a new update pass false, so the content is refreshed
        // without adding an update time.
        if (updateLastUpdateTime) notifi.addUpdateTime(lastUpdateTime);
        notifi.setPostTime(sbn.getPostTime());
        notifi.setWhen(sbn.getNotification().when);

        notifi.setOngoing(sbn.isOngoing());

        // Text fields pass through Utils.getNotNullString before they are stored.
        notifi.setTickerText(Utils.getNotNullString(sbn.getNotification().tickerText));
        notifi.setTitle(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_TITLE)));

        notifi.setText(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_TEXT)));
        notifi.setBigContentTitle(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_TITLE_BIG)));

        // Lines are joined with newlines and the trailing one trimmed, e.g. ["a", "b"] becomes
        // "a\nb\n" and then "a\nb". When the extra is absent the stored lines are left as they
        // were.
        if (extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) != null) {
            CharSequence[] strings = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            StringBuilder stringBuilder = new StringBuilder();
            for (CharSequence charSequence : strings) {
                stringBuilder.append(charSequence).append("\n");
            }
            notifi.setTextLines(stringBuilder.toString().trim());
        }

        notifi.setSummaryText(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)));

        notifi.setSubText(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));

        // Defaults to true when the extra is missing, matching the platform's default of showing
        // the time.
        notifi.setExtraShowWhen(extras.getBoolean(Notification.EXTRA_SHOW_WHEN, true));
        notifi.setExtraInfoText(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_INFO_TEXT)));
        notifi.setExtraShowChronometer(extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // String.valueOf on a missing extra stores the text "null"; a present value is stored as
        // its string form, e.g. progress 40 becomes "40".
        notifi.setExtraProgress(String.valueOf(extras.get(Notification.EXTRA_PROGRESS)));
        notifi.setExtraProgressIndeterminate(extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        notifi.setExtraProgressMax(String.valueOf(extras.get(Notification.EXTRA_PROGRESS_MAX)));
        notifi.setExtraPeople(extras.getStringArray(Notification.EXTRA_PEOPLE));

        // These extras are read only from API 21, and the blocks below gate their extras on API 26
        // and API 24 in the same way.
        if (Build.VERSION.SDK_INT >= 21) {

            notifi.setBigText(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));

            notifi.setExtraBackgroundImageUri(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_BACKGROUND_IMAGE_URI)));

            notifi.setExtraCompactActions(String.valueOf(extras.get(Notification.EXTRA_COMPACT_ACTIONS)));
            notifi.setExtraTemplate(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_TEMPLATE)));
        }

        if (Build.VERSION.SDK_INT >= 26) {
            notifi.setExtraAudioContentsUri(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_AUDIO_CONTENTS_URI)));
            notifi.setExtraChannelId(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_CHANNEL_ID)));
            notifi.setExtraColorized(extras.getBoolean(Notification.EXTRA_COLORIZED));
            notifi.setExtraHistoricMessages(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_HISTORIC_MESSAGES)));
            notifi.setExtraNotificationId(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_NOTIFICATION_ID)));
            notifi.setExtraNotificationTag(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_NOTIFICATION_TAG)));
        }

        if (Build.VERSION.SDK_INT >= 24) {
            notifi.setExtraChronometerCountDown(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_CHRONOMETER_COUNT_DOWN)));
            notifi.setExtraConversationTitle(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)));

            notifi.setExtraRemoteInputHistory(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_REMOTE_INPUT_HISTORY)));
            notifi.setExtraSelfDisplayName(Utils.getNotNullString(extras.getCharSequence(Notification.EXTRA_SELF_DISPLAY_NAME)));
        }

        // Small icons are Icon objects loaded from API 23, so earlier devices store none here.
        if (dataStorageLevel > 1 && Build.VERSION.SDK_INT >= 23) {
            if (sbn.getNotification().getSmallIcon().loadDrawable(context) != null) {
                Bitmap bitmap = Utils.drawableToBitmap(sbn.getNotification().getSmallIcon().loadDrawable(context));
                notifi.setSmallIcon(Utils.bitmap2bytes(bitmap, smallIconQuality));
            }
        }

        // From API 23 the large icon is an Icon that has to be drawn into a bitmap; earlier
        // devices expose the legacy largeIcon bitmap field directly.
        if (dataStorageLevel > 2) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (sbn.getNotification().getLargeIcon() != null) {
                    Bitmap bitmap = Utils.drawableToBitmap(sbn.getNotification().getLargeIcon().loadDrawable(context));
                    notifi.setLargeIcon(Utils.bitmap2bytes(bitmap, largeIconQuality));
                }
            } else {
                if (sbn.getNotification().largeIcon != null) {
                    Bitmap bitmap = sbn.getNotification().largeIcon;
                    notifi.setLargeIcon(Utils.bitmap2bytes(bitmap, largeIconQuality));
                }
            }
        }

        // Big pictures are stored only when the setting is on and the extra is present; the extra
        // is cast to Bitmap.
        if (settings.isDataStorageBigPictures())
            if (extras.get(Notification.EXTRA_PICTURE) != null)
                notifi.setBigPicture(Utils.bitmap2bytes(((Bitmap) extras.get(Notification.EXTRA_PICTURE)), bigPictureQuality));

        // Every fill marks the row unread, so an updated notification shows as new again.
        notifi.setRead(false);

        // Messaging extras are read from API 24 and only when saving messages is enabled.
        if (Build.VERSION.SDK_INT >= 24 && settings.isSaveMessages()) {
            Parcelable[] messages = (Parcelable[]) extras.get(Notification.EXTRA_MESSAGES);
            if (messages != null) {
                for (Parcelable parcelable : messages) {
                    Bundle messageBundle = (Bundle) parcelable;

                    // String.valueOf turns a missing sender or text into "null"; these strings and
                    // the time form the key that finds a message already stored from an earlier
                    // post.
                    String sender = String.valueOf(messageBundle.getCharSequence("sender"));
                    String text = String.valueOf(messageBundle.getCharSequence("text"));
                    Long timestanp = messageBundle.getLong("time");

                    // Reusing a match keeps one row per sender, text and time, so a conversation
                    // re-posted with the same history does not duplicate its messages.
                    NMessage nMessage = getMessageBySender(sender, text, timestanp);

                    // Bundles without a sender are not stored at all.
                    if (messageBundle.getCharSequence("sender") != null) {
                        if (nMessage == null)
                            nMessage = realm.createObject(NMessage.class, UUID.randomUUID().getMostSignificantBits());

                        nMessage.setNotificationId(notifi.getNotifiID());
                        nMessage.setSender(sender);
                        nMessage.setText(String.valueOf(messageBundle.getCharSequence("text")));
                        // Time is written as the decimal string of the long, the same form
                        // getMessageBySender searches for.
                        nMessage.setTime(String.valueOf(messageBundle.getLong("time")));
                        if (messageBundle.get("uri") != null) nMessage.setUri(((Uri) messageBundle.get("uri")).toString());
                        nMessage.setType(messageBundle.getString("type"));
                        nMessage.setRemoteInputHistory(messageBundle.getBoolean("remote_input_history"));

                        // The sender Person object is present in message bundles only from API 28.
                        if (Build.VERSION.SDK_INT >= 28) {
                            Person person = (Person) messageBundle.get("sender_person");
                            if (person != null) {
                                // Each message has at most one stored person, found by message id
                                // and reused when the message is updated.
                                NPerson nPerson = getPersonByMessageId(nMessage.getMessageID());
                                if (nPerson == null)
                                    nPerson = realm.createObject(NPerson.class, UUID.randomUUID().getMostSignificantBits());

                                nPerson.setMessageId(nMessage.getMessageID());
                                nPerson.setName(String.valueOf(person.getName()));
                                nPerson.setKey(String.valueOf(person.getKey()));
                                nPerson.setBot(person.isBot());
                                nPerson.setImportant(person.isImportant());
                                // Person icons follow the same storage level rule as small icons.
                                if (dataStorageLevel > 1) {
                                    if (person.getIcon() != null && person.getIcon().loadDrawable(context) != null) {
                                        nPerson.setIcon(Utils.bitmap2bytes(Utils.drawableToBitmap(person.getIcon().loadDrawable(context)), smallIconQuality));
                                    }
                                }
                            }
                        }
                        // Incoming messages are marked as not replies; addReply writes the
                        // replies.
                        nMessage.setReply(false);
                    }
                }
            }
        }
    }

    /**
     * Adds one new notification to an app that already has a package row; it must run inside a
     * write transaction.
     */
    private static void addNotifiToExistingApp(Realm realm, Long installTime, StatusBarNotification sbn, Context context, boolean updateInstallTime) {
        // Notifications posted by this app itself are never logged.
        if (sbn.getPackageName().equals(context.getApplicationContext().getPackageName()))
            return;

        // A row with the same sbnId already exists, so updates go through updateNotifyBySbnId
        // instead.
        if (!realm.where(Notifi.class).equalTo("sbnId", NotificationHelper.getSbnId(sbn)).findAll().isEmpty())
            return;

        Settings settings = DBHelperSettings.getSettings(realm);
        // The row is created before the package lookup and is filled only when a package row is
        // found.
        final Notifi notifi = realm.createObject(Notifi.class, UUID.randomUUID().getMostSignificantBits());
        notifi.setInFavorites(false);
        notifi.setRead(false);

        final RealmResults<AppPackage> resultAppPackages = realm.where(AppPackage.class).equalTo("packageName", sbn.getPackageName()).findAll();

        AppPackage ap = (resultAppPackages == null || resultAppPackages.isEmpty() ? null : resultAppPackages.first());
        if (ap != null) {

            // Fills the content first, so the small icon set below can replace the one the fill
            // stored.
            fillNotifiFromStatusBar(sbn, ap, notifi, installTime, context, updateInstallTime, realm);

            notifi.setPackageID(ap.getPackageID());
            notifi.setAppPackage(ap);

            notifi.setPackageName(ap.getPackageName());

            if (Build.VERSION.SDK_INT >= 23) {
                if (sbn.getNotification().getSmallIcon().loadDrawable(context) != null) {
                    Bitmap queryIconBitmap = Utils.drawableToBitmap(sbn.getNotification().getSmallIcon().loadDrawable(context));
                    // At storage level 1 or below no small icon is kept, and any icon set by the
                    // fill is cleared.
                    if (Settings.dataStorageLevelsArray[settings.getDataStorageLevel()] > 1) {
                        byte[] iconBytes = Utils.bitmap2bytes(queryIconBitmap, smallIconQuality);
                        // Keep the notification's own small icon only when it differs from the app icon
                        if (!Arrays.equals(iconBytes, resultAppPackages.first().getAppIcon()))
                            notifi.setSmallIcon(Utils.bitmap2bytes(queryIconBitmap, smallIconQuality));
                        else notifi.setSmallIcon(null);
                    } else notifi.setSmallIcon(null);
                }
            }

            // The package mirrors its newest notification's times so package lists can sort on
            // them.
            ap.setWhen(notifi.getWhen());

            // The update time moves only when the caller asks for it, matching the flag passed to
            // the fill.
            if (updateInstallTime) ap.setUpdateTime(installTime);
            ap.setPostTime(notifi.getPostTime());

            ap.getNotifis().add(notifi);
            // The count is recomputed from the list size, e.g. 4 linked rows give 4, instead of
            // being incremented.
            ap.setNotifCount(ap.getNotifis().size());
        }
    }

    /**
     * Creates a note in an async transaction and reports its id through the callback once the
     * write commits.
     */
    public static void addNote(String title, String text, boolean ongoing, boolean undead, OnDBChangeListenerLong callback) {
        Random r = new Random();
        // The id is chosen before the transaction so the success callback can report it.
        final long uuid = UUID.randomUUID().getMostSignificantBits();
        // The millisecond time is cast to int first and multiplied by a random int in int
        // arithmetic, so the product wraps and can be any int, negative included; the result
        // serves as both notification id and, as text, the tag.
        int notificationID = ((int) System.currentTimeMillis() * r.nextInt()) + 1;

        // Realm delivers the success and error callbacks of executeTransactionAsync on the calling
        // thread's Looper, so this is meant to be called from such a thread, e.g. the main thread.
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransactionAsync(realm1 -> {
                Note note = realm1.createObject(Note.class, uuid);
                note.setTitle(title);
                note.setText(text);
                note.setTickerText("");
                note.setPostTime(System.currentTimeMillis());
                note.setWhen(System.currentTimeMillis());
                note.setPackageName(App.getContext().getPackageName());
                note.setBigContentTitle(title);
                note.setBigText(text);
                note.setSubText("");
                // Progress max is stored as the text "0", the same string form the notification
                // fill uses for this field.
                note.setExtraProgressMax("0");

                note.setOngoing(ongoing);
                note.setUndead(undead);

                note.setExtraShowWhen(true);
                note.setNotificationID(notificationID);
                note.setTag(String.valueOf(notificationID));
            }, () -> callback.onChanged(uuid), error -> {
                String errorMessage;
                errorMessage = error.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "addNote: " + errorMessage);
                    Toaster.toast("addNote: " + errorMessage);
                }
            });
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Sets a note's ongoing flag in an async transaction; there is no caller callback on success.
     */
    public static void setNoteOngoing(final long noteId, boolean status) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransactionAsync(realm1 -> {
                // getNoteById runs on the transaction's thread, so the note it returns comes from
                // that thread's default Realm, the one holding the write. An unknown id makes the
                // setter throw, which aborts the transaction and reaches the error handler.
                Note note = getNoteById(noteId);
                note.setOngoing(status);
            }, () -> {
                // Transaction was a success.
            }, error -> {
                String errorMessage;
                errorMessage = error.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setNoteOngoing: " + errorMessage);
                    Toaster.toast("setNoteOngoing: " + errorMessage);
                }
            });
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Sets a note's undead flag the same way setNoteOngoing sets the ongoing flag; getUndeadNotes
     * reads this flag.
     */
    public static void setNoteUndead(final long noteId, boolean status) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransactionAsync(realm1 -> {
                Note note = getNoteById(noteId);
                note.setUndead(status);
            }, () -> {
                // Transaction was a success.
            }, error -> {
                String errorMessage;
                errorMessage = error.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setNoteOngoing: " + errorMessage);
                    Toaster.toast("setNoteOngoing: " + errorMessage);
                }
            });
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Overwrites a note's content in an async transaction and reports its id once the write
     * commits.
     */
    public static void editNote(long noteId, String title, String text, boolean ongoing, boolean undead, OnDBChangeListenerLong callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransactionAsync(realm1 -> {
                Note editNote = getNoteById(noteId);
                editNote.setTitle(title);
                editNote.setText(text);
                editNote.setTickerText("");
                // Post and display times move to now, so an edited note sorts as the newest when
                // notes are sorted by time.
                editNote.setPostTime(System.currentTimeMillis());
                editNote.setWhen(System.currentTimeMillis());
                editNote.setPackageName(App.getContext().getPackageName());
                editNote.setBigContentTitle(title);
                editNote.setBigText(text);
                editNote.setSubText("");
                editNote.setExtraProgressMax("0");

                editNote.setOngoing(ongoing);
                editNote.setUndead(undead);

                // The notification id and tag set by addNote are left unchanged.
                editNote.setExtraShowWhen(true);
            }, () -> callback.onChanged(noteId), error -> {
                String errorMessage;
                errorMessage = error.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "editNote: " + errorMessage);
                    Toaster.toast("editNote: " + errorMessage);
                }
            });
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Returns the first message with this id, or null; the Realm is closed before returning.
     */
    public static NMessage getNMessageById(Long messageID) {
        NMessage result = null;
        Realm realm = Realm.getDefaultInstance();
        try {
            result = realm.where(NMessage.class).equalTo("messageID", messageID).findFirst();
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
        return result;
    }

    /**
     * True only when a package row with this id has favorites mode on; an unknown id gives false.
     */
    public static boolean isAppPackageByIdInFavoritesMode(Long packageID) {
        Realm realm = Realm.getDefaultInstance();
        AbstractList<AppPackage> result = realm.where(AppPackage.class).equalTo("packageID", packageID).and().equalTo("inFavoritesMode", true).findAll();
        if (!realm.isClosed()) {
            realm.close();
        }
        return !result.isEmpty();
    }

    /**
     * Returns the notification with this id or null. The transaction code in this class calls it
     * on the transaction's own thread so the returned row can be changed there.
     */
    public static Notifi getNotifiById(Long notifiID) {
        Notifi result = null;
        Realm realm = Realm.getDefaultInstance();
        try {
            result = realm.where(Notifi.class).equalTo("notifiID", notifiID).findFirst();
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
        return result;
    }

    public static Note getNoteById(Long noteID) {
        Note result = null;
        Realm realm = Realm.getDefaultInstance();
        try {
            result = realm.where(Note.class).equalTo("noteID", noteID).findFirst();
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
        return result;
    }

    /**
     * Same lookup as getNotifiById, returned as results instead of a single row.
     */
    public static RealmResults<Notifi> getNotifiByIdList(Long notifiID) {
        RealmResults<Notifi> result = null;
        Realm realm = Realm.getDefaultInstance();
        try {
            result = realm.where(Notifi.class).equalTo("notifiID", notifiID).findAll();
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
        return result;
    }

    /**
     * Single-row form of the person lookup; fillNotifiFromStatusBar uses it to reuse a message's
     * person row.
     */
    public static NPerson getPersonByMessageId(Long messageId) {
        NPerson result = null;
        Realm realm = Realm.getDefaultInstance();
        try {
            result = realm.where(NPerson.class).equalTo("messageId", messageId).findFirst();
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
        return result;
    }

    /**
     * Creates a package row and its first notification for an app with no package row yet; it must
     * run inside a write transaction.
     */
    private static void addNotifiWithNewApp(Realm realm, Long installTime, StatusBarNotification sbn, Context context) {
        if (sbn.getPackageName().equals(context.getApplicationContext().getPackageName()))
            return;

        // The same sbnId dedupe as for existing apps guards against storing a notification twice.
        if (!realm.where(Notifi.class).equalTo("sbnId", NotificationHelper.getSbnId(sbn)).findAll().isEmpty())
            return;

        final Notifi notifi = realm.createObject(Notifi.class, UUID.randomUUID().getMostSignificantBits());
        final AppPackage appPackage = realm.createObject(AppPackage.class, UUID.randomUUID().getMostSignificantBits());
        notifi.setPackageID(appPackage.getPackageID());
        notifi.setAppPackage(appPackage);
        notifi.setPackageName(sbn.getPackageName());

        notifi.setInFavorites(false);
        notifi.setRead(false);

        // The app icon is always stored, using the small icon quality, whatever the storage level.
        appPackage.setAppIcon(Utils.bitmap2bytes(Utils.drawableToBitmap(Utils.getAppIcon(sbn.getPackageName(), context)), smallIconQuality));
        appPackage.setAppName(Utils.getAppName(sbn.getPackageName(), context));
        appPackage.setPackageName(sbn.getPackageName());
        appPackage.setWhen(sbn.getNotification().when);
        appPackage.setUpdateTime(installTime);
        appPackage.setPostTime(sbn.getPostTime());
        appPackage.getNotifis().add(notifi);
        // The count starts at 1 for the one linked notification.
        appPackage.setNotifCount(1);
        appPackage.setInFavoritesMode(false);
        // New packages start in the default view, not in favorites mode and not locked against
        // deletion.
        appPackage.setViewMode(AppPackage.DEFAULT_VIEW);
        appPackage.setDeleteLock(false);
        // The fill runs last with updateLastUpdateTime set to true, so the first post always
        // records its time.
        fillNotifiFromStatusBar(sbn, appPackage, notifi, installTime, context, true, realm);
    }

    /**
     * True only when the app has a filter row with widget display on; apps without a filter row
     * are left out of the widget.
     */
    public static boolean isShowInWidget(Notifi notifi) {
        final FilteredAppPackage filteredAppPackage = getFilteredAppPackagesByPackageName(notifi.getPackageName());
        if (filteredAppPackage != null)
            return filteredAppPackage.isFilteredShowInWidget();
        else return false;
    }

    /**
     * True only when the app has a filter row with notification display on; apps without a filter
     * row are left out of the log.
     */
    public static boolean isShowInNotification(Notifi notifi) {
        final FilteredAppPackage filteredAppPackage = getFilteredAppPackagesByPackageName(notifi.getPackageName());
        if (filteredAppPackage != null)
            return filteredAppPackage.isFilteredShowInNotif();
        else return false;
    }

    /**
     * Stores a reply typed by the user as a message of the given notification and calls back after
     * the commit.
     */
    public static void addReply(Long notifyId, String text, OnDBChangeListener callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransactionAsync(realm1 -> {
                Notifi notifi = getNotifiById(notifyId);
                // A reply has no sender and no person row; setReply(true) is what sets it apart
                // from incoming messages.
                NMessage message = realm1.createObject(NMessage.class, UUID.randomUUID().getMostSignificantBits());
                message.setNotificationId(notifi.getNotifiID());
                message.setText(String.valueOf(text));
                // The time is the current millis as text, the same form incoming messages use, so
                // replies sort among them.
                message.setTime(String.valueOf(System.currentTimeMillis()));
                message.setReply(true);
            }, callback::onChanged, error -> {
                String errorMessage;
                errorMessage = error.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "addReply: " + errorMessage);
                    Toaster.toast("addReply: " + errorMessage);
                }
            });
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Template for the async-transaction pattern used here: an empty transaction whose commit
     * triggers the callback, and an error handler that logs and toasts.
     */
    public static void exampleAsyncMethod(OnDBChangeListener callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransactionAsync(realm1 -> {
                // Realm thread
            }, () -> {
                callback.onChanged();
            }, error -> {
                String errorMessage;
                errorMessage = error.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, ": " + errorMessage);
                    Toaster.toast(": " + errorMessage);
                }
            });
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Deletes notes by id in an async transaction, then runs the callback and shows the delete
     * snackbar.
     */
    public static void removeNoteListFromDB(List<Long> removeList, AppCompatActivity activity, OnDBChangeListener callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // One-element arrays let the lambdas share values: the background transaction writes
            // the copy and the success callback reads it after the commit.
            final Note[] undoCopy = {null};
            realm.executeTransactionAsync(realm1 -> {
                for (Long removeID : removeList) {
                    Note note = realm1.where(Note.class).equalTo("noteID", removeID).findFirst();
                    if (note != null) {
                        // A copy is kept only for a single-id delete, so a multi-note delete
                        // offers "restore" instead of "undo".
                        if (removeList.size() == 1) {
                            // The copy is taken before the row is deleted, since a deleted row can
                            // no longer be read.
                            undoCopy[0] = realm1.copyFromRealm(note);
                        }
                        note.deleteFromRealm();
                    }
                }
            }, () -> {
                callback.onChanged();
                showNoteDeletedSnack(activity, undoCopy[0]);
            }, error -> {
                String errorMessage;
                errorMessage = error.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "removeNoteListFromDB: " + errorMessage);
                    Toaster.toast("removeNoteListFromDB: " + errorMessage);
                }
            });
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Mode 0 deletes the listed notifications by id, each lowering its own app's count, so the
     * ids may belong to several packages. Any other mode collects their titles, or texts when text
     * is set, and deletes every notification in that package with the same value. There the
     * package is taken from the first id's notification, so all ids are expected to belong to it.
     */
    public static void removeNotificationListFromDBAsync(List<Long> removeList, int mode, boolean text, boolean showOngoing, boolean showInFavorites, AppCompatActivity activity, OnDBChangeListener callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // Filled on the transaction thread and read in the success callback; an empty list
            // there makes the snackbar offer "restore".
            final List[] undoCopy = {Collections.emptyList()};
            final int[] deletedCount = {0};
            realm.executeTransactionAsync(realm1 -> {
                RealmResults<Notifi> deleteResult;
                if (mode == 0) {
                    // Only the first id is checked for a row with a package; when that check fails
                    // nothing at all is deleted.
                    final Notifi notifi = realm1.where(Notifi.class).equalTo("notifiID", removeList.get(0)).findFirst();
                    if (notifi != null) {
                        final AppPackage appPackage = notifi.getAppPackage();
                        if (appPackage != null) {
                            for (Long removeID : removeList) {
                                deleteResult = realm1.where(Notifi.class).equalTo("notifiID", removeID).findAll();
                                if (deleteResult != null) {
                                    // Each listed notification lowers the count of its own app.
                                    for (Notifi own : deleteResult)
                                        if (own.getAppPackage() != null) own.getAppPackage().setNotifCount(own.getAppPackage().getNotifCount() - 1);
                                    // Pictures are counted because big pictures make the detached
                                    // undo copy large.
                                    int pictureCount = deleteResult.where().isNotNull("bigPicture").findAll().size();

                                    // The total adds up across all ids and is the number shown in
                                    // the snackbar.
                                    deletedCount[0] += deleteResult.size();
                                    // Keep a copy for undo only for small single deletions
                                    if (removeList.size() == 1 && deletedCount[0] < 5000 && pictureCount < 5)
                                        undoCopy[0] = realm1.copyFromRealm(deleteResult);

                                    // The copy is taken before deleteNotifisWithMessages removes
                                    // the rows.
                                    deleteNotifisWithMessages(deleteResult);
                                }
                            }
                        }
                    }
                } else {
                    // A set, so two selected rows with the same title, or text, trigger only one
                    // group delete.
                    final Set<String> title = new HashSet<>();
                    final Notifi notifi = realm1.where(Notifi.class).equalTo("notifiID", removeList.get(0)).findFirst();
                    if (notifi != null) {
                        final AppPackage appPackage = notifi.getAppPackage();
                        if (appPackage != null) {
                            for (Long removeID : removeList) {
                                final Notifi notifi2 = realm1.where(Notifi.class).equalTo("notifiID", removeID).findFirst();
                                if (notifi2 != null) {
                                    if (text) title.add(notifi2.getClearText());
                                    else {
                                        title.add(notifi2.getClearTitle());
                                    }
                                }
                            }
                            for (String s : title) {
                                // A limit of -1 removes the row cap, and the showOngoing and
                                // showInFavorites arguments narrow the group the same way the list
                                // on screen is narrowed.
                                deleteResult = getNotifiesInTitle(s, appPackage.getPackageID(), text, showOngoing, showInFavorites, -1);
                                if (deleteResult != null) {
                                    int pictureCount = deleteResult.where().isNotNull("bigPicture").findAll().size();
                                    deletedCount[0] += deleteResult.size();
                                    // The group's package count drops by the number of rows
                                    // matched, e.g. 12 rows in a group take 30 down to 18.
                                    appPackage.setNotifCount(appPackage.getNotifCount() - deleteResult.size());
                                    if (removeList.size() == 1 && deletedCount[0] < 5000 && pictureCount < 5)
                                        undoCopy[0] = realm1.copyFromRealm(deleteResult);
                                    deleteNotifisWithMessages(deleteResult);
                                }
                            }
                        }
                    }
                }
            }, () -> {
                // The callback runs before the snackbar, so the list is refreshed before the user
                // sees the undo action.
                callback.onChanged();
                showNotifisDeletedSnack(activity, undoCopy[0], deletedCount[0]);
            }, error -> {
                String errorMessage;
                errorMessage = error.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "removeNotificationListFromDBAsync: " + errorMessage);
                    Toaster.toast("removeNotificationListFromDBAsync: " + errorMessage);
                }
            });
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Deletes app packages with all their notifications in an async transaction. With check set it
     * also creates or updates the filter row of each removed app, then calls back and shows the
     * snackbar.
     */
    public static void removeAppPackageListFromDB(List<Long> removeList, boolean check, AppCompatActivity activity, OnDBChangeListener callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            final AppPackage[] undoCopy = {null};
            // Counts deleted packages; the total appears in the snackbar and caps the undo copy
            // below.
            final AtomicInteger deletedCount = new AtomicInteger();
            // Packages whose filter row this transaction adds; their task starts once it commits.
            final List<String> added = new ArrayList<>();
            realm.executeTransactionAsync(realm1 -> {
                for (Long removeID : removeList) {
                    AppPackage appPackage = realm1.where(AppPackage.class).equalTo("packageID", removeID).findFirst();

                    if (appPackage != null) {
                        int pictureCount = realm1.where(Notifi.class).equalTo("packageID", appPackage.getPackageID()).and().isNotNull("bigPicture").findAll().size();

                        // A copy is kept only for a single-package delete with fewer than 500 big
                        // pictures.
                        deletedCount.addAndGet(1);
                        if (removeList.size() == 1 && deletedCount.get() < 5000 && pictureCount < 500)
                            undoCopy[0] = realm1.copyFromRealm(appPackage);

                        RealmResults<Notifi> removeNotifisList = realm1.where(Notifi.class).equalTo("packageID", appPackage.getPackageID()).findAll();

                        if (check) {
                            // An app with no filter row gets one inside this transaction, and the
                            // filter task starts only after the commit so the task can see that
                            // row.
                            final FilteredAppPackage filteredAppPackage = getFilteredAppPackagesByPackageName(appPackage.getPackageName());
                            if (filteredAppPackage == null) {
                                addToInstalledPackagesList(appPackage.getPackageName(), App.getContext(), realm1);
                                added.add(appPackage.getPackageName());
                            } else {
                                // An app that already has a filter row has its task started right
                                // away, from the transaction thread.
                                checkPackageNameAndDisableSilent(App.getContext(), appPackage.getPackageName(), !check);
                            }
                        }
                        // The notifications and their messages are removed before the package row
                        // itself.
                        deleteNotifisWithMessages(removeNotifisList);
                        appPackage.deleteFromRealm();
                    }
                }
            }, () -> {
                // The tasks for newly added filter rows start here, after the commit, and before
                // the snackbar.
                callback.onChanged();
                for (String name : added) checkPackageNameAndDisableSilent(App.getContext(), name, !check);
                showAppDeletedSnack(activity, undoCopy[0], deletedCount.get());
            }, error -> {
                String errorMessage;
                errorMessage = error.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "removeAppPackageListFromDB: " + errorMessage);
                    Toaster.toast("removeAppPackageListFromDB: " + errorMessage);
                }
            });
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Flips the delete lock of each listed package; a mixed selection flips each one, e.g. locked
     * plus unlocked becomes unlocked plus locked.
     */
    public static void setDeleteLockList(List<Long> updateList, OnDBChangeListener callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransactionAsync(realm1 -> {
                for (Long updateID : updateList) {
                    AppPackage appPackage = realm1.where(AppPackage.class).equalTo("packageID", updateID).findFirst();
                    if (appPackage != null) {
                        appPackage.setDeleteLock(!appPackage.isDeleteLock());
                    }
                }
            }, callback::onChanged, error -> {
                String errorMessage;
                errorMessage = error.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setDeleteLockList: " + errorMessage);
                    Toaster.toast("setDeleteLockList: " + errorMessage);
                }
            });
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Flips the favorites flag and marks rows read, either per listed id (mode 0) or for every row
     * in the first id's package that shares a listed row's title, or text when text is set.
     */
    public static void addNotificationListToFavoritesAsync(List<Long> addList, int mode, boolean text, boolean showOngoing, boolean showInFavorites, OnDBChangeListener callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransactionAsync(realm1 -> {
                if (mode == 0) {
                    for (Long updateID : addList) {
                        Notifi notifi = realm1.where(Notifi.class).equalTo("notifiID", updateID).findFirst();
                        if (notifi != null) {
                            // Marking read happens with every flip, in both directions.
                            notifi.setRead(true);
                            notifi.setInFavorites(!notifi.isInFavorites());
                        }
                    }
                } else {
                    // A set, so several selected rows with the same value flip their group only
                    // once; flipping it twice would undo the change.
                    final Set<String> title = new HashSet<>();
                    final Notifi notifi = realm1.where(Notifi.class).equalTo("notifiID", addList.get(0)).findFirst();
                    if (notifi != null) {
                        for (Long updateID : addList) {
                            final Notifi notifi2 = realm1.where(Notifi.class).equalTo("notifiID", updateID).findFirst();
                            if (notifi2 != null) {
                                if (text) title.add(notifi2.getClearText());
                                else {
                                    title.add(notifi2.getClearTitle());
                                }
                            }
                        }

                        for (String s : title) {
                            // The group comes from the first id's package, so the ids are expected
                            // to belong to one app.
                            RealmResults<Notifi> updateList = getNotifiesInTitle(s, notifi.getPackageID(), text, showOngoing, showInFavorites, -1);
                            for (Notifi notifi1 : updateList) {
                                notifi1.setRead(true);
                                notifi1.setInFavorites(!notifi1.isInFavorites());
                            }
                        }
                    }
                }
            }, callback::onChanged, error -> {
                String errorMessage;
                errorMessage = error.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "addNotificationListToFavoritesAsync: " + errorMessage);
                    Toaster.toast("addNotificationListToFavoritesAsync: " + errorMessage);
                }
            });
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }

        }
    }

    /**
     * Sets favorites mode on the package with this id. An unknown id ends the transaction early,
     * which still commits and still fires the callback.
     */
    public static void setAppPackageByIdInFavoritesMode(Long packageID, boolean mode, OnDBChangeListener callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransactionAsync(realm1 -> {
                RealmResults<AppPackage> realmResult = realm1.where(AppPackage.class).equalTo("packageID", packageID).findAll();
                if (realmResult == null || realmResult.isEmpty())
                    return;
                realmResult.first().setInFavoritesMode(mode);
            }, callback::onChanged, error -> {
                String errorMessage;
                errorMessage = error.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setAppPackageByIdInFavoritesMode: " + errorMessage);
                    Toaster.toast("setAppPackageByIdInFavoritesMode: " + errorMessage);
                }
            });
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Sets the view mode on the package with this id; an unknown id is a no-op that still triggers
     * the callback.
     */
    public static void setAppPackageByIdViewMode(Long packageID, int mode, OnDBChangeListener callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransactionAsync(realm1 -> {
                RealmResults<AppPackage> realmResult = realm1.where(AppPackage.class).equalTo("packageID", packageID).findAll();
                if (realmResult == null || realmResult.isEmpty()) return;
                realmResult.first().setViewMode(mode);
            }, callback::onChanged, error -> {
                String errorMessage;
                errorMessage = error.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setAppPackageByIdViewMode: " + errorMessage);
                    Toaster.toast("setAppPackageByIdViewMode: " + errorMessage);
                }
            });
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * All packages with delete-locked ones first, then ordered by the field and direction from
     * Settings. The Realm is left open, so the results stay live.
     */
    public static RealmResults<AppPackage> getAllAppPackages() {
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);

        final Sort[] sortMask = {Sort.DESCENDING};
        if (settings.isPackagesSortAsc()) sortMask[0] = Sort.ASCENDING;
        return realm.where(AppPackage.class).sort(new String[]{"deleteLock", settings.getPackagesSortBy()}, new Sort[]{Sort.DESCENDING, sortMask[0]}).findAll();
    }

    /**
     * Same order as getAllAppPackages, limited to packages whose notifis list is not empty.
     */
    public static RealmResults<AppPackage> getAllAppPackagesWithNotifis() {
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);

        final Sort[] sortMask = {Sort.DESCENDING};
        if (settings.isPackagesSortAsc()) sortMask[0] = Sort.ASCENDING;
        return realm.where(AppPackage.class).sort(new String[]{"deleteLock", settings.getPackagesSortBy()}, new Sort[]{Sort.DESCENDING, sortMask[0]}).isNotEmpty("notifis").findAll();
    }

    /**
     * Searches packages by name or package name, with case-sensitive matching here, pages the
     * result and sorts locked packages first.
     */
    public static RealmResults<AppPackage> getAllAppPackagesAsync(String searchText, int page, boolean async) {
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);

        final Sort[] sortMask = {Sort.DESCENDING};
        if (settings.isPackagesSortAsc()) sortMask[0] = Sort.ASCENDING;

        RealmQuery<AppPackage> query = realm.where(AppPackage.class);

        if (!searchText.isEmpty()) {
            query.beginGroup()
                    .contains("appName", searchText)
                    .or()
                    .contains("packageName", searchText)
                    .endGroup();
        }

        if (page != -1) {
            // Page n caps the result at n * loadDelta rows counted from the start, e.g. page 2
            // gives the first 100.
            query.limit(page * loadDelta);
        }

        query.sort(new String[]{"deleteLock", settings.getPackagesSortBy()}, new Sort[]{Sort.DESCENDING, sortMask[0]});

        if (async) return query.findAllAsync();
        return query.findAll();
    }

    /**
     * Unfiltered, unpaged form of the package list, loaded asynchronously.
     */
    public static RealmResults<AppPackage> getAllAppPackagesAsync() {
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);

        final Sort[] sortMask = {Sort.DESCENDING};
        if (settings.isPackagesSortAsc()) sortMask[0] = Sort.ASCENDING;
        return realm.where(AppPackage.class).sort(new String[]{"deleteLock", settings.getPackagesSortBy()}, new Sort[]{Sort.DESCENDING, sortMask[0]}).findAllAsync();
    }

    /**
     * Filter rows for apps that are not deleted and have a launcher activity, matched on name
     * case-insensitively. The mode picks the first sort key (1 filtered, 2 CSB, 3 notification, 4
     * widget, otherwise name), and ascending sets its direction; the name key is always ascending.
     */
    public static RealmResults<FilteredAppPackage> getAllFilteredAppPackagesByText(int mode, boolean ascending, String text) {
        Realm realm = Realm.getDefaultInstance();

        final Sort[] sortMask = {Sort.ASCENDING};
        String sort = FilteredAppPackage.APP_NAME;
        String filter = FilteredAppPackage.APP_NAME;

        if (!ascending) sortMask[0] = Sort.DESCENDING;

        switch (mode) {
            case 1:
                filter = FilteredAppPackage.FILTERED;
                sort = FilteredAppPackage.APP_NAME;
                break;
            case 2:
                filter = FilteredAppPackage.FILTERED_CSB;
                sort = FilteredAppPackage.APP_NAME;
                break;
            case 3:
                filter = FilteredAppPackage.FILTERED_SHOW_IN_NOTIF;
                sort = FilteredAppPackage.APP_NAME;
                break;
            case 4:
                filter = FilteredAppPackage.FILTERED_SHOW_IN_WIDGET;
                sort = FilteredAppPackage.APP_NAME;
                break;
        }

        RealmResults<FilteredAppPackage> result = realm.where(FilteredAppPackage.class)
                .contains(FilteredAppPackage.APP_NAME, text.toString(), Case.INSENSITIVE)
                .and()
                .equalTo(FilteredAppPackage.DELTED, "0")
                .and()
                .equalTo(FilteredAppPackage.HAS_ACTIVITY, "1")
                .sort(new String[]{filter, sort}, new Sort[]{sortMask[0], Sort.ASCENDING})
                .findAll();

        if (!realm.isClosed())
            realm.close();

        return result;
    }

    /**
     * Same as the text search without the name filter. Mode 4 has no case here, so it sorts by
     * name like mode 0.
     */
    public static RealmResults<FilteredAppPackage> getAllFilteredAppPackages(int mode, boolean ascending) {
        Realm realm = Realm.getDefaultInstance();

        final Sort[] sortMask = {Sort.ASCENDING};
        String sort = FilteredAppPackage.APP_NAME;
        String filter = FilteredAppPackage.APP_NAME;

        if (!ascending) sortMask[0] = Sort.DESCENDING;

        switch (mode) {
            case 1:
                filter = FilteredAppPackage.FILTERED;
                sort = FilteredAppPackage.APP_NAME;
                break;
            case 2:
                filter = FilteredAppPackage.FILTERED_CSB;
                sort = FilteredAppPackage.APP_NAME;
                break;
            case 3:
                filter = FilteredAppPackage.FILTERED_SHOW_IN_NOTIF;
                sort = FilteredAppPackage.APP_NAME;
                break;
        }

        RealmResults<FilteredAppPackage> result = realm.where(FilteredAppPackage.class)
                .equalTo(FilteredAppPackage.DELTED, "0").and()
                .equalTo(FilteredAppPackage.HAS_ACTIVITY, "1")
                .sort(new String[]{filter, sort}, new Sort[]{sortMask[0], Sort.ASCENDING})
                .findAll();

        if (!realm.isClosed())
            realm.close();

        return result;
    }

    /**
     * Like getAllFilteredAppPackagesByText but also lists apps without a launcher activity.
     */
    public static RealmResults<FilteredAppPackage> getAllFilteredAppPackagesFullListByText(int mode, boolean ascending, String text) {
        Realm realm = Realm.getDefaultInstance();

        Sort sortModel = Sort.ASCENDING;
        if (!ascending) sortModel = Sort.DESCENDING;
        String sort = FilteredAppPackage.APP_NAME;
        String filter = FilteredAppPackage.APP_NAME;

        switch (mode) {
            case 1:
                filter = FilteredAppPackage.FILTERED;
                sort = FilteredAppPackage.APP_NAME;
                break;
            case 2:
                filter = FilteredAppPackage.FILTERED_CSB;
                sort = FilteredAppPackage.APP_NAME;
                break;
            case 3:
                filter = FilteredAppPackage.FILTERED_SHOW_IN_NOTIF;
                sort = FilteredAppPackage.APP_NAME;
                break;
            case 4:
                filter = FilteredAppPackage.FILTERED_SHOW_IN_WIDGET;
                sort = FilteredAppPackage.APP_NAME;
                break;
        }

        RealmResults<FilteredAppPackage> result = realm.where(FilteredAppPackage.class)
                .contains(FilteredAppPackage.APP_NAME, text.toString(), Case.INSENSITIVE)
                .and()
                .equalTo(FilteredAppPackage.DELTED, "0")
                .sort(new String[]{filter, sort}, new Sort[]{sortModel, Sort.ASCENDING})
                .findAll();

        if (!realm.isClosed())
            realm.close();

        return result;
    }

    /**
     * Full list without the text or launcher-activity filters; as in getAllFilteredAppPackages,
     * mode 4 falls back to name.
     */
    public static RealmResults<FilteredAppPackage> getAllFilteredAppPackagesFullList(int mode, boolean ascending) {
        Realm realm = Realm.getDefaultInstance();

        Sort sortModel = Sort.ASCENDING;
        if (!ascending) sortModel = Sort.DESCENDING;
        String sort = FilteredAppPackage.APP_NAME;
        String filter = FilteredAppPackage.APP_NAME;

        switch (mode) {
            case 1:
                filter = FilteredAppPackage.FILTERED;
                sort = FilteredAppPackage.APP_NAME;
                break;
            case 2:
                filter = FilteredAppPackage.FILTERED_CSB;
                sort = FilteredAppPackage.APP_NAME;
                break;
            case 3:
                filter = FilteredAppPackage.FILTERED_SHOW_IN_NOTIF;
                sort = FilteredAppPackage.APP_NAME;
                break;
        }

        RealmResults<FilteredAppPackage> result = realm.where(FilteredAppPackage.class)
                .equalTo(FilteredAppPackage.DELTED, "0")
                .sort(new String[]{filter, sort}, new Sort[]{sortModel, Sort.ASCENDING})
                .findAll();

        if (!realm.isClosed())
            realm.close();

        return result;
    }

    /**
     * Name search over filter rows for apps with a launcher activity, sorted by name; null when no
     * Settings row exists.
     */
    public static RealmResults<FilteredAppPackage> getFilteredAppPackagesByText(String text) {
        RealmResults<FilteredAppPackage> result = null;
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);

        if (settings != null) {
            result = realm.where(FilteredAppPackage.class).contains(FilteredAppPackage.APP_NAME, text.toString(), Case.INSENSITIVE).and().equalTo(FilteredAppPackage.DELTED, "0").and().equalTo(FilteredAppPackage.HAS_ACTIVITY, "1").sort(FilteredAppPackage.APP_NAME).findAll();
        }
        if (!realm.isClosed()) {
            realm.close();
        }
        return result;
    }

    /**
     * Returns the first filter row for the exact package name, or null when there is none or no
     * Settings row exists. Many callers here use the null result to mean the app is unfiltered.
     */
    public static FilteredAppPackage getFilteredAppPackagesByPackageName(String packageName) {
        FilteredAppPackage result = null;
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);
        RealmResults<FilteredAppPackage> searchResult = null;
        if (settings != null) {
            try {
                searchResult = realm.where(FilteredAppPackage.class).equalTo(FilteredAppPackage.PACKAGE_NAME, packageName).findAll();
            } finally {
                if (!realm.isClosed()) realm.close();
            }
        } else realm.close();
        if (searchResult != null && !searchResult.isEmpty())
            result = searchResult.first();
        return result;
    }

    /**
     * Name search like getFilteredAppPackagesByText but including apps without a launcher
     * activity.
     */
    public static RealmResults<FilteredAppPackage> getFilteredAppPackagesByTextFullList(String text) {
        RealmResults<FilteredAppPackage> result = null;
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);

        if (settings != null) {
            result = realm.where(FilteredAppPackage.class).contains(FilteredAppPackage.APP_NAME, text.toString(), Case.INSENSITIVE).and().equalTo(FilteredAppPackage.DELTED, "0").sort(FilteredAppPackage.APP_NAME).findAll();
        }

        if (!realm.isClosed()) {
            realm.close();
        }

        return result;
    }

    /**
     * Case-insensitive name search sorted only by the Settings field, without the delete-lock key.
     */
    public static RealmResults<AppPackage> getAppPackagesByText(String text) {
        RealmResults<AppPackage> result = null;
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);

        if (settings != null) {
            result = realm.where(AppPackage.class).contains("appName", text, Case.INSENSITIVE).sort(settings.getPackagesSortBy(), settings.isPackagesSortAsc() ? Sort.ASCENDING : Sort.DESCENDING).findAll();
        }
        if (!realm.isClosed()) {
            realm.close();
        }
        return result;
    }

    /**
     * Returns the first package with this id, or null when the results are invalid or empty.
     */
    public static AppPackage getAppPackageById(Long packageID) {
        AppPackage result = null;
        Realm realm = Realm.getDefaultInstance();
        RealmResults<AppPackage> appPackages = null;
        try {
            appPackages = realm.where(AppPackage.class).equalTo("packageID", packageID).findAll();
        } finally {
            if (!realm.isClosed()) realm.close();
        }
        if (appPackages != null && appPackages.isValid() && !appPackages.isEmpty())
            result = appPackages.first();
        return result;
    }

    /**
     * Matches the display name in appName.
     */
    public static AppPackage getAppPackageByName(String appName) {
        // When several packages share a display name, the first match is returned.
        AppPackage result = null;
        final Realm realm = Realm.getDefaultInstance();
        RealmResults<AppPackage> appPackages = realm.where(AppPackage.class).equalTo("appName", appName).findAll();
        if (appPackages == null || appPackages.isEmpty()) return result;
        result = appPackages.first();
        return result;
    }

    /**
     * Exact package name match; the first row is returned, or null when there is none.
     */
    public static AppPackage getAppPackageByPackageName(String packageName) {
        AppPackage result = null;
        final Realm realm = Realm.getDefaultInstance();
        RealmResults<AppPackage> appPackages = null;
        try {
            appPackages = realm.where(AppPackage.class).equalTo("packageName", packageName).findAll();
        } finally {
            if (!realm.isClosed()) realm.close();
        }
        if (appPackages == null || appPackages.isEmpty()) return result;
        result = appPackages.first();
        return result;
    }


    /**
     * Builds the notification list every screen view uses. filter is a case-insensitive substring
     * matched in one OR group over the text fields. stitle, or stext, pins an exact title or text;
     * the fields open the group and the shared tail below closes it. Further flags pick favorites,
     * unread, media and ongoing rows, collapse to one row per title or text, and cap at page *
     * loadDelta rows.
     */
    public static RealmResults<Notifi> getNotifis(Long packageID, String filter, String stitle, String stext, boolean showInFavoritesOnly, boolean distinct, boolean isNotRead, boolean async, boolean showOngoing, boolean text, boolean showAll, int page, boolean showOnly) {
        RealmResults<Notifi> result;
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);

        RealmQuery<Notifi> query = realm.where(Notifi.class);
        // A null or -1 id searches every package.
        if (packageID != null && packageID != -1)
            query.equalTo("packageID", packageID).and();

        if (showInFavoritesOnly) query.equalTo("inFavorites", true).and();
        if (isNotRead) query.equalTo("read", "0").and();

        // With no exact value, the group covers all eight text fields, e.g. filter "abc" keeps a
        // row when any of them contains "abc".
        if (stitle == null) {
            if (stext == null) {
                query
                        .beginGroup()
                        .contains("title", filter, Case.INSENSITIVE)
                        .or()
                        .contains("text", filter, Case.INSENSITIVE)
                        .or()
                        .contains("bigText", filter, Case.INSENSITIVE)
                        .or();
            } else {
                // With an exact text, the row must have that text and the group starts with the
                // title.
                query.equalTo("text", stext).and()
                        .beginGroup()
                        .contains("title", filter, Case.INSENSITIVE)
                        .or();
            }
            query
                    .contains("bigContentTitle", filter, Case.INSENSITIVE)
                    .or()
                    .contains("summaryText", filter, Case.INSENSITIVE)
                    .or()
                    .contains("subText", filter, Case.INSENSITIVE)
                    .or()
                    .contains("textLines", filter, Case.INSENSITIVE)
                    .or()
                    .contains("tickerText", filter, Case.INSENSITIVE)
                    .endGroup();
        } else {
            // stitle holds a text value when text is set and a title otherwise, and the field it
            // pins drops out of the search group.
            if (text) {
                query.equalTo("text", stitle).and()
                        .beginGroup()
                        .contains("title", filter, Case.INSENSITIVE)
                        .or();
            } else {
                query.equalTo("title", stitle).and()
                        .beginGroup()
                        .contains("text", filter, Case.INSENSITIVE)
                        .or()
                        .contains("bigText", filter, Case.INSENSITIVE)
                        .or();
            }
            query
                    .contains("bigContentTitle", filter, Case.INSENSITIVE)
                    .or()
                    .contains("summaryText", filter, Case.INSENSITIVE)
                    .or()
                    .contains("subText", filter, Case.INSENSITIVE)
                    .or()
                    .contains("textLines", filter, Case.INSENSITIVE)
                    .or()
                    .contains("tickerText", filter, Case.INSENSITIVE)
                    .endGroup();
        }

        // showOnly forces newest-first by post time; otherwise the Settings order is used when a
        // valid Settings row with a sort field exists.
        if (!showOnly && settings != null && settings.isValid() && settings.getNotificationsSortBy() != null)
            query.sort(settings.getNotificationsSortBy(), settings.isNotificationsSortAsc() ? Sort.ASCENDING : Sort.DESCENDING);
        else
            query.sort("postTime", Sort.DESCENDING);

        // showAll and API 21 or higher skip these filters. Without text, MediaStyle rows are
        // dropped; with text, only rows whose template is MediaStyle are kept.
        if (!showAll && Build.VERSION.SDK_INT >= 21) {
            if (!text) {
                query.notEqualTo("extraTemplate", Notification.MediaStyle.class.getName());
            } else {
                query.beginGroup().equalTo("extraTemplate", Notification.MediaStyle.class.getName());
                query.or().equalTo("extraTemplate", Notification.MediaStyle.class.getName()).and().equalTo("ongoing", true).endGroup();
            }

            // These conditions are exclusive: off hides ongoing rows and on keeps only ongoing
            // rows.
            if (!showOngoing) {
                query.notEqualTo("ongoing", true);
            } else {
                query.equalTo("ongoing", true);
            }

        }

        if (distinct) {
            // One row per distinct title, or text, with empty values left out; this is the grouped
            // view built by updateNotifisList.
            if (!text) query.and().notEqualTo("title", "").distinct("title");
            else query.and().notEqualTo("text", "").distinct("text");
        }

        if (page != -1) {
            query.limit(page * loadDelta);
        }

        if (async) result = query.findAllAsync();
        else result = query.findAll();

        return result;
    }

    /**
     * Searches all notifications across the eight text fields, case-insensitive; empty text
     * matches everything. Returns null when no Settings row exists.
     */
    public static RealmResults<Notifi> getNotifisByTextAsync(String text, boolean showInFavorites, int page, boolean async) {
        RealmResults<Notifi> result = null;
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);

        if (settings != null) {
            RealmQuery<Notifi> query = realm.where(Notifi.class);
            if (!text.isEmpty()) {
                query.beginGroup().contains("title", text, Case.INSENSITIVE)
                        .or()
                        .contains("text", text, Case.INSENSITIVE)
                        .or()
                        .contains("bigContentTitle", text, Case.INSENSITIVE)
                        .or()
                        .contains("bigText", text, Case.INSENSITIVE)
                        .or()
                        .contains("summaryText", text, Case.INSENSITIVE)
                        .or()
                        .contains("subText", text, Case.INSENSITIVE)
                        .or()
                        .contains("textLines", text, Case.INSENSITIVE)
                        .or()
                        .contains("tickerText", text, Case.INSENSITIVE).endGroup();
            }

            // Narrows to favorites after the text group, and sorts by the Settings order.
            if (showInFavorites) query.equalTo("inFavorites", true);
            query.sort(settings.getNotificationsSortBy(), settings.isNotificationsSortAsc() ? Sort.ASCENDING : Sort.DESCENDING);

            if (page != -1) {
                query.limit(page * loadDelta);
            }

            if (async) result = query.findAllAsync();
            else result = query.findAll();
        }

        if (!realm.isClosed()) {
            realm.close();
        }

        return result;
    }

    /**
     * All rows sharing this sbnId; the ingestion code matches the same field to tell a repost from
     * a new notification.
     */
    public static RealmResults<Notifi> getNotifisBySbnId(int sbnId) {
        RealmResults<Notifi> result = null;
        Realm realm = Realm.getDefaultInstance();
        try {
            result = realm.where(Notifi.class).equalTo("sbnId",sbnId).findAll();
        } finally {
            if (!realm.isClosed()) realm.close();
        }
        return result;
    }

    @Deprecated
    public static RealmResults<Notifi> getNotifisByPackageIDInFavoritesByTitile(Long packageID, String title) {
        RealmResults<Notifi> result = null;
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);
        if (settings != null)
            result = realm.where(Notifi.class).equalTo("packageID", packageID).and().equalTo("inFavorites", true).and().equalTo("title", title).sort(settings.getNotificationsSortBy(), settings.isNotificationsSortAsc() ? Sort.ASCENDING : Sort.DESCENDING).findAll();
        if (!realm.isClosed()) {
            realm.close();
        }
        return result;
    }

    /**
     * Unread rows of one package in the Settings order.
     */
    public static RealmResults<Notifi> getUnreadNotifisByPackageID(Long packageID) {
        RealmResults<Notifi> result = null;
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);
        if (settings != null)
            result = realm.where(Notifi.class).equalTo("packageID", packageID).and().equalTo("read", "0").sort(settings.getNotificationsSortBy(), settings.isNotificationsSortAsc() ? Sort.ASCENDING : Sort.DESCENDING).findAll();
        if (!realm.isClosed()) {
            realm.close();
        }
        return result;
    }

    /**
     * Time is stored as text, so the sort is by string; values with the same digit count, such as
     * millisecond times, still come out in numeric order.
     */
    public static RealmResults<NMessage> getMessagesByNotifiId(Long notificationID, boolean async) {
        RealmResults<NMessage> result;
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmQuery<NMessage> query = realm.where(NMessage.class).equalTo("notificationId", notificationID).sort("time");

            if (async) result = query.findAllAsync();
            else result = query.findAll();
        } finally {
            if (!realm.isClosed()) realm.close();
        }

        return result;
    }

    /**
     * Messages with no notification id, i.e. rows not linked to any notification.
     */
    public static RealmResults<NMessage> getLostMessages(boolean async) {
        RealmResults<NMessage> result;
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmQuery<NMessage> query = realm.where(NMessage.class).isNull("notificationId");

            if (async) result = query.findAllAsync();
            else result = query.findAll();
        } finally {
            if (!realm.isClosed()) realm.close();
        }

        return result;
    }

    /**
     * People with no message id, the counterpart of getLostMessages one level down.
     */
    public static RealmResults<NPerson> getLostPeople(boolean async) {
        RealmResults<NPerson> result;
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmQuery<NPerson> query = realm.where(NPerson.class).isNull("messageId");

            if (async) result = query.findAllAsync();
            else result = query.findAll();
        } finally {
            if (!realm.isClosed()) realm.close();
        }

        return result;
    }

    public static NMessage getMessageById(Long messageID) {
        NMessage result = null;
        Realm realm = Realm.getDefaultInstance();
        try {
            result = realm.where(NMessage.class).equalTo("messageID", messageID).findFirst();
        } finally {
            if (!realm.isClosed()) realm.close();
        }
        return result;
    }

    /**
     * Finds a stored message by exact sender, text and time. The time is formatted as text the
     * same way it is written, e.g. 42L is searched as "42".
     */
    public static NMessage getMessageBySender(String sender, String text, Long time) {
        NMessage result = null;
        Realm realm = Realm.getDefaultInstance();
        try {
            result = realm.where(NMessage.class)
                    .equalTo("sender", sender)
                    .and()
                    .equalTo("text", text)
                    .and()
                    .equalTo("time", String.valueOf(time))
                    .findFirst();
        } finally {
            if (!realm.isClosed()) realm.close();
        }
        return result;
    }

    /**
     * Returns the person with this id, or null.
     */
    public static NPerson getPersonById(Long personID) {
        NPerson result = null;
        Realm realm = Realm.getDefaultInstance();
        try {
            result = realm.where(NPerson.class).equalTo("personID", personID).findFirst();
        } finally {
            if (!realm.isClosed()) realm.close();
        }
        return result;
    }

    /**
     * Routes a list request to getNotifis. When title equals the marker string, the list is
     * package-wide; any other title narrows the list to that exact value. defaultSort is passed
     * through as getNotifis' showOnly argument.
     */
    public static RealmResults<Notifi> updateNotifisList(long packageID, String text, String title, int viewMode, boolean inFavtoritesMode, boolean showOngoing, boolean text2, boolean allPackages, int page, boolean defaultSort, boolean async) {
        // Exactly one of the branches below runs; the result is null only if title is null-safe
        // and no branch assigns, which the branch set rules out.
        RealmResults<Notifi> notifisArray = null;

        // The marker title with a non-zero view mode shows the grouped list: distinct is set, so
        // each title, or text, appears once.
        if (title.equals(Const.DEFAULT_VIEW) && viewMode != 0) {
            if (!inFavtoritesMode)
                notifisArray = getNotifis(packageID, text, null, null, false, true, false, async, showOngoing, text2, false, page, defaultSort);
            else
                notifisArray = getNotifis(packageID, text, null, null, true, true, false, async, showOngoing, text2, false, page, defaultSort);
        } else {
            if (inFavtoritesMode) {
                // An exact title or text within favorites; getNotifis reads title as the text
                // value when text2 is set.
                if (!title.equals(Const.DEFAULT_VIEW)) {
                    if (text2)
                        notifisArray = getNotifis(packageID, text, title, null, true, false, false, async, showOngoing, text2, false, page, defaultSort);
                    else
                        notifisArray = getNotifis(packageID, text, title, null, true, false, false, async, showOngoing, text2, false, page, defaultSort);
                } else {
                    // The package-wide favorites list; with allPackages the id is null and the
                    // search filter is the empty string.
                    if (!allPackages)
                        notifisArray = getNotifis(packageID, text, null, null, true, false, false, async, showOngoing, text2, true, page, defaultSort);
                    else
                        notifisArray = getNotifis(null, "", null, null, true, false, false, async, showOngoing, text2, true, page, defaultSort);
                }
            } else {
                if (title.equals(Const.DEFAULT_VIEW)) {
                    // The package-wide list outside favorites; with allPackages the id is null but
                    // the search text is still applied.
                    if (!allPackages)
                        notifisArray = getNotifis(packageID, text, null, null, false, false, false, async, showOngoing, text2, true, page, defaultSort);
                    else
                        notifisArray = getNotifis(null, text, null, null, false, false, false, async, showOngoing, text2, true, page, defaultSort);
                } else {
                    // With text2 the value is passed as stext, so only rows with exactly that text
                    // are listed.
                    if (text2)
                        notifisArray = getNotifis(packageID, text, null, title, false, false, false, async, showOngoing, text2, false, page, defaultSort);
                    else
                        notifisArray = getNotifis(packageID, text, title, null, false, false, false, async, showOngoing, text2, false, page, defaultSort);
                }
            }
        }


        return notifisArray;
    }

    /**
     * Notes in the Settings sort order, searched case-insensitively over eight text fields and
     * paged by loadDelta.
     */
    public static RealmResults<Note> getAllNotesAsync(String searchText, int page, boolean async) {
        RealmResults<Note> result;
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);

        final Sort[] sortMask = {Sort.DESCENDING};

        sortMask[0] = settings.isNotesSortAsc() ? Sort.ASCENDING : Sort.DESCENDING;

        String[] sort = {settings.getNotesSortBy()};
        final Sort[] s = {sortMask[0]};

        RealmQuery<Note> query = realm.where(Note.class);

        if (!searchText.isEmpty()) {
            query.beginGroup()
                    .contains("title", searchText, Case.INSENSITIVE)
                    .or()
                    .contains("text", searchText, Case.INSENSITIVE)
                    .or()
                    .contains("bigContentTitle", searchText, Case.INSENSITIVE)
                    .or()
                    .contains("bigText", searchText, Case.INSENSITIVE)
                    .or()
                    .contains("summaryText", searchText, Case.INSENSITIVE)
                    .or()
                    .contains("subText", searchText, Case.INSENSITIVE)
                    .or()
                    .contains("textLines", searchText, Case.INSENSITIVE)
                    .or()
                    .contains("tickerText", searchText, Case.INSENSITIVE)
                    .endGroup();
        }

        query.sort(sort, s);

        if (page != -1) {
            query.limit(page * loadDelta);
        }

        if (async) result = query.findAllAsync();
        else result = query.findAll();

        return result;
    }

    /**
     * Notes flagged undead by addNote, editNote or setNoteUndead.
     */
    public static RealmResults<Note> getUndeadNotes() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Note> result = realm.where(Note.class).equalTo("undead", true).findAll();
        if (!realm.isClosed()) {
            realm.close();
        }
        return result;
    }

    /**
     * Returns detached copies so the list can be used after the Realm is closed; null when no
     * widget settings exist.
     */
    public static List<Note> getNotesForWidget() {
        Realm realm = Realm.getDefaultInstance();
        WidgetSettings widgetSettings = DBHelperWidgetSettings.getWidgetSettings(realm);
        List<Note> result = null;
        if (widgetSettings != null) {
            String[] sort = {widgetSettings.getwNotesSortBy()};
            Sort[] s = {widgetSettings.iswNotesSortAsc() ? Sort.ASCENDING : Sort.DESCENDING};
            result = realm.copyFromRealm(realm.where(Note.class).sort(sort, s).findAll());
        }
        if (!realm.isClosed()) {
            realm.close();
        }
        return result;
    }

    /**
     * Every stored message, unsorted.
     */
    public static RealmResults<NMessage> getAllMessagesAsync(boolean async) {
        RealmResults<NMessage> result;
        Realm realm = Realm.getDefaultInstance();

        RealmQuery<NMessage> query = realm.where(NMessage.class);
        if (async) result = query.findAllAsync();
        else result = query.findAll();

        return result;
    }

    /**
     * Every stored person, unsorted.
     */
    public static RealmResults<NPerson> getAllPeopleAsync(boolean async) {
        RealmResults<NPerson> result;
        Realm realm = Realm.getDefaultInstance();

        RealmQuery<NPerson> query = realm.where(NPerson.class);
        if (async) result = query.findAllAsync();
        else result = query.findAll();

        return result;
    }

    /**
     * Loads the group sharing this notification's title, or text when text is set, asynchronously
     * and calls back on each change, the first load included. sortOrder is passed as getNotifis'
     * showOngoing argument, and the listener stays registered on the results.
     */
    public static void getNotifiesInTitleAsync(Notifi notifi, boolean text, boolean sortOrder, boolean showInFavorites, OnDBChangeListenerResult callback) {
        RealmResults<Notifi> notifiRealmResults;

        if (!text)
            notifiRealmResults = getNotifis(notifi.getAppPackage().getPackageID(), "", notifi.getClearTitle(), null, showInFavorites, false, false, true, sortOrder, text, false, -1, false);
        else
            notifiRealmResults = getNotifis(notifi.getAppPackage().getPackageID(), "", null, notifi.getClearText(), showInFavorites, false, false, true, sortOrder, text, false, -1, false);
        notifiRealmResults.addChangeListener((notifis, changeSet) -> {
            callback.onChanged(notifis);
        });
    }

    /**
     * Synchronous group lookup by the notification's own package id. sortOrder goes in as
     * getNotifis' showOngoing, and limit is used as a page number, so 2 caps the group at 100 rows
     * and -1 removes the cap.
     */
    public static RealmResults<Notifi> getNotifiesInTitle(Notifi notifi, boolean text, boolean sortOrder, boolean showInFavorites, int limit) {
        RealmResults<Notifi> notifiRealmResults;

        if (!text)
            notifiRealmResults = getNotifis(notifi.getPackageID(), "", notifi.getClearTitle(), null, showInFavorites, false, false, false, sortOrder, text, false, limit, false);
        else
            notifiRealmResults = getNotifis(notifi.getPackageID(), "", null, notifi.getClearText(), showInFavorites, false, false, false, sortOrder, text, false, limit, false);
        return notifiRealmResults;
    }

    /**
     * Same lookup by a given value and package id; the delete and favorites code calls it inside
     * its transactions.
     */
    public static RealmResults<Notifi> getNotifiesInTitle(String title, long packageID, boolean text, boolean sortOrder, boolean showInFavorites, int limit) {
        RealmResults<Notifi> notifiRealmResults;

        if (!text)
            notifiRealmResults = getNotifis(packageID, "", title, null, showInFavorites, false, false, false, sortOrder, text, false, limit, false);
        else
            notifiRealmResults = getNotifis(packageID, "", null, title, showInFavorites, false, false, false, sortOrder, text, false, limit, false);

        return notifiRealmResults;
    }

    /**
     * Rows whose lastUpdateTime falls from the day's midnight to the next midnight, both ends
     * included, so a row at exactly the next midnight also counts for the following day. An empty
     * package name means all apps.
     */
    public static RealmResults<Notifi> getAllNotifiForDay(Calendar day, String packageName) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(day.getTimeInMillis());
        startDate.set(Calendar.MILLISECOND, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.HOUR_OF_DAY, 0);

        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(day.getTimeInMillis());
        endDate.set(Calendar.MILLISECOND, 0);
        endDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.MINUTE, 0);
        endDate.set(Calendar.HOUR_OF_DAY, 0);
        // DAY_OF_MONTH addition rolls over month and year ends, e.g. the 31st of a month moves to
        // the 1st of the next month.
        endDate.add(Calendar.DAY_OF_MONTH, 1);

        RealmQuery<Notifi> query = Realm.getDefaultInstance().where(Notifi.class)
                .greaterThanOrEqualTo("lastUpdateTime", startDate.getTimeInMillis())
                .and()
                .lessThanOrEqualTo("lastUpdateTime", endDate.getTimeInMillis());

        if (!packageName.isEmpty()) {
            query.equalTo("packageName", packageName);
        }

        return query.findAll();
    }

    /**
     * Rows updated today within the given hour, both ends included. Hour 23 sets HOUR_OF_DAY to
     * 24, which the lenient Calendar rolls to midnight of the next day.
     */
    public static RealmResults<Notifi> getAllNotifiForHour(int hour, String packageName) {
        Calendar startDate = Calendar.getInstance();
        startDate.set(Calendar.MILLISECOND, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.HOUR_OF_DAY, hour);

        Calendar endDate = Calendar.getInstance();
        endDate.set(Calendar.MILLISECOND, 0);
        endDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.MINUTE, 0);
        endDate.set(Calendar.HOUR_OF_DAY, hour + 1);

        RealmQuery<Notifi> query = Realm.getDefaultInstance().where(Notifi.class)
                .greaterThanOrEqualTo("lastUpdateTime", startDate.getTimeInMillis())
                .and()
                .lessThanOrEqualTo("lastUpdateTime", endDate.getTimeInMillis());

        if (!packageName.isEmpty()) {
            query.equalTo("packageName", packageName);
        }

        return query.findAll();
    }

    /**
     * The row with the smallest lastUpdateTime, optionally for one package; null when there are
     * none.
     */
    public static Notifi getOldestNotification(String packageName) {
        RealmQuery<Notifi> query = Realm.getDefaultInstance().where(Notifi.class).sort("lastUpdateTime", Sort.ASCENDING);

        if (!packageName.isEmpty()) {
            query.equalTo("packageName", packageName);
        }

        return query.findFirst();
    }

    /**
     * Rows whose lastUpdateTime lies within the two calendars, both ends included, with optional
     * package and text filters. sortOrder true forces newest-first by post time; false uses the
     * Settings order.
     */
    public static RealmResults<Notifi> getNotifisRange(Calendar startDate, Calendar endDate, String packageName, String text, boolean showInFavoritesOnly, boolean sortOrder, boolean async) {
        RealmResults<Notifi> result;
        Realm realm = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(realm);
        RealmQuery<Notifi> query = realm.where(Notifi.class)
                .greaterThanOrEqualTo("lastUpdateTime", startDate.getTimeInMillis())
                .and()
                .lessThanOrEqualTo("lastUpdateTime", endDate.getTimeInMillis());

        if (!packageName.isEmpty()) {
            query.equalTo("packageName", packageName);
        }

        if (!text.isEmpty()) {
            query.beginGroup()
                    .contains("text", text, Case.INSENSITIVE)
                    .or()
                    .contains("title", text, Case.INSENSITIVE)
                    .or()
                    .contains("bigText", text, Case.INSENSITIVE)
                    .or()
                    .contains("bigContentTitle", text, Case.INSENSITIVE)
                    .or()
                    .contains("summaryText", text, Case.INSENSITIVE)
                    .or()
                    .contains("subText", text, Case.INSENSITIVE)
                    .or()
                    .contains("textLines", text, Case.INSENSITIVE)
                    .or()
                    .contains("tickerText", text, Case.INSENSITIVE)
                    .endGroup();
        }

        if (showInFavoritesOnly) query.equalTo("inFavorites", true).and();

        if (!sortOrder)
            query.sort(settings.getNotificationsSortBy(), settings.isNotificationsSortAsc() ? Sort.ASCENDING : Sort.DESCENDING);
        else
            query.sort("postTime", Sort.DESCENDING);

        if (async) result = query.findAllAsync();
        else result = query.findAll();

        return result;
    }

    /**
     * All people of one message; deleteNotifisWithMessages uses this form to delete them in bulk.
     */
    public static RealmResults<NPerson> getPersonByMessageId(Long messageId, boolean async) {
        RealmResults<NPerson> result;
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmQuery<NPerson> query = realm.where(NPerson.class).equalTo("messageId", messageId);

            if (async) result = query.findAllAsync();
            else result = query.findAll();
        } finally {
            if (!realm.isClosed()) realm.close();
        }

        return result;
    }

    /**
     * Returns one page of widget rows as detached copies. Rows are walked in the widget's sort
     * order, and hidden ones (read rows when hiding read, apps without widget display) are skipped
     * before counting. The page size is the widget's notification count, e.g. with 5 and
     * topScrollPosition 1, the first 5 shown rows are passed over, the next 5 copied, and the walk
     * stops.
     */
    public static List<Notifi> getNotifisForWidget(int topScrollPosition) {
        Realm realm = Realm.getDefaultInstance();

        WidgetSettings widgetSettingsQueryResult = DBHelperWidgetSettings.getWidgetSettings(realm);

        List<Notifi> result = new ArrayList<>();

        if (widgetSettingsQueryResult != null) {
            RealmQuery<Notifi> query = realm.where(Notifi.class);
            // With both flags off ongoing rows are hidden; with media on alone an OR branch also
            // admits MediaStyle rows; with ongoing on no filter is added.
            if (!widgetSettingsQueryResult.iswNotificationOngoing() && !widgetSettingsQueryResult.iswNotificationMedia()) {
                query.notEqualTo("ongoing", true);
            } else if (!widgetSettingsQueryResult.iswNotificationOngoing() && widgetSettingsQueryResult.iswNotificationMedia()) {
                query.contains("title", "").and();
                query.notEqualTo("ongoing", true);
                if (Build.VERSION.SDK_INT >= 21) {
                    query.or().equalTo("extraTemplate", Notification.MediaStyle.class.getName());
                }
            }

            query
                    .sort(widgetSettingsQueryResult.getwNotificationsSortBy(), widgetSettingsQueryResult.iswNotificationsSortAsc() ? Sort.ASCENDING : Sort.DESCENDING);


            RealmResults<Notifi> realmResults = query.findAll();

            if (realmResults != null && !realmResults.isEmpty()) {
                // Walk the visible notifications page by page and copy only the requested page
                int listPageCounter = 0;
                int listCounter = 0;
                for (int i = 0; i < realmResults.size(); i++) {

                    Notifi notifi = realmResults.get(i);

                    if (notifi == null) continue;
                    if (widgetSettingsQueryResult.getwNotificationHideRead() && notifi.isRead())
                        continue;
                    if (!isShowInWidget(notifi)) continue;

                    if (listPageCounter == topScrollPosition) {
                        // Depth 1 copies the row and its direct links, so the copy stays usable
                        // after the Realm is closed.
                        result.add(realm.copyFromRealm(notifi, 1));
                    }
                    listCounter++;
                    if (listCounter >= widgetSettingsQueryResult.getNotificationsCount()) {
                        listPageCounter++;
                        // Stops once the requested page is complete instead of walking the rest of
                        // the results.
                        if (listPageCounter > topScrollPosition) {
                            if (!realm.isClosed()) realm.close();
                            break;
                        }
                        listCounter = 0;
                    }
                }
            }
        }
        if (!realm.isClosed()) realm.close();
        return result;
    }

    /**
     * Collects up to logListSize unread rows allowed in the notification log, newest first,
     * skipping the first topScrollPosition rows of the results. Ongoing rows are left out unless
     * ongoing wrapping is on.
     */
    public static List<Notifi> getNotifisForLog(int logListSize, int topScrollPosition) {
        Realm realm = Realm.getDefaultInstance();

        Settings settings = DBHelperSettings.getSettings(realm);

        RealmQuery<Notifi> query = realm.where(Notifi.class);
        if (!settings.isCsbWrapOngoing())
            query.notEqualTo("ongoing", true).and();
        query.equalTo("read", "0").sort("postTime", Sort.DESCENDING);

        RealmResults<Notifi> realmResults = query.findAll();
        List<Notifi> result = new ArrayList<>();

        if (realmResults != null && !realmResults.isEmpty()) {
            for (int i = topScrollPosition; i < realmResults.size(); i++) {
                // Rows are checked again for read, and a row from an app without notification
                // display is skipped without counting toward the size.
                if (realmResults.get(i).isRead()) continue;
                if (isShowInNotification(realmResults.get(i))) result.add(realmResults.get(i));
                else continue;
                if (result.size() >= logListSize) {
                    break;
                }
            }
        }
        if (!realm.isClosed()) realm.close();
        return result;
    }

    /**
     * Entry point for a posted or updated status-bar notification; it must run inside a write
     * transaction on the passed Realm. An unknown app gets a new package and row, a known app
     * without this sbnId gets a new row, and otherwise every row with the sbnId is refreshed.
     */
    public static void updateHelper(Realm realm, StatusBarNotification sbn, int sbnId, Long updateTime, Boolean updateLastUpdateTime, Context context) {
        Settings settings = DBHelperSettings.getSettings(realm);
        RealmResults<AppPackage> appPackages = realm.where(AppPackage.class).equalTo("packageName", sbn.getPackageName()).findAll();
        RealmResults<Notifi> notifis = realm.where(Notifi.class).equalTo("sbnId", sbnId).findAll();

        if (appPackages.isEmpty()) {
            // Inbox-style notifications are stored as new rows only when the setting allows it;
            // updates of rows already stored are not gated.
            if (NotificationHelper.isInboxStyle(sbn)) {
                if (settings.isSaveInboxStyle()) {
                    addNotifiWithNewApp(realm, updateTime, sbn, context);
                }
            } else {
                addNotifiWithNewApp(realm, updateTime, sbn, context);
            }
        } else if (notifis.isEmpty()) {
            if (NotificationHelper.isInboxStyle(sbn)) {
                if (settings.isSaveInboxStyle()) {
                    // Passing true always records the update time for a newly added row.
                    addNotifiToExistingApp(realm, updateTime, sbn, context, true);
                }
            } else {
                addNotifiToExistingApp(realm, updateTime, sbn, context, true);
            }
        } else {
            AppPackage ap = appPackages.first();
            if (ap != null) {
                updateNotifyBySbnId(realm, sbn, updateTime, context, updateLastUpdateTime, ap, notifis);
            }
        }
    }

    /**
     * Refills every row sharing the sbnId from the new post and moves the package's update time
     * only when asked; a null package does nothing.
     */
    public static void updateNotifyBySbnId(Realm realm, StatusBarNotification sbn, Long updateTime, Context context, boolean updateLastUpdateTime, AppPackage ap, RealmResults<Notifi> notifis) {
        if (ap != null) {
            for (Notifi notifi : notifis) {
                fillNotifiFromStatusBar(sbn, ap, notifi, updateTime, context, updateLastUpdateTime, realm);
            }
            if (updateLastUpdateTime) {
                ap.setUpdateTime(updateTime);
            }
        }
    }

    /**
     * Creates a filter row for the package inside the caller's write transaction, with filtered,
     * CSB and notification display switched on. hasActivity is set only when a launcher activity
     * of that package is found, which decides whether the lists above that require it show the
     * app.
     */
    public static void addToInstalledPackagesList(String key, Context contextApp, Realm realm) {
        final FilteredAppPackage filteredAppPackage = realm.createObject(FilteredAppPackage.class, UUID.randomUUID().getMostSignificantBits());
        filteredAppPackage.setDelted(false);
        filteredAppPackage.setAppIcon(Utils.bitmap2bytes(Utils.drawableToBitmap(Utils.getAppIcon(key, contextApp)), smallIconQuality));
        filteredAppPackage.setAppName(Utils.getAppName(key, contextApp));
        filteredAppPackage.setPackageName(key);
        filteredAppPackage.setFiltered(true);
        filteredAppPackage.setFilteredCSB(true);
        filteredAppPackage.setFilteredShowInNotif(true);

        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = contextApp.getPackageManager();

        final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);

        // Starts false and becomes true at the first launcher activity whose package matches,
        // ending the loop.
        filteredAppPackage.setHasActivity(false);
        for (ResolveInfo ri : resolveInfos) {
            if (key.equals(ri.activityInfo.packageName)) {
                filteredAppPackage.setHasActivity(true);
                break;
            }
        }
    }

    /**
     * Starts CheckPackageNameTask; its onPreExecute runs on the thread calling this method.
     */
    public static void checkPackageNameAndDisableSilent(Context context, String packageName, boolean mode) {
        new CheckPackageNameTask(context, packageName, mode).execute();
    }

    /**
     * Schedules, or with stop only cancels, the daily cleanup that starts DBService with the
     * remove-by-limit task. The first run is today at 23:59 with the current seconds kept, then
     * every 24 hours; AlarmManager fires a start time already past at once.
     */
    public static void restartNotifisAlarmManager(Context context, boolean stop) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(Calendar.HOUR_OF_DAY, 23);
        alarmTime.set(Calendar.MINUTE, 59);

        long alarmTimeLong = alarmTime.getTimeInMillis();
        // Request code 0 and the same service intent give the same PendingIntent each call, so
        // cancelling first leaves at most one alarm scheduled.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, getCleanNotifisIntent(context), 0);
        alarmManager.cancel(pendingIntent);
        if (!stop) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTimeLong, 24 * AlarmManager.INTERVAL_HOUR, pendingIntent);
        }
    }

    /**
     * Service intent whose task extra tells DBService to remove notifications by the stored limit.
     */
    public static Intent getCleanNotifisIntent(Context context) {
        return new Intent(context, DBService.class).putExtra("task", DBService.REMOVE_NOTIFIS_BY_LIMIT_CODE);
    }

    /**
     * Callback taking an int result; its boolean return is not read by the shown code.
     */
    public interface OnDBChangeListenerInt {
        boolean onChanged(int res);
    }

    /**
     * Callback for getNotifiesInTitleAsync, called with the live results each time they change.
     */
    public interface OnDBChangeListenerResult {
        boolean onChanged(RealmResults<?> result);
    }

    /**
     * Callback receiving the id of a note after addNote or editNote commits.
     */
    public interface OnDBChangeListenerLong {
        boolean onChanged(long id);
    }

    /**
     * Callback fired after an async write commits; the boolean it returns is not read here.
     */
    public interface OnDBChangeListener {
        boolean onChanged();
    }
}
