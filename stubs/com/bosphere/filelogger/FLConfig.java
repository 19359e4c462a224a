// Stand-in for com.bosphere.filelogger.FLConfig (library not served here): the settings of the
// file log, made with its Builder.
package com.bosphere.filelogger;

import android.content.Context;

import java.io.File;

public final class FLConfig {

    /** Keeps every file. */
    public static final int RETENTION_NONE = 0;
    /** Drops the oldest files past maxFileCount or maxTotalSize. */
    public static final int RETENTION_LIMITS = 1;

    final String defaultTag;
    final int minLevel;
    final boolean logToFile;
    final File dir;
    final int retentionPolicy;
    final int maxFileCount;
    final long maxTotalSize;

    private FLConfig(Builder b) {
        defaultTag = b.defaultTag;
        minLevel = b.minLevel;
        logToFile = b.logToFile;
        dir = b.dir;
        retentionPolicy = b.retentionPolicy;
        maxFileCount = b.maxFileCount;
        maxTotalSize = b.maxTotalSize;
    }

    public static final class Builder {
        private String defaultTag = "FL";
        private int minLevel;
        private boolean logToFile;
        private File dir;
        private int retentionPolicy = RETENTION_NONE;
        private int maxFileCount = Integer.MAX_VALUE;
        private long maxTotalSize = Long.MAX_VALUE;

        /** The log directory is always given with dir(File), so the context is not kept. */
        public Builder(Context context) {
        }

        public Builder defaultTag(String tag) {
            defaultTag = tag;
            return this;
        }

        /** An android.util.Log level; lower levels are not logged. */
        public Builder minLevel(int level) {
            minLevel = level;
            return this;
        }

        public Builder logToFile(boolean logToFile) {
            this.logToFile = logToFile;
            return this;
        }

        public Builder dir(File dir) {
            this.dir = dir;
            return this;
        }

        /** RETENTION_NONE or RETENTION_LIMITS. */
        public Builder retentionPolicy(int policy) {
            retentionPolicy = policy;
            return this;
        }

        public Builder maxFileCount(int count) {
            maxFileCount = count;
            return this;
        }

        public Builder maxTotalSize(long bytes) {
            maxTotalSize = bytes;
            return this;
        }

        public FLConfig build() {
            return new FLConfig(this);
        }
    }
}
