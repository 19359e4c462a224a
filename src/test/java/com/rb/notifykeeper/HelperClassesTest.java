package com.rb.notifykeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;

import com.rb.notifykeeper.helpers.ThemeHelper;
import com.rb.notifykeeper.libs.MapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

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
    public void highPriorityFlagFollowsTheLastSet() {
        Handler.setHighPriorityView(true);
        assertTrue(Handler.isHighPriorityView());
        Handler.setHighPriorityView(false);
        assertFalse(Handler.isHighPriorityView());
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
}
