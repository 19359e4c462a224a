/*
 * Robolectric tests that drive the note editor and the notes page end to end, through synthetic
 * touches, menu clicks and dialog buttons. Each one checks the outcome in posted notifications,
 * list rows and the notes stored through DBHelper. Every activity is opened through start, which
 * records its controller so closeActivities can tear it down after each test. The touch helpers
 * aim MotionEvents at the centre of a view and send them through its root view, then run the main
 * looper so that posted callbacks, animations and list updates settle. layout forces a 480×800
 * measure so that RecyclerView binds rows, which can then be read by adapter position.
 */
package com.rb.notifykeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.activities.FCreateNote;
import com.rb.notifykeeper.activities.MainActivity;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.model.Note;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** J10: the notes page of MainActivity and the note editor FCreateNote. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Test
    public void noteIsCreatedPostedListedAndTappedToTheStatusBar() {
        // A null id writes a new note. The first line becomes the notification title and the rest
        // becomes its text.
        FCreateNote editor = writeNote(null, "Buy milk today\nand some bread");
        // Saving closes the editor.
        assertTrue(editor.isFinishing());
        Notification posted = onlyNotification();
        assertEquals("Buy milk today", title(posted));
        assertEquals("and some bread", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The posted note opens the notes page.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The content intent asks MainActivity for page 2.
        assertEquals(2, open.getIntExtra(MainActivity.SELECTED_PAGE, -1));

        MainActivity main = openNotesPage();
        RecyclerView list = main.findViewById(R.id.recyclerViewNote);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Buy milk today", rowText(list, 0, R.id.title_text_view));

        // Clearing every notification first proves that the one found next was posted by the tap,
        // not left over from saving.
        notificationManager().cancelAll();
        tap(list.getChildAt(0));
        assertEquals("Buy milk today", title(onlyNotification()));
    }

    @Test
    public void swipeRightEditsAndSwipeLeftDeletesWithUndo() {
        writeNote(null, "Call the plumber");
        MainActivity main = openNotesPage();
        RecyclerView list = main.findViewById(R.id.recyclerViewNote);

        // A right swipe keeps the row and starts the editor for that note.
        swipe(list.getChildAt(0), +1);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(FCreateNote.class.getName(), edit.getComponent().getClassName());
        // Robolectric only records started activities, so the recorded intent is launched here by
        // hand.
        FCreateNote editor = start(FCreateNote.class, edit);
        assertEquals("Call the plumber", ((EditText) editor.findViewById(R.id.tvText)).getText().toString());
        ((EditText) editor.findViewById(R.id.tvText)).setText("Phone the electrician");
        editor.findViewById(R.id.buttonCreate).performClick();
        idle();
        // Saved in place: the same note, reposted under its own notification id.
        assertEquals("Phone the", title(onlyNotification()));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Phone the", titleAt(list, 0));

        // A left swipe removes the row from both the adapter and the store straight away.
        swipe(list.getChildAt(0), -1);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, DBHelper.getAllNotesAsync("", -1, false).size());
        // The "no notes" help follows the list: shown once it is empty, hidden when a note is back.
        View help = ((View) list.getParent().getParent()).findViewById(R.id.rlHelp);
        assertEquals(View.VISIBLE, help.getVisibility());
        // The undo button is the Material snackbar's action view.
        View undo = main.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(undo);
        undo.performClick();
        // The store is polled until the restored note is back, and only then is the main looper
        // run to refresh the view.
        waitFor(() -> DBHelper.getAllNotesAsync("", -1, false).size() == 1);
        idle();
        assertEquals(View.GONE, help.getVisibility());
    }

    @Test
    public void searchFiltersAndSortOrdersTheList() {
        writeNote(null, "Water the plants");
        writeNote(null, "Book a table for two");
        writeNote(null, "Pick up milk");
        MainActivity main = openNotesPage();
        RecyclerView list = main.findViewById(R.id.recyclerViewNote);
        assertEquals(3, list.getAdapter().getItemCount());
        // Newest first; the title runs up to the second space.
        assertEquals("Pick up", titleAt(list, 0));
        assertEquals("Book a", titleAt(list, 1));

        shadowOf(main).clickMenuItem(R.id.sort);
        idle();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) sort.findViewById(R.id.nameRadioButton)).setChecked(true);
        ((CheckBox) sort.findViewById(R.id.checkBoxAsc)).setChecked(true);
        // Name order ascending: Book < Pick < Water.
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The list is fetched again after each change, so assertions read whatever view currently
        // holds that id.
        list = main.findViewById(R.id.recyclerViewNote);
        assertEquals("Book a", titleAt(list, 0));
        assertEquals("Water the", titleAt(list, 2));

        MenuItem searchItem = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.action_search);
        searchItem.expandActionView();
        idle();
        SearchView search = (SearchView) searchItem.getActionView();
        // "MILK" matching "Pick up milk" shows the search ignores case.
        search.setQuery("MILK", false);
        idle();
        list = main.findViewById(R.id.recyclerViewNote);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Pick up", titleAt(list, 0));
        // An empty query brings back all three notes.
        search.setQuery("", false);
        idle();
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.recyclerViewNote)).getAdapter().getItemCount());
    }

    @Test
    public void editOpensTheNoteThatIsStillSelected() {
        writeNote(null, "First note");
        writeNote(null, "Second note");
        MainActivity main = openNotesPage();
        RecyclerView list = main.findViewById(R.id.recyclerViewNote);
        // Rows are newest first, so index 1 is First. The 1000 ms hold makes this a long press,
        // which starts selection.
        press(list.getChildAt(1), 1000);                // a long press selects First
        press(list.getChildAt(0), 50);                  // Second is selected
        // The second short press on Second removes it again, leaving First as the only selection.
        press(list.getChildAt(0), 50);                  // and deselected
        // The edit action lives in the context bar's action menu, which actionMenu digs out of the
        // view tree.
        actionMenu(main.findViewById(R.id.action_context_bar)).performIdentifierAction(R.id.action_edit, 0);
        // The editor must receive First's id in the "noteID" extra.
        assertEquals(DBHelper.getAllNotesAsync("First", -1, false).first().getNoteId(),
                (Long) shadowOf(main).getNextStartedActivity().getLongExtra("noteID", -1));
    }

    @Test
    public void ongoingAndUndeadShowThePremiumPromptAndStayOff() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FCreateNote.class);
        FCreateNote editor = start(FCreateNote.class, intent);
        idle();
        // Both editor menu options must give the prompt. Resetting ShadowDialog beforehand makes
        // each check see only the dialog its own click opened.
        for (int id : new int[]{R.id.ongoing, R.id.undead}) {
            ShadowDialog.reset();
            shadowOf(editor).clickMenuItem(id);
            idle();
            assertPremiumPrompt();
        }
        ((EditText) editor.findViewById(R.id.tvText)).setText("Stay on top");
        editor.findViewById(R.id.buttonCreate).performClick();
        idle();
        // The ongoing bit stays clear on the saved note's notification.
        assertEquals(0, onlyNotification().flags & Notification.FLAG_ONGOING_EVENT);

        MainActivity main = openNotesPage();
        RecyclerView list = main.findViewById(R.id.recyclerViewNote);
        // The same two options, reached from the row's buttons on the notes page.
        for (int id : new int[]{R.id.button_ongoing, R.id.button_undead}) {
            ShadowDialog.reset();
            tap(list.getChildAt(0).findViewById(id));
            assertPremiumPrompt();
        }
        // Neither prompt changed the stored note.
        Note note = DBHelper.getAllNotesAsync("", -1, false).first();
        assertFalse(note.getOngoing());
        assertFalse(note.getUndead());
    }

    /** Activities left open would keep their receivers on the shared LocalBroadcastManager. */
    @After
    public void closeActivities() {
        // Each controller was left resumed by setup, so it is pause, stop and destroy, in
        // lifecycle order.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        started.clear();
    }

    /**
     * Controllers of every activity opened through start, in opening order.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * setup runs the activity through resume. Recording the controller lets closeActivities
     * destroy it after the test.
     */
    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        return c.get();
    }

    // ---------------------------------------------------------------------------------------

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * Lays out the whole window first, because findViewHolderForAdapterPosition has nothing to
     * return for rows that were never laid out.
     */
    private static String titleAt(RecyclerView list, int position) {
        layout(list.getRootView());
        return rowText(list, position, R.id.title_text_view);
    }

    /**
     * After checking the message, dismisses the prompt and idles, so the next click starts with no
     * dialog showing.
     */
    private static void assertPremiumPrompt() {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.premium_feature),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.dismiss();
        idle();
    }

    /**
     * Fails with "timed out" after 10 s. Between polls it runs the main looper and sleeps 20 ms,
     * so work from other threads can reach the main thread.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(20);
        }
    }

    /** Drags the row sideways past half its width (+1 right, -1 left) and lets the swipe settle. */
    private static void swipe(View row, int direction) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The touch runs through the row's vertical centre, starting from its horizontal centre.
        float y = at[1] + row.getHeight() / 2f;
        float x0 = at[0] + row.getWidth() / 2f;
        View root = row.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Ten moves 20 ms apart, each 4.5% of the row width further out. On a 480 px row that is
        // 21.6 px a step, 216 px in all.
        for (int i = 1; i <= 10; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + direction * i * row.getWidth() * 0.045f, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP,
                x0 + direction * row.getWidth() * 0.45f, y, 0));
        // 20 × 100 ms gives the main looper 2 s of clock time for the swipe animation and its
        // callbacks.
        for (int i = 0; i < 20; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static void idle() {
        // Several passes, because handled messages can post more work.
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper();
    }

    /**
     * With a null id a new note is written; otherwise the id goes in "noteID" and that note is
     * edited. The editor is returned so callers can check it finished.
     */
    private FCreateNote writeNote(Long noteId, String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FCreateNote.class);
        if (noteId != null) intent.putExtra("noteID", noteId);
        FCreateNote editor = start(FCreateNote.class, intent);
        idle();
        ((EditText) editor.findViewById(R.id.tvText)).setText(text);
        editor.findViewById(R.id.buttonCreate).performClick();
        idle();
        return editor;
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Fails unless exactly one notification is posted, which is how the tests show a save or tap
     * replaced, rather than added, a notification.
     */
    private static Notification onlyNotification() {
        List<Notification> all = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private MainActivity openNotesPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.SELECTED_PAGE, MainActivity.NOTES_PAGE);
        MainActivity main = start(MainActivity.class, intent);
        idle();
        // The window is not laid out by itself here, so it is forced to a fixed size to make the
        // RecyclerView create its rows.
        layout(main.getWindow().getDecorView());
        return main;
    }

    private static void layout(View decor) {
        // Exact 480×800 specs make the size the same on every run, whatever the simulated display.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        idle();
    }

    private static String rowText(RecyclerView list, int position, int id) {
        // Works only for positions bound by a recent layout; titleAt calls layout first for that
        // reason.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first ActionMenuView in the tree; returns its menu, or null when
     * none is found.
     */
    private static Menu actionMenu(View view) {
        if (view instanceof ActionMenuView) return ((ActionMenuView) view).getMenu();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = actionMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) return menu;
        }
        return null;
    }

    /** Holds a finger on the view for the given time, after a pause that keeps taps apart. */
    private static void press(View view, long millis) {
        // The looper clock is advanced 500 ms before the touch goes down.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the looper clock by the hold time between down and up, so pending long-press
        // callbacks fire during the hold. 1000 ms outlasts the platform long-press timeout; 50 ms
        // does not.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long t = SystemClock.uptimeMillis();
        // Down and up are sent back to back with no looper run between them, so no long-press
        // timer can fire.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
