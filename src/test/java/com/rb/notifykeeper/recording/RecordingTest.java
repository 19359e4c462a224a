/*
 * Feeds StatusBarNotifications straight into NLService.onNotificationPosted and checks what gets
 * stored, the app's own mirror notification, the listener self-check, and the numbered tasks that
 * DBService runs. setUp installs three test apps in the shadow package manager, waits for the
 * settings record, and connects the listener. Tests then post notifications, change settings
 * through setting, and run DBService tasks through runDbTask, which waits until the app's database
 * executor has drained. Each post idles the main looper before the test reads results by title,
 * and the clock shared through builder makes every new notification newer than the last.
 */
package com.rb.notifykeeper.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.rb.notifykeeper.App;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.activities.MainActivity;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.FilteredAppPackage;
import com.rb.notifykeeper.model.NPerson;
import com.rb.notifykeeper.model.NMessage;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.services.DBService;
import com.rb.notifykeeper.services.NLService;
import com.rb.notifykeeper.services.NLTestService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import io.realm.Realm;

/** J1 record, J2 status-bar mirror, J3 listener check, J24 DBService tasks. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The three packages installed in setUp. MUTED is the one that tests switch off in the filter
     * or uninstall.
     */
    static final String NEWS = "com.example.news", CHAT = "com.example.chat", MUTED = "com.example.muted";

    Application app;
    NLService nl;
    /**
     * Epoch-millisecond base that builder advances by a minute for each notification.
     */
    long clock = 1_700_000_000_000L;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives this app an icon in the shadow package manager, as install does for each test
        // package.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(Color.RED));
        install(NEWS, "News");
        install(CHAT, "Chat");
        install(MUTED, "Muted");
        waitFor(() -> {
            try (Realm r = Realm.getDefaultInstance()) {
                return DBHelperSettings.getSettings(r) != null;
            }
        });
        // onListenerConnected is called by hand because building the service only creates it;
        // nothing connects it the way the system would.
        nl = Robolectric.buildService(NLService.class).create().get();
        nl.onListenerConnected();
    }

    @Test
    public void postedNotificationsAreRecordedUnderTheirAppAndUpdated() {
        // Four posts across two apps: three under NEWS with the plain, big-text and big-picture
        // styles, and one messaging notification under CHAT.
        StatusBarNotification plain = post(NEWS, 1, builder("Morning", "Rain later"));
        post(NEWS, 2, builder("Story", "Short").setStyle(new Notification.BigTextStyle().bigText("The whole long story")));
        post(NEWS, 3, builder("Photo", "Look").setStyle(new Notification.BigPictureStyle()
                .bigPicture(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))));
        post(CHAT, 4, chat());

        // The app entry takes its name from the label given in install and counts its three
        // records.
        AppPackage news = DBHelper.getAppPackageByPackageName(NEWS);
        assertEquals("News", news.getAppName());
        assertEquals(3, news.getNotifCount());
        Notifi morning = byTitle("Morning");
        assertEquals("Rain later", morning.getText());
        assertEquals(NEWS, morning.getAppPackage().getPackageName());
        assertFalse(morning.isRead());
        assertEquals("The whole long story", byTitle("Story").getBigText());
        assertNotNull(byTitle("Photo").getBigPicture());

        Notifi chat = byTitle("Ann");
        // Messages are stored in posting order. Each keeps its sender, and the sender can be
        // looked up as a person by the message id.
        List<NMessage> messages = DBHelper.getMessagesByNotifiId(chat.getNotifiID(), false);
        assertEquals(2, messages.size());
        assertEquals("Hi", messages.get(0).getText());
        assertEquals("Ann", messages.get(1).getSender());
        assertEquals("Ann", DBHelper.getPersonByMessageId(messages.get(1).getMessageID()).getName());

        // the same notification posted again is kept as its update
        post(plain);
        // Posting the same sbn again leaves the count at 3 and adds a second update time to
        // Morning.
        assertEquals(3, DBHelper.getAppPackageByPackageName(NEWS).getNotifCount());
        assertEquals(2, byTitle("Morning").getUpdateTime().size());

        // an app switched off in the filter is not recorded
        runDbTask(new Intent().putExtra("task", 2));
        // Task 2 first fills the per-app filter list from the installed packages, which is what
        // gives MUTED an entry to switch off here.
        DBHelperSettings.setAppPackageFilter(DBHelper.getFilteredAppPackagesByPackageName(MUTED), false);
        post(MUTED, 5, builder("Quiet", "not kept"));
        post(NEWS, 6, builder("Evening", "kept"));
        // MUTED never gains an app entry, while NEWS still records Evening.
        for (AppPackage ap : DBHelper.getAllAppPackages()) assertFalse(MUTED.equals(ap.getPackageName()));
        assertNotNull(byTitle("Evening"));
        // with the filter in use, a later post is still kept as an update
        post(plain);
        // Morning now has three update times, one for each post of the same sbn.
        assertEquals(3, byTitle("Morning").getUpdateTime().size());
    }


    @Test
    public void statusBarMirrorShowsLogOrNewestWithActionsAndRemovesTheOriginal() throws Exception {
        // Builds the filter list before the posts, as the other mirror tests also do.
        runDbTask(new Intent().putExtra("task", 2));
        post(NEWS, 1, builder("Morning", "Rain later"));
        post(NEWS, 2, builder("Noon", "Sun"));
        // Without any change to the settings the mirror works as a log. Its title carries the
        // newest line and its text the earlier ones, each written as app, title and text separated
        // by bullets.
        Notification log = mirror();
        assertTrue(text(log, Notification.EXTRA_TITLE).endsWith("News \u2022 Noon \u2022 Sun"));
        assertTrue(text(log, Notification.EXTRA_TEXT).contains("News \u2022 Morning \u2022 Rain later"));

        // Switches to showing a single notification and turns the mirror on. Each setting call
        // blocks until its listener has reported.
        setting(l -> DBHelperSettings.setCsbNotificationTypeLog(false, l));
        setting(l -> DBHelperSettings.setCSBEnabled(true, l));
        // Shows an unrelated progress notification under id 777 first, so the test can later
        // confirm that the mirror left its tap target alone.
        NotificationHelper.sendCompatWithProgress(app, "Saving", "", 1, 2, 777, false, false, false);
        Notification saving = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(777);
        // The chat notification is also registered as active with the listener. After the post,
        // the mirror has taken over its Reply action, and the active list being empty shows the
        // chat's own notification was removed.
        StatusBarNotification original = sbn(CHAT, 4, chat());
        shadowOf(nl).addActiveNotification(original);
        post(original);
        Notification last = mirror();
        assertEquals("Ann", text(last, Notification.EXTRA_TITLE));
        assertEquals("Reply", last.actions[0].title.toString());
        assertEquals(0, nl.getActiveNotifications().length);
        // a progress notification shown before keeps its own plain target
        tap(saving.contentIntent);
        // Tapping the progress notification opens an activity that has no notifiID extra.
        assertFalse(shadowOf(app).getNextStartedActivity().hasExtra("notifiID"));

        // The action labelled with the app name opens MainActivity at Ann's record.
        tap(action(last, app.getString(R.string.app_name)));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals((long) byTitle("Ann").getNotifiID(), open.getLongExtra("notifiID", 0));

        // Hide does not act by itself. It starts DBService with task 1, and only after that task
        // runs is Ann marked read.
        tap(action(last, app.getString(R.string.hide)));
        Intent read = nextService(DBService.class);
        assertEquals(1, read.getIntExtra("task", -1));
        runDbTask(read);
        assertTrue(byTitle("Ann").isRead());
    }

    @Test
    public void listenerCheckReportsOkOrFailAndMainActivityShowsTheError() {
        // Enables NLService as a notification listener in secure settings, so MainActivity starts
        // the check service when it is set up.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Intent check = nextService(NLTestService.class);
        // The check posts a test notification under DEFAULT_NOTIFICATION_TEST. Handing it back to
        // the listener plays the part of the system's delivery, so the check broadcasts RESULT_OK
        // and no service-error dialog appears.
        Robolectric.buildService(NLTestService.class, check).create().startCommand(0, 1);
        Notification test = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NLTestService.DEFAULT_NOTIFICATION_TEST);
        post(new StatusBarNotification(app.getPackageName(), app.getPackageName(), NLTestService.DEFAULT_NOTIFICATION_TEST,
                null, Process.myUid(), 0, test, Process.myUserHandle(), null, clock));
        assertEquals(NLTestService.RESULT_OK, lastTestResult());
        assertNotEquals(app.getString(R.string.service_error), titleOf(ShadowDialog.getLatestDialog()));

        // The listener runs but hears nothing: the check posts again, then reports FAIL.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // NLService is reported as running while nothing reaches it. After a second start and
        // seven seconds of looper time with no post delivered, the check reports FAIL and
        // MainActivity shows the service-error dialog.
        running.service = new ComponentName(app, NLService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(java.util.Collections.singletonList(running));
        Robolectric.buildService(NLTestService.class, check).create().startCommand(0, 2);
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(NLTestService.RESULT_FAIL, lastTestResult());
        assertEquals(app.getString(R.string.service_error), titleOf(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void dbServiceTasksMarkReadRebuildTheFilterAndRemoveLostData() {
        // Morning is also registered as active with the listener, so the test can see whether
        // marking it read cancels it.
        StatusBarNotification morning = post(NEWS, 1, builder("Morning", "Rain later"));
        post(NEWS, 2, builder("Noon", "Sun"));
        post(CHAT, 4, chat());
        shadowOf(nl).addActiveNotification(morning);

        // Task 2 creates a filter entry for each installed package with all four switches on and
        // the deleted flag off. After MUTED is uninstalled, a second run keeps MUTED's entry but
        // marks it deleted.
        runDbTask(new Intent().putExtra("task", 2));
        FilteredAppPackage news = DBHelper.getFilteredAppPackagesByPackageName(NEWS);
        assertTrue(news.isFiltered() && news.isFilteredCSB() && news.isFilteredShowInNotif() && news.isFilteredShowInWidget());
        assertFalse(news.isDelted());
        shadowOf(app.getPackageManager()).removePackage(MUTED);
        runDbTask(new Intent().putExtra("task", 2));
        assertTrue(DBHelper.getFilteredAppPackagesByPackageName(MUTED).isDelted());

        // Task 4 marks Noon read and leaves the active Morning alone. Task 1 on Morning marks it
        // read and also removes its active notification, so the active count goes from 1 to 0.
        runDbTask(new Intent().putExtra("task", 4).putExtra("notifiID", byTitle("Noon").getNotifiID()).putExtra("read", true));
        assertTrue(byTitle("Noon").isRead());
        assertEquals(1, nl.getActiveNotifications().length);
        runDbTask(new Intent().putExtra("task", 1).putExtra("notifiID", byTitle("Morning").getNotifiID()).putExtra("read", true));
        assertTrue(byTitle("Morning").isRead());
        assertEquals(0, nl.getActiveNotifications().length);
        assertFalse(byTitle("Ann").isRead());
        // Task 3 marks the remaining unread record, Ann, read as well.
        runDbTask(new Intent().putExtra("task", 3));
        assertTrue(byTitle("Ann").isRead());

        // A message and a person created with only the ids 11 and 12 belong to no notification.
        // Task 5 removes such lost rows and keeps Ann's two messages.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                r.createObject(NMessage.class, 11L);
                r.createObject(NPerson.class, 12L);
            });
        }
        assertEquals(1, DBHelper.getLostMessages(false).size());
        runDbTask(new Intent().putExtra("task", 5));
        assertEquals(0, DBHelper.getLostMessages(false).size());
        assertEquals(0, DBHelper.getLostPeople(false).size());
        assertEquals(2, DBHelper.getMessagesByNotifiId(byTitle("Ann").getNotifiID(), false).size());
    }

    @Test
    public void inlineReplyFromTheMirrorIsStoredAndSentToTheApp() throws Exception {
        // With a single notification shown, the mirror carries the chat's Reply action as its
        // first action.
        setting(l -> DBHelperSettings.setCsbNotificationTypeLog(false, l));
        runDbTask(new Intent().putExtra("task", 2));
        List<CharSequence> delivered = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent i) {
                delivered.add(RemoteInput.getResultsFromIntent(i).getCharSequence("chat_reply"));
            }
        }, new IntentFilter("chat.REPLY"));
        post(CHAT, 4, chat());

        // Puts the typed text under the mirror's own result key and sends the action, the way the
        // system does for an inline reply.
        Notification.Action reply = mirror().actions[0];
        Intent fillIn = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "See you");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, typed);
        reply.actionIntent.send(app, 0, fillIn);
        // The mirror's reply goes to DBService as ACTION_REPLY. Running it forwards the text to
        // the chat's receiver under that app's own key chat_reply, and stores it as a third
        // message flagged as a reply.
        Intent sent = nextService(DBService.class);
        assertEquals(DBService.ACTION_REPLY, sent.getAction());
        Robolectric.buildService(DBService.class, sent).create().startCommand(0, 1);
        waitFor(() -> !delivered.isEmpty());
        assertEquals("See you", delivered.get(0).toString());
        List<NMessage> messages = DBHelper.getMessagesByNotifiId(byTitle("Ann").getNotifiID(), false);
        assertEquals(3, messages.size());
        assertTrue(messages.get(2).getReply());
        assertEquals("See you", messages.get(2).getText());

        // a reply from a mirror whose notification is gone leaves the mirror with the count only
        try (Realm realm = Realm.getDefaultInstance()) {
            // With every record deleted, the second reply finds no notification. Nothing is
            // forwarded, so delivered stays at 1, and the mirror is rebuilt without a title.
            realm.executeTransaction(r -> r.where(Notifi.class).findAll().deleteAllFromRealm());
        }
        reply.actionIntent.send(app, 0, fillIn);
        Robolectric.buildService(DBService.class, nextService(DBService.class)).create().startCommand(0, 2);
        assertEquals(1, delivered.size());
        assertNull(mirror().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void trimToTheMaximumCountKeepsFavourites() {
        // Sets the maximum to 2 and posts four notifications. N4 is made a favourite before task 0
        // trims.
        setting(l -> DBHelperSettings.setMaxNotificationCount(2, l));
        for (int i = 1; i <= 4; i++) post(NEWS, i, builder("N" + i, "text " + i));
        Notifi kept = byTitle("N4");
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> kept.setInFavorites(true));
        }
        // the task must not end the process (System.exit): queued tasks and open screens go on
        AtomicBoolean exited = new AtomicBoolean();
        // Installs a security manager that records any System.exit and refuses it, and puts the
        // previous manager back in finally so later tests see no change. checkPermission is
        // overridden empty, so every other check passes.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited.set(true);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            runDbTask(new Intent().putExtra("task", 0));
        } finally {
            System.setSecurityManager(before);
        }
        assertFalse("the cleanup ended the process", exited.get());
        // With four records trimmed to two, N1 and N2 go and the count is 2. The favourite N4 is
        // one of the two kept.
        assertEquals(2, DBHelper.getAppPackageByPackageName(NEWS).getNotifCount());
        assertEquals(2, DBHelper.getNotifis(null, "", null, null, false, false, false, false, true, true, true, -1, false).size());
        assertNotNull(byTitle("N4"));
        assertNotNull(byTitle("N3"));   // the oldest went, the newest stay
    }

    @Test
    public void aPackageNamedInsideAnothersNameKeepsItsOwnFilter() {
        // The name is a prefix of NEWS, which checks that filter lookups match the whole package
        // name and not part of it.
        String part = "com.example.new";   // inside NEWS
        runDbTask(new Intent().putExtra("task", 2));
        install(part, "New");
        // A second run of task 2 adds an entry for the newly installed package.
        runDbTask(new Intent().putExtra("task", 2));
        assertNotNull(DBHelper.getFilteredAppPackagesByPackageName(part));
        setting(l -> DBHelperSettings.setCsbNotificationTypeLog(false, l));
        // With only the mirror switched off for this package, Sale is still recorded but stays off
        // the mirror. The mirror may be absent altogether, hence the null check.
        setting(l -> DBHelperSettings.setAppPackageNotificationFilter(part, false, l));
        post(part, 1, builder("Sale", "today"));
        assertNotNull(byTitle("Sale"));
        assertNotEquals("Sale", mirror() == null ? null : text(mirror(), Notification.EXTRA_TITLE));
        // Switching off recording for the package then keeps Later out of storage.
        DBHelperSettings.setAppPackageFilter(DBHelper.getFilteredAppPackagesByPackageName(part), false);
        post(part, 2, builder("Later", "not kept"));
        assertNull(byTitle("Later"));
    }

    @Test
    public void recordingRulesFollowTheContentAndTheSettings() {
        // None of these three is stored: one has no title or text, one comes from this app itself,
        // and one is inbox-style while inbox saving is off. So no app entry exists yet.
        post(NEWS, 1, new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info));
        post(app.getPackageName(), 2, builder("Own", "from this app"));
        Notification.InboxStyle inbox = new Notification.InboxStyle().addLine("one").addLine("two");
        post(NEWS, 3, builder("Inbox", "2 new").setStyle(inbox));
        assertEquals(0, DBHelper.getAllAppPackages().size());
        // With inbox saving on, the same post is kept, and its lines are stored joined by a
        // newline.
        setting(l -> DBHelperSettings.setSaveInboxStyle(true, l));
        post(NEWS, 3, builder("Inbox", "2 new").setStyle(inbox));
        assertEquals("one\ntwo", byTitle("Inbox").getTextLines());

        // an ongoing download keeps one entry while its text and progress change
        post(NEWS, 4, builder("Download", "10%").setOngoing(true).setProgress(100, 10, false));
        // Two posts of the ongoing id 4 give one Download record, which holds the latest text.
        post(NEWS, 4, builder("Download", "50%").setOngoing(true).setProgress(100, 50, false));
        assertEquals("50%", byTitle("Download").getText());
        // a dismissible one with new text is a new entry
        post(NEWS, 5, builder("Score", "1:0"));
        // Score posted twice with changed text gives two records. Together with Inbox and Download
        // that makes a count of 4.
        post(NEWS, 5, builder("Score", "2:0"));
        assertEquals(4, DBHelper.getAppPackageByPackageName(NEWS).getNotifCount());

        // With message saving and big pictures turned off, chat posts keep neither the picture nor
        // any messages.
        setting(l -> DBHelperSettings.setSaveMessages(false, l));
        setting(l -> DBHelperSettings.setDataStorageBigPictures(false, l));
        post(CHAT, 6, chat().setStyle(new Notification.BigPictureStyle().bigPicture(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))));
        post(CHAT, 7, chat());
        assertNull(byTitle("Ann").getBigPicture());
        assertEquals(0, DBHelper.getAllMessagesAsync(false).size());
    }

    @Test
    public void mirrorHidesTextAndSkipsOngoingPerSettings() throws Exception {
        runDbTask(new Intent().putExtra("task", 2));
        setting(l -> DBHelperSettings.setCsbNotificationTypeLog(false, l));
        // With text hidden, the mirror keeps the title and replaces the text with the
        // text_is_hidden string.
        setting(l -> DBHelperSettings.setNotificationShowText(false, l));
        post(NEWS, 1, builder("Morning", "Rain later"));
        assertEquals("Morning", text(mirror(), Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.text_is_hidden), text(mirror(), Notification.EXTRA_TEXT));
        // An ongoing post leaves the mirror on Morning. Once wrapping of ongoing notifications is
        // enabled, Upload replaces it.
        post(NEWS, 2, builder("Download", "10%").setOngoing(true));
        assertEquals("Morning", text(mirror(), Notification.EXTRA_TITLE));
        setting(l -> DBHelperSettings.setCsbWrapOngoing(true, l));
        post(NEWS, 3, builder("Upload", "20%").setOngoing(true));
        assertEquals("Upload", text(mirror(), Notification.EXTRA_TITLE));

        // log mode: "read all" from the log marks everything read and the log goes back to the count
        setting(l -> DBHelperSettings.setCsbNotificationTypeLog(true, l));
        // The read_all action starts DBService, and running that task marks every record read.
        // Four records are stored, so the sub-text reads 4.
        post(NEWS, 4, builder("Noon", "Sun"));
        tap(action(mirror(), app.getString(R.string.read_all)));
        runDbTask(nextService(DBService.class));
        assertTrue(byTitle("Noon").isRead() && byTitle("Morning").isRead());
        assertEquals("4", text(mirror(), Notification.EXTRA_SUB_TEXT));
    }

    // ---- host's part and helpers ----

    private void install(String pkg, String label) {
        // Registers a package with a label and an icon, which is what the recording code reads
        // back through the package manager for app names.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
    }

    private Notification.Builder builder(String title, String text) {
        return new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).setWhen(clock += 60_000);
    }

    /**
     * Builds a messaging notification from Ann with two messages a second apart, plus a Reply
     * action whose RemoteInput key is chat_reply and whose broadcast action is chat.REPLY. It goes
     * through builder, so it advances the clock too.
     */
    private Notification.Builder chat() {
        Person ann = new Person.Builder().setName("Ann").setKey("ann").build();
        PendingIntent target = PendingIntent.getBroadcast(app, 7, new Intent("chat.REPLY"), 0);
        return builder("Ann", "Lunch?")
                .setStyle(new Notification.MessagingStyle(new Person.Builder().setName("Me").build())
                        .addMessage("Hi", clock, ann).addMessage("Lunch?", clock + 1000, ann))
                .addAction(new Notification.Action.Builder(null, "Reply", target)
                        .addRemoteInput(new RemoteInput.Builder("chat_reply").build()).build());
    }


    StatusBarNotification sbn(String pkg, int id, Notification.Builder b) {
        // The uid and the post time are fixed; only the package, the id and the notification vary.
        return new StatusBarNotification(pkg, pkg, id, null, 10123, 0, b.build(), Process.myUserHandle(), null, clock);
    }

    StatusBarNotification post(String pkg, int id, Notification.Builder b) {
        return post(sbn(pkg, id, b));
    }

    Notification mirror() {
        // The mirror is this app's notification under NLService.DEFAULT_NOTIFICATION_ID. The
        // result is null when no mirror is shown.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NLService.DEFAULT_NOTIFICATION_ID);
    }

    static String text(Notification n, String key) {
        // valueOf turns a missing extra into the string null instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    static PendingIntent action(Notification n, String title) {
        // Matches actions by label, using contentEquals against the CharSequence title. A missing
        // label fails the test.
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a.actionIntent;
        throw new AssertionError("no action " + title);
    }

    /** The system's part of a tap: a broadcast goes to the receiver the manifest declares for it. */
    void tap(PendingIntent pi) throws Exception {
        // A non-broadcast intent is simply sent. A broadcast is handed by hand to each receiver
        // the manifest resolves, each created by its class name, and it fails if there is none.
        Intent intent = shadowOf(pi).getSavedIntent();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (!pi.isBroadcast()) pi.send();
        else if (receivers.isEmpty()) fail("no receiver for " + intent);
        for (ResolveInfo r : receivers)
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
        ShadowLooper.idleMainLooper();
    }

    Intent nextService(Class<?> cls) {
        // Takes started services off the queue until one of the given class turns up. Starts of
        // other classes taken on the way are consumed and lost.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (cls.getName().equals(i.getComponent().getClassName())) return i;
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    int lastTestResult() {
        // Keeps the result of the last check broadcast, or -1 if none was sent.
        int result = -1;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (NLTestService.BROADCAST_NLTEST_ACTION.equals(i.getAction())) result = i.getIntExtra(NLTestService.PARAM_RESULT, -1);
        return result;
    }

    static String titleOf(android.app.Dialog dialog) {
        android.widget.TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : String.valueOf(title.getText());
    }

    StatusBarNotification post(StatusBarNotification sbn) {
        // Calls the listener directly, then idles the main looper so posted work has run before
        // the test reads results.
        nl.onNotificationPosted(sbn);
        ShadowLooper.idleMainLooper();
        return sbn;
    }

    static Notifi byTitle(String title) {
        // Lists every record with the last set of flags and returns the first whose title matches
        // exactly, or null.
        for (Notifi n : DBHelper.getNotifis(null, "", null, null, false, false, false, false, false, false, true, -1, false))
            if (title.equals(n.getTitle())) return n;
        return null;
    }

    void runDbTask(Intent intent) {
        // Points the intent at DBService explicitly, and waitDb then makes the call behave
        // synchronously for the test.
        intent.setClass(app, DBService.class);
        Robolectric.buildService(DBService.class, intent).create().startCommand(0, 1);
        waitDb();
    }

    static void waitDb() {
        try {
            // Waiting on an empty task lets the tasks queued before it finish first, provided the
            // executor runs its tasks in order. Idling the main looper then delivers their
            // callbacks.
            App.getDBExecutorService().submit(() -> { }).get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Turns a settings call with a callback into a blocking one: the listener sets a flag and
     * returns true, and waitFor polls until the flag is set.
     */
    static void setting(Consumer<DBHelperSettings.OnSettingChangeListener> call) {
        AtomicBoolean done = new AtomicBoolean();
        call.accept(() -> {
            done.set(true);
            return true;
        });
        waitFor(done::get);
    }

    /**
     * Polls for up to 20 seconds, idling the main looper between checks and sleeping 5 ms. A
     * condition that is already true returns without idling.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
