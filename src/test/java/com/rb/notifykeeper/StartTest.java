/*
 * Checks what MainActivity shows when it is opened through the launcher, SplashActivity. launch()
 * builds the splash, checks that it starts MainActivity and finishes itself, and then builds
 * MainActivity from that intent. The first test walks the pages and answers the first-start
 * prompts; the second grants notification access in the secure settings and then launches twice.
 * Prompts are found by their message text among all dialogs shown so far, because several can be
 * open at the same time.
 */
package com.rb.notifykeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.rb.notifykeeper.activities.ABackup;
import com.rb.notifykeeper.activities.FSettings;
import com.rb.notifykeeper.activities.MainActivity;
import com.rb.notifykeeper.activities.SplashActivity;
import com.rb.notifykeeper.services.NLService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** J0: the launcher opens MainActivity with its pages and bar, the lite subtitle and the first-start prompts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsPagesLiteAndOffersRestoreAndAccess() {
        AppCompatActivity main = launch();
        // No purchase is stored, so the subtitle is the lite string.
        assertEquals(main.getString(R.string.lite), main.getSupportActionBar().getSubtitle());

        // The bottom bar switches the four pages; each page's action bar opens the settings hub.
        ViewPager2 pager = main.findViewById(R.id.main_view_pager);
        ViewGroup bar = main.findViewById(R.id.bottomBar);
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(4, bar.getChildCount());
        // The pages are visited out of order, so each click has to move the pager. On every page
        // the settings menu item must start FSettings.
        for (int page : new int[]{2, 3, 1, 0}) {
            bar.getChildAt(page).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(page, pager.getCurrentItem());
            shadowOf(main).clickMenuItem(R.id.settings);
            assertEquals(FSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // The access prompt's positive button opens the system's notification listener settings.
        dialogWith(main.getString(R.string.provide_n_permission)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        AlertDialog restore = dialogWith(main.getString(R.string.restore_from_backup));
        restore.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next;
        // Intents that carry only an action are skipped until one names a component.
        do next = shadowOf(main).getNextStartedActivity(); while (next != null && next.getComponent() == null);
        assertEquals(ABackup.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterStartWithAccessAsksNothing() {
        // Listing NLService in the secure setting is how granted notification access looks, so no
        // access prompt should appear.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "enabled_notification_listeners",
                new ComponentName(RuntimeEnvironment.getApplication(), NLService.class).flattenToString());
        AppCompatActivity first = launch();
        // Clearing the recorded dialogs means the checks after the second launch see only dialogs
        // from that launch.
        ShadowDialog.reset();
        assertFalse(messages().contains(first.getString(R.string.provide_n_permission)));
        // The second launch is a later start, so the restore prompt must not appear either.
        AppCompatActivity second = launch();
        List<String> messages = messages();
        assertFalse(messages.toString(), messages.contains(second.getString(R.string.restore_from_backup)));
        assertFalse(messages.toString(), messages.contains(second.getString(R.string.provide_n_permission)));
    }

    private static AppCompatActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The splash screen finishes itself once it has started MainActivity.
        assertTrue(splash.isFinishing());
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static List<String> messages() {
        List<String> list = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            // Only dialogs that are still showing and have a message view are collected.
            if (d.isShowing() && message != null) list.add(message.getText().toString());
        }
        return list;
    }

    private static AlertDialog dialogWith(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(android.R.id.message);
            if (d.isShowing() && text != null && message.contentEquals(text.getText())) return (AlertDialog) d;
        }
        // No matching dialog that is showing fails the test with its message.
        throw new AssertionError("no dialog " + message);
    }
}
