/*
 * Drives the settings screens as a user would: each test starts an activity with Robolectric, taps
 * rows by title with real touch events, answers whatever dialog opens, and then checks the stored
 * Settings row in Realm, the rows' subtitles and the intents, alarms or notifications that result.
 * All helpers share the paused main looper, so every action is followed by idle() so that posted
 * work settles before the assertions. waitFor() also lets real time pass for work done on
 * background threads, such as Room writes of the premium status or the DBService tasks. The dialog
 * helpers always act on the latest shown dialog, so a tap has to come before button() or choose().
 */
package com.rb.notifykeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.activities.ABackup;
import com.rb.notifykeeper.activities.ADebugView;
import com.rb.notifykeeper.activities.ALogsPref;
import com.rb.notifykeeper.activities.FAbout;
import com.rb.notifykeeper.activities.FFilteredAppPackage;
import com.rb.notifykeeper.activities.FInterfaceSettings;
import com.rb.notifykeeper.activities.FMainSettings;
import com.rb.notifykeeper.activities.FSettings;
import com.rb.notifykeeper.activities.FStatusbarWidgetSettings;
import com.rb.notifykeeper.activities.FWidgetSettings;
import com.rb.notifykeeper.adapters.SettingsAdapter;
import com.rb.notifykeeper.billing.MakePurchaseFragment;
import com.rb.notifykeeper.billing.localdb.LocalBillingDb;
import com.rb.notifykeeper.billing.localdb.PremiumStatus;
import com.rb.notifykeeper.billing.localdb.PremiumStatusDao;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.model.FilteredAppPackage;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.model.menu.MSettings;
import com.rb.notifykeeper.services.DBService;
import com.rb.notifykeeper.services.NLService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import io.realm.Realm;

