/*
 * Maps stored theme strings to AppCompat night modes for the app, and resolves the two widgets'
 * themes from the Realm widget settings. The widget lookups fall back to the first widget entry
 * when nothing is stored. The dark check resolves that entry from the device's current night-mode
 * bits.
 */
package com.rb.notifykeeper.helpers;

import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import com.rb.notifykeeper.App;
import com.rb.notifykeeper.database.DBHelperWidgetSettings;
import com.rb.notifykeeper.model.WidgetSettings;

import io.realm.Realm;

/**
 * App and widget themes. Each Entry array holds the stored values and the List array at the same
 * index the label shown for it.
 */
public class ThemeHelper {
    /**
     * Index 0 of both Entry arrays means follow the system: applyTheme and
     * isWidgetNotificationsDark reach it through their default branches.
     */
    public static final String[] themeEntryArray = {"default", "light", "dark"};
    public static final String[] themeListArray = {"System default", "Light", "Dark"};

    public static final String[] themeEntryArrayWidget = {"system", "light", "dark"};
    public static final String[] themeListArrayWidget = {"System", "Light", "Dark"};

    /** Sets AppCompat's night mode for the stored theme mode; any other value follows the system. */
    public static void applyTheme(String themeMode) {
        // Null becomes an empty string because switching on a null String throws. It then lands in
        // the default branch, like "default" and any unknown value.
        switch (themeMode == null ? "" : themeMode) {
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    /** The notes widget's stored theme, "system" while no widget settings are stored. */
    public static String getWidgetNotesTheme(Realm realm) {
        WidgetSettings ws = DBHelperWidgetSettings.getWidgetSettings(realm);
        // Also falls back when settings exist but this theme field is null.
        return ws == null || ws.getwNotesTheme() == null ? themeEntryArrayWidget[0] : ws.getwNotesTheme();
    }

    /** The notifications widget's stored theme, "system" while no widget settings are stored. */
    public static String getWidgetNotificationsTheme(Realm realm) {
        WidgetSettings ws = DBHelperWidgetSettings.getWidgetSettings(realm);
        return ws == null || ws.getwNotificationTheme() == null ? themeEntryArrayWidget[0] : ws.getwNotificationTheme();
    }

    /** True for the "dark" theme, and for "system" while the device is in night mode. */
    public static boolean isWidgetNotificationsDark(Realm realm) {
        switch (getWidgetNotificationsTheme(realm)) {
            case "dark":
                return true;
            case "light":
                return false;
            default:
                // uiMode packs several flags. Masking keeps only the night bits before the
                // comparison with UI_MODE_NIGHT_YES.
                return (App.getContext().getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }
}
