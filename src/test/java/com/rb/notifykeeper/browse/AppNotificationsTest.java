/*
 * Exercises the screen that lists one app's notifications: view modes and tabs, search,
 * favourites, sort, the gallery link, and inline replies sent through RemoteInput. setUp installs
 * a chat package and posts a fixed set of notifications with distinct times, then rebuilds the
 * filter list with DBService task 2. A registered receiver records the reply and like broadcasts
 * those notifications carry. The tests open AMainNotifyView by package id and wait on the visible
 * list. The last test binds the adapters directly to check that a reused view holder shows only
 * its own row.
 */
package com.rb.notifykeeper.browse;

import static com.rb.notifykeeper.browse.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Icon;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.activities.AGalleryView;
import com.rb.notifykeeper.activities.AMainNotifyView;
import com.rb.notifykeeper.adapters.NMessagesAdapter;
import com.rb.notifykeeper.adapters.NMessagesAdapterMeta;
import com.rb.notifykeeper.adapters.NPersonAdapter;
import com.rb.notifykeeper.adapters.NotifyAdapter;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.model.NMessage;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.services.DBService;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J6: one app's notifications (AMainNotifyView + FMainNotifyView). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class AppNotificationsTest {
    /**
     * Every test.REPLY and test.LIKE broadcast delivered, in order; tests check reply text and
     * action through it.
     */
    private final List<Intent> replies = new ArrayList<>();
    /**
     * packageId opens the screen for the chat app; ann is the newer of Ann's two chat
     * notifications.
     */
    private Long packageId, ann;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.chat";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.chat";
        shadowOf(app.getPackageManager()).installPackage(info);
        settingsReady();
        // One receiver catches both actions, so replies holds replies and likes in the order they
        // were sent.
        IntentFilter filter = new IntentFilter("test.REPLY");
        filter.addAction("test.LIKE");
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { replies.add(i); }
        }, filter);
        long now = System.currentTimeMillis();
        // Both News posts share notification id 1 but are kept as two rows, old story and then new
        // story.
        post("com.example.chat", 1, builder("News", "old story").build(), now - 6000);
        post("com.example.chat", 1, builder("News", "new story").build(), now - 5000);
        // Post times step by one second, so newest-first order is Ann, Ann, Upload, Song, News,
        // News.
        post("com.example.chat", 2, builder("Song", "playing").setStyle(new Notification.MediaStyle()).build(), now - 4000);
        post("com.example.chat", 3, builder("Upload", "50%").setOngoing(true).build(), now - 3000);
        // Two chat posts on id 4; their messages together make Ann's conversation.
        post("com.example.chat", 4, chat("Ann", "Hi", now - 2000), now - 2000);
        ann = post("com.example.chat", 4, chat("Ann", "Lunch?", now - 1000), now - 1000);
        // The package id is read from the stored notification instead of being assumed.
        packageId = notifi(ann).getAppPackage().getPackageID();
        // The app's start rebuilds the installed-apps filter list (DBService task 2).
        Robolectric.buildService(DBService.class, new Intent(app, DBService.class).putExtra("task", 2)).create().startCommand(0, 1);
        drain();
    }

    private static Notification chat(String from, String text, long time) {
        Context app = RuntimeEnvironment.getApplication();
        // Request code 7 names this reply intent; tests later cancel the same code to make a send
        // fail.
        PendingIntent reply = PendingIntent.getBroadcast(app, 7, new Intent("test.REPLY"), 0);
        Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(app, R.drawable.ic_delete_black_24dp), "Reply", reply)
                .addRemoteInput(new RemoteInput.Builder("reply").setLabel("Reply").build()).build();
        Notification.MessagingStyle style = new Notification.MessagingStyle(new Person.Builder().setName("Me").build())
                .addMessage(text, time, new Person.Builder().setName(from).build());
        // The like action has no remote input, so it shows as a plain button that only sends its
        // intent.
        Notification.Action like = new Notification.Action.Builder(Icon.createWithResource(app, R.drawable.ic_delete_black_24dp), "Like",
                PendingIntent.getBroadcast(app, 8, new Intent("test.LIKE"), 0)).build();
        // Reply comes first, so it is the first button in a card's button container.
        return builder(from, text).setStyle(style).addAction(action).addAction(like).build();
    }

    private AMainNotifyView open(Intent intent) {
        AMainNotifyView activity = Robolectric.buildActivity(AMainNotifyView.class, intent).setup().get();
        // Waits until the list view exists, because the screen may add its list after setup.
        waitFor(() -> activity.findViewById(R.id.recyclerViewNotify) != null);
        return activity;
    }

    private static void chooseViewMode(AMainNotifyView activity, int which) {
        menu(activity).performIdentifierAction(R.id.view_mode, 0);
        // The view mode dialog is the latest one shown; the item at which picks the mode.
        ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        modes.performItemClick(null, which, which);
        waitFor(() -> true);
    }

    private static void tab(AMainNotifyView activity, int i) {
        ((ViewGroup) activity.findViewById(R.id.bottomBar)).getChildAt(i).performClick();
        waitFor(() -> true);
    }

    @Test
    public void viewModesTabsAndInlineReplyInChat() {
        // The package id from setUp selects whose notifications are listed.
        AMainNotifyView activity = open(new Intent(RuntimeEnvironment.getApplication(), AMainNotifyView.class).putExtra("packageID", packageId));
        RecyclerView list = activity.findViewById(R.id.recyclerViewNotify);
        // The list mode shows all, media and ongoing too; the tabs come with group and chat.
        assertEquals(Arrays.asList("Ann", "Ann", "Upload", "Song", "News", "News"), titles(list));
        assertEquals(View.GONE, activity.findViewById(R.id.bottomBar).getVisibility());

        chooseViewMode(activity, 1);                    // group
        // Group mode folds each title into one row: Ann and News.
        waitFor(() -> titles(list).equals(Arrays.asList("Ann", "News")));
        tab(activity, 1);                               // media: grouped by text, shown text first
        // The media tab groups by text and shows that text as the row's title, so Song appears as
        // "playing".
        waitFor(() -> titles(list).equals(Arrays.asList("playing")));
        tab(activity, 2);                               // ongoing
        waitFor(() -> titles(list).equals(Arrays.asList("Upload")));
        tab(activity, 0);
        chooseViewMode(activity, 2);                    // chat
        // Chat mode shows the same two groups, but a tap opens a conversation.
        waitFor(() -> titles(list).equals(Arrays.asList("Ann", "News")));

        tap(list, list.getChildAt(0));
        // The tap starts a new screen instead of changing this one; the conversation title travels
        // in titleB.
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertEquals("Ann", conversation.getStringExtra("titleB"));
        AMainNotifyView chat = open(conversation);
        assertEquals("Ann", chat.getSupportActionBar().getTitle());
        View messages = chat.findViewById(R.id.recyclerViewNotify);
        // Both of Ann's messages, from her two posts, show in one conversation.
        waitFor(() -> shows(messages, "Hi") && shows(messages, "Lunch?"));
        EditText edit = chat.findViewById(R.id.sendEdit);
        edit.setText("On my way");
        chat.findViewById(R.id.sendButton).performClick();
        waitFor(() -> !replies.isEmpty());
        // The text sent is read back under the remote input's "reply" key from the delivered
        // broadcast.
        assertEquals("On my way", RemoteInput.getResultsFromIntent(replies.get(0)).getCharSequence("reply").toString());
        // A sent reply is stored as an NMessage flagged as a reply on Ann's notification; the
        // write is polled.
        waitFor(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return realm.where(NMessage.class).equalTo("notificationId", ann).equalTo("reply", true).findAll().size() == 1;
            }
        });
        // The box is cleared only after a successful send.
        assertEquals("", edit.getText().toString());
        waitFor(() -> shows(messages, "On my way"));

        // A plain action's button fires its intent.
        ViewGroup buttons = chat.findViewById(R.id.buttonContainer);
        // Buttons are found by label, so the check does not depend on their order.
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals("Like")) buttons.getChildAt(i).performClick();
        waitFor(() -> replies.size() == 2);
        assertEquals("test.LIKE", replies.get(1).getAction());
        // A reply the app no longer takes gives the send button back.
        PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 7, new Intent("test.REPLY"), 0).cancel();
        edit.setText("Too late");
        chat.findViewById(R.id.sendButton).performClick();
        // The failed send leaves the send button showing so the user can try again.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.sendButton).getVisibility());
    }

    @Test
    public void searchFavouritesSortGalleryAndFilterSettings() {
        AMainNotifyView activity = open(new Intent(RuntimeEnvironment.getApplication(), AMainNotifyView.class).putExtra("packageID", packageId));
        RecyclerView list = activity.findViewById(R.id.recyclerViewNotify);
        ((SearchView) menu(activity).findItem(R.id.action_search).getActionView()).setQuery("story", false);
        // The query "story" matches both News texts and nothing else.
        waitFor(() -> titles(list).equals(Arrays.asList("News", "News")));
        ((SearchView) menu(activity).findItem(R.id.action_search).getActionView()).setQuery("", false);
        waitFor(() -> titles(list).size() == 6);

        // Position 4 is the newer News, since the list is newest first; the 400 pixel swipe marks
        // it a favourite.
        swipe(list, list.getChildAt(4), 400);           // the newer News to favourites
        menu(activity).performIdentifierAction(R.id.favorites, 0);
        // The favourites menu item toggles: on shows only the favourite, and pressed again it
        // shows all six.
        waitFor(() -> titles(list).equals(Arrays.asList("News")));
        menu(activity).performIdentifierAction(R.id.favorites, 0);
        waitFor(() -> titles(list).size() == 6);

        menu(activity).performIdentifierAction(R.id.sort, 0);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) sort.findViewById(R.id.checkBoxAsc)).setChecked(true);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ascending sort puts the oldest first, the reverse of the default order.
        waitFor(() -> titles(list).equals(Arrays.asList("News", "News", "Song", "Upload", "Ann", "Ann")));

        menu(activity).performIdentifierAction(R.id.gallery, 0);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(AGalleryView.class.getName(), gallery.getComponent().getClassName());
        // The gallery gets the same package id as this screen.
        assertEquals((long) packageId, gallery.getLongExtra("packageID", -1));
    }

    @Test
    public void failedReplyOnACardBringsTheSendButtonBack() {
        // The reply intent is cancelled before the screen opens, so every send attempt on this
        // card fails.
        PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 7, new Intent("test.REPLY"), 0).cancel();
        AMainNotifyView activity = open(new Intent(RuntimeEnvironment.getApplication(), AMainNotifyView.class).putExtra("packageID", packageId));
        View card = ((RecyclerView) activity.findViewById(R.id.recyclerViewNotify)).getChildAt(0);
        ((ViewGroup) card.findViewById(R.id.buttonContainer)).getChildAt(0).performClick();    // Reply
        EditText edit = card.findViewById(R.id.sendEdit);
        edit.setText("On my way");
        card.findViewById(R.id.sendButton).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.sendButton).getVisibility());
        // After a failed send the progress bar is hidden again and the send button shows.
        assertEquals(View.GONE, card.findViewById(R.id.sendProgressBar).getVisibility());
        // The keyboard's send action takes the same path as the button and also fails.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(View.VISIBLE, card.findViewById(R.id.sendButton).getVisibility());
        // The typed text is kept after a failure, so nothing the user wrote is lost.
        assertEquals("On my way", edit.getText().toString());
    }

    /** Binds the single row of the adapter to the holder, a new one when null, as a list reusing holders does. */
    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder bind(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, ViewGroup parent) {
        // A holder is created only when none is passed; a passed holder is rebound, which is what
        // the test checks.
        if (holder == null) holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        return holder;
    }

    @Test
    public void reusedHoldersShowTheirOwnRow() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        Long plain = post("com.example.chat", 5, builder("Plain", "bare").build(), now);
        // Rich sets a sub text and a progress bar, which Plain lacks.
        Long rich = post("com.example.chat", 6, builder("Rich", "full").setSubText("Work").setProgress(10, 5, false).build(), now);
        Person bob = new Person.Builder().setName("Bob").setIcon(Icon.createWithResource(app, R.drawable.ic_delete_black_24dp)).build();
        // Bob's person has an icon; Ann's messages come from a person without one.
        Long yo = post("com.example.chat", 8, builder("Bob", "Yo").setStyle(new Notification.MessagingStyle(bob).addMessage("Yo", now, bob)).build(), now);
        try (Realm realm = Realm.getDefaultInstance()) {    // Plain has no icon and its app record is gone
            // Plain loses its app record and small icon, so the card must hide the icon for it.
            realm.executeTransaction(r -> {
                Notifi n = r.where(Notifi.class).equalTo("notifiID", plain).findFirst();
                n.setAppPackage(null);
                n.setSmallIcon(null);
            });
        }
        ViewGroup parent = open(new Intent(app, AMainNotifyView.class).putExtra("packageID", packageId)).findViewById(R.id.recyclerViewNotify);

        // One card holder is rebound to Plain, Rich and Plain again; each bind must set every view
        // the other row left behind.
        RecyclerView.ViewHolder card = bind(new NMessagesAdapterMeta(DBHelper.getNotifiByIdList(plain), false), null, parent);
        assertEquals(View.GONE, card.itemView.findViewById(R.id.small_icon_image_view).getVisibility());
        bind(new NMessagesAdapterMeta(DBHelper.getNotifiByIdList(rich), false), card, parent);
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.small_icon_image_view).getVisibility());
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.text_view_sub_text).getVisibility());
        bind(new NMessagesAdapterMeta(DBHelper.getNotifiByIdList(plain), false), card, parent);
        // Rich's progress bar must be hidden again when the holder shows Plain.
        assertEquals(View.GONE, card.itemView.findViewById(R.id.progressBarOngoing).getVisibility());
        // The private listener list is read by reflection to count the touch listeners on the
        // card's inner list.
        java.lang.reflect.Field touch = RecyclerView.class.getDeclaredField("mOnItemTouchListeners");
        touch.setAccessible(true);
        // After three binds the inner list holds exactly one touch listener, so rebinding does not
        // add one per bind.
        assertEquals(1, ((List<?>) touch.get(card.itemView.findViewById(R.id.recyclerView))).size());

        // The message row holder goes from Ann with no icon to Bob with one, and the icon must
        // show again.
        RecyclerView.ViewHolder row = bind(new NMessagesAdapter(null, DBHelper.getMessagesByNotifiId(ann, false), false), null, parent);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.small_icon_image_view).getVisibility());    // Ann has no icon
        bind(new NMessagesAdapter(null, DBHelper.getMessagesByNotifiId(yo, false), false), row, parent);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.small_icon_image_view).getVisibility());

        Long bobsMessage = DBHelper.getMessagesByNotifiId(yo, false).first().getMessageID();
        RecyclerView.ViewHolder person = bind(new NPersonAdapter(DBHelper.getPersonByMessageId(bobsMessage, false)), null, parent);
        // The person holder is rebound from Bob to Ann; with no icon of her own Ann gets the
        // default person drawable.
        bind(new NPersonAdapter(DBHelper.getPersonByMessageId(DBHelper.getMessagesByNotifiId(ann, false).first().getMessageID(), false)), person, parent);
        assertEquals(android.R.drawable.ic_menu_myplaces, shadowOf(((ImageView) person.itemView.findViewById(R.id.personIcon)).getDrawable()).getCreatedFromResId());

        // Group mode of one title (no count to wait for), and of the whole app for Plain
        RecyclerView.ViewHolder titled = bind(new NotifyAdapter(DBHelper.getNotifiByIdList(rich), 1, false, "Rich", false, false, false, false, false, false), null, parent);
        assertEquals(View.GONE, titled.itemView.findViewById(R.id.progressBarMessagesCount).getVisibility());
        // The whole-app group mode binds Plain, which has no app record; the test only requires
        // the bind to complete.
        bind(new NotifyAdapter(DBHelper.getNotifiByIdList(plain), 1, false, "-9153234123", false, false, false, false, false, false), null, parent);
    }
}
