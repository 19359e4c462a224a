/*
 * Checks DBHelper's queries and deletions directly; an activity is used only as the context the
 * removal calls take. record stores a notification the way the listener service does, through
 * updateHelper inside a transaction, and reads it back by its sbn id. builder advances a shared
 * clock by a minute for each notification, so a record built later is always newer. Asynchronous
 * DBHelper calls go through await, which hands over a listener and polls the main looper until it
 * fires. setUp waits until the settings record exists before any test runs.
 */
package com.rb.notifykeeper.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.Notification;
import android.app.Person;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.appcompat.app.AppCompatActivity;

import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.Notifi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import io.realm.Realm;

/** The rules DBHelper and the Realm stand-in rest on, through DBHelper's own calls. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    static final String NEWS = "com.example.news", CHAT = "com.example.chat";

    Application app;
    /**
     * Epoch-millisecond starting point that builder advances. A fixed value keeps every timestamp
     * deterministic.
     */
    long clock = 1_700_000_000_000L;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each poll opens and closes its own Realm, so no instance outlives the check.
        waitFor(() -> {
            try (Realm r = Realm.getDefaultInstance()) {
                return DBHelperSettings.getSettings(r) != null;
            }
        });
    }

    @Test
    public void searchSortOngoingGroupsAndFavourites() {
        Notifi morning = record(NEWS, 1, builder("Morning", "Rain later"));
        Notifi story = record(NEWS, 2, builder("Story", "Short").setStyle(new Notification.BigTextStyle().bigText("A long story of RAIN")));
        record(NEWS, 3, builder("Download", "50%").setOngoing(true));
        record(CHAT, 4, builder("Ann", "Lunch?"));
        record(NEWS, 5, builder("Morning", "Sun later"));

        // Matching ignores case and looks in both the text and the big text. rain finds Morning's
        // Rain later and Story's big text but not Sun later, and Story comes first because it was
        // recorded later.
        assertEquals(Arrays.asList("Story", "Morning"), titles(query("rain", false, false, false)));
        // This combination of flags returns only the ongoing Download record.
        assertEquals(Arrays.asList("Download"), titles(DBHelper.getNotifis(null, "", null, null, false, false, false, false, true, false, false, -1, false)));
        // The plain listing holds four records and leaves Download out. Under the distinct flag
        // the two records titled Morning fold into one, which gives 3.
        assertEquals(3, query("", false, true, false).size());

        // Sets the sort to title ascending. The listing then reads Ann, Morning, Morning, Story.
        await(l -> DBHelperSettings.setNotificationSort("title", true, l::onChanged));
        assertEquals(Arrays.asList("Ann", "Morning", "Morning", "Story"), titles(query("", false, false, false)));
        // With the last flag set, the same records come back in a different order from the plain
        // title sort.
        assertEquals(Arrays.asList("Morning", "Ann", "Story", "Morning"), titles(DBHelper.getNotifis(null, "", null, null, false, false, false, false, false, false, false, -1, true)));

        // favourite two groups of one app at once (group mode): each whole group, marked read
        await(l -> DBHelper.addNotificationListToFavoritesAsync(Arrays.asList(morning.getNotifiID(), story.getNotifiID()), 1, false, false, false, l));
        assertEquals(Arrays.asList("Morning", "Morning", "Story"), titles(query("", true, false, false)));
        // Ann is the only record neither favourited nor read; Download stays out of this listing
        // as before.
        assertEquals(Arrays.asList("Ann"), titles(query("", false, false, true)));
        // a second toggle of one takes it out again
        await(l -> DBHelper.addNotificationListToFavoritesAsync(Arrays.asList(story.getNotifiID()), 0, false, false, false, l));
        assertEquals(Arrays.asList("Morning", "Morning"), titles(query("", true, false, false)));
    }

    @Test
    public void deletesTakeMessagesPeopleAndCountsWithThem() {
        // The removal calls take an activity as a parameter, so a started one is built here.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Notifi morning = record(NEWS, 1, builder("Morning", "Rain later"));
        record(NEWS, 2, builder("Morning", "Sun later"));
        Notifi noon = record(NEWS, 3, builder("Noon", "Hot"));
        record(NEWS, 4, builder("Evening", "Cool"));
        Person ann = new Person.Builder().setName("Ann").build();
        Notifi chat = record(CHAT, 5, builder("Ann", "Lunch?").setStyle(new Notification.MessagingStyle(ann)
                .addMessage("Hi", clock, ann).addMessage("Lunch?", clock + 1, ann)));
        assertEquals(2, DBHelper.getMessagesByNotifiId(chat.getNotifiID(), false).size());
        // Before any deletion, two messages and two people are stored for the chat.
        assertEquals(2, DBHelper.getAllPeopleAsync(false).size());

        // group delete of two titles: both groups go, the count follows
        await(l -> DBHelper.removeNotificationListFromDBAsync(Arrays.asList(morning.getNotifiID(), noon.getNotifiID()), 1, false, false, false, activity, l));
        AppPackage news = DBHelper.getAppPackageByPackageName(NEWS);
        assertEquals(Arrays.asList("Evening"), titles(news.getNotifis()));
        assertEquals(1, news.getNotifCount());

        // Deleting the chat record also removes its messages and people. The chat count drops to
        // 0, but the chat app entry remains.
        await(l -> DBHelper.removeNotificationListFromDBAsync(Arrays.asList(chat.getNotifiID()), 0, false, false, false, activity, l));
        assertEquals(0, DBHelper.getAllMessagesAsync(false).size());
        assertEquals(0, DBHelper.getAllPeopleAsync(false).size());
        assertEquals(0, DBHelper.getAppPackageByPackageName(CHAT).getNotifCount());

        // Removing the news app removes its records as well. Only the chat app entry is left and
        // no notification is listed.
        await(l -> DBHelper.removeAppPackageListFromDB(Arrays.asList(news.getPackageID()), false, activity, l));
        assertEquals(1, DBHelper.getAllAppPackages().size());
        assertEquals(0, query("", false, false, false).size());
    }

    @Test
    public void unknownPackageLooksUpAsNull() {
        assertNull(DBHelper.getAppPackageByPackageName("com.example.none"));
    }

    @Test
    public void logListStartsAtItsScrollPosition() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> DBHelper.addToInstalledPackagesList(NEWS, app, r));
        }
        record(NEWS, 1, builder("One", "a"));
        record(NEWS, 2, builder("Two", "b"));
        record(NEWS, 3, builder("Three", "c"));
        // With three records, the start position of 1 skips the newest, Three. The remaining ones
        // come back newest first, Two then One, and the limit of 5 is not reached.
        assertEquals(Arrays.asList("Two", "One"), titles(DBHelper.getNotifisForLog(5, 1)));
    }

    @Test
    public void mediaListKeepsToItsApp() {
        Notifi news = record(NEWS, 1, builder("Morning", "Rain later"));
        // The media record is ongoing and belongs to the chat app. Filtering by the news package
        // id with these flags returns nothing, so media from one app does not show under another.
        record(CHAT, 2, builder("Song", "Artist").setStyle(new Notification.MediaStyle()).setOngoing(true));
        assertEquals(0, DBHelper.getNotifis(news.getPackageID(), "", null, null, false, false, false, false, true, true, false, -1, false).size());
    }

    // ---- helpers ----

    private Notification.Builder builder(String title, String text) {
        // Each call moves the clock on by a minute, so every notification gets a later when-time
        // than the one before.
        return new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).setWhen(clock += 60_000);
    }

    /** What NLService does with a posted notification. */
    private Notifi record(String pkg, int id, Notification.Builder b) {
        // Uid and post time are fixed. The sbn id from NotificationHelper is used both to store
        // the record and to read it back, and first() takes the first stored match for that id.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 10123, 0, b.build(), Process.myUserHandle(), null, clock);
        int sbnId = NotificationHelper.getSbnId(sbn);
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> DBHelper.updateHelper(r, sbn, sbnId, clock, true, app));
        }
        return DBHelper.getNotifisBySbnId(sbnId).first();
    }

    /**
     * Only the filter, favourites, distinct and unread arguments vary. Every other flag stays
     * false and no package is given.
     */
    private static List<Notifi> query(String filter, boolean favourites, boolean distinct, boolean unread) {
        return DBHelper.getNotifis(null, filter, null, null, favourites, distinct, unread, false, false, false, false, -1, false);
    }

    private static List<String> titles(List<Notifi> notifis) {
        List<String> titles = new ArrayList<>();
        for (Notifi n : notifis) titles.add(n.getTitle());
        return titles;
    }

    /**
     * Turns DBHelper's callback into a blocking call: the listener sets a flag and returns true,
     * and waitFor polls until the flag is set. If the callback never arrives, the test fails after
     * 20 seconds.
     */
    private static void await(java.util.function.Consumer<DBHelper.OnDBChangeListener> call) {
        AtomicBoolean done = new AtomicBoolean();
        call.accept(() -> {
            done.set(true);
            return true;
        });
        waitFor(done::get);
    }

    /**
     * Polls for up to 20 seconds, idling the main looper between checks so posted callbacks can
     * run, and sleeping 5 ms so that background threads can progress. A condition that is already
     * true returns at once, without idling.
     */
    private static void waitFor(BooleanSupplier condition) {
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
