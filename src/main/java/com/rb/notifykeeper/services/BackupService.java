/*
 * Runs backup, restore and file-copy jobs off the main thread. onStartCommand reads the task code
 * and the path or URI extras, wraps them in one of four Runnables and queues it on the executor
 * taken from App. Each Runnable broadcasts BROADCAST_BACKUP_ACTION with STATUS_START, performs its
 * RealmBackupRestore call, broadcasts the same intent again with STATUS_FINISH and a result
 * string, then calls stopSelf with its own startId. Listeners can match the two broadcasts by the
 * PARAM_TASK extra that both carry.
 */
package com.rb.notifykeeper.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.rb.notifykeeper.App;
import com.rb.notifykeeper.database.RealmBackupRestore;

import java.util.concurrent.ExecutorService;

public class BackupService extends Service {

    /**
     * Action of the start and finish broadcasts; PARAM_TASK, PARAM_STATUS and PARAM_RESULT are
     * their extras.
     */
    public static final String BROADCAST_BACKUP_ACTION = "com.rb.notifykeeper.services.BackupService";

    public static final String PARAM_RESULT = "result";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_TASK = "task";

    public static final String PATH = "path";
    public static final String URI = "uri";

    /**
     * Task codes sent in PARAM_TASK; onStartCommand handles codes 0, 1, 2, 3, 5 and 6, and any
     * other code, including 4, starts nothing.
     */
    public static final int RESTORE_CODE = 1;
    public static final int BACKUP_CODE = 0;
    public static final int COPY_TO_DATA_CODE = 2;
    public static final int CLOUD_BACKUP_CODE = 3;
    public static final int COPY_TO_CACHE_CODE = 5;
    public static final int COPY_URI_TO_CACHE_CODE = 6;

    public static final int CLOUD_AUTOBACKUP_START_CODE = 4;

    /**
     * Values of PARAM_STATUS; the tasks here send only STATUS_START and STATUS_FINISH.
     */
    public static final int STATUS_START = 1001;
    public static final int STATUS_FINISH = 2001;
    public static final int STATUS_PROGRESS = 3001;


    /**
     * Sent only by the URI copy when copying fails; other finish broadcasts carry an empty string
     * or the restore result.
     */
    public static final String BAD_RESULT = "bad_result";

    private String className = getClass().getSimpleName();

    private ExecutorService executor;

    public static final int LOCAL_NOTIFICATION_ID = 1000568;
    public static final int CLOUD_NOTIFICATION_ID = 1000569;


    @Override
    public void onCreate() {
        // The executor comes from App rather than being created here, and onDestroy leaves it
        // running.
        executor = App.getBackupExecutorService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, since the default return
        // value requests a sticky restart; null intents and intents without a task start nothing.
        if (intent != null && intent.hasExtra(PARAM_TASK)) {
            int task = intent.getIntExtra(PARAM_TASK, 0);
            String path;

            switch (task) {
                case BackupService.RESTORE_CODE:
                case BackupService.BACKUP_CODE:
                // For CLOUD_BACKUP_CODE the task's own switch matches no case, so only the start
                // and finish broadcasts are sent, with an empty result.
                case BackupService.CLOUD_BACKUP_CODE:

                    // The PATH key holds a single string here but a string array for the two copy
                    // tasks.
                    path = intent.getStringExtra(PATH);

                    executor.execute(new BackupRestoreTask(path, startId, task));

                    break;

                case BackupService.COPY_TO_CACHE_CODE:

                    String[] paths = intent.getStringArrayExtra(PATH);

                    executor.execute(new CopyToCacheTask(paths, startId, task));
                    break;

                case BackupService.COPY_TO_DATA_CODE:

                    String[] pathsData = intent.getStringArrayExtra(PATH);

                    executor.execute(new CopyToDataTask(pathsData, startId, task));
                    break;

                case BackupService.COPY_URI_TO_CACHE_CODE:

                    // The URI arrives as a string and is parsed here; the task reports success or
                    // failure through PARAM_RESULT.
                    Uri uri = Uri.parse(intent.getStringExtra(URI));

                    executor.execute(new CopyUriToCacheTask(uri, startId, task));
                    break;

            }
        }

        // Returns the default start mode at once; the work itself continues on the executor after
        // this returns.
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
    }


    class BackupRestoreTask implements Runnable {
        int startId;
        int task;
        String path;

        public BackupRestoreTask(String path, int startId, int task) {
            this.path = path;
            this.startId = startId;
            this.task = task;
        }

