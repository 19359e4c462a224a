/*
 * Lists backup files found in the data backup, cache and SD-card backup folders, and starts
 * backup, restore, import and delete work from that list. BackupFileScanner reads the folders on a
 * worker thread, and on the UI thread it swaps the list into the adapter, offers a restore when
 * asked to, and rewires the RecyclerView and swipe refresh. The real work runs in BackupService,
 * started by intents that carry a "task" code and a "path" or "uri" extra. BackupStatusReceiver
 * gets that service's start and finish broadcasts and shows spinners, dialogs or a rescan to
 * match. The DBService running check blocks any backup or restore while it is active.
 */
package com.rb.notifykeeper.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rb.notifykeeper.App;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.RealPathUtil;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.adapters.CustomBackupArrayAdapter;
import com.rb.notifykeeper.adapters.RecyclerTouchListener;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.database.RealmBackupRestore;
import com.rb.notifykeeper.helpers.MemoryHelper;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.services.BackupService;
import com.rb.notifykeeper.services.DBService;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xdroid.toaster.Toaster;

public class ABackup extends BaseActivity {

    /**
     * Rebuilt by every finished scan, so code that keeps an older reference still sees the
     * previous list.
     */
    private CustomBackupArrayAdapter backupAdapter;
    /**
     * Replaced as a whole by each scan's onPostExecute. Item positions from the adapter, the touch
     * listener and the context menu index into whichever list is current at that moment.
     */
    List<File> backupFiles = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private FloatingActionButton fab;
    private ProgressBar menuProgressBar;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout helpLayout;
    /**
     * The backup action item, saved in onCreateOptionsMenu. The receiver swaps its view for
     * menuProgressBar while a backup runs.
     */
    private MenuItem menuItem;
    private TextView totalSizeText;
    private TextView freeSizeText;
    private BackupStatusReceiver receiver;
    private Intent serviceIntent;
    private Realm realm;
    private Settings settings;
    /**
     * Set in onCreate to the data backup dir, the cache dir and the SD root backup dir, in that
     * order. Every scan and rescan reads these three.
     */
    private File[] backupDirs;
    /**
     * True only when the activity was created without saved state, or after an import finished. It
     * lets a scan with autoRestore offer a restore, and clearing it stops repeat prompts.
     */
    private boolean firstLaunch;
    private AppCompatActivity activity;
    private Uri shareUri;
    private String tag = getClass().getSimpleName();
    private boolean restoreScheduled = false;
    private boolean destroyed = false;
    private boolean scrollListenerAdded = false;
    private boolean touchListenerAdded = false;
    private boolean effectsOn = false;

    /**
     * Find Backups on SDcard and load / init the adapter
     */
    @SuppressLint("StaticFieldLeak")
    class BackupFileScanner extends AsyncTask<Void, Void, Void> {

        /**
         * When true, onPostExecute may offer the first file of the sorted list for restore.
         */
        private boolean autoRestore;
        private File[] directories;
        /**
         * Sum in bytes of every matched file. It starts at zero because each scan uses a new
         * scanner instance.
         */
        private long totalSize = 0;
        /** Filled on the worker thread; onPostExecute hands it to backupFiles on the UI thread. */
        private List<File> found;

        /**
         * @param autoRestore ask to restore the newest backup once scanning is done
         * @param dirList     a list of directories to scan for backup files
         */
        public BackupFileScanner(boolean autoRestore, File[] dirList) {
            this.autoRestore = autoRestore;
            this.directories = dirList;
        }

