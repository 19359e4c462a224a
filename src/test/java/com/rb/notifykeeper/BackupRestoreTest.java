/*
 * Robolectric tests of backups. ABackup and the alarm start BackupService with a task number in
 * PARAM_TASK; the test takes that recorded intent, runs the service itself and waits on the shared
 * backup executor. The tests then check the files in App.getDataBackupDir(), the notes in Realm,
 * dialogs, notifications and scheduled alarms. Backup files are copies of the current default
 * Realm written with writeCopyTo. The backup menu starts task 0, a confirmed restore task 1, a
 * shared file task 5 and a picked file task 6.
 */
package com.rb.notifykeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.rb.notifykeeper.activities.ABackup;
import com.rb.notifykeeper.activities.ABackupSettings;
import com.rb.notifykeeper.activities.SplashActivity;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.Database;
import com.rb.notifykeeper.database.RealmBackupRestore;
import com.rb.notifykeeper.helpers.MemoryHelper;
import com.rb.notifykeeper.model.Note;
import com.rb.notifykeeper.receivers.ActionReceiver;
import com.rb.notifykeeper.services.BackupService;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** J17: backup now, the list, restore and restart, export, remove, import, the automatic backup alarm. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * A single application instance is shared by all the helpers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void appStarted() {
        // Work queued when the application started runs before each test touches it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backupNowListsItAndRestoreBringsBackThatMomentAfterRestart() throws Exception {
        // A note that exists at backup time marks what a restore should bring back.
        addNote("before");
        ABackup a = openBackups(new Intent(app, ABackup.class));
        shadowOf(a).clickMenuItem(R.id.backup);
        runBackupService(0);
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // While the backup is being created, its notification is present.
        assertNotNull(nm.getNotification(BackupService.LOCAL_NOTIFICATION_ID)); // "creating backup"
        RecyclerView list = a.findViewById(R.id.recycleViewBackupFiles);
        // The && only tries delivery once the list shows the backup. The notification is checked
        // as gone only after ActionReceiver has been handed the broadcasts.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && deliverActionBroadcasts());
        assertNull(nm.getNotification(BackupService.LOCAL_NOTIFICATION_ID));
        File[] files = App.getDataBackupDir().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".nkdb"));
        // The human-readable size must appear as the total and at the end of the row's size text.
        String size = MemoryHelper.bytesToHuman(files[0].length());
        assertEquals(size, text(a, R.id.totalSizeText));
        assertFalse(text(a, R.id.freeSizeText).isEmpty());
        View row = row(list, 0);
        assertTrue(((TextView) row.findViewById(R.id.textViewFileSize)).getText().toString().endsWith(size));

        addNote("after");
        // The titles are sorted, so "after" comes before "before".
        assertEquals(Arrays.asList("after", "before"), noteTitles());
        tap(list, 0);
        AlertDialog ask = latestDialog();
        // The restore question shows the backup's file name as its message.
        assertEquals(files[0].getName(), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // One tap asks once, however often the list was reloaded.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        yes(ask);
        // Confirming starts task 1, which carries the file's path.
        Intent restore = runBackupService(1);
        assertEquals(files[0].getPath(), restore.getStringExtra(BackupService.PATH));
        AlertDialog done = latestDialog();
        // On success the dialog's positive button reads restart.
        assertEquals(app.getString(R.string.restart), done.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The restart: the process starts again, opens the database and the launcher.
        Database.initDatabase(app);
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("before"), noteTitles());
    }

    @Test
    public void openedToRestoreItOffersTheNewestBackupButNotFromTheSettingsHub() throws Exception {
        File dir = App.getDataBackupDir();
        dir.mkdirs();
        // Both files hold the same bytes, and only their modification times differ.
        File older = new File(dir, "nk_older.nkdb"), newer = new File(dir, "nk_newer.nkdb");
        Files.write(older.toPath(), backupBytes());
        Files.write(newer.toPath(), backupBytes());
        // The older file is set one hour back, so the other one is the newest.
        older.setLastModified(System.currentTimeMillis() - 3600_000L);
        // With OPEN_BACKUP false both files are listed and no dialog opens.
        ABackup a = openBackups(new Intent(app, ABackup.class).putExtra(RealmBackupRestore.OPEN_BACKUP, false));
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycleViewBackupFiles)).getAdapter().getItemCount());
        assertNull(ShadowDialog.getLatestDialog());
        // Without that extra the newest file is offered.
        openBackups(new Intent(app, ABackup.class)); // as the first launch's restore offer opens it
        assertRestoreOffered(newer);
    }

    @Test
    public void aRestoreAskDismissedWithBackAsksAgainOnTheNextTap() throws Exception {
        File dir = App.getDataBackupDir();
        dir.mkdirs();
        Files.write(new File(dir, "nk_one.nkdb").toPath(), backupBytes());
        RecyclerView list = openBackups(new Intent(app, ABackup.class).putExtra(RealmBackupRestore.OPEN_BACKUP, false)).findViewById(R.id.recycleViewBackupFiles);
        tap(list, 0);
        AlertDialog first = latestDialog();
        // Cancelling acts as back. The next tap must open a new dialog instead of reusing the old
        // one.
        first.cancel();
        tap(list, 0);
        assertNotSame(first, latestDialog());
    }

    @Test
    public void restoreFromAFileGoneMissingFailsAndKeepsTheData() throws Exception {
        addNote("kept");
        ABackup a = openBackups(new Intent(app, ABackup.class));
        shadowOf(a).clickMenuItem(R.id.backup);
        runBackupService(0);
        RecyclerView list = a.findViewById(R.id.recycleViewBackupFiles);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // The file is deleted after it is listed but before the restore. Task 1 then fails with
        // the "did not complete" title, and "kept" is still there after reopening.
        assertTrue(App.getDataBackupDir().listFiles()[0].delete());
        tap(list, 0);
        yes(latestDialog());
        runBackupService(1);
        assertEquals(app.getString(R.string.restore_did_not_completed_successfully), title(latestDialog()));
        Database.initDatabase(app);
        assertEquals(Arrays.asList("kept"), noteTitles());
    }

    @Test
    public void exportSharesTheFileAndRemoveDeletesIt() throws Exception {
        ABackup a = openBackups(new Intent(app, ABackup.class));
        shadowOf(a).clickMenuItem(R.id.backup);
        runBackupService(0);
        RecyclerView list = a.findViewById(R.id.recycleViewBackupFiles);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        File file = App.getDataBackupDir().listFiles()[0];

        // A long click opens the row's context menu, and the item is then chosen directly.
        row(list, 0).performLongClick();
        a.onContextItemSelected(new RoboMenuItem(R.id.menu_backup_export));
        // Export starts a chooser that wraps ACTION_SEND. Its stream URI uses the file provider
        // authority and ends with the file name.
        Intent chooser = waitForActivity(a);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getString(R.string.file_provider_authority), stream.getAuthority());
        assertEquals(file.getName(), stream.getLastPathSegment());

        row(list, 0).performLongClick();
        // After the remove is confirmed the file is deleted, the list empties and the help view
        // shows.
        a.onContextItemSelected(new RoboMenuItem(R.id.menu_backup_remove));
        yes(latestDialog());
        assertFalse(file.exists());
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlHelp).getVisibility());
    }

    @Test
    public void pickedFileIsImportedAndOfferedForRestoreAndAWrongTypeIsRefused() throws Exception {
        byte[] backup = backupBytes();
        ABackup a = openBackups(new Intent(app, ABackup.class));
        // Restore from the menu opens an ACTION_OPEN_DOCUMENT picker, and its result is fed back
        // below.
        shadowOf(a).clickMenuItem(R.id.restore);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        // These are valid backup bytes under a .txt name. Task 6 still runs but leaves no copy in
        // the cache, so the refusal goes by the name.
        Uri bad = Uri.parse("content://downloads/x/notes.txt");
        shadowOf(app.getContentResolver()).registerInputStream(bad, new ByteArrayInputStream(backup));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(bad));
        runBackupService(6);
        assertFalse(new File(app.getCacheDir(), "notes.txt").exists());

        Uri good = Uri.parse("content://downloads/x/nk_old.nkdb");
        shadowOf(app.getContentResolver()).registerInputStream(good, new ByteArrayInputStream(backup));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(good));
        runBackupService(6);
        // The .nkdb file is copied into the cache under the same name with identical bytes, and a
        // restore of that copy is offered.
        File copy = new File(app.getCacheDir(), "nk_old.nkdb");
        assertArrayEquals(backup, Files.readAllBytes(copy.toPath()));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertRestoreOffered(copy);
    }

    @Test
    public void sharedFileFromViewOrSendIsImportedAndOfferedForRestore() throws Exception {
        // The file sits outside the app's data and is shared by a file URI.
        File outside = new File(app.getExternalFilesDir(null), "nk_shared.nkdb");
        Files.write(outside.toPath(), backupBytes());
        // shared() checks that the system resolves the ACTION_VIEW intent to ABackup, which then
        // starts task 5.
        openBackups(shared(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(outside), "application/octet-stream")));
        runBackupService(5);
        File copy = new File(app.getCacheDir(), "nk_shared.nkdb");
        assertTrue(copy.exists());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertRestoreOffered(copy);

        openBackups(shared(new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outside))));
        runBackupService(5);
        // The first copy is still present, so the same name imported again is stored as
        // "nk_shared(1).nkdb".
        assertTrue(new File(app.getCacheDir(), "nk_shared(1).nkdb").exists());
    }

    @Test
    public void autoBackupAlarmRunsAtTheChosenTimeAndPeriodAndKeepsTheChosenCount() throws Exception {
        // Automatic backup on at 03:45, the period left at its default (daily).
        ActivityController<ABackupSettings> c = Robolectric.buildActivity(ABackupSettings.class).setup();
        ABackupSettings s = c.get();
        RecyclerView rows = s.findViewById(R.id.recycler_view);
        // Row 0 switches automatic backup on, and row 1 opens the time picker tagged "TimePicker".
        tap(rows, 0);
        tap(rows, 1);
        c.recreate();                                   // the picker stays open through a rotation
        DialogFragment picker = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("TimePicker");
        TimePickerDialog time = (TimePickerDialog) picker.getDialog();
        // The picker is set to 03:45 and confirmed.
        time.updateTime(3, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The alarm is checked only after the screen has been closed.
        c.pause().stop().destroy();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        // The period left at its default repeats daily.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Then weekly, keeping 2 backups: the alarm is replaced.
        c = Robolectric.buildActivity(ABackupSettings.class).setup();
        rows = c.get().findViewById(R.id.recycler_view);
        // Row 2's list item 2 selects weekly, and row 4's list item 1 selects keeping two backups.
        tap(rows, 2);
        latestDialog().getListView().performItemClick(null, 2, 2);
        tap(rows, 3);
        tap(rows, 4);
        latestDialog().getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        c.pause().stop().destroy();
        // The schedule still holds one alarm, so the new one replaced the old one instead of being
        // added.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());

        File dir = App.getDataBackupDir();
        dir.mkdirs();
        // The files are aged i hours: nk_old1 is one hour old and nk_old3 three hours old.
        for (int i = 1; i <= 3; i++) {
            File old = new File(dir, "nk_old" + i + ".nkdb");
            Files.write(old.toPath(), backupBytes());
            old.setLastModified(System.currentTimeMillis() - i * 3600_000L);
        }
        // The alarm starts task 0. With two kept, the new backup and nk_old1 (the newest old file)
        // remain, and nk_old2 and nk_old3 are deleted.
        alarms.fireAlarm(alarm);
        runBackupService(0);
        waitFor(() -> dir.listFiles().length == 2);
        List<String> kept = new ArrayList<>();
        for (File f : dir.listFiles()) kept.add(f.getName());
        assertTrue(kept.contains("nk_old1.nkdb"));
        assertFalse(kept.contains("nk_old2.nkdb"));
        assertFalse(kept.contains("nk_old3.nkdb"));

        // Switched off, the alarm is cancelled.
        c = Robolectric.buildActivity(ABackupSettings.class).setup();
        // Tapping row 0 again switches automatic backup off.
        tap(c.get().findViewById(R.id.recycler_view), 0);
        c.pause().stop().destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    // ---- helpers -------------------------------------------------------------------------

    private void assertRestoreOffered(File file) {
        // The dialog's title and message are checked, then confirmed. Only the recorded restore
        // intent (task 1 with the file's path) is checked, and the service is not run.
        AlertDialog ask = latestDialog();
        assertEquals(app.getString(R.string.restore_from_this_backup), title(ask));
        assertEquals(file.getName(), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        yes(ask);
        Intent restore = shadowOf(app).getNextStartedService();
        assertEquals(1, restore.getIntExtra(BackupService.PARAM_TASK, -1));
        assertEquals(file.getPath(), restore.getStringExtra(BackupService.PATH));
    }

    private byte[] backupBytes() throws Exception {
        // Each call uses a new file name, so no earlier copy is reused.
        File f = new File(app.getExternalCacheDir(), "copy" + System.nanoTime());
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.writeCopyTo(f);
        }
        return Files.readAllBytes(f.toPath());
    }

    /** The host's part: hands the app's broadcasts for ActionReceiver (declared without filter) to it. */
    private boolean deliverActionBroadcasts() {
        // The recorded broadcasts are copied and cleared, so each one is handed over only once.
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        shadowOf(app).clearBroadcastIntents();
        boolean any = false;
        for (Intent i : sent) {
            // Only broadcasts addressed to ActionReceiver by component are delivered, each to a
            // new receiver instance.
            if (i.getComponent() == null || !ActionReceiver.class.getName().equals(i.getComponent().getClassName())) continue;
            new ActionReceiver().onReceive(app, i);
            any = true;
        }
        return any;
    }

    /** The activity the system picks for an intent another app sends. */
    private Intent shared(Intent intent) {
        // The resolved activity must be ABackup, and it is set explicitly on a copy of the intent.
        ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ABackup.class.getName(), r.activityInfo.name);
        return new Intent(intent).setClassName(app, r.activityInfo.name);
    }

    private ABackup openBackups(Intent intent) throws Exception {
        ABackup a = Robolectric.buildActivity(ABackup.class, intent).setup().get();
        // Loading has ended either when the progress bar is gone or when a service start has
        // already been recorded, as with the import and restore-offer paths.
        waitFor(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE
                || shadowOf(app).peekNextStartedService() != null);
        return a;
    }

    /** Starts the service the app asked for, as the system would, and waits for its job. */
    private Intent runBackupService(int task) throws Exception {
        // The next recorded service start must be BackupService with the expected task, and it is
        // run on a new service instance.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(BackupService.class.getName(), intent.getComponent().getClassName());
        assertEquals(task, intent.getIntExtra(BackupService.PARAM_TASK, -1));
        Robolectric.buildService(BackupService.class, intent).create().startCommand(0, 1);
        // An empty task is submitted to the backup executor after the service starts and awaited
        // for up to 20 seconds, as a point by which the service's queued work is expected to be
        // done.
        App.getBackupExecutorService().submit(() -> { }).get(20, TimeUnit.SECONDS);
        return intent;
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // The deadline is 30 seconds. The looper is idled before each check, and the test fails
        // with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private Intent waitForActivity(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        // The lambda stores the started activity's intent in the array while it tests for it.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void yes(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latestDialog() {
        // Idling first lets a dialog that is about to open show. The dialog must be showing before
        // it is cast.
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }

    private static String title(AlertDialog d) {
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private void addNote(String title) throws Exception {
        boolean[] done = {false};
        // The callback sets the flag once the note is stored, and the wait polls for it.
        DBHelper.addNote(title, "text " + title, false, false, id -> done[0] = true);
        waitFor(() -> done[0]);
    }

    private static List<String> noteTitles() {
        List<String> titles = new ArrayList<>();
        try (Realm realm = Realm.getDefaultInstance()) {
            for (Note n : realm.where(Note.class).findAll()) titles.add(n.getTitle());
        }
        // Sorting keeps comparisons independent of the query's order.
        titles.sort(null);
        return titles;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        ShadowLooper.idleMainLooper();
        // Only a row that is laid out is found, so a missing row fails here.
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull(row);
        return row;
    }

    /** A finger tap on the row, through the list's touch listeners. */
    private static void tap(RecyclerView list, int position) {
        // The up event follows the down 30 ms later at the row's centre, after 500 ms of looper
        // time since the last tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // not a double tap
        View row = row(list, position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