        /**
         * stopSelf(startId) stops the service only if no newer start request has arrived, so a
         * finishing task does not end one queued after it.
         */
        void stopService() {
            stopSelf(startId);
        }

        @Override
        public void run() {
            Intent intent = new Intent(BROADCAST_BACKUP_ACTION);
            intent.putExtra(PARAM_TASK, task);
            intent.putExtra(PARAM_STATUS, STATUS_START);

            // Sent before the work begins; the same intent object is reused for the finish
            // broadcast, so it keeps the PARAM_TASK value.
            sendBroadcast(intent);

            RealmBackupRestore realmBackup = new RealmBackupRestore();
            // Stays empty unless a restore runs; BACKUP_CODE sends an empty result whatever
            // backup() does.
            String result = "";

            switch (task) {
                case BackupService.RESTORE_CODE: //restore
                        result = realmBackup.restore(path);
                    break;
                case BackupService.BACKUP_CODE: //backup
                        realmBackup.backup();
                    break;
            }

            // putExtra replaces STATUS_START, so the second broadcast carries STATUS_FINISH with
            // the same task code.
            intent.putExtra(PARAM_STATUS, STATUS_FINISH);

            intent.putExtra(PARAM_RESULT, result);

            sendBroadcast(intent);

            stopService();

        }
    }

    class CopyToDataTask implements Runnable {
        int startId;
        int task;
        String paths[];

        public CopyToDataTask(String paths[], int startId, int task) {
            this.paths = paths;
            this.startId = startId;
            this.task = task;
        }

        void stopService() {
            stopSelf(startId);
        }

        @Override
        public void run() {
            Intent intent = new Intent(BROADCAST_BACKUP_ACTION);
            intent.putExtra(PARAM_TASK, task);
            intent.putExtra(PARAM_STATUS, STATUS_START);

            sendBroadcast(intent);

            RealmBackupRestore realmBackup = new RealmBackupRestore();

            // No outcome is read from the copy, so the finish broadcast always carries an empty
            // result.
            realmBackup.copyFilesToData(paths);

            intent.putExtra(PARAM_STATUS, STATUS_FINISH);

                intent.putExtra(PARAM_RESULT, "");


            sendBroadcast(intent);

            stopService();

        }
    }

    class CopyToCacheTask implements Runnable {
        int startId;
        int task;
        String paths[];

        public CopyToCacheTask(String paths[], int startId, int task) {
            this.paths = paths;
            this.startId = startId;
            this.task = task;
        }

        void stopService() {
            stopSelf(startId);
        }

        @Override
        public void run() {
            Intent intent = new Intent(BROADCAST_BACKUP_ACTION);
            intent.putExtra(PARAM_TASK, task);
            intent.putExtra(PARAM_STATUS, STATUS_START);

            sendBroadcast(intent);

            RealmBackupRestore realmBackup = new RealmBackupRestore();

            // As in CopyToDataTask, the finish broadcast always reports an empty result.
            realmBackup.copyFilesToCache(paths);

            intent.putExtra(PARAM_STATUS, STATUS_FINISH);

                intent.putExtra(PARAM_RESULT, "");

            sendBroadcast(intent);

            stopService();

        }
    }

    class CopyUriToCacheTask implements Runnable {
        int startId;
        int task;
        Uri uri;

        public CopyUriToCacheTask(Uri uri, int startId, int task) {
            this.uri = uri;
            this.startId = startId;
            this.task = task;
        }

        void stopService() {
            stopSelf(startId);
        }

        @Override
        public void run() {
            Intent intent = new Intent(BROADCAST_BACKUP_ACTION);
            intent.putExtra(PARAM_TASK, task);
            intent.putExtra(PARAM_STATUS, STATUS_START);

            sendBroadcast(intent);

            RealmBackupRestore realmBackup = new RealmBackupRestore();

            // true leads to an empty result and false to BAD_RESULT in the finish broadcast.
            boolean success = realmBackup.copyFileUriToCache(uri);

            intent.putExtra(PARAM_STATUS, STATUS_FINISH);

            if (success) {
                intent.putExtra(PARAM_RESULT, "");
            } else {
                intent.putExtra(PARAM_RESULT, BAD_RESULT);
            }

            sendBroadcast(intent);

            // Called after the finish broadcast, so listeners hear the outcome before the service
            // may stop.
            stopService();

        }
    }

}