        /**
         * Reads the folders in the order given. Each one is searched first for the current
         * extension and then for each old extension, and the matches are appended to found.
         * Example: a folder with a 2 MB current-style file and a 1 MB old-style file adds two
         * entries and 3 MB to totalSize.
         */
        @Override
        protected Void doInBackground(Void... params) {
            List<File> tmpList;
            // Each scan builds a new list rather than clearing the old one. The list and the
            // adapter only get the new list in onPostExecute.
            found = new ArrayList<>();
            for (File dir : directories) {
                tmpList = Utils.findFile("." + RealmBackupRestore.EXPORT_REALM_FILE_EXTENSION, dir);
                found.addAll(tmpList);
                for (File f : tmpList) {
                    totalSize += f.length();
                }
                // Try to find old extensions, too.
                for (String ext : RealmBackupRestore.EXPORT_REALM_FILE_EXTENSION_OLD) {
                    tmpList = Utils.findFile("." + ext, dir);
                    found.addAll(tmpList);
                    for (File f : tmpList) {
                        totalSize += f.length();
                    }
                }
            }
            return null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(Void aVoid) {
            // The list is swapped here, on the UI thread, so the adapter and the click handlers
            // never see a list that is still being filled.
            backupFiles = found;
            totalSizeText.setText(MemoryHelper.bytesToHuman(totalSize));
            // Shows free space next to the total size of the backups found.
            freeSizeText.setText(MemoryHelper.bytesToHuman(MemoryHelper.FreeMemory()));

            // Sort files by date
            Collections.sort(backupFiles, new Utils.compareByFileDate());
            backupAdapter = new CustomBackupArrayAdapter(backupFiles, activity);

            // Asks only once per first launch. firstLaunch is cleared only after the dialog is
            // shown, so when DBService is busy the busy dialog appears instead and firstLaunch
            // stays true.
            if (autoRestore && firstLaunch && !backupFiles.isEmpty()) {
                if (!Utils.isMyServiceRunning(DBService.class, activity)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.restore_from_this_backup));
                    builder.setMessage(backupFiles.get(0).getName());
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Index 0 is the first file after sorting by file date.
                            String path = backupFiles.get(0).getPath();
                            // task 1: restore
                            serviceIntent = new Intent(activity, BackupService.class)
                                    .putExtra("path", path)
                                    .putExtra("task", BackupService.RESTORE_CODE);
                            startService(serviceIntent);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //nothing
                        }
                    });
                    builder.show();
                    firstLaunch = false;
                } else {
                    showDatabaseBusyDialog();
                }
            }

            if (backupFiles.isEmpty()) {
                Collections.sort(backupFiles, new Utils.compareByFileDate());
            }
            // The second adapter built here replaces the one made above. swapAdapter with false
            // drops the old adapter's views.
            backupAdapter = new CustomBackupArrayAdapter(backupFiles, activity);
            recyclerView.swapAdapter(backupAdapter, false);

            // Called after every scan. Its listeners are added only once, but the visibility of
            // the help layout and list depends on the new list.
            initRecyclerView();
            setupSwipeRefresh();

            // Pairs with onPreExecute. The bar stays visible for the length of the scan.
            if (progressBar.getVisibility() == View.VISIBLE)
                progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            if (progressBar.getVisibility() == View.GONE)
                progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles every broadcast from BackupService on its action string. Each broadcast carries a
     * "task" code and a "status". A missing extra reads as 0. The status picks between the start
     * and finish branches.
     */
    class BackupStatusReceiver extends BroadcastReceiver {
        /**
         * Progress dialog shown while a restore or import is running
         */
        ProgressDialog progressDialog = new ProgressDialog(activity);

        @Override
        public void onReceive(Context context, Intent intent) {
            int task = intent.getIntExtra("task", 0);
            int status = intent.getIntExtra("status", 0);
            // Broadcasts that arrive after onDestroy has begun are ignored, so no dialogs are
            // shown for a finished activity.
            if (!destroyed) {
                /* Task started: when task is BACKUP show refreshing icon in toolbar,
                 * otherwise show a progress dialog.
                 */
                if (status == BackupService.STATUS_START) {
                    switch (task) {
                        case BackupService.BACKUP_CODE:
                            // menuItem is null until the options menu is built, so a backup that
                            // starts earlier shows no toolbar spinner.
                            if (menuProgressBar != null && menuItem != null) {
                                menuItem.setActionView(menuProgressBar);
                            }
                            break;
                        case BackupService.RESTORE_CODE:
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setMessage(activity.getResources().getString(R.string.please_wait));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            break;
                        case BackupService.COPY_TO_DATA_CODE:
                        case BackupService.COPY_TO_CACHE_CODE:
                        case BackupService.COPY_URI_TO_CACHE_CODE:
                            progressDialog = new ProgressDialog(activity);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setMessage(activity.getResources().getString(R.string.please_wait));
                            progressDialog.setCancelable(false);
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();
                            break;
                    }
                }
                /* Task finished: restore the UI. */
                if (status == BackupService.STATUS_FINISH) {
                    String reason = intent.getStringExtra("result");

                    switch (task) {
                        case BackupService.BACKUP_CODE:
                            // loadBackups scans asynchronously, so initRecyclerView here still
                            // works on the old list. The scan's onPostExecute runs it again with
                            // the new one.
                            loadBackups();
                            initRecyclerView();
                            // Removes the spinner that was set on start and brings back the normal
                            // backup icon.
                            menuItem.setActionView(null);
                            break;
                        case BackupService.RESTORE_CODE:
                            // For a restore, a non-empty "result" means success and leads to a
                            // restart prompt. Null or empty counts as failure. Both dialogs can't
                            // be cancelled, so the user has to press the button.
                            if (reason != null && !reason.isEmpty()) {
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setCancelable(false);
                                builder.setTitle(activity.getString(R.string.restore_completed_successfully));
                                builder.setPositiveButton(activity.getString(R.string.restart), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Utils.restartApp(activity);
                                    }
                                });
                                builder.show();
                            } else {
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setCancelable(false);
                                builder.setTitle(activity.getString(R.string.restore_did_not_completed_successfully));
                                builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                            break;
                        case BackupService.COPY_TO_DATA_CODE:
                        case BackupService.COPY_TO_CACHE_CODE:
                            progressDialog.dismiss();
                            // Setting firstLaunch lets the rescan below offer the newly copied
                            // file for restore even when the activity was recreated.
                            restoreScheduled = true;
                            firstLaunch = true;
                            // The rescan runs with autoRestore so that the copied backup is
                            // offered once it is found.
                            ABackup.this.new BackupFileScanner(true, backupDirs).execute();
                            break;
                        case BackupService.COPY_URI_TO_CACHE_CODE:
                            progressDialog.dismiss();
                            // Here, unlike in the restore case, a non-null empty result is what
                            // starts the rescan and restore offer. Null or any text only closes
                            // the spinner.
                            if (reason != null && reason.isEmpty()) {
                                restoreScheduled = true;
                                firstLaunch = true;
                                ABackup.this.new BackupFileScanner(true, backupDirs).execute();
                            }
                            break;
                    }

                }
            }
        }
    }


    /**
     * Call the Backup Service with the task to backup, this will execute a new backup
     * file.
     */
    private void startBackup() {
        // A backup is not started while DBService runs, so the two never use the database at the
        // same time.
        if (!Utils.isMyServiceRunning(DBService.class, activity)) {
            // task 0: backup
            serviceIntent = new Intent(activity, BackupService.class)
                    .putExtra("path", "")
                    .putExtra("task", BackupService.BACKUP_CODE);
            startService(serviceIntent);
        } else {
            showDatabaseBusyDialog();
        }
    }

    /**
     * Scrolls the list back to the top when the fab is clicked, smoothly if effects are on.
     */
    private void setupFabScrollToTop(boolean useEffect) {
        // Replaces any earlier click listener each time the fab is shown again. The scroll style
        // follows effectsOn from settings.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recyclerView != null) {
                    if (effectsOn) {
                        recyclerView.smoothScrollToPosition(0);
                    } else {
                        recyclerView.scrollToPosition(0);
                    }
                }
                // The fab is hidden again after the jump, since the list is then at the top.
                fab.hide();
            }
        });
    }

    /**
     * Runs after each scan. It asks for storage read permission every time and installs a new
     * refresh listener in place of the old one.
     */
    private void setupSwipeRefresh() {
        // REQUEST_EXTERNAL_STORAGE_READ is handled in onRequestPermissionsResult, which reloads the
        // list once the permission is granted.
        Utils.checkAndRequestPermissions(this,
                new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                Utils.REQUEST_EXTERNAL_STORAGE_READ);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh rescans without offering a restore.
                ABackup.this.new BackupFileScanner(false, backupDirs).execute();
                // The swipe spinner stops at once. The scan's own progressBar shows that it is
                // running.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Called from the restore menu item, opens a file browser to restore a backup from custom path
     */
    private void openFilePicker() {
        // Lets the user pick any openable document, whatever its MIME type. Request code 42 is the
        // one onActivityResult waits for.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 42);
    }

    /**
     * Shown whenever DBService is running and a backup or restore is asked for. It can only be
     * closed with OK.
     */
    private void showDatabaseBusyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(activity.getString(R.string.please_wait));
        builder.setMessage(activity.getString(R.string.database_is_busy) + "\n(\u0CA5\uFE4F\u0CA5)");
        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * A plain rescan. It never offers a restore, whatever firstLaunch holds.
     */
    private void loadBackups() {
        new BackupFileScanner(false, backupDirs).execute();
    }

    public String getTAG() {
        return tag;
    }

    /**
     * Sets the layout manager on each call. The scroll and touch listeners are guarded by flags
     * because RecyclerView keeps every listener added, so adding them again on each scan would
     * stack them.
     */
    public void initRecyclerView() {
        // A one-element array lets the dialog listeners below change the flag. The listeners are
        // added on the first call only; later calls (after each scan) just update the list.
        final boolean[] restoreInProgress = {false};
        recyclerView.setLayoutManager(layoutManager);
        if (!scrollListenerAdded) recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Lives in the single scroll listener, so it tracks fab visibility across all scrolls.
            boolean fabHidden = false;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any downward scroll, even one pixel, hides the fab.
                if (dy > 0) {
                    if (!fabHidden) {
                        fabHidden = true;
                        fab.hide();
                    }
                }
                /* Show the fab when the user scrolls up quickly */
                if (dy < -70) {
                    if (fabHidden) {
                        setupFabScrollToTop(true);
                        fab.show();
                        fabHidden = false;
                    }
                }
                /* Hide the fab when the list settles on the top item */
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    try {
                        File firstFile = backupFiles.get(0);
                        // findFirstVisibleItemPosition returns -1 when no row is visible, and an
                        // empty list fails the get(0) above. Both end up in the catch below.
                        File firstVisibleFile = backupFiles.get(layoutManager.findFirstVisibleItemPosition());
                        if (firstFile != null && firstVisibleFile != null) {
                            if (firstVisibleFile.getName().equals(firstFile.getName())) {
                                if (!fabHidden) {
                                    fabHidden = true;
                                    fab.hide();
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        scrollListenerAdded = true;

        if (backupFiles.isEmpty()) {
            helpLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            helpLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Puts the current adapter on the view, since the scan has just built a new one.
            recyclerView.setAdapter(backupAdapter);
            if (!touchListenerAdded) recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this,
                    recyclerView,
                    new RecyclerTouchListener.ClickListener() {
                        @Override
                        public void onClick(View view, final int position) {

                            // Restores are refused while DBService runs. In that case the busy
                            // dialog appears instead of the confirmation.
                            if (!Utils.isMyServiceRunning(DBService.class, activity)) {
                                try {
                                    // position comes from the tap and can be stale if the list was
                                    // replaced, hence the bounds catch below.
                                    final File file = backupFiles.get(position);
                                    if (file != null && !restoreInProgress[0]) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(getString(R.string.restore_from_this_backup));
                                        builder.setMessage(file.getName());
                                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                String path = file.getPath();
                                                // task 1: restore
                                                serviceIntent = new Intent(activity, BackupService.class)
                                                        .putExtra("path", path)
                                                        .putExtra("task", BackupService.RESTORE_CODE);
                                                startService(serviceIntent);
                                                // Clears the flag after the restore is started so
                                                // that later taps can open a new dialog.
                                                restoreInProgress[0] = false;
                                            }
                                        });
                                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                restoreInProgress[0] = false;
                                            }
                                        });
                                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                restoreInProgress[0] = false;
                                            }
                                        });
                                        builder.show();
                                        // Set once the dialog is shown. While it is true, further
                                        // taps do not open a second restore dialog until Yes, No
                                        // or a cancel clears it.
                                        restoreInProgress[0] = true;
                                    }
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                showDatabaseBusyDialog();
                            }

                        }

                        @Override
                        public void onLongClick(View view, int position) {

                        }
                    })
            );
            touchListenerAdded = true;
        }
    }

    //callback result from file picker
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's request code 42 with RESULT_OK is handled. A cancelled pick or a
        // missing URI starts nothing.
        if (requestCode == 42 && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // task 6: import from picked uri
                    serviceIntent = new Intent(activity, BackupService.class)
                            .putExtra("uri", uri.toString())
                            .putExtra("task", BackupService.COPY_URI_TO_CACHE_CODE);
                    startService(serviceIntent);
                }
            }
        }
    }

    //callback result from contextmenu (Backup list)
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        try {
            // The adapter holds the position of the row whose context menu was opened. If it can't
            // give one, the item is passed to the superclass unhandled.
            position = backupAdapter.getPosition();
        } catch (Exception e) {
            return super.onContextItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.menu_backup_remove:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.remove_backup));
                builder.setMessage(getString(R.string.remove_ask) + "\n" + backupFiles.get(position).getName());
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The list is read again when Yes is pressed, as a rescan may have
                            // replaced it while the dialog was open.
                            String path = backupFiles.get(position).getPath();
                            // The list is reloaded only when the removal reports success,
                            // otherwise the list shows no change.
                            if (new RealmBackupRestore().remove(path)) {
                                loadBackups();
                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                            Toaster.toast(R.string.something_went_wrong_error);
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        return; //do nothing
                    }
                });
                builder.show();
                break;
            case R.id.menu_backup_export:
                // Show share dialog
                Utils.shareFile(backupFiles.get(position), activity);
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_backup);

        // Opened here and closed in onDestroy. It is used to read the settings, including
        // effectsOn for fab scrolling.
        realm = Realm.getDefaultInstance();
        settings = DBHelperSettings.getSettings(realm);
        effectsOn = settings.isEffectsOn();
        destroyed = false;
        // Must be set before the receiver and dialogs are created below, since they all use
        // activity as their context.
        activity = this;
        backupDirs = new File[] {App.getDataBackupDir(), getCacheDir(), App.getSDRootBackupDir()};
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        totalSizeText = (TextView) findViewById(R.id.totalSizeText);
        freeSizeText = (TextView) findViewById(R.id.freeSizeText);
        // A recreated activity (for example after rotation) has saved state, so it does not offer
        // the restore prompt again.
        firstLaunch = (savedInstanceState == null);

        layoutManager = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycleViewBackupFiles);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container_backup);
        helpLayout = (RelativeLayout) findViewById(R.id.rlHelp);

        fab = (FloatingActionButton) findViewById(R.id.foatAB);
        // The fab starts hidden and is shown only by a fast upward scroll.
        fab.hide();

        Intent intent = getIntent();
        String action = intent.getAction();

        // A shared or opened file is copied into the cache by the service instead of being scanned
        // here. The receiver's finish case for that task then rescans with autoRestore.
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) {

            shareUri = intent.getData();
            if (shareUri == null) {
                // ACTION_SEND puts the file in EXTRA_STREAM, not in the intent data.
                shareUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            }
            String[] path = new String[1];

            // The extra is a one-element String array, unlike the plain String path used for
            // restore.
            path[0] = RealPathUtil.getRealPath(activity, shareUri);
            // When the URI can't be resolved to a path, no service task starts and no scan starts.
            if (path[0] != null) {
                // task 5: handle shared file
                serviceIntent = new Intent(activity, BackupService.class)
                        .putExtra("path", path)
                        .putExtra("task", BackupService.COPY_TO_CACHE_CODE);
                startService(serviceIntent);
            }
        } else {
            // Shared-file launches skip this scan; their list is loaded after task 5 finishes.
            // Unless the caller passed OPEN_BACKUP false, the newest backup is offered for restore.
            new BackupFileScanner(intent.getBooleanExtra(RealmBackupRestore.OPEN_BACKUP, true), backupDirs).execute();
        }
        setUpActionBar();

        // Registered after the scan has started, but it is in place before that scan's UI-thread
        // callback can run, since both run on the main thread.
        receiver = new BackupStatusReceiver();
        IntentFilter filter = new IntentFilter("com.rb.notifykeeper.services.BackupService");
        registerReceiver(receiver, filter);

        menuProgressBar = new ProgressBar(activity);
        // Tints the spinner with the icon color so it fits in among the toolbar icons while a
        // backup runs.
        menuProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorIcon), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_actionbar_backup, menu);

        // Choose a color for Icons
        Drawable wrappedDrawable = DrawableCompat.wrap(menu.findItem(R.id.backup).getIcon());
        // The icon is wrapped first so that the tint is applied to the wrapped drawable, and that
        // drawable is set back on the item.
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.backup).setIcon(wrappedDrawable);

        wrappedDrawable = DrawableCompat.wrap(menu.findItem(R.id.settings).getIcon());
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.settings).setIcon(wrappedDrawable);

        wrappedDrawable = DrawableCompat.wrap(menu.findItem(R.id.restore).getIcon());
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.restore).setIcon(wrappedDrawable);

        // Saved for the receiver, which swaps this item's view while a backup runs.
        menuItem = menu.findItem(R.id.backup);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Set before unregistering, so any broadcast already being handled sees it and skips UI
        // work.
        destroyed = true;
        unregisterReceiver(receiver);
        // Guards against closing an instance that is already closed.
        if (!realm.isClosed()) {
            realm.close();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.backup:
                startBackup();
                return true;
            case R.id.settings:
                startActivity(new Intent(this, ABackupSettings.class));
                return true;
            case R.id.restore:
                openFilePicker();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array means the request was interrupted, so nothing is retried.
        if (grantResults.length > 0) {
            // REQUEST_EXTERNAL_STORAGE_READ is the storage read request made in setupSwipeRefresh.
            if (requestCode == Utils.REQUEST_EXTERNAL_STORAGE_READ) {
                // Only the first result is checked.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadBackups();
                }
            }
            // A granted write permission retries the backup at once, which again checks that
            // DBService is idle.
            if (requestCode == Utils.REQUEST_EXTERNAL_STORAGE_WRITE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startBackup();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes this screen instead of going to a parent activity.
        finish();
        return true;
    }

    public void setUpActionBar() {
        // The action bar can be null if the theme has none, so titles are set only when one
        // exists.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.backup_amp_restore));
            actionBar.setSubtitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
