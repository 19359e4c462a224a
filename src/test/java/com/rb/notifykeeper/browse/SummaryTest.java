/*
 * Opens ANotifySummaryView on Bravo the way one app's list would, over three chat notifications.
 * It checks paging, read marking, the notification's own action buttons, inline reply, restore
 * after state loss, binding of a card that has no app record, the options menu, and the snackbar
 * for new arrivals. setUp registers a receiver for the two test broadcasts, so clicks on Archive
 * and Reply can be observed in fired, then waits until the adapter has all three pages. The page
 * and button helpers look only at the current page, so they must be called after a page change has
 * settled.
 */
package com.rb.notifykeeper.browse;

import static com.rb.notifykeeper.browse.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.activities.ANotifySummaryView;
import com.rb.notifykeeper.model.NMessage;
import com.rb.notifykeeper.model.Notifi;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J7: the summary pager (ANotifySummaryView) over one app's notifications. */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest {
    /**
     * Every broadcast caught by the receiver from setUp, in arrival order. Tests wait on its size
     * to know an action was sent and use the index to tell the actions apart.
     */
    private final List<Intent> fired = new ArrayList<>();
    private Long alpha, bravo, charlie;
    private ANotifySummaryView activity;
    private ViewPager2 pager;

    @Before
    public void setUp() {
        settingsReady();
        Context app = RuntimeEnvironment.getApplication();
        // One receiver listens for both actions, so Archive and Reply land in the same list.
        IntentFilter filter = new IntentFilter("test.ARCHIVE");
        filter.addAction("test.REPLY");
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { fired.add(i); }
        }, filter);
        Icon icon = Icon.createWithResource(app, R.drawable.ic_delete_black_24dp);
        // Archive is a plain broadcast action on Bravo. Reply on Charlie carries a RemoteInput
        // with the result key reply, which is the key the test later reads the typed text back
        // from.
        Notification.Action archive = new Notification.Action.Builder(icon, "Archive",
                PendingIntent.getBroadcast(app, 1, new Intent("test.ARCHIVE"), 0)).build();
        Notification.Action reply = new Notification.Action.Builder(icon, "Reply",
                PendingIntent.getBroadcast(app, 2, new Intent("test.REPLY"), 0))
                .addRemoteInput(new RemoteInput.Builder("reply").setLabel("Reply").build()).build();
        long now = System.currentTimeMillis();
        alpha = post("com.example.chat", 1, builder("Alpha", "first").build(), now - 3000);
        bravo = post("com.example.chat", 2, builder("Bravo", "second").addAction(archive).build(), now - 2000);
        charlie = post("com.example.chat", 3, builder("Charlie", "third").addAction(reply).build(), now - 1000);
        // As the summary button of one app's list opens it.
        Intent open = new Intent(app, ANotifySummaryView.class).putExtra("notifiID", bravo).putExtra("viewMode", 0)
                .putExtra("adapterModeNotify", true).putExtra("titleB", "-9153234123").putExtra("search", false).putExtra("str", "");
        // The extras name Bravo as the starting notification, so the pager is expected to open on
        // Bravo's page rather than on page 0.
        activity = Robolectric.buildActivity(ANotifySummaryView.class, open).setup().get();
        waitFor(() -> activity.findViewById(R.id.summaryPager) != null);
        pager = activity.findViewById(R.id.summaryPager);
        // Pages are built asynchronously. Waiting for three items ensures that later page lookups
        // find bound views.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() == 3);
    }

    /**
     * ViewPager2 keeps its pages in an inner RecyclerView at child 0, so the current page is found
     * through that view's layout manager by the current index. The result is null if that page has
     * not been laid out.
     */
    private View page() {
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        return pages.getLayoutManager().findViewByPosition(pager.getCurrentItem());
    }

    /**
     * Scans the current page's button row for a label and returns the first match. A missing label
     * fails the test instead of returning null. Every child is cast to TextView, so the row is
     * expected to hold only text views.
     */
    private Button button(String title) {
        ViewGroup row = page().findViewById(R.id.buttonContainer);
        for (int i = 0; i < row.getChildCount(); i++)
            if (((TextView) row.getChildAt(i)).getText().toString().equals(title)) return (Button) row.getChildAt(i);
        throw new AssertionError("no button " + title);
    }

    @Test
    public void pagesMarkReadAndFireActionsAndReply() {
        // Index 1 follows from newest-first order, with Bravo in the middle.
        assertEquals(1, pager.getCurrentItem());        // newest first: Charlie, Bravo, Alpha
        assertEquals("Bravo", activity.getSupportActionBar().getTitle());
        // Showing a page marks its record read only once the database services run.
        runDBServices(activity);
        assertTrue(notifi(bravo).isRead());

        // The Archive button sends Bravo's own pending intent, which arrives as one test.ARCHIVE
        // broadcast.
        button("Archive").performClick();
        waitFor(() -> fired.size() == 1);
        assertEquals("test.ARCHIVE", fired.get(0).getAction());

        pager.setCurrentItem(0);                        // the user pages to Charlie
        waitFor(() -> "Charlie".equals(activity.getSupportActionBar().getTitle()));
        runDBServices(activity);
        assertTrue(notifi(charlie).isRead());
        // Reply does not fire straight away. It reveals the send field, and only the send button
        // delivers the typed text as a RemoteInput result under the key reply.
        button("Reply").performClick();
        EditText edit = page().findViewById(R.id.sendEdit);
        assertEquals(View.VISIBLE, page().findViewById(R.id.sendMessageContainer).getVisibility());
        edit.setText("Thanks");
        page().findViewById(R.id.sendButton).performClick();
        waitFor(() -> fired.size() == 2);
        assertEquals("Thanks", RemoteInput.getResultsFromIntent(fired.get(1)).getCharSequence("reply").toString());
        // The sent reply is also stored as one NMessage for Charlie flagged as a reply. The write
        // is asynchronous, so the query is polled, each time in a fresh Realm that
        // try-with-resources closes.
        waitFor(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return realm.where(NMessage.class).equalTo("notificationId", charlie).equalTo("reply", true).findAll().size() == 1;
            }
        });
    }

    @Test
    public void restoredAfterTheProcessWasKilledItShowsTheNotificationAgain() {
        // A separate instance is built with the same intent, has its state saved into the bundle,
        // and is then torn down. The restored instance is therefore rebuilt only from the intent
        // and the saved state.
        Bundle saved = new Bundle();
        Robolectric.buildActivity(ANotifySummaryView.class, activity.getIntent()).setup().saveInstanceState(saved).pause().stop().destroy();
        ANotifySummaryView restored = Robolectric.buildActivity(ANotifySummaryView.class, activity.getIntent()).setup(saved).get();
        ViewPager2 pages = restored.findViewById(R.id.summaryPager);
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 3);
        // After the restore the title is Bravo again, the notification named in the intent.
        assertEquals("Bravo", restored.getSupportActionBar().getTitle());
    }

    @Test
    public void failedReplyBringsTheSendButtonBack() {
        // Cancelling a pending intent with the same request code 2 and action makes the reply's
        // own pending intent unusable, so the later send fails.
        PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 2, new Intent("test.REPLY"), 0).cancel();
        pager.setCurrentItem(0);
        waitFor(() -> "Charlie".equals(activity.getSupportActionBar().getTitle()));
        button("Reply").performClick();
        EditText edit = page().findViewById(R.id.sendEdit);
        edit.setText("Thanks");
        // After the failed send the button is visible again and the progress bar is gone, so the
        // user can retry.
        page().findViewById(R.id.sendButton).performClick();
        assertEquals(View.VISIBLE, page().findViewById(R.id.sendButton).getVisibility());
        assertEquals(View.GONE, page().findViewById(R.id.sendProgressBar).getVisibility());
        // Retrying through the keyboard's send action fails in the same way and keeps the typed
        // text in the field.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(View.VISIBLE, page().findViewById(R.id.sendButton).getVisibility());
        assertEquals("Thanks", edit.getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cardWithoutAppRecordOrActionTitleBinds() {
        Context app = RuntimeEnvironment.getApplication();
        // An action built with a null title must still produce one button. The record's app link
        // is then cleared inside a transaction, so the card has to bind with no app package.
        Notification.Action untitled = new Notification.Action.Builder(Icon.createWithResource(app, R.drawable.ic_delete_black_24dp), null,
                PendingIntent.getBroadcast(app, 1, new Intent("test.ARCHIVE"), 0)).build();
        Long delta = post("com.example.chat", 4, builder("Delta", "fourth").addAction(untitled).build(), System.currentTimeMillis());
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.where(Notifi.class).equalTo("notifiID", delta).findFirst().setAppPackage(null));
        }
        // Creates and binds position 0 directly through the adapter, so the check does not depend
        // on which page the pager happens to show.
        RecyclerView.Adapter adapter = pager.getAdapter();
        waitFor(() -> adapter.getItemCount() == 4);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder((ViewGroup) pager.getChildAt(0), 0);
        adapter.onBindViewHolder(holder, 0);            // Delta, the newest
        assertEquals(1, ((ViewGroup) holder.itemView.findViewById(R.id.buttonContainer)).getChildCount());
        // With no app package, the details text shows the app name as null instead of the bind
        // failing.
        assertTrue(((TextView) holder.itemView.findViewById(R.id.textViewDetails)).getText().toString().contains("AppName: null"));
    }

    @Test
    public void menuFavouritesCopiesSharesAndRemoves() {
        // The favourites item acts on the current page's record, Bravo, and switches the icon to
        // its favourite state.
        menu(activity).performIdentifierAction(R.id.favorites, 0);
        waitFor(() -> notifi(bravo).isInFavorites());
        assertEquals(R.drawable.ic_favorite_grey_gold, shadowOf(menu(activity).findItem(R.id.favorites).getIcon()).getCreatedFromResId());

        // Copy places the title and the text joined by a newline.
        menu(activity).performIdentifierAction(R.id.action_copy, 0);
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Bravo\nsecond", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // Share opens a popup of choices. The list may sit inside the content view or be the
        // content view itself, so both are tried. Choice 0 shares text through a chooser whose
        // wrapped intent carries it.
        menu(activity).performIdentifierAction(R.id.share, 0);
        ListView choices = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
        choices = choices != null ? choices : (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        choices.performItemClick(null, 0, 0);           // share text
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Bravo\nsecond"));

        // Remove asks for confirmation. Once confirmed, the record is gone and the pager drops to
        // two pages.
        menu(activity).performIdentifierAction(R.id.remove, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> notifi(bravo) == null && pager.getAdapter().getItemCount() == 2);
        assertNull(notifi(bravo));
    }

    @Test
    public void newNotificationOfTheSameAppShowsASnackbarThatOpensIt() {
        // Delta comes from the same app as the open summary and Echo from another one. The
        // snackbar text ends with Delta's text, so it is Delta that triggers it.
        Long delta = post("com.example.chat", 4, builder("Delta", "fourth").build(), System.currentTimeMillis());
        post("com.example.other", 5, builder("Echo", "elsewhere").build(), System.currentTimeMillis());
        // Idles the main looper across 1500 ms so that posted UI work, including showing the
        // snackbar, has run before the views are read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        TextView text = activity.findViewById(R.id.snackbar_text);
        assertTrue(text.getText().toString().endsWith(": fourth"));
        // The snackbar action moves the pager to Delta, whose title then shows, and the pager
        // grows to four pages.
        activity.findViewById(R.id.snackbar_action).performClick();
        waitFor(() -> "Delta".equals(activity.getSupportActionBar().getTitle()));
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(delta, notifi(delta).getNotifiID());
    }
}
