/*
 * Reads and updates one WidgetSettings object kept in the default Realm. getWidgetSettings returns
 * the first stored row. initWidgetSettings creates that row with default values when none exists.
 * Each setter changes one or two fields of the row inside an asynchronous transaction, which runs
 * off the calling thread on its own Realm instance, and later reports success or failure on the
 * caller's thread. Database.initDatabase must have set the default configuration before any call
 * here. initWidgetSettings must also have created the row before a setter runs, since each setter
 * writes to whatever getWidgetSettings returns.
 */
package com.rb.notifykeeper.database;

import android.util.Log;

import com.rb.notifykeeper.model.WidgetSettings;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.UUID;

import xdroid.toaster.Toaster;

public class DBHelperWidgetSettings {

    /**
     * Log tag shared by the error callbacks of every asynchronous method here.
     */
    private static String logTag = "DBHelperWidgetSettings";


    /**
     * Takes the Realm to query, so it works on a transaction's own instance; with several rows it
     * returns whichever findAll lists first, and with none it returns null rather than throwing.
     */
    public static WidgetSettings getWidgetSettings (Realm realm){
        RealmResults<WidgetSettings> realmResults = realm.where(WidgetSettings.class).findAll();
        return realmResults.isEmpty() ? null : realmResults.first();
    }

    public static void initWidgetSettings(OnWidgetSettingChangeListener listener){
        // The outer instance only queues the transaction and is closed when the block ends; the
        // transaction body receives its own instance as realm1.
        try (Realm realm = Realm.getDefaultInstance()) {
            // The listener's onChanged is passed as the success callback and runs after the
            // commit; its boolean result is discarded.
            realm.executeTransactionAsync(
                    realm1 -> {
                        // The emptiness check runs inside the transaction, so repeated calls are
                        // harmless: only the first creates a row, and later calls still reach the
                        // listener.
                        if (realm1.where(WidgetSettings.class).findAll().isEmpty()) {
                            // createObject with an explicit value sets the primary key; here it is
                            // the upper 64 bits of a random UUID.
                            WidgetSettings widgetSettings = realm1.createObject(WidgetSettings.class,
                                    UUID.randomUUID().getMostSignificantBits());
                            // Defaults are filled in before the transaction commits, so the new
                            // row is never stored without them.
                            widgetSettings.setDefaults();
                        }
                    },
                    listener::onChanged,
                    error -> {
                        // An error with a null message is dropped with no log or toast; any other
                        // message goes to both the debug log and a toast, prefixed with the method
                        // name.
                        String errorMessage = error.getMessage();
                        if (errorMessage!= null){
                            Log.d(logTag, "initWidgetSettings: : " + errorMessage);
                            Toaster.toast("initWidgetSettings: : " + errorMessage);
                        }
                    });
        }
    }

