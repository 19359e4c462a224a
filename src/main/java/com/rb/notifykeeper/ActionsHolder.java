/*
 * Keeps the action buttons of each posted notification in a static concurrent map keyed by sbnId.
 * Readers on other threads look them up without locking. Calling save with a null array clears the
 * entry, so a later read returns null.
 */
package com.rb.notifykeeper;

import android.app.Notification;

import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory actions of the posted notifications, keyed by sbnId. NLService writes on the listener
 * thread; adapters and services read on others. Nothing survives the process.
 */
public class ActionsHolder {
    /**
     * ConcurrentHashMap rejects null values, which is why save turns a null array into a remove
     * instead of a put.
     */
    private static final ConcurrentHashMap<Integer, Notification.Action[]> actions = new ConcurrentHashMap<>();

    /** A null array removes what was held for sbnId. */
    public static void save(int sbnId, Notification.Action[] value) {
        if (value == null) actions.remove(sbnId);
        else actions.put(sbnId, value);
    }

    /** Null when nothing is held for sbnId. */
    public static Notification.Action[] read(int sbnId) {
        return actions.get(sbnId);
    }
}
