/*
 * Helpers that let the browsing tests drive the app under Robolectric: `settingsReady` waits for
 * the settings row and builds a fresh `NLService`, `post` feeds it a `StatusBarNotification` and
 * polls Realm until the row exists, and `runDBServices`, `deliverToActionReceiver` and `drain` do
 * by hand what the system and the app's executors would do. `waitFor` is the polling loop the
 * others build on. The rest reads menus and text out of view trees and synthesises taps, long
 * presses and swipes at a view's centre. `settingsReady` must run first in each test, because
 * `post` uses the service it stores.
 */
package com.rb.notifykeeper.browse;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.receivers.ActionReceiver;
import com.rb.notifykeeper.services.DBService;
import com.rb.notifykeeper.services.NLService;

import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for the browsing tests: posts to NLService, waits, reads screens, touches views. */
final class Fixture {
    /**
     * Set only by `settingsReady`; until then `post` throws a `NullPointerException` on it.
     */
    private static NLService service;

    private Fixture() {
    }

    /** Idles the main looper until the condition holds (the app's executors are plain threads). */
    static void waitFor(Callable<Boolean> condition) {
        // Wall-clock deadline ten seconds ahead, checked once per poll.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Idling first runs the callbacks the background threads posted to the main
                // thread, so the condition sees their results.
                ShadowLooper.idleMainLooper();
                if (condition.call()) return;
                // `assertTrue` throws an `AssertionError`, which the catch below does not take, so
                // a timeout reaches the test unchanged.
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Exceptions from the condition or from `sleep` are turned into test failures.
            throw new AssertionError(e);
        }
    }

    static void settingsReady() {
        waitFor(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                // The try-with-resources closes each poll's Realm instance before the next poll
                // opens another.
                return DBHelperSettings.getSettings(realm) != null;
            }
        });
        try {   // FileProvider keeps the roots of the first test's data dir in a static cache; each test has its own dir
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A new service for every test, replacing the one the previous test stored.
        service = Robolectric.buildService(NLService.class).create().get();
    }

    static Notification.Builder builder(String title, String text) {
        Intent open = new Intent(Intent.ACTION_VIEW).setPackage("com.example.chat");
        // The request code `title.hashCode()` keeps each title's `PendingIntent` distinct, since
        // their intents are otherwise equal.
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setSmallIcon(R.drawable.ic_delete_black_24dp)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(RuntimeEnvironment.getApplication(), title.hashCode(), open, 0));
    }

    /** Delivers the notification to NLService and waits until it is stored; returns its notifiID. */
    static Long post(String pkg, int id, Notification n, long postTime) {
        // The package stands for both package and op package; tag is null and the uid and user are
        // this process's own.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, 0, n,
                Process.myUserHandle(), postTime);
        // Worked out from the same `sbn` before posting, so the poll below can find the row it
        // causes.
        int sbnId = NotificationHelper.getSbnId(sbn);
        service.onNotificationPosted(sbn);
        // A one-element array, because the lambda may only capture effectively final locals.
        Long[] id1 = {null};
        waitFor(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                Notifi stored = realm.where(Notifi.class).equalTo("sbnId", sbnId).findFirst();
                if (stored != null) id1[0] = stored.getNotifiID();
                return stored != null;
            }
        });
        return id1[0];
    }

    static Notifi notifi(Long id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // `findFirst` gives null when no row has the id, which the tests use to see a
            // deletion.
            return realm.where(Notifi.class).equalTo("notifiID", id).findFirst();
        }
    }

    /** Runs every DBService start the activity asked for, as the system would, and waits for its tasks. */
    static void runDBServices(Activity activity) {
        Intent next;
        // `getNextStartedService` removes each intent it returns, so the loop ends once the queue
        // is empty; starts made while a service runs are picked up too.
        while ((next = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            // Started services of other classes are removed from the queue without being run.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(DBService.class.getName()))
                Robolectric.buildService(DBService.class, next).create().startCommand(0, 1);
        }
        // The started services hand their work to the executors, so wait for it.
        drain();
    }

    /** Hands the explicit broadcasts for ActionReceiver (declared without a filter) to it, as the system would. */
    static void deliverToActionReceiver(Context context) {
        for (Intent sent : shadowOf((Application) context.getApplicationContext()).getBroadcastIntents())
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(ActionReceiver.class.getName()))
                new ActionReceiver().onReceive(context, sent);
        // Cleared so a later call does not hand the same broadcasts over twice.
        shadowOf((Application) context.getApplicationContext()).clearBroadcastIntents();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the single-thread executors to run what they were given. */
    static void drain() {
        try {
            // On a single-thread executor, tasks run in order, so when the empty task finishes
            // everything submitted before it has finished; each wait fails after ten seconds.
            com.rb.notifykeeper.App.getDBExecutorService().submit(() -> { }).get(10, TimeUnit.SECONDS);
            com.rb.notifykeeper.App.getNLExecutorService().submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Runs what the finished tasks posted back to the main thread.
        ShadowLooper.idleMainLooper();
    }

    static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    /** The menu of the action mode (selection) shown in the action bar. */
    static Menu actionMenu(Activity activity) {
        // Null until an action mode has put its bar in the layout.
        return findMenu(activity.findViewById(R.id.action_context_bar));
    }

    private static Menu findMenu(View view) {
        // Depth-first; the first `ActionMenuView` found wins, and null comes back when there is
        // none or the view is null.
        if (view instanceof ActionMenuView) return ((ActionMenuView) view).getMenu();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Menu m = findMenu(((ViewGroup) view).getChildAt(i));
                if (m != null) return m;
            }
        return null;
    }

    /** The first line of each card's text, top to bottom. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are read, in layout order, and each must hold a
            // `FlowTextView` with that id.
            CharSequence text = ((uk.co.deanwild.flowtextview.FlowTextView) list.getChildAt(i).findViewById(R.id.text_text_view)).getText();
            // For example "Sunset\nSunset photo" gives "Sunset".
            titles.add(text.toString().split("\n")[0].trim());
        }
        return titles;
    }

    /** Whether a shown text view under the root reads the text. */
    static boolean shows(View view, String text) {
        // A hidden group hides its whole subtree, so nothing below it is searched.
        if (view.getVisibility() != View.VISIBLE) return false;
        // Matches the whole text exactly, not a part of it.
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** A finger's tap on the target view inside the list: down, up, then the click it posts. */
    static void tap(RecyclerView list, View target) {
        // The coordinates are in the list's own frame, which is where the events are dispatched.
        float[] at = centre(list, target);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // Up at the same point 50 ms later, well inside the long-press timeout, so it counts as a
        // click.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        ShadowLooper.idleMainLooper();
    }

    static void longPress(RecyclerView list, View target) {
        float[] at = centre(list, target);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // Advancing the clock by a second while the finger is down lets the long-press callback
        // fire.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The up event is stamped with the clock after that advance.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0], at[1], 0));
        ShadowLooper.idleMainLooper();
    }

    /** A finger's swipe across the row, to the right when dx > 0. */
    static void swipe(RecyclerView list, View row, int dx) {
        float[] at = centre(list, row);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // Ten moves, each a tenth further along, 10 ms apart; with dx = 300 the x offsets run 30,
        // 60, … 300.
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, at[0] + dx * i / 10f, at[1], 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, at[0] + dx, at[1], 0));
        // Two seconds of idling let the swipe's settle animation finish.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private static float[] centre(View list, View target) {
        // Start from the target's own centre, in its own coordinates.
        float x = target.getWidth() / 2f, y = target.getHeight() / 2f;
        // Walk up to the list, adding each view's offset in its parent with translation (such as a
        // swiped row's) and subtracting the parent's scroll. The target must lie inside the list.
        // Example: a 40 px high target at top 8 in a row at top 200 gives y = 20 + 8 + 200 = 228.
        for (View v = target; v != list; v = (View) v.getParent()) {
            x += v.getLeft() + v.getTranslationX() - ((View) v.getParent()).getScrollX();
            y += v.getTop() + v.getTranslationY() - ((View) v.getParent()).getScrollY();
        }
        return new float[]{x, y};
    }
}
