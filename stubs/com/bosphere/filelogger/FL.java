// Stand-in for com.bosphere.filelogger.FL (library not served here): errors go to logcat and are
// appended to one log file per hour in the configured directory; past the retention limits the
// oldest files are deleted. Nothing here throws (the crash handler calls it).
package com.bosphere.filelogger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public final class FL {

    private static volatile FLConfig config;

    private FL() {
    }

    public static void init(FLConfig flConfig) {
        config = flConfig;
    }

    public static void e(String tag, Throwable tr) {
        try {
            log(tag, Log.getStackTraceString(tr));
        } catch (Throwable ignored) {
        }
    }

    public static void e(String tag, String format, Object... args) {
        try {
            log(tag, args == null || args.length == 0 ? format : String.format(format, args));
        } catch (Throwable ignored) {
        }
    }

    private static synchronized void log(String tag, String msg) throws Exception {
        FLConfig c = config;
        if (tag == null) tag = c != null ? c.defaultTag : "FL";
        Log.e(tag, String.valueOf(msg));
        if (c == null || !c.logToFile || c.dir == null || Log.ERROR < c.minLevel) return;
        // The file is written on the calling thread while this lock is held. The library instead
        // hands file writes to its own background service.
        Date now = new Date();
        c.dir.mkdirs();
        File file = new File(c.dir, new SimpleDateFormat("yyyy-MM-dd_HH", Locale.US).format(now) + ".log");
        Writer w = new FileWriter(file, true);
        try {
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                    + " E/" + c.defaultTag + "/" + tag + ": " + msg + "\n");
        } finally {
            w.close();
        }
        if (c.retentionPolicy != FLConfig.RETENTION_NONE) trim(c, file);
    }

    /** Deletes the oldest files, never the current one, while there are too many or too large. */
    private static void trim(FLConfig c, File current) {
        File[] files = c.dir.listFiles();
        if (files == null) return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareTo(b.getName());
            }
        });
        long total = 0;
        for (File f : files) total += f.length();
        int count = files.length;
        for (int i = 0; i < files.length && (count > c.maxFileCount || total > c.maxTotalSize); i++) {
            if (files[i].equals(current)) continue;
            long size = files[i].length();
            if (files[i].delete()) {
                count--;
                total -= size;
            }
        }
    }
}
