/*
 * Sets up the FL file logger to write into a "Logs" folder under the app cache directory, and
 * finds the newest file in that folder. init must run before anything logs through FL.
 * getLastLogFile builds the same directory path from logDirName on its own, so both methods depend
 * on that one constant.
 */
package com.rb.notifykeeper.helpers;

import android.content.Context;

import com.bosphere.filelogger.FL;
import com.bosphere.filelogger.FLConfig;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class LogHelper {

    public static final String logEmailTo = "logs@mail.example";
    public static final String logDirName = "Logs";

    /**
     * minLevel 0 lets every level through. The config asks the logger to keep at most 168 files
     * and 32 MiB in total (32 * 1024 * 1024 = 33,554,432 bytes).
     */
    public static void init(final Context context) {
        FL.init(new FLConfig.Builder(context)
                .defaultTag(context.getResources().getString(R.string.app_name_trim))
                .minLevel(0)
                .logToFile(true)
                .dir(new File(context.getCacheDir() + File.separator + logDirName))
                .retentionPolicy(1)
                .maxFileCount(168)
                .maxTotalSize(32 * 1024 * 1024)
                .build());
    }

    /**
     * Returns null when the directory is missing, is not a directory, is empty, or listing it
     * throws.
     */
    public static File getLastLogFile(Context context) {
        File lastFile = null;
        File logDir = new File(context.getCacheDir() + File.separator + logDirName);
        if (logDir.exists() && logDir.isDirectory()) {
            try {
                List<File> files = Utils.listFilesOldestFirst(logDir.getPath());
                if (!files.isEmpty()){
                    // Reversing the oldest-first list puts the newest file at index 0.
                    Collections.reverse(files);
                    lastFile = files.get(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return lastFile;
    }
}