    public static void setWidgetEffectsIcons(boolean value, OnWidgetSettingChangeListener listener){
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(realm1 -> {
                        // realm1, the transaction's own instance, is used here because objects
                        // from the outer realm may not be touched on the background thread.
                        WidgetSettings ws = getWidgetSettings(realm1);
                        // The change is committed only if this lambda returns normally; an
                        // exception rolls it back and is passed to the error callback.
                        ws.setEffectsIcons(value);
                    },
                    listener::onChanged,
                    error -> {
                        String errorMessage = error.getMessage();
                        if (errorMessage!= null){
                            Log.d(logTag, "setWidgetEffectsIcons: " + errorMessage);
                            Toaster.toast("setWidgetEffectsIcons: " + errorMessage);
                        }
                    });
        }
    }

    public static void setWidgetNotificationsCount(int value, OnWidgetSettingChangeListener listener){
        // The method returns before the write commits, so code that needs the new value should
        // wait for the listener.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(realm1 -> {
                        WidgetSettings ws = getWidgetSettings(realm1);
                        // The count is stored as given; no range check is made here.
                        ws.setNotificationsCount(value);
                    },
                    listener::onChanged,
                    error -> {
                        String errorMessage = error.getMessage();
                        if (errorMessage!= null){
                            Log.d(logTag, "setWidgetNotificationsCount: " + errorMessage);
                            Toaster.toast("setWidgetNotificationsCount: " + errorMessage);
                        }
                    });
        }
    }

    public static void setWSNotificationCompactView(boolean value, OnWidgetSettingChangeListener listener){
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(realm1 -> {
                        WidgetSettings ws = getWidgetSettings(realm1);
                        ws.setwNotificationCompactView(value);
                    },
                    listener::onChanged,
                    error -> {
                        String errorMessage = error.getMessage();
                        if (errorMessage!= null){
                            Log.d(logTag, "setWSNotificationCompactView: " + errorMessage);
                            Toaster.toast("setWSNotificationCompactView: " + errorMessage);
                        }
                    });
        }
    }

    public static void setwNotificationHideRead(boolean value, OnWidgetSettingChangeListener listener){
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(realm1 -> {
                        WidgetSettings ws = getWidgetSettings(realm1);
                        ws.setwNotificationHideRead(value);
                    },
                    listener::onChanged,
                    error -> {
                        String errorMessage = error.getMessage();
                        if (errorMessage!= null){
                            Log.d(logTag, "setwNotificationHideRead: " + errorMessage);
                            Toaster.toast("setwNotificationHideRead: " + errorMessage);
                        }
                    });
        }
    }

    public static void setwNotificationOngoing(boolean value, OnWidgetSettingChangeListener listener){
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(realm1 -> {
                        WidgetSettings ws = getWidgetSettings(realm1);
                        ws.setwNotificationOngoing(value);
                    },
                    listener::onChanged,
                    error -> {
                        String errorMessage = error.getMessage();
                        if (errorMessage!= null){
                            Log.d(logTag, "setwNotificationOngoing: " + errorMessage);
                            Toaster.toast("setwNotificationOngoing: " + errorMessage);
                        }
                    });
        }
    }

    public static void setWSNotesTheme(String value, OnWidgetSettingChangeListener listener){
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(realm1 -> {
                        WidgetSettings ws = getWidgetSettings(realm1);
                        // The theme string is stored unchanged; its meaning is decided by whatever
                        // reads WidgetSettings.
                        ws.setwNotesTheme(value);
                    },
                    listener::onChanged,
                    error -> {
                        String errorMessage = error.getMessage();
                        if (errorMessage!= null){
                            Log.d(logTag, "setWSNotesTheme: " + errorMessage);
                            Toaster.toast("setWSNotesTheme: " + errorMessage);
                        }
                    });
        }
    }

    public static void setWSNotificationTheme(String value, OnWidgetSettingChangeListener listener){
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(realm1 -> {
                        WidgetSettings ws = getWidgetSettings(realm1);
                        ws.setwNotificationTheme(value);
                    },
                    listener::onChanged,
                    error -> {
                        String errorMessage = error.getMessage();
                        if (errorMessage!= null){
                            Log.d(logTag, "setWSNotificationTheme: " + errorMessage);
                            Toaster.toast("setWSNotificationTheme: " + errorMessage);
                        }
                    });
        }
    }

    public static void setWSNotesAlpha(int value, OnWidgetSettingChangeListener listener){
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(realm1 -> {
                        WidgetSettings ws = getWidgetSettings(realm1);
                        // The alpha value is stored as passed, with no clamping here.
                        ws.setwNotesAlpha(value);
                    },
                    listener::onChanged,
                    error -> {
                        String errorMessage = error.getMessage();
                        if (errorMessage!= null){
                            Log.d(logTag, "setWSNotesAlpha: " + errorMessage);
                            Toaster.toast("setWSNotesAlpha: " + errorMessage);
                        }
                    });
        }
    }

    public static void setWSNotificationAlpha(int value, OnWidgetSettingChangeListener listener){
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(realm1 -> {
                        WidgetSettings ws = getWidgetSettings(realm1);
                        // As with notes alpha, the value is written as given.
                        ws.setwNotificationAlpha(value);
                    },
                    listener::onChanged,
                    error -> {
                        String errorMessage = error.getMessage();
                        if (errorMessage!= null){
                            Log.d(logTag, "setWSNotificationAlpha: " + errorMessage);
                            Toaster.toast("setWSNotificationAlpha: " + errorMessage);
                        }
                    });
        }
    }

    public static void setWSNotificationMedia(boolean value, OnWidgetSettingChangeListener listener){
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(realm1 -> {
                        WidgetSettings ws = getWidgetSettings(realm1);
                        ws.setwNotificationMedia(value);
                    },
                    listener::onChanged,
                    error -> {
                        String errorMessage = error.getMessage();
                        if (errorMessage!= null){
                            Log.d(logTag, "setWSNotificationMedia: " + errorMessage);
                            Toaster.toast("setWSNotificationMedia: " + errorMessage);
                        }
                    });
        }
    }

    public static void setWSNotificationHeader(boolean value, OnWidgetSettingChangeListener listener){
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(realm1 -> {
                        WidgetSettings ws = getWidgetSettings(realm1);
                        ws.setwNotificationHeader(value);
                    },
                    listener::onChanged,
                    error -> {
                        String errorMessage = error.getMessage();
                        if (errorMessage!= null){
                            Log.d(logTag, "setWSNotificationHeader: " + errorMessage);
                            Toaster.toast("setWSNotificationHeader: " + errorMessage);
                        }
                    });
        }
    }

    public static void setWSNotesHeader(boolean value, OnWidgetSettingChangeListener listener){
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(realm1 -> {
                        WidgetSettings ws = getWidgetSettings(realm1);
                        ws.setwNotesHeader(value);
                    },
                    listener::onChanged,
                    error -> {
                        String errorMessage = error.getMessage();
                        if (errorMessage!= null){
                            Log.d(logTag, "setWSNotesHeader: " + errorMessage);
                            Toaster.toast("setWSNotesHeader: " + errorMessage);
                        }
                    });
        }
    }

    public static void setWSNotificationSort(String sortBy, boolean sortAsc, OnWidgetSettingChangeListener listener){
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(realm1 -> {
                        WidgetSettings ws = getWidgetSettings(realm1);
                        // Sort key and direction change in one transaction, so a reader never sees
                        // a new key paired with the old direction.
                        ws.setwNotificationsSortBy(sortBy);
                        ws.setwNotificationsSortAsc(sortAsc);
                    },
                    listener::onChanged,
                    error -> {
                        String errorMessage = error.getMessage();
                        if (errorMessage!= null){
                            Log.d(logTag, "setWSNotificationSort: " + errorMessage);
                            Toaster.toast("setWSNotificationSort: " + errorMessage);
                        }
                    });
        }
    }

    public static void setWSNotesSort(String sortBy, boolean sortAsc, OnWidgetSettingChangeListener listener){
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(realm1 -> {
                        WidgetSettings ws = getWidgetSettings(realm1);
                        // The notes sort key and direction likewise commit together or not at all.
                        ws.setwNotesSortBy(sortBy);
                        ws.setwNotesSortAsc(sortAsc);
                    },
                    listener::onChanged,
                    error -> {
                        String errorMessage = error.getMessage();
                        if (errorMessage!= null){
                            Log.d(logTag, "setWSNotesSort: " + errorMessage);
                            Toaster.toast("setWSNotesSort: " + errorMessage);
                        }
                    });
        }
    }



    /**
     * Called after a successful commit; no method here uses its boolean return.
     */
    public interface OnWidgetSettingChangeListener{
        boolean onChanged();
    }
}
