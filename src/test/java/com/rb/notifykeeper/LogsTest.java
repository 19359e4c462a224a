package com.rb.notifykeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J18: the logs screen; a crash reaches the log file through the app's crash handler. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logsScreenOpens() {
        ALogsPref a = Robolectric.buildActivity(ALogsPref.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.send_logs_to_dev), a.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.aLogsPref);
        assertNotNull(f.findPreference("logs_info"));
    }

    @Test
    public void crashOnAnyThreadIsWrittenToTheLogFileWithItsCause() throws Exception {
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom", new IllegalArgumentException("root cause"));
        });
        t.start();
        t.join();
        File log = LogHelper.getLastLogFile(app);
        assertNotNull(log);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom"));
        assertTrue(text, text.contains("java.lang.IllegalArgumentException: root cause"));
        assertTrue(text.contains(getClass().getName()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(TopExceptionHandler.EXTRA_CRASHED_FLAG, false));
    }
}
