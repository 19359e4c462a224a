/*
 * Robolectric tests that install three fake apps with the shadow package manager, hand
 * notifications straight to one NLService instance, and then drive the apps page, the statistics
 * page, the per-app notification list and the app filter screen with real touches, clicks and
 * dialog buttons. Results are checked on screen and in the default Realm, where stored
 * notifications, AppPackage rows and FilteredAppPackage rows are read back. Storing can finish
 * after the call that started it, so the post, waitFor and bars helpers poll the main looper with
 * short sleeps. Every test posts its notifications first and opens activities afterwards, so each
 * screen loads data that is already stored.
 */
package com.rb.notifykeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.R.id;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;
import com.rb.notifykeeper.activities.AMainNotifyView;
import com.rb.notifykeeper.activities.FFilteredAppPackage;
import com.rb.notifykeeper.activities.FMainPackageView;
import com.rb.notifykeeper.activities.FSettings;
import com.rb.notifykeeper.activities.MainActivity;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.FilteredAppPackage;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.services.DBService;
import com.rb.notifykeeper.services.NLService;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * J5 apps page, J9 statistics and J16 app filter, run on notifications that three installed apps
 * post to NLService.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsStatisticsFilterTest {
    /**
     * The labels given in setUp sort as Chat, Mail, News, and the search text "Mai" used below
     * matches only Mail.
     */
    private static final String CHAT = "com.example.chat", MAIL = "com.example.mail", NEWS = "com.example.news";
    /**
     * One day in milliseconds is 86,400,000. The long literal makes DAY a long, so products such
     * as 3 * DAY are computed in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private App app;
    private NLService listener;
    /**
     * This is the id of each StatusBarNotification. post() increments it, so no two notifications
     * in a test share an id.
     */
    private int nextId = 1;

    @Before
    public void setUp() {
        // The cast holds only when the test application is App. The field is used as the Context
        // for notifications, the package manager and receivers.
        app = (App) RuntimeEnvironment.getApplication();
        // Every test starts with these three apps installed, even the tests that post for only one
        // of them.
        install(CHAT, "Chat");
        install(MAIL, "Mail");
        install(NEWS, "News");
        // One listener is created per test. post() calls its onNotificationPosted directly instead
        // of going through the system.
        listener = Robolectric.buildService(NLService.class).create().get();
    }

    /**
     * A snackbar still showing stays SnackbarManager's current one after the test, its timeout gone
     * with the looper's queue, and holds back the next test's snackbar: let it time out.
     */
    @After
    public void letSnackbarsTimeOut() {
        // The looper runs for twice the undo duration, so any snackbar's timeout fires inside this
        // test.
        ShadowLooper.idleMainLooper(2L * DBHelper.snackUndoDuration, TimeUnit.MILLISECONDS);
    }

    @Test
    public void appsPageCountsSearchesSortsLocksDeletesAndOpensAnApp() throws Exception {
        // Chat's newest post is now, Mail's is one day old and News's is three days old.
        // Newest-first order therefore gives Chat, Mail, News.
        long now = System.currentTimeMillis();
        post(CHAT, "Ann", "Hello", now - 2 * DAY);
        post(CHAT, "Bob", "Hi there", now - DAY);
        post(CHAT, "Ann", "See you", now);
        post(MAIL, "Invoice", "Your invoice", now - DAY);
        post(NEWS, "Rain", "Rain today", now - 3 * DAY);

        AppCompatActivity main = mainOnPage(1);
        RecyclerView list = main.findViewById(R.id.recyclerViewPackage);
        assertEquals(Arrays.asList("Chat 3", "Mail 1", "News 1"), rows(list)); // newest post first

        // The search field only exists after the action is clicked, so find() then searches the
        // whole decor view for it.
        main.findViewById(R.id.action_search).performClick();
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        // The query is not submitted, so the list filters on the typed text. The looper is idled
        // so the rebuilt rows are laid out before rows() reads them.
        search.setQuery("Mai", false);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Mail 1"), rows(list));
        // Clearing the query brings all three apps back.
        search.setQuery("", false);
        ShadowLooper.idleMainLooper();
        assertEquals(3, rows(list).size());

        // Sorting by count in ascending order puts Chat (3) last. The test expects Mail ahead of
        // News, which tie at 1.
        shadowOf(main).clickMenuItem(R.id.sort);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        sort.findViewById(R.id.countRadioButton).performClick();
        ((CheckBox) sort.findViewById(R.id.checkBoxAsc)).setChecked(true);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Mail 1", "News 1", "Chat 3"), rows(list));

        // Right swipe locks: the unpaid app shows the buy-premium prompt and locks nothing.
        swipe(list, 0, 1);
        // The right swipe must leave a dialog showing whose message is the premium_feature text.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.premium_feature), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The looper runs for a second while the list is drawn, so the row's return animation can
        // finish; a translationX of 0 confirms it.
        frames(list);
        assertFalse(storedPackage(MAIL).isDeleteLock());
        assertEquals(0f, list.getChildAt(0).getTranslationX(), 0f); // the row slid back

        // Left swipe deletes the app with its notifications; the snackbar's undo brings it back.
        swipe(list, 0, -1);
        // The left swipe removes Mail from the list and its notifications from Realm at once,
        // before any undo.
        assertEquals(Arrays.asList("News 1", "Chat 3"), rows(list));
        assertEquals(0, count(MAIL));
        // Here id is the Material library's R.id, whose snackbar_action is the snackbar's action
        // button; its appearance is polled for.
        waitFor(() -> main.findViewById(id.snackbar_action) != null);
        main.findViewById(id.snackbar_action).performClick();
        // After undo, Mail's one notification is stored again. Only set membership is checked for
        // Mail and News, while Chat must still be last under the ascending count sort.
        waitFor(() -> count(MAIL) == 1);
        assertTrue(rows(list).containsAll(Arrays.asList("Mail 1", "News 1")));
        assertEquals("Chat 3", rows(list).get(2));

        // Chat is the third row, index 2. Tapping it starts AMainNotifyView with Chat's stored
        // package id as the long extra "packageID".
        tap(list, list.getChildAt(2));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AMainNotifyView.class.getName(), open.getComponent().getClassName());
        assertEquals((long) storedPackage(CHAT).getPackageID(), open.getLongExtra("packageID", -1));
        // Robolectric only records started activities, so the notification list is built from the
        // recorded intent.
        AppCompatActivity notifications = Robolectric.buildActivity(AMainNotifyView.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        // texts() collects every visible text in the list. Chat's three texts must appear and
        // News's "Rain" must not.
        String shown = texts(notifications.findViewById(R.id.recyclerViewNotify), new ArrayList<>()).toString();
        assertTrue(shown, shown.contains("See you") && shown.contains("Hi there") && shown.contains("Hello"));
        assertFalse(shown, shown.contains("Rain"));
    }

    @Test
    public void deletingSelectedAppsCanAlsoStopRecordingThem() throws Exception {
        // Mail was posted a day ago and News now, so newest-first puts News on top.
        post(MAIL, "Invoice", "Your invoice", System.currentTimeMillis() - DAY);
        post(NEWS, "Rain", "Rain today", System.currentTimeMillis());
        AppCompatActivity main = mainOnPage(1);
        // MainActivity's DBService tasks are run here, and the helper returns only after task 2
        // broadcasts that it finished.
        runStartedDBService();
        // This app is installed after that listing and has no notifications, so it gets no row.
        install("com.example.new", "New"); // installed later; its name begins News's
        RecyclerView list = main.findViewById(R.id.recyclerViewPackage);
        assertEquals(Arrays.asList("News 1", "Mail 1"), rows(list));

        View row = list.getChildAt(0);
        // The row is pressed, held for one second of looper time and released at the same point.
        // This long press selects the row, so the action mode's title reads 1.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        ShadowLooper.idleMainLooper();
        FMainPackageView page = null;
        // The apps page fragment is looked up among the activity's fragments to reach its
        // ActionMode.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FMainPackageView) page = (FMainPackageView) f;
        ActionMode mode = page.getActionMode();
        assertEquals("1", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog opens with its checkbox already ticked.
        assertTrue(((CheckBox) confirm.findViewById(R.id.checkbox)).isChecked()); // "also stop recording"
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is polled because it finishes later: News's notifications are gone, and a
        // FilteredAppPackage for News exists with isFiltered false.
        waitFor(() -> count(NEWS) == 0 && storedFilter(NEWS) != null && !storedFilter(NEWS).isFiltered());
        assertEquals(Arrays.asList("Mail 1"), rows(list));

        // post() waits its full two seconds for News, since nothing is stored. Mail is still
        // recorded: one before, two after.
        post(NEWS, "Snow", "Snow tomorrow", System.currentTimeMillis());
        post(MAIL, "Receipt", "Your receipt", System.currentTimeMillis());
        assertEquals(0, count(NEWS));
        assertEquals(2, count(MAIL));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // an app without an icon stores no bytes that decode
    public void aRowScrolledInForAnAppWithoutIconShowsNoOtherAppsIcon() throws Exception {
        long now = System.currentTimeMillis();
        // This package is never installed, so it has no icon and its row shows "???". Posted a day
        // ago, it is older than the ten apps below and so becomes the last row.
        post("com.example.removed", "Old", "From an app no longer installed", now - DAY); // no icon: the last row
        // App i is posted i seconds before now, so App 0 is the newest and comes first.
        for (int i = 0; i < 10; i++) {
            install("com.example.app" + i, "App " + i);
            post("com.example.app" + i, "Hi", "Hello", now - i * 1000);
        }
        RecyclerView list = mainOnPage(1).findViewById(R.id.recyclerViewPackage);
        // The icons load after the rows bind, so the first row's drawable is awaited before
        // scrolling.
        waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.small_icon_image_view)).getDrawable() != null);
        // The list scrolls 30 × 100 px with the looper idled at each step. This brings the last
        // row into a recycled row view that earlier showed another app.
        for (int i = 0; i < 30; i++, ShadowLooper.idleMainLooper()) list.scrollBy(0, 100);
        // The sleep gives any icon load still running time to finish before the last row's image
        // is checked.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // The last laid-out child is the removed app's row, and its image view must hold no
        // drawable at all.
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("??? 1", rows(list).get(list.getChildCount() - 1));
        assertNull(((ImageView) last.findViewById(R.id.small_icon_image_view)).getDrawable());
    }

    @Test
    @Config(instrumentedPackages = "com.rb.notifykeeper.services") // NLService records at the host's clock
    public void statisticsCountPerHourAndDayForAllOrOneAppAndOpenABar() throws Exception {
        long now = System.currentTimeMillis();
        // The clock is moved to each post's day before posting, so NLService stores each
        // notification under that day.
        SystemClock.setCurrentTimeMillis(now - 2 * DAY);
        // This sets up two posts two days ago (Chat and Mail), one yesterday (Chat) and two now
        // (Chat and News).
        post(CHAT, "Ann", "Hello", now - 2 * DAY);
        post(MAIL, "Invoice", "Your invoice", now - 2 * DAY);
        SystemClock.setCurrentTimeMillis(now - DAY);
        post(CHAT, "Bob", "Hi there", now - DAY);
        SystemClock.setCurrentTimeMillis(now);
        post(CHAT, "Ann", "See you", now);
        post(NEWS, "Rain", "Rain today", now);

        AppCompatActivity main = mainOnPage(3);
        GraphView graph = main.findViewById(R.id.graph);
        Spinner range = main.findViewById(R.id.rangeSpinner), apps = main.findViewById(R.id.appsSpinner);
        TextView total = main.findViewById(R.id.detailsStatisticTotal);
        Calendar today = Calendar.getInstance();
        // All posts fall at this same hour of the day, on different days.
        int hour = today.get(Calendar.HOUR_OF_DAY);
        // The default range draws 25 hourly bars, index h for hour h. Today's two posts put 2.0 at
        // the current hour, and a total of 2 shows that earlier days are excluded.
        List<Double> hours = bars(graph, 25);
        assertEquals(2.0, hours.get(hour), 0);
        assertEquals(2.0, hours.stream().mapToDouble(Double::doubleValue).sum(), 0);

        // Bar 0 is seven days ago and bar 7 is today. The expected values are two days ago = index
        // 5 → 2, yesterday = 6 → 1, today = 7 → 2, tomorrow = 8 → 0.
        range.setSelection(1); // last 7 days: a bar per day, from 7 days ago to tomorrow
        assertEquals(Arrays.asList(0.0, 0.0, 0.0, 0.0, 0.0, 2.0, 1.0, 2.0, 0.0), bars(graph, 9));
        waitFor(() -> total.getText().toString().startsWith("Total: 5"));
        // Only the length is compared, so the order of the two apps that both have 1 is not fixed
        // by the test.
        assertEquals("Total: 5\n\nChat: 3\nNews: 1\nMail: 1".length(), total.getText().length());
        // Hours 6 to 22 count as day. All five posts share one hour, so one half holds every post
        // and the other shows "0".
        boolean day = hour >= 6 && hour <= 22;
        assertTrue(((TextView) main.findViewById(day ? R.id.detailsStatisticDay : R.id.detailsStatisticNight)).getText().toString().startsWith("Total: 5"));
        assertEquals("0", ((TextView) main.findViewById(day ? R.id.detailsStatisticNight : R.id.detailsStatisticDay)).getText().toString());

        range.setSelection(4); // all the period: from the oldest day recorded to tomorrow
        // With six bars, index 2 is the oldest recorded day (2), then yesterday (1), today (2) and
        // tomorrow (0). Two empty bars come first.
        assertEquals(Arrays.asList(0.0, 0.0, 2.0, 1.0, 2.0, 0.0), bars(graph, 6));

        // Position 0 is skipped and only positions from 1 are read as AppPackage. The loop selects
        // Chat's entry.
        for (int i = 1; i < apps.getCount(); i++)
            if (((AppPackage) apps.getItemAtPosition(i)).getPackageName().equals(CHAT)) apps.setSelection(i);
        // With Chat alone, each of its three days holds one post.
        assertEquals(Arrays.asList(0.0, 0.0, 1.0, 1.0, 1.0, 0.0), bars(graph, 6));
        // For a single app the total text is only the count, "3".
        waitFor(() -> total.getText().toString().equals("3"));

        // Tap today's bar (the last one that is not empty), then the snackbar's Open.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
        // Taps are made 10 px above the bottom of the content area, a height that every non-empty
        // bar covers.
        float y = graph.getGraphContentTop() + graph.getGraphContentHeight() - 10;
        // The loop moves left from the right edge in 4 px steps, tapping until a snackbar appears.
        // Tomorrow's bar is empty, so the first bar that answers is today's.
        for (float x = graph.getGraphContentLeft() + graph.getGraphContentWidth(); x > 0 && main.findViewById(id.snackbar_action) == null; x -= 4) {
            touch(graph, MotionEvent.ACTION_DOWN, x, y);
            touch(graph, MotionEvent.ACTION_UP, x, y);
            ShadowLooper.idleMainLooper();
        }
        // Chat has one post today, so the snackbar text ends with " | 1".
        assertTrue(((TextView) main.findViewById(id.snackbar_text)).getText().toString().endsWith(" | 1"));
        main.findViewById(id.snackbar_action).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // Today is cut to midnight. The intent must cover from that midnight to midnight plus DAY,
        // with isFromDateRange set.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        assertEquals((long) storedPackage(CHAT).getPackageID(), open.getLongExtra("packageID", -1));
        assertTrue(open.getBooleanExtra("isFromDateRange", false));
        assertEquals(today.getTimeInMillis(), open.getLongExtra("fromDateTime", -1));
        assertEquals(today.getTimeInMillis() + DAY, open.getLongExtra("untilDateTime", -1));
        assertNotNull(open.getStringExtra("titleB"));
        AppCompatActivity notifications = Robolectric.buildActivity(AMainNotifyView.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        // Only today's Chat post, "See you", is listed, and yesterday's "Hi there" is not.
        List<String> shown = texts(notifications.findViewById(R.id.recyclerViewNotify), new ArrayList<>());
        assertTrue(shown.toString(), shown.toString().contains("See you"));
        assertFalse(shown.toString(), shown.toString().contains("Hi there"));
    }

    @Test
    public void appFilterListsInstalledAppsAndSwitchingOneOffStopsItsRecording() throws Exception {
        post(CHAT, "Ann", "Hello", System.currentTimeMillis());
        // Creating MainActivity starts the DBService tasks, which runStartedDBService then runs so
        // the installed apps get listed.
        Robolectric.buildActivity(MainActivity.class).setup();
        runStartedDBService();

        AppCompatActivity settings = Robolectric.buildActivity(FSettings.class).setup().get();
        RecyclerView hub = settings.findViewById(R.id.recycler_view);
        Intent open = null;
        // The settings hub is scrolled in 200 px steps, at most ten times, until the row showing
        // the applications text is tapped and an activity start is recorded.
        for (int scroll = 0; scroll < 10 && open == null; scroll++, hub.scrollBy(0, 200), ShadowLooper.idleMainLooper())
            for (int i = 0; i < hub.getChildCount() && open == null; i++)
                if (texts(hub.getChildAt(i), new ArrayList<>()).contains(settings.getString(R.string.applications))) {
                    tap(hub, hub.getChildAt(i));
                    open = shadowOf(settings).getNextStartedActivity();
                }
        assertNotNull(open);
        AppCompatActivity filter = Robolectric.buildActivity(FFilteredAppPackage.class, open).setup().get();
        RecyclerView list = filter.findViewById(R.id.recycler_view);
        List<String> names = texts(list, new ArrayList<>());
        // All three installed apps are listed, although only Chat has posted.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Chat", "Mail", "News")));
        View chat = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i), new ArrayList<>()).contains("Chat")) chat = list.getChildAt(i);
        CheckBox record = chat.findViewById(R.id.checkBoxAppFilterF);
        // Recording is switched on for Chat before anything is changed.
        assertTrue(record.isChecked());
        // Taking Chat out of the widget clears the widget's "all apps" flag, not the notification's.
        chat.findViewById(R.id.switchAppFilterWidget).performClick();
        waitFor(() -> !storedFilter(CHAT).isFilteredShowInWidget());
        Settings stored = DBHelperSettings.getSettings(Realm.getDefaultInstance());
        assertFalse(stored.isShowAllWidgetFilter());
        assertTrue(stored.isShowAllNotificationFilter());
        // Unticking the checkbox stores isFiltered false for Chat.
        record.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(storedFilter(CHAT).isFiltered());

        // Chat's post is not stored, so the count stays 1, while Mail is still recorded.
        post(CHAT, "Bob", "Hi there", System.currentTimeMillis());
        post(MAIL, "Invoice", "Your invoice", System.currentTimeMillis());
        assertEquals(1, count(CHAT));
        assertEquals(1, count(MAIL));
        // Ticking the checkbox again resumes recording: Chat goes from one notification to two.
        record.performClick();
        ShadowLooper.idleMainLooper();
        post(CHAT, "Bob", "Hi again", System.currentTimeMillis());
        assertEquals(2, count(CHAT));

        // From one app's notifications (its menu's filter settings) the filter shows only that app.
        post(NEWS, "Rain", "Rain today", System.currentTimeMillis());
        // The notification list is opened for News with its stored package id, and its menu's
        // filter_settings item is clicked.
        AppCompatActivity news = Robolectric.buildActivity(AMainNotifyView.class,
                new Intent(app, AMainNotifyView.class).putExtra("packageID", storedPackage(NEWS).getPackageID())).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(news).clickMenuItem(R.id.filter_settings);
        AppCompatActivity one = Robolectric.buildActivity(FFilteredAppPackage.class, shadowOf(news).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // The filter started from one app's list shows that app alone.
        assertEquals(Arrays.asList("News"), texts(one.findViewById(R.id.recycler_view), new ArrayList<>()));
    }

    /** Runs the DBService tasks the app started, as the phone would, and waits for the apps list (task 2). */
    private void runStartedDBService() throws InterruptedException {
        // A one-element array lets the anonymous receiver set the flag.
        final boolean[] listed = {false};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The flag is set by the broadcast for task 2 with STATUS_FINISH; |= keeps it true
                // once it has been seen.
                listed[0] |= intent.getIntExtra("task", -1) == 2 && intent.getIntExtra("status", 0) == DBService.STATUS_FINISH;
            }
        }, new IntentFilter(DBService.BROADCAST_DB_ACTION));
        // This drains every recorded service start. Only DBService intents are run, each on a new
        // service instance, and the others are discarded.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            if (started.getComponent().getClassName().equals(DBService.class.getName()))
                Robolectric.buildService(DBService.class, started).create().startCommand(0, 1);
        waitFor(() -> listed[0]);
    }

    /**
     * The package is registered with a label, a blue icon and a launcher ResolveInfo, so it
     * answers both package lookups and launcher-activity queries.
     */
    private void install(String pkg, String label) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    /** Posts a notification of pkg to NLService and gives it up to two seconds to be stored. */
    private void post(String pkg, String title, String text, long postTime) throws InterruptedException {
        // Notifications are built on channel "test", with the given title, text and when.
        Notification n = new Notification.Builder(app, "test").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).setWhen(postTime).build();
        int before = count(pkg);
        // The notification gets the next id, a null tag and uid 10001, with post time postTime.
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, nextId++, null, 10001, 0, 0, n,
                Process.myUserHandle(), postTime));
        // The loop makes up to 100 rounds of 20 ms (about two seconds) and stops as soon as the
        // count changes. A notification that is never stored ends the wait without failing.
        for (int i = 0; i < 100 && count(pkg) == before; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * The loop makes up to 500 rounds of 20 ms (about ten seconds). It then idles once more and
     * asserts, so a condition still false fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    private static int count(String pkg) {
        // The instance is closed here because only the count leaves the method.
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(Notifi.class).equalTo("packageName", pkg).findAll().size();
        }
    }

    private static AppPackage storedPackage(String pkg) {
        // The instance is not closed, so the returned object stays readable after the method
        // returns.
        return Realm.getDefaultInstance().where(AppPackage.class).equalTo("packageName", pkg).findFirst();
    }

    private static FilteredAppPackage storedFilter(String pkg) {
        return Realm.getDefaultInstance().where(FilteredAppPackage.class).equalTo("packageName", pkg).findFirst();
    }

    /**
     * The page is a child index of bottomBar; these tests use 1 for the apps page and 3 for
     * statistics.
     */
    private AppCompatActivity mainOnPage(int page) {
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((ViewGroup) main.findViewById(R.id.bottomBar)).getChildAt(page).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The apps page's rows as "name count". */
    private static List<String> rows(RecyclerView list) {
        // Only children that are laid out are read, so rows scrolled off screen are missing from
        // the result.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title_text_view)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textViewCount)).getText());
        }
        return rows;
    }

    /** Waits for the chart to hold n bars and returns their counts, oldest first. */
    @SuppressWarnings("unchecked")
    private static List<Double> bars(GraphView graph, int n) throws InterruptedException {
        List<Double> values = new ArrayList<>();
        // The first series is read over the whole x range until it holds n points, for up to 300
        // rounds of 20 ms. The last reading is returned either way, so the caller's assertEquals
        // reports a mismatch.
        for (int t = 0; t < 300 && values.size() != n; t++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            values.clear();
            Iterator<DataPointInterface> it = ((Series<DataPointInterface>) graph.getSeries().get(0)).getValues(-Double.MAX_VALUE, Double.MAX_VALUE);
            while (it.hasNext()) values.add(it.next().getY());
        }
        return values;
    }

    private static List<String> texts(View view, List<String> out) {
        // Hidden subtrees are skipped. The texts are collected depth-first in child order, and
        // empty ones are dropped.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static <T> T find(View view, Class<T> cls) {
        // The search is depth-first and returns the first view of the class, or null if none is
        // found.
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T t = find(((ViewGroup) view).getChildAt(i), cls);
                if (t != null) return t;
            }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime, with meta state 0.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(RecyclerView list, View row) {
        // The tap lands at the list's horizontal centre, on the row's vertical centre.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
    }

    /** A finger's swipe of row across the list, drawn frame by frame as a phone draws it. */
    private static void swipe(RecyclerView list, int row, int direction) {
        // The finger moves in ten steps of width/12, 10/12 of the width in total, with 20 ms of
        // looper time per step. The list is drawn after each move, as the row's offset follows
        // drawing.
        float y = list.getChildAt(row).getTop() + list.getChildAt(row).getHeight() / 2f, x = list.getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            touch(list, MotionEvent.ACTION_MOVE, x + direction * i * list.getWidth() / 12f, y);
            list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        // The finger lifts at the last move's position, then frames() lets the swipe settle.
        touch(list, MotionEvent.ACTION_UP, x + direction * 10 * list.getWidth() / 12f, y);
        frames(list);
    }

    /** A second of the main looper, drawing the list each frame as a phone does. */
    private static void frames(RecyclerView list) {
        // This runs ten steps of 100 ms, each followed by a draw.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }
}
