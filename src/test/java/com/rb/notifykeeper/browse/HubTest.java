/*
 * Drives the first page of MainActivity end to end under Robolectric. setUp stores three
 * notifications from two apps at staggered times, builds the activity and waits for the list view.
 * Each test then acts through menus, swipes, taps and dialogs, and checks both the titles on
 * screen and the stored records. List updates and database writes complete asynchronously, so
 * every check that follows an action polls with waitFor instead of asserting at once. The ids kept
 * from setUp let tests read each record back with notifi after the screen has changed or removed
 * it.
 */
package com.rb.notifykeeper.browse;

import static com.rb.notifykeeper.browse.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.activities.ANotifySummaryView;
import com.rb.notifykeeper.activities.MainActivity;
import com.rb.notifykeeper.database.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** J4: the hub (page 0 of MainActivity) over notifications delivered to NLService. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {
    /**
     * Ids returned by post in setUp, used to read the records back after the UI has acted on them;
     * a deleted record reads back as null.
     */
    private Long alpha, bravo, charlie;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        settingsReady();
        // The offsets of 3, 2 and 1 seconds fix the order by time: Charlie is newest and Alpha
        // oldest, which is the order every default listing below relies on.
        long now = System.currentTimeMillis();
        alpha = post("com.example.chat", 1, builder("Alpha", "first").build(), now - 3000);
        bravo = post("com.example.chat", 2, builder("Bravo", "second").build(), now - 2000);
        charlie = post("com.example.mail", 3, builder("Charlie", "third").build(), now - 1000);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list view is not guaranteed to exist right after setup, so the test polls until
        // findViewById returns it and only then caches it.
        waitFor(() -> activity.findViewById(R.id.recyclerViewNotifySearch) != null);
        list = activity.findViewById(R.id.recyclerViewNotifySearch);
    }

    @Test
    public void listsNewestFirstSearchesAndShowsFavourites() {
        // The default listing is newest first, matching the timestamps from setUp.
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), titles(list));

        MenuItem search = menu(activity).findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("brav", false);
        // The query brav matches only Bravo's title. Filtering happens asynchronously, which is
        // why the result is polled, and clearing the query brings back all three rows.
        waitFor(() -> titles(list).equals(Arrays.asList("Bravo")));
        ((SearchView) search.getActionView()).setQuery("", false);
        waitFor(() -> titles(list).size() == 3);

        // With newest-first order, child 2 is Alpha. A positive offset swipes right, which adds
        // the row to favourites rather than deleting it.
        swipe(list, list.getChildAt(2), 400);           // right: Alpha to favourites
        waitFor(() -> notifi(alpha).isInFavorites());

        // Switching the list to favourites mode leaves only Alpha, the one favourite so far.
        menu(activity).performIdentifierAction(R.id.favorites, 0);
        waitFor(() -> titles(list).equals(Arrays.asList("Alpha")));
        // The bar's menu is rebuilt (as on any page change) and keeps the favourites icon on.
        activity.invalidateOptionsMenu();
        waitFor(() -> true);
        assertEquals(R.drawable.ic_list_fav_on, shadowOf(menu(activity).findItem(R.id.favorites).getIcon()).getCreatedFromResId());
        // A search in favourites mode looks only among the favourites.
        ((SearchView) menu(activity).findItem(R.id.action_search).getActionView()).setQuery("a", false);
        // The query a matches all three titles, yet only Alpha comes back, so the search runs
        // inside the favourites set and not over the whole list.
        waitFor(() -> titles(list).equals(Arrays.asList("Alpha")));
    }

    @Test
    public void sortsAndSwipeLeftDeletesWithUndo() {
        // Sorting by title ascending should reorder the list to Alpha, Bravo, Charlie. The dialog
        // only takes effect when its positive button is clicked.
        menu(activity).performIdentifierAction(R.id.sort, 0);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) sort.findViewById(R.id.titleRadioButton)).setChecked(true);
        ((CheckBox) sort.findViewById(R.id.checkBoxAsc)).setChecked(true);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> titles(list).equals(Arrays.asList("Alpha", "Bravo", "Charlie")));

        // After the title sort, child 1 is Bravo. A negative offset swipes left, which removes the
        // record at once, so notifi returns null, while a snackbar offers undo.
        swipe(list, list.getChildAt(1), -400);          // left: Bravo deleted
        waitFor(() -> titles(list).equals(Arrays.asList("Alpha", "Charlie")));
        assertNull(notifi(bravo));
        View undo = activity.findViewById(R.id.snackbar_action);
        // Undo puts Bravo back both in storage and in the list, giving three rows again.
        undo.performClick();
        waitFor(() -> notifi(bravo) != null && titles(list).size() == 3);
    }

    @Test
    public void longPressSelectsToCopyFavouriteAndDelete() {
        // The first tap happens outside selection mode and may start an activity. Clearing started
        // activities afterwards means the null check below sees only starts caused by taps made in
        // selection mode.
        tap(list, list.getChildAt(2));                  // Alpha opened once
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        // A long press starts selection mode with Charlie, and the tap adds Alpha. Copy joins each
        // selected title and text with newlines in the order of selection, which gives Charlie,
        // third, Alpha, first.
        longPress(list, list.getChildAt(0));            // Charlie
        tap(list, list.getChildAt(2));                  // + Alpha: in selection mode a tap only selects
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        actionMenu(activity).performIdentifierAction(R.id.action_copy, 0);
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Charlie\nthird\nAlpha\nfirst", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // A fresh selection followed by select all makes the favourites action cover every row, so
        // all three records end up as favourites.
        longPress(list, list.getChildAt(1));            // Bravo
        actionMenu(activity).performIdentifierAction(R.id.action_select_all, 0);
        actionMenu(activity).performIdentifierAction(R.id.action_add_to_favorites, 0);
        waitFor(() -> notifi(alpha).isInFavorites() && notifi(bravo).isInFavorites() && notifi(charlie).isInFavorites());

        // Charlie is from the mail app and Alpha from the chat app. After confirming the delete
        // only Bravo is left, and each app's count drops on its own: mail from 1 to 0, chat from 2
        // to 1.
        longPress(list, list.getChildAt(0));            // Charlie (mail)
        tap(list, list.getChildAt(2));                  // + Alpha (chat)
        actionMenu(activity).performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> notifi(charlie) == null && titles(list).equals(Arrays.asList("Bravo")));
        // Each app's count drops by its own deleted notifications.
        assertEquals(0, DBHelper.getAppPackageByPackageName("com.example.mail").getNotifCount());
        assertEquals(1, DBHelper.getAppPackageByPackageName("com.example.chat").getNotifCount());
    }

    @Test
    public void tapMarksReadAndOpensSummaryButtonAndReadAll() {
        // Clears earlier starts so that the next started activity is the one opened by this tap.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        // Tapping Bravo launches a VIEW intent aimed at the notification's own package. The record
        // is marked read only after the database services have run.
        tap(list, list.getChildAt(1));                  // Bravo
        runDBServices(activity);
        assertTrue(notifi(bravo).isRead());
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("com.example.chat", opened.getPackage());

        // The summary button on Charlie's row opens ANotifySummaryView and passes Charlie's id in
        // the notifiID extra.
        tap(list, list.getChildAt(0).findViewById(R.id.openSummaryButton));
        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(ANotifySummaryView.class.getName(), summary.getComponent().getClassName());
        assertEquals(charlie, (Long) summary.getLongExtra("notifiID", -1));
        // Opened from the hub, the summary pages through the notifications of every app.
        androidx.viewpager2.widget.ViewPager2 pages = Robolectric.buildActivity(ANotifySummaryView.class, summary).setup().get()
                .findViewById(R.id.summaryPager);
        // A count of three equals all stored notifications across both packages, not just the
        // single mail one.
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 3);
        // Opening the summary on Charlie marks Charlie read once the database services run.
        runDBServices(activity);
        assertTrue(notifi(charlie).isRead());

        assertFalse(notifi(alpha).isRead());
        // Alpha was never opened, so it stays unread until the read-all button's action reaches
        // its receiver and the services run.
        activity.findViewById(R.id.foatABReadAll).performClick();
        deliverToActionReceiver(activity);
        runDBServices(activity);
        assertTrue(notifi(alpha).isRead());

        // A notification posted while the hub is open comes in at the top.
        post("com.example.mail", 4, builder("Delta", "fourth").build(), System.currentTimeMillis());
        // Delta's later timestamp puts it at index 0 without the test refreshing the list.
        waitFor(() -> titles(list).get(0).equals("Delta"));
    }
}
