/*
 * Robolectric tests for the logs screen and for helpers the screens share. One test opens the logs
 * activity and checks its action bar title and its info preference. Another lets an exception
 * escape a plain background thread, then reads the newest log file for the exception, its cause
 * and this class's frames, and checks the crashed flag in default preferences. The last checks
 * three things: a mailed file is shared as a content URI, durations are formatted with every unit,
 * and a bitmap-backed drawable comes back through an async callback as the same bitmap.
 */
package com.rb.notifykeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.preference.PreferenceFragmentCompat;
import org.robolectric.RuntimeEnvironment;

import com.rb.notifykeeper.activities.ALogsPref;
import com.rb.notifykeeper.helpers.LogHelper;
import com.rb.notifykeeper.libs.TopExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J18: the logs screen; a crash reaches the log file through the app's crash handler. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /**
     * The application context that the activities and helpers under test use; strings, files and
     * preferences are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logsScreenOpens() {
        // setup() runs the activity through create, start and resume. Idling the main looper
        // afterwards lets posted work, such as fragment transactions, finish before the title and
        // preference are read.
        ALogsPref a = Robolectric.buildActivity(ALogsPref.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.send_logs_to_dev), a.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.aLogsPref);
        assertNotNull(f.findPreference("logs_info"));
    }

    @Test
    public void crashOnAnyThreadIsWrittenToTheLogFileWithItsCause() throws Exception {
        // The thread has no handler of its own, so its uncaught exception goes to the process-wide
        // default handler, which the app's crash handler must have replaced.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom", new IllegalArgumentException("root cause"));
        });
        t.start();
        // The uncaught handler runs on the dying thread before it ends, so once join returns the
        // log has been written.
        t.join();
        File log = LogHelper.getLastLogFile(app);
        assertNotNull(log);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The whole log is passed as the assertion message, so a failure shows what was actually
        // written.
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom"));
        assertTrue(text, text.contains("java.lang.IllegalArgumentException: root cause"));
        // The thrown lambda belongs to this class, so its name must appear among the stack frames.
        assertTrue(text.contains(getClass().getName()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(TopExceptionHandler.EXTRA_CRASHED_FLAG, false));
    }

    /** Utils' helpers the screens share: a mailed file, durations, a resource bitmap. */
    @Test
    public void mailedFileGoesThroughTheProviderDurationsKeepEachUnitAndResourceBitmapsPassAsTheyAre() throws Exception {
        ALogsPref a = Robolectric.buildActivity(ALogsPref.class).setup().get();
        File file = new File(app.getCacheDir(), "log.txt");
        Files.write(file.toPath(), "log".getBytes(StandardCharsets.UTF_8));
        // sendEmail is expected to start a chooser; the mail intent carrying the file is read from
        // its EXTRA_INTENT.
        Utils.sendEmail(a, "dev@example.com", "Logs", "", file);
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment must be a content URI under the app's file provider authority, not a raw
        // file path.
        assertEquals("content://" + app.getString(R.string.file_provider_authority), stream.getScheme() + "://" + stream.getAuthority());

        String d = app.getString(R.string.days), h = app.getString(R.string.hour), m = app.getString(R.string.min), s = app.getString(R.string.sec);
        // day is 24 × 3,600,000 = 86,400,000 ms.
        long hour = 3_600_000L, day = 24 * hour;
        // 3,605,000 ms must lead with "1 hour"; the extra 5 s must not push the hour aside.
        assertTrue(Utils.msToFormatTime(hour + 5_000, app).startsWith("1 " + h));
        assertTrue(Utils.msToFormatTimeFull(day + 5_000, app).startsWith("1 " + d));
        // Worked example: 86,400,000 + 7,200,000 + 180,000 + 4,000 = 93,784,000 ms, expected as
        // each unit with its count, joined by single spaces.
        assertEquals("1 " + d + " 2 " + h + " 3 " + m + " 4 " + s, Utils.msToFormatTimeFull(day + 2 * hour + 3 * 60_000 + 4_000, app));

        Bitmap fixed = Bitmap.createBitmap(new int[]{Color.RED}, 1, 1, Bitmap.Config.ARGB_8888);
        Bitmap[] got = new Bitmap[1];
        // The callback stores the bitmap and returns true once one arrives.
        Utils.drawableToBitmapAsync(new BitmapDrawable(app.getResources(), fixed), b -> (got[0] = b) != null);
        // Polls for up to 10 s, idling the main looper every 5 ms in case the result is delivered
        // through it.
        for (long end = System.currentTimeMillis() + 10_000; got[0] == null && System.currentTimeMillis() < end; Thread.sleep(5))
            ShadowLooper.idleMainLooper();
        // Identity, not equality: a drawable that already holds a bitmap must hand back that very
        // object.
        assertSame(fixed, got[0]);
    }
}
