/*
 * Keeps the content intent of each posted notification in a static concurrent map keyed by sbnId.
 * Readers on other threads fetch it without locking. Saving null clears the entry.
 */
package com.rb.notifykeeper;

import android.app.PendingIntent;

import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory content intents of the posted notifications, keyed by sbnId. NLService writes on the
 * listener thread; adapters and helpers read on others. Nothing survives the process.
 */
public class PendingIntentHolder {
    /**
     * ConcurrentHashMap cannot hold null values, which is why a null intent is turned into a
     * remove.
     */
    private static final ConcurrentHashMap<Integer, PendingIntent> intents = new ConcurrentHashMap<>();

    /** A null intent removes what was held for sbnId. */
    public static void save(int sbnId, PendingIntent value) {
        if (value == null) intents.remove(sbnId);
        else intents.put(sbnId, value);
    }

    /** Null when nothing is held for sbnId. */
    public static PendingIntent read(int sbnId) {
        return intents.get(sbnId);
    }
}
