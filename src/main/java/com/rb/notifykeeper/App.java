/*
 * Starts the process and hands out what the rest of the app shares. onCreate runs in a fixed
 * order: file log, crash handler, database, settings rows, then the stored theme. The settings
 * calls come after Database.initDatabase, and the theme read comes after the rows were asked for.
 * Afterwards the static getters return the application context, three single-thread executors and
 * the two backup folders. Everything that touches the stored context is valid only once onCreate
 * has run.
 */
package com.rb.notifykeeper;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.database.DBHelperWidgetSettings;
import com.rb.notifykeeper.database.Database;
import com.rb.notifykeeper.helpers.LogHelper;
import com.rb.notifykeeper.helpers.ThemeHelper;
import com.rb.notifykeeper.libs.TopExceptionHandler;
import com.rb.notifykeeper.model.Settings;

import io.realm.Realm;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sets up the process: the file log, the crash handler, the database with its settings rows and the
 * stored theme. Holds the application context and the executors the services share.
 */
public class App extends Application {

    /**
     * Set in onCreate and null before it, so getContext, getDataBackupDir and getSDRootBackupDir
     * must not be called earlier.
     */
    private static Context context;

    // One thread each, so the jobs of one service run in the order they were started.
    private static final ExecutorService nlExecutorService = Executors.newSingleThreadExecutor();
    private static final ExecutorService dbExecutorService = Executors.newSingleThreadExecutor();
    private static final ExecutorService backupExecutorService = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        LogHelper.init(this);
        // The handler takes the current default as the one it hands crashes on to.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        Database.initDatabase(this);
        // Creates the settings rows on the first start; a later call changes nothing.
        DBHelperSettings.initSettings(() -> true);
        DBHelperWidgetSettings.initWidgetSettings(() -> true);

        // On the first start there is no row yet and the default theme stays.
        try (Realm realm = Realm.getDefaultInstance()) {
            Settings settings = DBHelperSettings.getSettings(realm);
            if (settings != null) ThemeHelper.applyTheme(settings.getThemeMode());
        }
    }

    public static Context getContext() {
        return context;
    }

    public static ExecutorService getNLExecutorService() {
        return nlExecutorService;
    }

    public static ExecutorService getDBExecutorService() {
        return dbExecutorService;
    }

    public static ExecutorService getBackupExecutorService() {
        return backupExecutorService;
    }

    /**
     * Backups made by the app, in its private files.
     */
    public static File getDataBackupDir() {
        // Only builds the path; the folder is not created here.
        return new File(context.getFilesDir(), "backup");
    }

    /**
     * Backups a user put in the app's folder at the root of the shared storage.
     */
    public static File getSDRootBackupDir() {
        // The folder name comes from the app_name_trim string resource, so renaming that resource
        // moves the folder users are told to use.
        return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name_trim));
    }

    /**
     * Opens the app's page in the store app, or in the browser when there is no store app.
     */
    public static void openPlayStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market: scheme needs an installed store app. Without one, startActivity throws
            // ActivityNotFoundException and the same package's web page is opened instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
