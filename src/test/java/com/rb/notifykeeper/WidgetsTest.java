/*
 * Drives the notes and notifications home-screen widgets end to end under Robolectric, with the
 * test acting as both the widget host and the system. Notes and notifications are written through
 * DBHelper, DBService and NLService. ShadowAppWidgetManager then creates each widget, and host()
 * fills its list from the declared RemoteViewsService factory. Taps on rows and buttons go out as
 * started activities or broadcasts. runClick, deliverToManifestReceivers and runServices replay
 * these in order, and the same frame or list is then checked again. The hosted map and the
 * delivered and posted counters persist across calls within one test, so the helpers must be
 * called in the order each test uses.
 */
package com.rb.notifykeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.appwidget.IAppWidgetService;

import com.rb.notifykeeper.activities.ANotifySummaryView;
import com.rb.notifykeeper.activities.FWidgetSettings;
import com.rb.notifykeeper.activities.MainActivity;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperWidgetSettings;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.services.DBService;
import com.rb.notifykeeper.services.NLService;
import com.rb.notifykeeper.widget.notes.NotesScrollableWidgetUpdateService;
import com.rb.notifykeeper.widget.notes.NotesWidget;
import com.rb.notifykeeper.widget.notes.NotesWidgetClickActivity;
import com.rb.notifykeeper.widget.notifications.NotificationScrollableWidgetUpdateService;
import com.rb.notifykeeper.widget.notifications.NotificationWidgetClickActivity;
import com.rb.notifykeeper.widget.notifications.NotificationsWidget;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * J22 notes widget, J23 notifications widget, J15 widget settings. Robolectric plays the widget
 * host: it creates the widgets, asks the declared RemoteViewsService for the rows and sends the
 * rows' fill-in intents through the list's template.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The one Application every helper uses; its shadow records the started activities, services
     * and broadcasts that the helpers replay.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each activity start() builds is kept here so closeActivities can take it through pause, stop
     * and destroy after the test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Test
    public void notesWidgetListsPostsEditsOpensTheNotesPageAndRebuilds() throws InterruptedException {
        // Drains queued main-looper work before the first insert, so the note writes start from a
        // settled looper.
        idle();
        DBHelper.addNote("Milk", "Milk and eggs", false, false, r -> true);
        idle();
        // Without the gap both notes could share one millisecond of post time, and the
        // newest-first order asserted below would not be fixed.
        Thread.sleep(5); // a later post time
        DBHelper.addNote("Call Bob", "Call Bob", false, false, r -> true);
        idle();
        // ShadowAppWidgetManager inflates the layout and runs NotesWidget's update, so getViewFor
        // returns the frame the provider built.
        int id = widgets().createWidget(NotesWidget.class, R.layout.notes_widget);
        View frame = widgets().getViewFor(id);
        assertEquals("Notes", text(frame, R.id.widget_title));
        // Until host() sets an adapter the frame's list view is empty; from here on the list reads
        // straight from the service's factory.
        ListView list = host(frame, NotesScrollableWidgetUpdateService.class, id);
        assertEquals(2, list.getCount());
        // Newest first; the title is not repeated in the text.
        assertEquals("Call Bob", text(list.getChildAt(0), R.id.title_text_view));
        // The text view is hidden because "Call Bob" has a body equal to its title, leaving
        // nothing after the title is removed.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.text_text_view).getVisibility());
        // The title prefix is cut from the body: "Milk and eggs" minus "Milk" leaves "and eggs".
        assertEquals("and eggs", text(list.getChildAt(1), R.id.text_text_view));

        // A tap on a row posts that note to the status bar.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // The row's fill-in intent, merged into the list template, starts
        // NotesWidgetClickActivity; runClick builds it, and it posts the note and finishes.
        runClick(NotesWidgetClickActivity.class);
        // The shadow NotificationManager holds every notification the app has posted, so exactly
        // one means the tap posted only the tapped note.
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Milk", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The row's edit button opens the editor on that note.
        list.getChildAt(1).findViewById(R.id.button_edit_note).performClick();
        runClick(NotesWidgetClickActivity.class);
        // The click activity starts the editor in turn, so the next started activity is the
        // editor, loaded with the Milk note.
        Activity editor = startNext();
        assertEquals("Milk and eggs", text(editor.getWindow().getDecorView(), R.id.tvText));

        // The frame's buttons: a new note, and the widget settings.
        frame.findViewById(R.id.widget_button).performClick();
        // The new-note button starts its screen directly without the click activity, so startNext
        // opens it at once.
        assertEquals("New note", ((AppCompatActivity) startNext()).getSupportActionBar().getTitle().toString());
        frame.findViewById(R.id.widget_reconfigure).performClick();
        // The settings intent is only inspected and never started, which keeps it out of the
        // started list.
        assertEquals(FWidgetSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The app button opens MainActivity on the notes page.
        frame.findViewById(R.id.widget_app_button).performClick();
        // Only the notes page holds recyclerViewNote, so a non-null view proves MainActivity
        // opened on that page.
        assertNotNull(startNext().findViewById(R.id.recyclerViewNote));

        // The header rebuilds the widget: a transparency stored since shows in the new frame.
        DBHelperWidgetSettings.setWSNotesAlpha(100, () -> true);
        idle();
        frame.findViewById(R.id.widget_title).performClick();
        runClick(NotesWidgetClickActivity.class);
        // The rebuild is sent as an explicit broadcast; it reaches the provider only when the test
        // delivers it to the manifest receiver.
        deliverToManifestReceivers();
        // The frame is fetched again because the rebuild replaces the widget's views.
        frame = widgets().getViewFor(id);
        // A stored transparency of 100 gives a header background alpha of 0, so the value only
        // shows in the rebuilt frame.
        assertEquals(0, ((ColorDrawable) frame.findViewById(R.id.widget_header).getBackground()).getAlpha());
    }

    @Test
    public void notificationsWidgetListsOpensSummarisesDeletesAndMarksRead() {
        // Anna is posted first and Ben second, so Ben carries the later post time.
        recordChatNotifications("Anna", "Lunch at noon?", "Ben", "Running late");
        int id = widgets().createWidget(NotificationsWidget.class, R.layout.notifications_widget);
        View frame = widgets().getViewFor(id);
        // With default settings the notifications header and its button are visible; the
        // reconfigure test later turns this off.
        assertEquals(View.VISIBLE, frame.findViewById(R.id.widget_button).getVisibility());
        ListView list = host(frame, NotificationScrollableWidgetUpdateService.class, id);
        assertEquals(2, list.getCount());
        // Rows are newest first: Ben at position 0 and Anna at 1.
        assertEquals("Ben", text(list.getChildAt(0), R.id.title_text_view));
        assertEquals("Lunch at noon?", text(list.getChildAt(1), R.id.text_text_view));
        // Row ids are Notifi ids from the database, captured now so that later checks still find
        // each record after rows move or go away.
        long ben = list.getItemIdAtPosition(0), anna = list.getItemIdAtPosition(1);

        // A tap opens the original notification (its own content intent).
        list.performItemClick(list.getChildAt(1), 1, anna);
        runClick(NotificationWidgetClickActivity.class);
        // post() gave each notification a content intent whose action ends in its title, so this
        // action proves Anna's own intent was sent.
        assertEquals("com.example.chat.OPEN_Anna", shadowOf(app).getNextStartedActivity().getAction());

        // The summary button opens the summary of that notification through MainActivity.
        list.getChildAt(1).findViewById(R.id.openSummaryWidgetButton).performClick();
        runClick(NotificationWidgetClickActivity.class);
        // The click activity hands off to MainActivity, which starts the summary screen itself, so
        // a second started activity follows.
        assertEquals(MainActivity.class, startNext().getClass());
        Intent summary = shadowOf(app).getNextStartedActivity();
        assertEquals(ANotifySummaryView.class.getName(), summary.getComponent().getClassName());
        assertEquals(anna, summary.getLongExtra("notifiID", -1));
        // The summary screen built from that intent shows Anna's text somewhere in its view tree.
        assertTrue(shown(start(summary).getWindow().getDecorView(), "Lunch at noon?"));

        // The check box marks that one read (DBService task 1).
        list.getChildAt(1).findViewById(R.id.widget_complete_box).performClick();
        runClick(NotificationWidgetClickActivity.class);
        // The check box starts DBService instead of writing directly, so the started service is
        // run here and the write is then polled.
        runServices();
        waitFor(() -> DBHelper.getNotifiById(anna).isRead());
        // Only the tapped row changes; Ben stays unread.
        assertFalse(DBHelper.getNotifiById(ben).isRead());

        // The delete button removes it.
        list.getChildAt(0).findViewById(R.id.deleteNotifWidgetButton).performClick();
        runClick(NotificationWidgetClickActivity.class);
        // Deletion happens inside the click activity, so the record is already gone without
        // waiting.
        assertNull(DBHelper.getNotifiById(ben));
        // The delete reports a data change through AppWidgetManager; the proxy from hostService
        // reruns the factory, which shrinks the list to 1.
        assertEquals(1, list.getCount());
    }

    @Test
    public void notificationsWidgetHeaderReadsAllOpensAppAndSettingsAndReconfigures() {
        recordChatNotifications("Anna", "Lunch at noon?", "Ben", "Running late");
        int id = widgets().createWidget(NotificationsWidget.class, R.layout.notifications_widget);
        View frame = widgets().getViewFor(id);

        // Both ids are read before any row is marked, since marking all as read does not change
        // the list.
        ListView list = host(frame, NotificationScrollableWidgetUpdateService.class, id);
        long first = list.getItemIdAtPosition(0), second = list.getItemIdAtPosition(1);

        // "Read all" goes to ActionReceiver, which starts DBService task 3.
        frame.findViewById(R.id.widget_complete_box).performClick();
        // The receiver starts DBService, which runServices then runs; only after both steps can
        // the read flags change.
        deliverToManifestReceivers();
        runServices();
        // Both records must turn read, because task 3 covers the whole list and not one row.
        waitFor(() -> DBHelper.getNotifiById(first).isRead() && DBHelper.getNotifiById(second).isRead());

        frame.findViewById(R.id.when_text_view_summary).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The extra picks the notifications page of MainActivity.
        assertEquals(MainActivity.NOTIFICATIONS_PAGE, open.getIntExtra(MainActivity.SELECTED_PAGE, -1));

        frame.findViewById(R.id.widget_header).performClick();
        assertEquals(FWidgetSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Reconfigure rebuilds the frame from the stored settings: here without its header.
        DBHelperWidgetSettings.setWSNotificationHeader(false, () -> true);
        idle();
        // The next button goes through the click activity and then a broadcast, so both runClick
        // and delivery are needed before the frame is rebuilt.
        frame.findViewById(R.id.widget_next_button).performClick();
        runClick(NotificationWidgetClickActivity.class);
        deliverToManifestReceivers();
        // The frame is fetched again, because the rebuilt one no longer shows the header button.
        assertEquals(View.GONE, widgets().getViewFor(id).findViewById(R.id.widget_button).getVisibility());
    }

    @Test
    public void widgetSettingsChangesShowInTheWidgetsWhenTheScreenCloses() {
        // Three chats are posted in order, so Cleo is newest and is row 0 of the first list.
        recordChatNotifications("Anna", "Lunch at noon?", "Ben", "Running late", "Cleo", "Call me");
        // The idles after each note let every insert land before the next, giving the two notes
        // distinct post times.
        DBHelper.addNote("Milk", "Milk", false, false, r -> true);
        idle();
        DBHelper.addNote("Apples", "Apples", false, false, r -> true);
        idle();
        int notifications = widgets().createWidget(NotificationsWidget.class, R.layout.notifications_widget);
        int notes = widgets().createWidget(NotesWidget.class, R.layout.notes_widget);
        ListView before = host(widgets().getViewFor(notifications), NotificationScrollableWidgetUpdateService.class, notifications);
        long cleo = before.getItemIdAtPosition(0);
        // Cleo is marked read before the settings open, so the hide-read option below has a row to
        // hide.
        before.getChildAt(0).findViewById(R.id.widget_complete_box).performClick();
        runClick(NotificationWidgetClickActivity.class);
        runServices();
        waitFor(() -> DBHelper.getNotifiById(cleo).isRead());
        // Built with setup so the screen is resumed and its settings list is laid out for
        // clickRow.
        ActivityController<FWidgetSettings> screen = Robolectric.buildActivity(FWidgetSettings.class).setup();
        FWidgetSettings settings = screen.get();
        // Drains the screen's initial loading so rowView finds bound holders.
        idle();

        clickRow(settings, 0);                                // header off
        clickRow(settings, 1);                                // sort: title, ascending
        AlertDialog sort = latestDialog();
        ((RadioButton) sort.findViewById(R.id.titleRadioButton)).setChecked(true);
        ((CheckBox) sort.findViewById(R.id.checkBoxAsc)).setChecked(true);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        clickRow(settings, 2);                                // transparency 100
        AlertDialog alpha = latestDialog();
        ((SeekBar) alpha.findViewById(R.id.seekBar)).setProgress(100);
        assertEquals("100", text(alpha.getWindow().getDecorView(), R.id.value));
        alpha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        clickRow(settings, 5);                                // hide read
        clickRow(settings, 6);                                // compact
        clickRow(settings, 9);                                // notifications theme: dark
        // Position 2 of the theme choices is the one whose subtitle reads Dark, as checked below.
        latestDialog().getListView().performItemClick(null, 2, 2);
        idle();
        clickRow(settings, 11);                               // notes sort: title, ascending
        sort = latestDialog();
        ((RadioButton) sort.findViewById(R.id.nameRadioButton)).setChecked(true);
        ((CheckBox) sort.findViewById(R.id.checkBoxAsc)).setChecked(true);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        clickRow(settings, 13);                               // notes theme: dark
        latestDialog().getListView().performItemClick(null, 2, 2);
        idle();
        // The subtitles read back from the settings list confirm each choice was stored before the
        // screen closes.
        assertEquals("Title | Ascending", text(rowView(settings, 1), R.id.subtitle_text_view));
        assertEquals("100", text(rowView(settings, 2), R.id.subtitle_text_view));
        assertEquals("Dark", text(rowView(settings, 13), R.id.subtitle_text_view));

        // Destroying the screen sends the widget update broadcasts; the widgets change only once
        // they are delivered.
        screen.pause().stop().destroy();
        deliverToManifestReceivers();

        View frame = widgets().getViewFor(notifications);
        assertEquals(View.GONE, frame.findViewById(R.id.widget_button).getVisibility());
        // ColorDrawable.getColor packs alpha into the top byte and RGB into the low 24 bits.
        int listColor = ((ColorDrawable) frame.findViewById(R.id.list_view).getBackground()).getColor();
        // Transparency 100 leaves alpha 0, so shifting right by 24 gives 0.
        assertEquals(0, listColor >>> 24);
        // The RGB part has to match the dark card color even though alpha is 0.
        assertEquals(app.getResources().getColor(R.color.cardViewBackgroundNight) & 0xFFFFFF, listColor & 0xFFFFFF);
        // A fresh factory is hosted because the rebuilt frame has a new list view.
        ListView list = host(frame, NotificationScrollableWidgetUpdateService.class, notifications);
        // Cleo (newest) was read and is hidden; the rest by title, compact.
        assertEquals(2, list.getCount());
        // Compact mode joins title and text with " | " in the title view and hides the text view.
        assertEquals("Anna | Lunch at noon?", text(list.getChildAt(0), R.id.title_text_view));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.text_text_view).getVisibility());
        assertEquals("Ben | Running late", text(list.getChildAt(1), R.id.title_text_view));

        View notesFrame = widgets().getViewFor(notes);
        assertEquals(app.getResources().getColor(R.color.colorTextNight),
                ((TextView) notesFrame.findViewById(R.id.widget_title)).getCurrentTextColor());
        ListView noteList = host(notesFrame, NotesScrollableWidgetUpdateService.class, notes);
        // Title ascending puts Apples before Milk, though Milk was added first.
        assertEquals("Apples", text(noteList.getChildAt(0), R.id.title_text_view));
        assertEquals("Milk", text(noteList.getChildAt(1), R.id.title_text_view));
    }

    @Test
    public void ongoingMediaAndCountSettingsChooseTheNotificationsListed() {
        NLService listener = chatApp();
        // 11 plain, 1 ongoing and 1 media notification make the 13 rows asserted below.
        for (int i = 1; i <= 11; i++) post(listener, "Message " + i, "text", b -> { });
        post(listener, "Upload", "42%", b -> b.setOngoing(true));
        post(listener, "Song", "Artist", b -> b.setOngoing(true).setStyle(new Notification.MediaStyle()));
        int id = widgets().createWidget(NotificationsWidget.class, R.layout.notifications_widget);
        // With default settings every kind is listed, so all 13 appear.
        assertEquals(13, host(widgets().getViewFor(id), NotificationScrollableWidgetUpdateService.class, id).getCount());

        // Ongoing off: ongoing ones leave, media ones stay while media is on.
        ActivityController<FWidgetSettings> screen = Robolectric.buildActivity(FWidgetSettings.class).setup();
        // Row 7 is the ongoing toggle: Upload leaves, while Song stays because it is media and
        // media is still on.
        clickRow(screen.get(), 7);
        screen.pause().stop().destroy();
        deliverToManifestReceivers();
        ListView list = host(widgets().getViewFor(id), NotificationScrollableWidgetUpdateService.class, id);
        assertEquals(12, list.getCount());
        // Song was posted last, so it heads the newest-first list.
        assertEquals("Song", text(list.getChildAt(0), R.id.title_text_view));

        // Media off and a count of 10: the ten newest plain ones.
        screen = Robolectric.buildActivity(FWidgetSettings.class).setup();
        // Row 4 turns media off; row 3 opens the count choice, where position 0 is the choice
        // shown as "10".
        clickRow(screen.get(), 4);
        clickRow(screen.get(), 3);
        latestDialog().getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("10", text(rowView(screen.get(), 3), R.id.subtitle_text_view));
        screen.pause().stop().destroy();
        deliverToManifestReceivers();
        list = host(widgets().getViewFor(id), NotificationScrollableWidgetUpdateService.class, id);
        // Of the 11 plain messages the 10 newest remain, so Message 11 comes first and Message 1
        // is dropped.
        assertEquals(10, list.getCount());
        assertEquals("Message 11", text(list.getChildAt(0), R.id.title_text_view));
    }

    @Test
    public void notesWidgetDropsANoteDeletedInTheApp() {
        // Idles before the insert, as in the first notes test.
        idle();
        DBHelper.addNote("Milk", "Milk", false, false, r -> true);
        idle();
        int id = widgets().createWidget(NotesWidget.class, R.layout.notes_widget);
        ListView list = host(widgets().getViewFor(id), NotesScrollableWidgetUpdateService.class, id);
        assertEquals(1, list.getCount());
        // MainActivity is started because removeNoteListFromDB takes an activity.
        MainActivity main = (MainActivity) start(new Intent(app, MainActivity.class));
        DBHelper.removeNoteListFromDB(Collections.singletonList(list.getItemIdAtPosition(0)), main, () -> true);
        idle();
        // No refresh is done by hand; the count drops through the data-change callback the proxy
        // hosts, so the delete itself must report the widget change.
        assertEquals(0, list.getCount());
    }

    /** The host destroys a list's factory on its binder thread, not on the one that built it. */
    @Test
    public void notesListFactoryDestroyedOnTheBindersThreadLeavesNoRealmOpen() throws InterruptedException {
        // The factory is built as host() builds it, but without a widget frame.
        Intent intent = new Intent(app, NotesScrollableWidgetUpdateService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(NotesScrollableWidgetUpdateService.class, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        // onDataSetChanged runs on the test thread, so the factory's Realm is opened there.
        factory.onDataSetChanged();
        Throwable[] thrown = new Throwable[1];
        // onDestroy runs on another thread; any exception it throws is caught into thrown instead
        // of being lost.
        Thread binder = new Thread(factory::onDestroy);
        binder.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        binder.start();
        // join makes sure the thread has finished before thrown and the Realm are checked.
        binder.join();
        assertNull(thrown[0]);
        // The factory's own Realm field must be closed after onDestroy ran on the other thread.
        assertTrue(ReflectionHelpers.<Realm>getField(factory, "realm").isClosed());
    }

    // ---------------------------------------------------------------------------------------

    @After
    public void closeActivities() {
        // Tears down every activity start() built, so activities do not leak into the next test.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    private static void idle() {
        // Five passes also run work that earlier passes posted.
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper();
    }

    /**
     * Index of the next recorded broadcast to deliver, so each broadcast reaches its receiver once
     * even when deliverToManifestReceivers runs several times.
     */
    private int delivered = 0;

    /** The system's part: explicit broadcasts reach the receivers the manifest declares. */
    private void deliverToManifestReceivers() {
        // The shadow keeps every broadcast since the test began; the loop resumes at delivered.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; delivered < sent.size(); delivered++) {
            Intent intent = sent.get(delivered);
            // Implicit broadcasts are skipped; only explicit ones naming a receiver class are
            // delivered.
            if (intent.getComponent() == null) continue;
            // Fails when the manifest declares no receiver for the intent, since the real system
            // would not deliver it.
            assertNotNull(app.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty() ? null : intent);
            try {
                ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance()).onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Runs work the receivers posted, such as widget updates, before the caller checks the
        // frame.
        idle();
    }

    /** An installed chat app (its filter row made by DBService task 2) posts to NLService. */
    private void recordChatNotifications(String... titleText) {
        NLService listener = chatApp();
        // Arguments come in title, text pairs; an odd count would read past the end of the array.
        for (int i = 0; i < titleText.length; i += 2) post(listener, titleText[i], titleText[i + 1], b -> { });
    }

    private NLService chatApp() {
        // The package must be installed before DBService task 2 runs, or no filter row would be
        // made for it.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.chat";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        runService(new Intent(app, DBService.class).putExtra("task", 2));
        // Task 2 writes the filter row off the test thread, so its presence is polled.
        waitFor(() -> DBHelper.getFilteredAppPackagesByPackageName("com.example.chat") != null);
        // The listener is created but not bound; the test calls onNotificationPosted on it
        // directly.
        return Robolectric.buildService(NLService.class).create().get();
    }

    /**
     * Counts notifications posted in this test; it gives each one distinct ids and times and is
     * also the Notifi row count that post() waits for.
     */
    private int posted = 0;

    private void post(NLService listener, String title, String text, Consumer<Notification.Builder> style) {
        // The request code posted keeps each PendingIntent distinct; equal intents would otherwise
        // share one content intent.
        Notification.Builder builder = new Notification.Builder(app, "chat")
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(app, posted, new Intent("com.example.chat.OPEN_" + title), 0));
        style.accept(builder);
        // Notification id 100 + posted and post time now + posted make each one unique, and a
        // later post always sorts as newer.
        listener.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 100 + posted, null,
                10123, 0, builder.build(), Process.myUserHandle(), null, System.currentTimeMillis() + posted));
        posted++;
        // Storing is asynchronous; this waits until the Realm holds one Notifi per post so far,
        // which assumes the database held none beforehand.
        waitFor(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return realm.where(Notifi.class).findAll().size() == posted;
            }
        });
        // Lets main-thread work started by the post settle before the next step.
        idle();
    }

    private void runService(Intent intent) {
        try {
            // startCommand(0, 1) delivers the intent as an ordinary start with start id 1.
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void runServices() {
        // Runs each service start the app requested, in order, until none are left, including
        // starts made by the services it runs.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) runService(i);
    }

    private static void waitFor(BooleanSupplier condition) {
        // The 10 second limit turns a condition that never holds into a "timed out" failure
        // instead of a hang.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Pumps the main looper on every poll, because the awaited result may need a
            // main-thread callback.
            ShadowLooper.idleMainLooper();
            // The real sleep gives background threads time to finish the work being polled.
            SystemClock.sleep(20);
        }
    }

    private static AlertDialog latestDialog() {
        // Idles first so a dialog opened by the last click is showing.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static View rowView(Activity screen, int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler_view);
        // Scrolling makes sure the row is bound; findViewHolderForAdapterPosition is null for a
        // row that is not laid out.
        rows.scrollToPosition(position);
        idle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger's tap on the row at position of the settings list. */
    private static void clickRow(Activity screen, int position) {
        // Advances the main looper's clock by one second, so delayed tasks left by the previous
        // step run before the tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View row = rowView(screen, position);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The middle of the row in window coordinates, where both touch events land.
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A real down and up through the root reach the row through the settings list's touch
        // handling, which a plain performClick would bypass.
        row.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        row.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Widget id to reload action; host() fills it and the proxy in hostService calls it.
     */
    private final Map<Integer, Runnable> hosted = new HashMap<>();

    /** The widget service's part: a data change reported for a widget reloads its hosted list. */
    private void hostService() {
        // The proxy stands in for the app widget service's binder interface, so data-change calls
        // made by the app reach this test.
        Object service = Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(), new Class<?>[]{IAppWidgetService.class},
                (proxy, method, args) -> {
                    // Only notifyAppWidgetViewDataChanged is acted on; args[1] holds the widget
                    // ids, and ids this test does not host are ignored.
                    if (method.getName().equals("notifyAppWidgetViewDataChanged"))
                        for (int id : (int[]) args[1]) if (hosted.containsKey(id)) hosted.get(id).run();
                    // Methods returning boolean get false; all others get null.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        // Replacing the manager's service field sends the app's AppWidgetManager calls to the
        // proxy.
        ReflectionHelpers.setField(AppWidgetManager.getInstance(app), "mService", service);
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    private static boolean shown(View view, String text) {
        // contentEquals compares the characters of any CharSequence, such as a Spanned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        // Searches child views depth first and stops at the first match.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shown(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Activity start(Intent intent) {
        // A null intent means the step expected to start something started nothing.
        assertNotNull("nothing was started", intent);
        ActivityController<? extends Activity> c;
        try {
            // The activity class comes from the intent's component, so only explicit intents can
            // be started.
            c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Recorded before setup, so the activity is torn down even when setup fails.
        started.add(c);
        c.setup();
        idle();
        return c.get();
    }

    /** Starts the click activity the host started; it acts and finishes. */
    private void runClick(Class<? extends Activity> clickActivity) {
        Intent click = shadowOf(app).getNextStartedActivity();
        // Checks the row's fill-in intent went to the expected click activity before starting it.
        assertEquals(clickActivity.getName(), click.getComponent().getClassName());
        // The click activity must have finished itself once it acted, as it does when the real
        // host starts it.
        assertTrue(start(click).isFinishing());
    }

    private Activity startNext() {
        return start(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The host's list: the declared service's factory fills the widget's list view, each row
     * applied with the application context as a collection child (as the host's adapter does),
     * so the rows' fill-in intents go through the list's pending-intent template.
     */
    private ListView host(View frame, Class<? extends RemoteViewsService> service, int widgetId) {
        // Fails when the manifest does not declare the service, which the real host would need to
        // bind it.
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, service), 0));
        Intent intent = new Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The intent carries the widget id, as the host's bind intent does, so the factory serves
        // the right widget.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        // onCreate and then onDataSetChanged before the first getCount, as the real host calls
        // them.
        factory.onCreate();
        factory.onDataSetChanged();
        ListView list = frame.findViewById(R.id.list_view);
        // Installs the proxy again on every host() call; earlier widgets keep their entries in
        // hosted.
        hostService();
        // A reported data change reloads the factory and then redraws the list, so the adapter's
        // counts and rows match the new data.
        hosted.put(widgetId, () -> {
            factory.onDataSetChanged();
            ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        });
        // The collection-child flag makes RemoteViews send a row's fill-in intent through the
        // list's pending-intent template instead of firing it alone.
        int collectionChild = ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD");
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int i) { return null; }
            // Item ids are the factory's ids, which the tests read back as database ids.
            public long getItemId(int i) { return factory.getItemId(i); }
            public View getView(int i, View old, ViewGroup parent) {
                RemoteViews rv = factory.getViewAt(i);
                ReflectionHelpers.callInstanceMethod(rv, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, collectionChild));
                // Applied with the application context, as the host's adapter does, so rows start
                // activities from outside an activity.
                return rv.apply(app, parent);
            }
        });
        // A fixed 480 by 2000 pixel layout makes the rows exist as children, so getChildAt returns
        // them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }
}