/**
 * J11-J14, J19-J21: the settings hub and its screens, about, debug view and purchase screen, run
 * through the activities as a user taps them (rows through the screens' RecyclerTouchListener).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SettingsTest {

    /** The settings row App asks for is written, as before any screen of the app opens. */
    @org.junit.Before
    public void settingsRowWritten() {
        // Only runs the work already posted on the main looper, so each test's first settings()
        // read finds the row in place.
        idle();
    }

    @Test
    public void hubOpensEachScreenAndShowsLite() {
        FSettings hub = start(FSettings.class);
        // No premium status is stored in this test, so the hub's Premium row reads Lite.
        assertEquals("Lite", subtitle(rows(hub), "Premium"));
        // Each row title is paired with the activity it must start; next() takes exactly one
        // intent per tap, so a row that started two activities would throw every later check out
        // of step.
        Object[][] rows = {{"Main settings", FMainSettings.class}, {"Interface", FInterfaceSettings.class},
                {"Status bar notification", FStatusbarWidgetSettings.class}, {"Widgets", FWidgetSettings.class},
                {"Applications", FFilteredAppPackage.class}, {"Backup & restore", ABackup.class},
                {"Logs", ALogsPref.class}, {"Premium", MakePurchaseFragment.class}, {"About", FAbout.class}};
        for (Object[] row : rows) {
            tap(rows(hub), (String) row[0]);
            assertEquals(((Class<?>) row[1]).getName(), next(hub).getComponent().getClassName());
        }
        tap(rows(hub), "Notification access");
        // The row starts the system screen by action, not by component, so only the action is
        // compared.
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, next(hub).getAction());
        tap(rows(hub), "Privacy policy");
        Intent privacy = next(hub);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // Only the scheme of the privacy link is checked.
        assertTrue(privacy.getDataString().startsWith("https://"));
        // The debug entry is a button in the layout rather than a list row, so it is clicked
        // directly instead of tapped.
        hub.findViewById(R.id.debugButton).performClick();
        assertEquals(ADebugView.class.getName(), next(hub).getComponent().getClassName());
    }

    @Test
    public void hubResetsToDefaultsAndExits() {
        // Non-default values are written before the hub opens, so that the reset has something
        // visible to undo.
        DBHelperSettings.setMaxNotificationCount(50, () -> true);
        DBHelperSettings.setThemeMode("dark", () -> true);
        FSettings hub = start(FSettings.class);
        assertEquals(50, (int) settings().getNotificationsCount());
        // The menu item only opens a confirmation; the positive button applies the defaults (a
        // count of 100 and theme "default").
        shadowOf(hub).clickMenuItem(R.id.default_settings);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(100, (int) settings().getNotificationsCount());
        assertEquals("default", settings().getThemeMode());

        // Exit without the listener running ends the process; with it running, it restarts the app.
        tap(rows(hub), "Exit");
        assertEquals(hub.getString(R.string.exit_ask), message());
        // In the exit dialog the negative button performs the exit, and exactly one System.exit
        // request is counted.
        assertEquals(1, exits(() -> button(DialogInterface.BUTTON_NEGATIVE)));
        // Registering NLService as a running service in the shadow ActivityManager sends the next
        // Exit through the restart branch.
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(hub, NLService.class);
        shadowOf((android.app.ActivityManager) hub.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(java.util.Collections.singletonList(running));
        tap(rows(hub), "Exit");
        assertTrue(message().startsWith(hub.getString(R.string.exit_description)));
        assertEquals(1, exits(() -> button(DialogInterface.BUTTON_NEGATIVE)));
        // The restart stops the listener service and schedules an alarm whose pending intent opens
        // SplashActivity again.
        assertEquals(NLService.class.getName(), shadowOf(hub).getNextStoppedService().getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) hub.getSystemService(Context.ALARM_SERVICE));
        assertEquals("com.rb.notifykeeper.activities.SplashActivity", shadowOf(alarms.getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void mainSettingsToggleAndPremiumPrompts() {
        FMainSettings screen = start(FMainSettings.class);
        tap(rows(screen), "Ignore messages");
        // The switch is the inverse of the stored flag: turning "Ignore messages" on stores
        // saveMessages as false.
        assertFalse(settings().isSaveMessages());
        assertTrue(switchOn(rows(screen), "Ignore messages"));
        tap(rows(screen), "Ignore inbox lines");
        assertTrue(settings().isSaveInboxStyle());

        // Keeping big pictures is premium: the unpaid app shows the prompt and stores nothing.
        tap(rows(screen), "Keep notifications with big pictures");
        assertEquals(screen.getString(R.string.premium_feature), message());
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MakePurchaseFragment.class.getName(), next(screen).getComponent().getClassName());
        // Declining the premium prompt still leaves the flag unset, because the prompt is shown
        // instead of any write.
        assertFalse(settings().isKeepBigPictures());

        // A free maximum is stored and its daily cleanup alarm set; a larger one asks for premium.
        tap(rows(screen), "Maximum number of notifications");
        // List entry 0 is the 50 maximum, which is a free choice.
        choose(0);
        assertEquals(50, (int) settings().getNotificationsCount());
        assertEquals("50", subtitle(rows(screen), "Maximum number of notifications"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The cleanup repeats daily and starts DBService with task 0, the same task that Clean now
        // starts in cleanNowTrimsToTheMaximumCount.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Intent clean = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DBService.class.getName(), clean.getComponent().getClassName());
        assertEquals(0, clean.getIntExtra("task", -1));
        tap(rows(screen), "Maximum number of notifications");
        // Entry 6 needs premium, so while unpaid the prompt appears and the count stays at 50.
        choose(6);
        assertEquals(screen.getString(R.string.premium_feature), message());
        assertEquals(50, (int) settings().getNotificationsCount());

        tap(rows(screen), "Data storage level");
        AlertDialog storage = dialog();
        ((SeekBar) storage.findViewById(R.id.seekBar)).setProgress(0);
        ((CheckBox) storage.findViewById(R.id.checkBox)).setChecked(false);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, (int) settings().getDataStorageLevel());
        assertFalse(settings().isDataStorageBigPictures());
        assertEquals(screen.getString(R.string.data_storage_1), subtitle(rows(screen), "Data storage level"));
    }

    @Test
    public void entitledStatusUnlocksThePremiumChoices() throws Exception {
        // The DAO comes from the LocalBillingDb instance built on the test application, the same
        // database the screens read.
        PremiumStatusDao dao = LocalBillingDb.getInstance(RuntimeEnvironment.getApplication()).premiumStatusDao();
        // The finally block stores the status back as not entitled, whatever happens in the
        // assertions.
        store(dao, true);
        try {
            FSettings hub = start(FSettings.class);
            // The hub receives the status asynchronously, so the test polls for up to 5 seconds
            // before it asserts.
            waitFor(() -> "Premium".equals(subtitle(rows(hub), "Premium")), 5_000);
            assertEquals("Premium", subtitle(rows(hub), "Premium"));
            FMainSettings screen = start(FMainSettings.class);
            // A condition that is always false turns waitFor into a fixed 300 ms wait, which gives
            // the screen time to receive the status.
            waitFor(() -> false, 300);
            tap(rows(screen), "Keep notifications with big pictures");
            assertTrue(settings().isKeepBigPictures());
            tap(rows(screen), "Maximum number of notifications");
            // With premium, entry 4 is accepted and stores 1000.
            choose(4);
            assertEquals(1000, (int) settings().getNotificationsCount());

            // Unlimited stops the cleanup alarm and blocks the rows that depend on a maximum.
            tap(rows(screen), "Maximum number of notifications");
            choose(6);
            // Entry 6 is unlimited; it is stored as 0, and the daily cleanup alarm is cancelled.
            assertEquals(0, (int) settings().getNotificationsCount());
            assertEquals(screen.getString(R.string.unlimited), subtitle(rows(screen), "Maximum number of notifications"));
            assertTrue(shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
            // If the latest dialog is still the same object, neither tap on a blocked row opened
            // anything, and the big-picture flag keeps its value.
            Dialog before = ShadowDialog.getLatestDialog();
            tap(rows(screen), "Clean now");
            tap(rows(screen), "Keep notifications with big pictures");
            assertSame(before, ShadowDialog.getLatestDialog());
            assertTrue(settings().isKeepBigPictures());

            FAbout about = start(FAbout.class);
            waitFor(() -> false, 300);
            assertTrue(((TextView) about.findViewById(R.id.versionDescription)).getText().toString().endsWith("Premium activated"));
        } finally {
            store(dao, false);
        }
    }

    @Test
    public void cleanNowTrimsToTheMaximumCount() throws Exception {
        // The package has to be in the app filter list before its notifications are posted.
        installApps("com.example.chat");
        DBHelperSettings.setMaxNotificationCount(50, () -> true);
        NLService listener = Robolectric.buildService(NLService.class).create().get();
        // 53 notifications, three over the maximum of 50; post() moves the clock one second ahead
        // each time, so their times differ.
        for (int i = 0; i < 53; i++) post(listener, "com.example.chat", i, "Message " + i);
        idle();
        assertEquals(53, Realm.getDefaultInstance().where(Notifi.class).findAll().size());

        FMainSettings screen = start(FMainSettings.class);
        tap(rows(screen), "Clean now");
        button(DialogInterface.BUTTON_POSITIVE);
        // Clean now only starts DBService after confirmation; the test takes that intent from the
        // shadow and runs the service itself.
        Intent task = shadowOf(screen).getNextStartedService();
        assertEquals(0, task.getIntExtra("task", -1));
        // The task stops itself when done and leaves the app's process running.
        assertEquals(0, exits(() -> Robolectric.buildService(DBService.class, task).create().startCommand(0, 1)));
        // Trimming leaves exactly the maximum: 53 − 3 = 50.
        assertEquals(50, Realm.getDefaultInstance().where(Notifi.class).findAll().size());
    }

    @Test
    public void interfaceSettingsAndThemeSwitch() {
        FInterfaceSettings screen = start(FInterfaceSettings.class);
        tap(rows(screen), "Effects");
        // Effects start on, so one tap turns them off.
        assertFalse(settings().isEffectsOn());
        tap(rows(screen), "Show package names");
        assertTrue(settings().isShowPackageName());
        assertTrue(switchOn(rows(screen), "Show package names"));
        tap(rows(screen), "Theme");
        // Entry 2 stores "dark" and switches AppCompat to MODE_NIGHT_YES; entry 1 later switches
        // it to MODE_NIGHT_NO.
        choose(2);
        assertEquals("dark", settings().getThemeMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Dark", subtitle(rows(screen), "Theme"));
        tap(rows(screen), "Theme");
        choose(1);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void statusBarSettingsDriveTheMirror() throws Exception {
        installApps("com.example.chat");
        FStatusbarWidgetSettings screen = start(FStatusbarWidgetSettings.class);
        tap(rows(screen), "Number of items");
        choose(1);
        // Entry 1 of the count list stores 2.
        assertEquals(2, settings().getLogNotifCount());
        tap(rows(screen), "Show text");
        assertFalse(settings().isShowNotifTextInAppNotif());
        tap(rows(screen), "Include ongoing notifications");
        assertTrue(settings().isCsbWrapOngoing());

        // The log mirror lists the newest notifications, without their text.
        NLService listener = Robolectric.buildService(NLService.class).create().get();
        // Ids 0 to 2 give the texts "a", "aa" and "aaa", so when the log lacks "aaa" the newest
        // text is hidden while its title "Message 2" is shown.
        for (int i = 0; i < 3; i++) post(listener, "com.example.chat", i, "Message " + i);
        idle();
        // The log mirror puts the listed notifications into the title of its own notification.
        String log = String.valueOf(mirror().extras.getCharSequence(Notification.EXTRA_TITLE));
        assertTrue(log, log.contains("Message 2") && !log.contains("aaa"));

        // The last-notification type blocks the list rows and mirrors the newest one alone.
        tap(rows(screen), "Notification type");
        // Entry 1 is the last-notification type, which stores csbNotificationTypeLog as false.
        choose(1);
        assertFalse(settings().isCsbNotificationTypeLog());
        tap(rows(screen), "Show text");
        // The flag is still false after the second tap, which shows that "Show text" is blocked
        // for this type.
        assertFalse(settings().isShowNotifTextInAppNotif());
        tap(rows(screen), "On tap");
        // Entry 0 makes a tap on the mirror try to open the source app.
        choose(0);
        assertTrue(settings().isCsbTryToOpenApp());
        assertEquals(screen.getString(R.string.open_application), subtitle(rows(screen), "On tap"));
        post(listener, "com.example.chat", 7, "Message 7");
        idle();
        assertEquals("Message 7", String.valueOf(mirror().extras.getCharSequence(Notification.EXTRA_TITLE)));
        // With text hidden, the mirror's text is the text_is_hidden string instead of the posted
        // "aaaaaaaa".
        assertEquals(screen.getString(R.string.text_is_hidden), String.valueOf(mirror().extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void aRowReboundForAResourceSubtitleShowsIt() {
        // The settings screen is used only as a host with a laid-out RecyclerView for the test's
        // own adapter.
        RecyclerView rv = rows(start(FInterfaceSettings.class));
        List<MSettings> list = new ArrayList<>();
        // The row is first bound with an empty fifth argument and then rebound with "lite"; the
        // check is that the rebind makes the subtitle visible instead of keeping the state from
        // the first bind.
        list.add(new MSettings("1", "1", "item", "Theme", "", "", "", "false", "false"));
        SettingsAdapter adapter = new SettingsAdapter(list, false);
        rv.setAdapter(adapter);
        idle();
        list.set(0, new MSettings("1", "1", "item", "Theme", "lite", "", "", "false", "false"));
        adapter.notifyDataSetChanged();
        idle();
        assertEquals(View.VISIBLE, row(rv, "Theme").findViewById(R.id.subtitle_text_view).getVisibility());
    }

    @Test
    public void aboutShowsVersionAndUnpaidAndGearsSpeedUp() {
        FAbout about = start(FAbout.class);
        String text = ((TextView) about.findViewById(R.id.versionDescription)).getText().toString();
        // The version comes from Utils.getPackageInfo, the same source the screen uses.
        assertTrue(text, text.contains(Utils.getPackageInfo(about).versionName));
        assertTrue(text, text.endsWith("Premium not activated"));
        View gear1 = about.findViewById(R.id.gear1_iv), gear2 = about.findViewById(R.id.gear2_iv);
        // The starting durations are recorded so the speed-up and the reset can be compared
        // against them.
        long d1 = gear1.getAnimation().getDuration(), d2 = gear2.getAnimation().getDuration();
        gear1.performClick();
        assertTrue(gear1.getAnimation().getDuration() < d1);
        assertTrue(gear2.getAnimation().getDuration() < d2);
        // Clicking the second gear puts the first gear's duration back to where it started.
        gear2.performClick();
        assertEquals(d1, gear1.getAnimation().getDuration());
    }

    @Test
    public void debugViewDumpsTheData() throws Exception {
        installApps("com.example.chat", "com.example.mail");
        NLService listener = Robolectric.buildService(NLService.class).create().get();
        post(listener, "com.example.chat", 1, "Hello");
        post(listener, "com.example.mail", 2, "Mail");
        idle();
        ADebugView debug = start(ADebugView.class);
        // Each post adds one notification for a different package, so there are two package rows
        // and two notification rows, and nothing in notes or lost messages.
        assertEquals(2, count(debug, R.id.recyclerViewPackage));
        assertEquals(2, count(debug, R.id.recyclerViewNotify));
        assertEquals(0, count(debug, R.id.recyclerViewNotes));
        assertEquals(0, count(debug, R.id.recyclerViewMessagesLost));
    }

    @Test
    public void purchaseScreenOffersNothing() throws Exception {
        MakePurchaseFragment purchase = start(MakePurchaseFragment.class);
        // A fixed 500 ms wait gives the screen time to load whatever it would offer.
        waitFor(() -> false, 500);
        ViewGroup list = (ViewGroup) ((ViewGroup) purchase.findViewById(android.R.id.content)).getChildAt(0);
        // The first child of the content root holds a container whose child count must be 0,
        // meaning nothing is offered.
        assertEquals(0, ((ViewGroup) list.getChildAt(0)).getChildCount());
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Stores a premium status through the billing DAO, off the main thread as Room asks. */
    private static void store(PremiumStatusDao dao, boolean entitled) throws InterruptedException {
        Thread thread = new Thread(() -> dao.insert(new PremiumStatus(entitled)));
        thread.start();
        // join() makes the write finish before the test goes on; the short wait then lets
        // observers on the main looper receive it.
        thread.join();
        waitFor(() -> false, 200);
    }

    private static <T extends Activity> T start(Class<T> cls) {
        // setup() takes the activity through create, start, resume and visible.
        T activity = Robolectric.buildActivity(cls).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Each round moves the paused clock 10 ms ahead and runs whatever is due. Five rounds also
        // run work that earlier work posted, and delays of up to about 50 ms.
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        // Wall-clock time is used because background threads are not driven by the looper's clock.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // On timeout this does not fail; the final idle still delivers whatever arrived, and the
        // caller's own assertion decides.
        idle();
    }

    private static Settings settings() {
        // Reads through the default Realm of the calling thread, so it sees writes that earlier
        // idles committed.
        return DBHelperSettings.getSettings(Realm.getDefaultInstance());
    }

    private static Intent next(Activity activity) {
        // Takes one intent from the shadow's queue of started activities; an empty queue fails the
        // test.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static RecyclerView rows(Activity activity) {
        // Idling first lets the adapter's posted updates lay out the rows before they are
        // searched.
        idle();
        return activity.findViewById(R.id.recycler_view);
    }

    private static View row(RecyclerView rv, String title) {
        // Only attached children are searched, so a row scrolled out of view is not found; the
        // tall screen qualifier on the class gives the lists room.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.title_text_view);
            if (t != null && title.contentEquals(t.getText())) return rv.getChildAt(i);
        }
        // fail() throws, so the null return is never reached.
        fail("no row " + title);
        return null;
    }

    /** A finger tap in the middle of the row, as the screens' RecyclerTouchListener reads it. */
    private static void tap(RecyclerView rv, String title) {
        View row = row(rv, title);
        // getLeft and getTop are relative to the RecyclerView, so this is the centre of the row in
        // the coordinates the touch events use.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 20 ms after the down at the same point, so the listener reads it as a
        // tap and not a scroll.
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        // A finger is slower than a double tap between two rows.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }

    private static String subtitle(RecyclerView rv, String title) {
        // A blank subtitle comes back as an empty string, not null.
        return ((TextView) row(rv, title).findViewById(R.id.subtitle_text_view)).getText().toString();
    }

    private static boolean switchOn(RecyclerView rv, String title) {
        return ((android.widget.Switch) row(rv, title).findViewById(R.id.aSwitch)).isChecked();
    }

    private static int count(Activity activity, int id) {
        // Counts the adapter's items rather than the laid-out children, so rows off screen are
        // counted too.
        return ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }

    private static AlertDialog dialog() {
        // Fails with a ClassCastException if the latest dialog is not an AppCompat AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private static void choose(int which) {
        ListView list = dialog().getListView();
        // Positions start at 0, the id is given the same value, and no item view is passed.
        list.performItemClick(null, which, which);
        idle();
    }

    private static Notification mirror() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the mirror by the id it is posted under; a missing mirror fails the test.
        Notification n = shadowOf(nm).getNotification(9012345);
        assertNotNull(n);
        return n;
    }

    /** Installs the apps and lets DBService (task 2) rebuild the app filter list, as the app's start does. */
    private static void installApps(String... packages) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        for (String pkg : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(context.getPackageManager()).installPackage(info);
            // Each package gets an icon as well as its info.
            shadowOf(context.getPackageManager()).setApplicationIcon(pkg, new android.graphics.drawable.ColorDrawable(0xff3366cc));
        }
        // The task is run by hand because Robolectric does not start services on its own.
        Robolectric.buildService(DBService.class, new Intent().putExtra("task", 2)).create().startCommand(0, 1);
        // At least one package is needed, since an empty array would make this index −1.
        String last = packages[packages.length - 1];
        // Waits, for up to 10 seconds, until the last given package has a FilteredAppPackage row.
        waitFor(() -> !Realm.getDefaultInstance().where(FilteredAppPackage.class).equalTo("packageName", last).findAll().isEmpty(), 10_000);
    }

    /** The system hands the listener a notification a second after the one before. */
    private static void post(NLService listener, String pkg, int id, String title, Notification.Style... style) {
        // Moving the looper clock one second ahead before each post makes each notification arrive
        // later than the one before.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        listener.onNotificationPosted(sbn(pkg, id, title, style));
    }

    /** A notification of another app; its text differs in length so that the app's ids differ. */
    private static StatusBarNotification sbn(String pkg, int id, String title, Notification.Style... style) {
        Context context = RuntimeEnvironment.getApplication();
        // The text is id + 1 copies of 'a', for example "aaa" for id 2.
        Notification n = new Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.star_on)
                .setContentTitle(title).setContentText(new String(new char[id + 1]).replace('\0', 'a'))
                .setStyle(style.length > 0 ? style[0] : null).build();
        // Posted under the test process's own uid and user, with no tag and no override group key.
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n, UserHandle.getUserHandleForUid(Process.myUid()),
                null, System.currentTimeMillis());
    }

    /**
     * Runs the action with System.exit turned into an exception and counts the exits asked for, also
     * on background threads (waiting a while for the first).
     */
    private static int exits(Runnable action) {
        AtomicInteger exits = new AtomicInteger();
        SecurityManager old = System.getSecurityManager();
        // The replacement permits every other permission check and refuses only exits. Refusing an
        // exit throws out of System.exit, so the JVM keeps running, and an exit on any thread is
        // counted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.incrementAndGet();
                throw new SecurityException("exit " + status);
            }
        });
        try {
            try {
                // An exit asked for on this thread ends the action early with the
                // SecurityException, which is expected here.
                action.run();
            } catch (SecurityException expected) {
            }
            // Exits from background threads can come later, so the test waits for up to 10 seconds
            // for the first; when none comes, the whole time passes.
            waitFor(() -> exits.get() > 0, 10_000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            // The previous manager is restored even on failure, so later tests can exit normally
            // again.
            System.setSecurityManager(old);
        }
        return exits.get();
    }
}
