/*
 * Exports the app's Realm database to timestamped backup files. It also imports backup files from
 * paths or content URIs into the backup or cache folder, restores a backup over the live database
 * file, prunes surplus backups and schedules the repeating backup alarm. backup() writes a copy of
 * the default Realm into App.getDataBackupDir() and then starts CleanupTask. That task deletes
 * surplus backups on a background thread and afterwards hides the notification that backup()
 * showed at its start. The two copy() helpers don't overwrite an existing file but add "(n)"
 * before the extension, while copyOverride writes over its destination.
 */
package com.rb.notifykeeper.database;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.rb.notifykeeper.App;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.UriHelper;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.services.BackupService;

import io.realm.Realm;
import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmFileException;
import io.realm.internal.IOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import xdroid.toaster.Toaster;

public class RealmBackupRestore {

    public static String APP_FOLDER_ID = "appDataFolder";
    public static String EXPORT_REALM_FILE_NAME = "nk";     // base filename with current date time appended and extension
    public static String EXPORT_REALM_FILE_EXTENSION = "nkdb";       // extension used for new extension bases exports
    public static String[] EXPORT_REALM_FILE_EXTENSION_OLD = {"nk"};       // extension used for old extension bases exports
    public static String OPEN_BACKUP = "open_backup";
    private static final String className = RealmBackupRestore.class.getName();
    /**
     * Name of the live database file inside the app's files directory, which restore() writes
     * over.
     */
    private String dbFileName = Database.DB_NAME;
    /**
     * Formats the backup time as hour.minute_day.month.two-digit-year, using only dots and an
     * underscore as separators inside the file name.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH.mm_dd.MM.yy");

    /**
     * Opens its own default Realm instance and closes it in finally, so the caller needs no open
     * Realm; the notification shown here is hidden only when CleanupTask finishes.
     */
    public void backup() {
        Realm realm = Realm.getDefaultInstance();

        DBHelperSettings.getSettings(realm);

        NotificationHelper.sendBackupStartedNote( App.getContext(),
                App.getContext().getResources().getString(R.string.creating_backup),
                "", BackupService.LOCAL_NOTIFICATION_ID);

        File folder = App.getDataBackupDir();
        Long tsLong = System.currentTimeMillis();

        try {
            folder.mkdirs();
            // Joins base name, time, app versionName and Realm schema version with underscores,
            // giving nk_<HH.mm>_<dd.MM.yy>_<versionName>_<schemaVersion>.nkdb, so two backups in
            // the same minute with the same app and schema version get the same name.
            File file = new File(folder, EXPORT_REALM_FILE_NAME +
                    "_" + dateFormat.format(tsLong) +
                    "_" + Utils.getPackageInfo(App.getContext()).versionName +
                    "_" + realm.getVersion() +
                    "." + EXPORT_REALM_FILE_EXTENSION);
            try {
                // When a file of that name already exists no copy is written, so a second backup
                // within the same minute leaves the first one in place.
                if( !file.exists() ) realm.writeCopyTo(file);
            } catch (RealmFileException | RealmError exception) {
                // Write failures are only logged and do not stop the cleanup step below.
                exception.printStackTrace();
            }

            // Runs asynchronously, so the realm here is closed in finally before pruning finishes;
            // cleanOldBackups opens its own Realm instance on the worker thread.
            new CleanupTask().execute();
        } catch(IOException e) {
                e.printStackTrace();
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Imports a file into the backup folder under its own name, numbered if that name is taken.
     */
    public void copyFileToData(File src) {
        File folder = App.getDataBackupDir();
        folder.mkdirs();
        File dst = new File(folder + "/" + src.getName());
        copy(src, dst, folder);
    }

    /**
     * Accepts a URI only if its file name ends in one of the old extensions or the current one,
     * e.g. "x.nk" and "x.nkdb" pass while "x.txt" shows a wrong-type toast and returns false.
     */
    public boolean copyFileUriToCache(Uri uri) {
        String fileName = new File(UriHelper.getFileName(uri)).getName();
        boolean isOK = false;

        // A name without any dot is refused silently, with no toast.
        if( fileName.contains(".") ) {
            String ext = fileName.substring( fileName.lastIndexOf(".") + 1);
            for (String s : EXPORT_REALM_FILE_EXTENSION_OLD) {
                if( s.equals(ext) ) {
                    isOK = true;
                    break;
                }
            }
            if(isOK) {
                // old extension accepted
            } else if ( EXPORT_REALM_FILE_EXTENSION.equals(ext)){
                isOK = true;
            } else {
                Toaster.toast( App.getContext().getResources().getString(R.string.wrong_file_type) );
                return false;
            }
        } else {
            return false;
        }

        File folder = new File(App.getContext().getCacheDir() + "/");
        folder.mkdirs();
        File dst = new File(App.getContext().getCacheDir() + "/" + fileName);
        // copy logs its own errors, so true here only means the extension was accepted.
        copy(uri, dst, folder);
        return true;
    }

    /**
     * Null entries are skipped; each copy lands in the cache dir under the source's name, numbered
     * if taken.
     */
    public void copyFilesToCache(String[] srcFiles) {
        File folder = new File(App.getContext().getCacheDir() + "/");
        folder.mkdirs();
        for (String srcFile : srcFiles) {
            if(srcFile != null) {
                File src = new File(srcFile);
                File dst = new File(App.getContext().getCacheDir() + "/" + src.getName());
                copy(src, dst, folder);
            }
        }
    }

    /**
     * Every entry must be non-null, because it goes straight into new File(String) without a
     * check.
     */
    public void copyFilesToData(String[] srcFiles) {
        File folder = App.getDataBackupDir();
        folder.mkdirs();
        for (String srcFile : srcFiles) {
            File src = new File(srcFile);
            File dst = new File(folder + "/" + src.getName());
            copy(src, dst, folder);
        }
    }

    @TargetApi(19)
    public static void copy(File src, File dst, File folder) throws IOException {
        if (!folder.exists()){
            folder.mkdirs();
        }
        // If the destination exists, pick a free numbered file name
        if (dst.exists()) {
            String dstFile = dst.getName();
            String suffix = "(";
            // The stem is what comes before the last ".", and the numbered name keeps the file's
            // own extension. For example, an existing "backup.nkdb" becomes "backup(1).nkdb", then
            // "backup(2).nkdb", and so on until a free name is found.
            int dot = dstFile.contains(".") ? dstFile.lastIndexOf(".") : dstFile.length();
            String name = dstFile.substring(0, dot);
            String ext = dstFile.substring(dot);
            int count = 1;
            File tmp = new File(folder + "/" + name + suffix + count + ")" + ext);
            while( tmp.exists() ) {
                count++;
                tmp = new File(folder + "/" + name + suffix + count + ")" + ext);
            }
            dst = tmp;
        }

        // Copies in 1 KB chunks until read returns 0 or -1; errors opening either file or while
        // copying are printed and swallowed, so callers get no failure signal.
        try (InputStream inputStream = new FileInputStream(src)) {
            byte[] buf = new byte[1024];
            try (OutputStream outputStream = new FileOutputStream(dst)) {
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
        }
    }

    @TargetApi(19)
    public static void copyOverride(File src, File dst) throws IOException {
        try (InputStream inputStream = new FileInputStream(src)) {
            byte[] buf = new byte[1024];
            try (OutputStream outputStream = new FileOutputStream(dst)) {
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
        }
    }

    @TargetApi(19)
    public static void copy(Uri srcUri, File dst, File folder) throws IOException {
        if (!folder.exists()){
            folder.mkdirs();
        }
        // If the destination exists, pick a free numbered file name
        if (dst.exists()) {
            String dstFile = dst.getName();
            String suffix = "(";
            // Expects the destination name to contain a dot; copyFileUriToCache returns before
            // calling here when the name has none.
            int dot = dstFile.lastIndexOf(".");
            String name = dstFile.substring(0, dot);
            String ext = dstFile.substring(dot);
            int count = 1;
            File tmp = new File(folder + "/" + name + suffix + count + ")" + ext);
            while( tmp.exists() ) {
                count++;
                tmp = new File(folder + "/" + name + suffix + count + ")" + ext);
            }
            dst = tmp;
        }

        try (InputStream inputStream = App.getContext().getContentResolver().openInputStream(srcUri)) {
            byte[] buf = new byte[1024];
            try (OutputStream outputStream = new FileOutputStream(dst)) {
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false when the file is missing or cannot be deleted, without throwing.
     */
    public boolean remove( String filePath ) {
        File file = new File(filePath);
        return file.delete();
    }


    /**
     * Runs cleanOldBackups off the calling thread; onPostExecute runs on the main thread after it
     * returns and clears the notification posted by backup().
     */
    private class CleanupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(final Void... params) {
            cleanOldBackups();
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            NotificationHelper.hideBackupNote( BackupService.LOCAL_NOTIFICATION_ID );
        }

    }

    /**
     * Does nothing unless auto-clean is on in Settings; then keeps at most maxCount backup files
     * across the backup folder and the cache dir together.
     */
    private void cleanOldBackups() {
        Realm realm = Realm.getDefaultInstance();
        try {
            Settings settings = DBHelperSettings.getSettings(realm);
            if( settings.isCloudAutoBackupAutoClean() ) {
                int maxCount = settings.getCloudAutoBackupAutoCleanMaxCount();

                File path = App.getDataBackupDir();
                // Collects files with the current extension and, below, each old extension, from
                // both folders into one list.
                List<File> cloudFiles = Utils.findFile("." + EXPORT_REALM_FILE_EXTENSION, path);
                cloudFiles.addAll(Utils.findFile("." + EXPORT_REALM_FILE_EXTENSION, App.getContext().getCacheDir()));

                for (String s : EXPORT_REALM_FILE_EXTENSION_OLD) {
                    cloudFiles.addAll(Utils.findFile("." + s, path));
                    cloudFiles.addAll(Utils.findFile("." + s, App.getContext().getCacheDir()));
                }

                if (!cloudFiles.isEmpty()) {
                    // The order after sorting and reversing comes from Utils.compareByFileDate,
                    // and the loop below deletes from the front of that order.
                    Collections.sort(cloudFiles, new Utils.compareByFileDate());
                    Collections.reverse(cloudFiles);

                    // With 7 files and maxCount 5, count is 2 and entries 0 and 1 are deleted;
                    // with maxCount 0 every listed file is deleted.
                    int count = cloudFiles.size() - maxCount;

                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            File toRemove = cloudFiles.get(i);
                            // The result of delete is ignored, so a file that cannot be removed
                            // just stays.
                            toRemove.delete();
                        }
                    }

                }
            }
        } finally {
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Any alarm from an earlier call is cancelled first, and a new one is set only while auto
     * backup is on, so calling this after each settings change keeps at most one alarm of this
     * intent.
     */
    public void restartAlarmManager (Context c, final Settings settings) {

            AlarmManager alarmMgr;
            PendingIntent alarmIntent;

            alarmMgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // The same request code and intent are used every time, so cancel() finds the
            // alarm set by an earlier call, whether auto backup is now on or off.
            alarmIntent = PendingIntent.getService(c, 0,
                    createBackupIntent(c), 0);
            // cancel any previously scheduled alarm before scheduling again
            alarmMgr.cancel(alarmIntent);

            if( settings.isCloudAutoBackup() ) {
                Calendar time = Calendar.getInstance();
                // The Calendar round trip leaves the stored millis unchanged; that value is the
                // first trigger time, and getCloudAutoBackupRepeat is the interval in
                // milliseconds.
                time.setTimeInMillis( settings.getCloudAutoBackupTime() );

                Long triggerTime = time.getTimeInMillis();
                // RTC_WAKEUP uses wall-clock time and wakes the device to start BackupService.
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime,
                        settings.getCloudAutoBackupRepeat(), alarmIntent);
            }

    }

    /**
     * Intent matching for PendingIntent ignores extras, so the intent built here on each call
     * matches the earlier one for cancel().
     */
    private Intent createBackupIntent (Context c) {
        return new Intent(c,
                BackupService.class)
                .putExtra("path", "")
                .putExtra("task", BackupService.BACKUP_CODE);
    }

    /**
     * Copies the backup byte for byte over the live database file and returns that file's absolute
     * path, or an empty string if opening, reading, writing or closing fails.
     */
    public String restore(String backupPath) {
        File newFile = new File(App.getContext().getFilesDir(), dbFileName);
        try (FileInputStream inputStream = new FileInputStream(new File(backupPath));
             FileOutputStream outputStream = new FileOutputStream(newFile)) {
            int read;
            byte[] buffer = new byte[1024];
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            return newFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        return "";
    }

}
