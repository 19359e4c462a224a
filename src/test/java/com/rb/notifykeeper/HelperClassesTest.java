package com.rb.notifykeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.billing.MakePurchaseFragment;

import com.rb.notifykeeper.helpers.SwipeToDeleteCallbackNotes;
import com.rb.notifykeeper.helpers.SwipeToDeleteCallbackNotify;
import com.rb.notifykeeper.helpers.ThemeHelper;
import com.rb.notifykeeper.libs.MapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The rules of the small helper classes (holders, flag, map sort, themes). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HelperClassesTest {

    @Test
    public void holdersKeepByIdAndNullRemoves() {
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent intent = PendingIntent.getBroadcast(app, 0, new Intent("test"), 0);
        Notification.Action[] actions = {new Notification.Action.Builder(0, "Open", intent).build()};

        assertNull(ActionsHolder.read(7001));
        ActionsHolder.save(7001, actions);
        PendingIntentHolder.save(7001, intent);
        assertSame(actions, ActionsHolder.read(7001));
        assertSame(intent, PendingIntentHolder.read(7001));
        assertNull(ActionsHolder.read(7002));

        ActionsHolder.save(7001, null);
        PendingIntentHolder.save(7001, null);
        assertNull(ActionsHolder.read(7001));
        assertNull(PendingIntentHolder.read(7001));
    }

    @Test
    public void sortByValueOrdersBothWays() {
        Map<String, Integer> counts = new HashMap<>();
        counts.put("a", 2);
        counts.put("b", 5);
        counts.put("c", 1);
        assertEquals("[b, a, c]", new ArrayList<>(MapUtil.sortByValue(counts, false).keySet()).toString());
        assertEquals("[c, a, b]", new ArrayList<>(MapUtil.sortByValue(counts, true).keySet()).toString());
    }

    @Test
    public void themeArraysAreParallelAndApplySetsNightMode() {
        assertEquals(ThemeHelper.themeEntryArray.length, ThemeHelper.themeListArray.length);
        assertEquals(ThemeHelper.themeEntryArrayWidget.length, ThemeHelper.themeListArrayWidget.length);
        // The stored defaults (Settings "default", WidgetSettings "system") are listed.
        assertEquals(0, Arrays.asList(ThemeHelper.themeEntryArray).indexOf("default"));
        assertEquals(0, Arrays.asList(ThemeHelper.themeEntryArrayWidget).indexOf("system"));

        ThemeHelper.applyTheme("dark");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        ThemeHelper.applyTheme("light");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        ThemeHelper.applyTheme("default");
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void buyPremiumPromptOpensPurchaseScreenAndCallsBack() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        activity.setTheme(R.style.AppTheme);
        final int[] calls = {0};
        new PHeldler(activity).showBuyPremium(() -> ++calls[0] > 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MakePurchaseFragment.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());
        assertEquals(1, calls[0]);
    }

    @Test
    public void swipesCallDeleteLeftAndFavouriteOrEditRight() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        activity.setTheme(R.style.AppTheme);
        StringBuilder log = new StringBuilder();
        SwipeToDeleteCallbackNotify notify = new SwipeToDeleteCallbackNotify(activity, new SwipeToDeleteCallbackNotify.OnSwipeToDeleteCallbackNotify() {
            public boolean onDeleteSwipe(int position) { log.append("delete "); return true; }
            public boolean onFavouriteSwipe(int position) { log.append("favourite "); return true; }
            public boolean onSwiped(boolean released, int position) { log.append("released=").append(released).append(' '); return true; }
        });
        SwipeToDeleteCallbackNotes notes = new SwipeToDeleteCallbackNotes(activity, new SwipeToDeleteCallbackNotes.OnSwipeToDeleteCallbackNotes() {
            public boolean onDeleteSwipe(int position) { log.append("delete "); return true; }
            public boolean onEditSwipe(int position) { log.append("edit "); return true; }
            public boolean onSwiped(boolean released, int position) { log.append("released=").append(released).append(' '); return true; }
        });
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(new View(activity)) { };
        notify.onSwiped(holder, ItemTouchHelper.LEFT);
        notify.onSwiped(holder, ItemTouchHelper.RIGHT);
        notes.onSwiped(holder, ItemTouchHelper.LEFT);
        notes.onSwiped(holder, ItemTouchHelper.RIGHT);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("delete favourite delete edit released=true released=true released=true released=true ", log.toString());
    }
}
