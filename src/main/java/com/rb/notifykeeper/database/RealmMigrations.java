/*
 * Upgrades a stored Realm database from an older schema version to the current one when Realm
 * hands over a DynamicRealm during opening. migrate runs a chain of blocks, each guarded by one
 * exact version number, and each block ends by incrementing oldVersion so that the next block
 * fires. A database at version 30 therefore runs every block from 30 onward in ascending order.
 * The steps add, remove, rename and require fields, create new classes, and fill existing rows
 * through transform callbacks. Many steps catch IllegalStateException, print it, and still advance
 * the version.
 */
package com.rb.notifykeeper.database;

import android.app.AlarmManager;

import androidx.annotation.NonNull;

import com.rb.notifykeeper.model.FilteredAppPackage;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.model.WidgetSettings;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Calendar;

/**
 * Realm migration for the app's database. Realm invokes it whenever the stored schema version is
 * lower than the version the app configures.
 */
public class RealmMigrations implements RealmMigration {
    /**
     * Works on the untyped DynamicRealm and its editable RealmSchema, because the model classes
     * describe only the final shape. newVersion is never read, so the steps stop at the last block
     * whose guard matches. Each step needs the classes and fields left by the steps before it.
     */
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        // Step 1 to 2 adds a primitive boolean read flag to Notifi. Because the type is primitive,
        // the column is non-null and existing rows need no transform.
        if (oldVersion == 1) {
            schema.get("Notifi")
                    .addField("read", boolean.class);
            oldVersion++;
        }
        // Step 2 to 3 makes eight existing Settings fields required (non-nullable). Every
        // setRequired call needs the field to exist already on Settings.
        if (oldVersion == 2) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.setRequired("packagesSortAsc", true);

            settingsSchema.setRequired("notificationsSortAsc", true);

            settingsSchema.setRequired("showAllFilter", true);
            settingsSchema.setRequired("csbEnabled", true);
            settingsSchema.setRequired("csbWrapOngoing", true);
            settingsSchema.setRequired("csbTryToOpenApp", true);
            settingsSchema.setRequired("showAllCSBFilter", true);
            settingsSchema.setRequired("autostartApplication", true);
            oldVersion++;
        }
        // Step 3 to 4 adds autoupdateViews and sets it to true on every existing Settings row.
        // Step 11 removes it again.
        if (oldVersion == 3) {
            schema.get("Settings")
                    .addField("autoupdateViews", boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("autoupdateViews", true);
                        }
                    });
            oldVersion++;
        }
        // Step 4 to 5 changes Notifi.read from boolean to String. Realm cannot change a column
        // type in place, so the value goes into a temporary column first. Then the old column is
        // dropped and the temporary one takes its name.
        if (oldVersion == 4) {
            final RealmObjectSchema notifiSchema = schema.get("Notifi");
            notifiSchema.addField("read_tmp", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // Maps true to "1" and false to "0". A notification that was read
                            // becomes read = "1".
                            obj.setString("read_tmp", obj.getBoolean("read")?"1":"0");
                        }
                    });
            // Must follow the transform, because the transform reads the boolean read column that
            // this call deletes.
            notifiSchema.removeField("read");
            notifiSchema.renameField("read_tmp", "read");
            oldVersion++;
        }
        // Step 5 to 6 adds a String read field to AppPackage, set to "0" for existing rows. Step 8
        // removes it.
        if(oldVersion == 5) {
            final RealmObjectSchema appPackageSchema = schema.get("AppPackage");
            appPackageSchema.addField("read", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setString("read", "0");
                        }
                    });
            oldVersion++;
        }
        // Step 6 to 7 shows the pattern used for most later Settings fields. It adds a nullable
        // boxed field, fills every row through transform, and only then marks it required, so no
        // existing row holds null when the constraint applies.
        if (oldVersion == 6) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.addField("autoBackup", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("autoBackup", false);
                        }
                    });
            settingsSchema.setRequired("autoBackup", true);
            oldVersion++;
        }
        // Step 7 to 8 adds removeNotificationDelay as a nullable Integer, 0 on existing rows, and
        // never makes it required. Step 11 removes it.
        if (oldVersion == 7) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.addField("removeNotificationDelay", Integer.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setInt("removeNotificationDelay", 0);
                        }
                    });
            oldVersion++;
        }
        // Step 8 to 9 drops AppPackage.read. A NullPointerException during the removal is printed
        // and the version still advances, so later steps run either way.
        if (oldVersion == 8) {
            final RealmObjectSchema appPackageSchema = schema.get("AppPackage");
            try {
                appPackageSchema.removeField("read");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 9 to 10 adds a nullable autoBackupPeriod with 0 on existing rows. Step 11 removes
        // it.
        if (oldVersion == 9) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.addField("autoBackupPeriod", Integer.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setInt("autoBackupPeriod", 0);
                        }
                    });
            oldVersion++;
        }
        // Step 10 to 11 adds a required firstLaunch flag set to true for rows that already exist.
        if (oldVersion == 10) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.addField("firstLaunch", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("firstLaunch", true);
                        }
                    });
            settingsSchema.setRequired("firstLaunch", true);
            oldVersion++;
        }
        // Step 11 to 12 removes five Settings fields inside one try. If one removal throws
        // IllegalStateException, the removals after it in this block are skipped. The version is
        // still incremented, so those fields may remain.
        if (oldVersion == 11) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            try {
                settingsSchema.removeField("autoupdateViews");
                settingsSchema.removeField("autoBackup");
                settingsSchema.removeField("removeNotificationDelay");
                settingsSchema.removeField("autoBackupPeriod");
                settingsSchema.removeField("autostartApplication");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 12 to 13 adds a required autoStart flag, set to true on existing rows.
        if (oldVersion == 12) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.addField("autoStart", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("autoStart", true);
                        }
                    });
            settingsSchema.setRequired("autoStart", true);
            oldVersion++;
        }
        // Step 13 to 14 removes hideNotifWhenOpenInSummaryMode. An IllegalStateException from the
        // removal is printed and the step still advances.
        if (oldVersion == 13) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            try {
                settingsSchema.removeField("hideNotifWhenOpenInSummaryMode");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 14 to 15 adds a required saveInboxStyle flag, false on existing rows.
        if (oldVersion == 14) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.addField("saveInboxStyle", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("saveInboxStyle", false);
                        }
                    });
            settingsSchema.setRequired("saveInboxStyle", true);
            oldVersion++;
        }
        // Step 15 to 16 adds two primitive lists to Notifi, reply texts and reply times. Step 30
        // replaces them with a list of NReply objects.
        if (oldVersion == 15) {
            final RealmObjectSchema notifiSchema = schema.get("Notifi");
            notifiSchema.addRealmListField("replys", String.class);
            notifiSchema.addRealmListField("replysTime", Long.class);
            oldVersion++;
        }
        // Step 16 to 17 adds AppPackage.deleteLock as a String, set to "0" on existing rows.
        if (oldVersion == 16) {
            final RealmObjectSchema appPackageSchema = schema.get("AppPackage");
            appPackageSchema.addField("deleteLock", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setString("deleteLock", "0");
                        }
                    });
            oldVersion++;
        }
        // Step 17 to 18 adds a required screenOrientation set to 1. Step 19 removes it again.
        if (oldVersion == 17) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.addField("screenOrientation", Integer.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setInt("screenOrientation", 1);
                        }
                    });
            settingsSchema.setRequired("screenOrientation", true);
            oldVersion++;
        }
        // Step 18 to 19 adds a required effects flag, false on existing rows.
        if (oldVersion == 18) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.addField("effects", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("effects", false);
                        }
                    });
            settingsSchema.setRequired("effects", true);
            oldVersion++;
        }
        // Step 19 to 20 drops screenOrientation. An IllegalStateException is printed and the
        // version still advances.
        if (oldVersion == 19) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            try {
                settingsSchema.removeField("screenOrientation");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 20 to 21 creates the Note class. noteID must be made required before addPrimaryKey
        // in the chain. If creation throws IllegalStateException, the whole chain stops at that
        // point, the error is printed, and the step still counts as done.
        if (oldVersion == 20) {
            final RealmSchema realmSchema = realm.getSchema();
            try {
                realmSchema.create("Note")
                        .addField("noteID", Long.class).setRequired("noteID", true).addPrimaryKey("noteID")
                        .addField("packageID", Long.class)
                        .addField("when", Long.class)
                        .addField("title", String.class)
                        .addField("tickerText", String.class)
                        .addField("textLines", String.class)
                        .addField("summaryText", String.class)
                        .addField("subText", String.class)
                        .addField("postTime", Long.class)
                        .addField("ongoing", Boolean.class)
                        .addField("smallIcon", byte[].class)
                        .addField("largeIcon", byte[].class)
                        .addField("extraShowWhen", Boolean.class)
                        .addField("extraProgressMax", String.class)
                        .addField("extraProgressIndeterminate", Boolean.class)
                        .addField("text", String.class)
                        .addField("bigText", String.class)
                        .addField("bigPicture", byte[].class)
                        .addField("bigContentTitle", String.class)
                        .addField("packageName", String.class)
                        .addField("extraProgress", String.class);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 21 to 22 removes packageID from Note, the only field step 20 added and a later step
        // dropped.
        if (oldVersion == 21) {
            final RealmObjectSchema noteSchema = schema.get("Note");
            try {
                noteSchema.removeField("packageID");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 22 to 23 adds notificationID to Note and makes it required. There is no transform,
        // so existing Note rows get no explicit value here.
        if (oldVersion == 22) {
            final RealmObjectSchema noteSchema = schema.get("Note");
            try {
                noteSchema.addField("notificationID", Integer.class);
                noteSchema.setRequired("notificationID", true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 23 to 24 adds a nullable undead flag to Note, false on existing rows.
        if (oldVersion == 23) {
            final RealmObjectSchema noteSchema = schema.get("Note");
            try {
                noteSchema.addField("undead", Boolean.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.set("undead", false);
                            }
                        });
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 24 to 25 adds tag and key to Note, both set to an empty string. If the first
        // addField throws, key is not added in this step.
        if (oldVersion == 24) {
            final RealmObjectSchema noteSchema = schema.get("Note");
            try {
                noteSchema.addField("tag", String.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.set("tag", "");
                            }
                        });
                noteSchema.addField("key", String.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.set("key", "");
                            }
                        });
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 25 to 26 adds a nullable themeMode string with "default" for existing settings.
        if (oldVersion == 25) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            try {
                settingsSchema.addField("themeMode", String.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.set("themeMode", "default");
                            }
                        });
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 26 to 27 adds separate cloud and local auto-backup settings: an enabled flag, a
        // repeat interval and a start time for each. All six become required.
        if (oldVersion == 26) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            // Builds the default start time once, before the transforms, so every Settings row and
            // both backup kinds get the same value. Only the hour and minute are zeroed, and
            // seconds and milliseconds keep their current values. At 14:30:25.100 this gives today
            // at 00:00:25.100 in the device's time zone.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            final long midnightMillis = now.getTimeInMillis();
            try {
                settingsSchema.addField("cloudAutoBackup", Boolean.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.set("cloudAutoBackup", false);
                            }
                        });
                settingsSchema.addField("localAutoBackup", Boolean.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.set("localAutoBackup", false);
                            }
                        });
                settingsSchema.addField("cloudAutoBackupRepeat", Long.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                // The repeat interval defaults to AlarmManager.INTERVAL_DAY, one
                                // day in milliseconds.
                                obj.set("cloudAutoBackupRepeat", AlarmManager.INTERVAL_DAY);
                            }
                        });
                settingsSchema.addField("localAutoBackupRepeat", Long.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.set("localAutoBackupRepeat", AlarmManager.INTERVAL_DAY);
                            }
                        });
                settingsSchema.addField("cloudAutoBackupTime", Long.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.set("cloudAutoBackupTime", midnightMillis);
                            }
                        });
                settingsSchema.addField("localAutoBackupTime", Long.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.set("localAutoBackupTime", midnightMillis);
                            }
                        });
                // The required flags are set only after all six transforms have filled every row.
                // One IllegalStateException in the try skips the rest of the additions and
                // requirements in this block.
                settingsSchema.setRequired("cloudAutoBackup", true);
                settingsSchema.setRequired("localAutoBackup", true);
                settingsSchema.setRequired("cloudAutoBackupTime", true);
                settingsSchema.setRequired("localAutoBackupTime", true);
                settingsSchema.setRequired("cloudAutoBackupRepeat", true);
                settingsSchema.setRequired("localAutoBackupRepeat", true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 27 to 28 adds cloud backup auto-clean settings. They are off by default, with a
        // maximum count of 3, and both are required.
        if (oldVersion == 27) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            try {
                settingsSchema.addField("cloudAutoBackupAutoClean", Boolean.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.set("cloudAutoBackupAutoClean", false);
                            }
                        });
                settingsSchema.addField("cloudAutoBackupAutoCleanMaxCount", Integer.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.set("cloudAutoBackupAutoCleanMaxCount", 3);
                            }
                        });
                settingsSchema.setRequired("cloudAutoBackupAutoClean", true);
                settingsSchema.setRequired("cloudAutoBackupAutoCleanMaxCount", true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 28 to 29 adds note sorting settings: sort by "postTime", descending (notesSortAsc
        // false). Only the boolean is made required, so notesSortBy stays nullable.
        if (oldVersion == 28) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            try {
                settingsSchema.addField("notesSortBy", String.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.set("notesSortBy", "postTime");
                            }
                        });
                settingsSchema.addField("notesSortAsc", Boolean.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.set("notesSortAsc", false);
                            }
                        });
                settingsSchema.setRequired("notesSortAsc", true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 29 to 30 creates the NPerson and NMessage classes and links Notifi to its messages.
        // Order matters: NPerson must exist before NMessage can link to it, and NMessage must
        // exist before Notifi can hold a list of it. Step 50 removes both links.
        if (oldVersion == 29) {
            final RealmSchema realmSchema = realm.getSchema();
            try {
                realmSchema.create("NPerson")
                        .addField("personID", Long.class).setRequired("personID", true).addPrimaryKey("personID")
                        .addField("name", String.class)
                        .addField("key", String.class)
                        .addField("isBot", Boolean.class).setRequired("isBot", true)
                        .addField("isImportant", Boolean.class).setRequired("isImportant", true)
                        .addField("icon", byte[].class);
                // Fetched from schema rather than reused from the create chain. Both refer to the
                // same RealmSchema instance from realm.getSchema().
                final RealmObjectSchema nPersonSchema = schema.get("NPerson");
                realmSchema.create("NMessage")
                        .addField("messageID", Long.class).setRequired("messageID", true).addPrimaryKey("messageID")
                        .addRealmObjectField("nPerson", nPersonSchema)
                        .addField("sender", String.class)
                        .addField("uri", String.class)
                        .addField("text", String.class)
                        .addField("time", String.class)
                        .addField("type", String.class)
                        .addField("remoteInputHistory", Boolean.class);
                final RealmObjectSchema notifiSchema = schema.get("Notifi");
                notifiSchema.addRealmListField("nMessages", schema.get("NMessage"));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 30 to 31 creates NReply and gives Notifi a replysList of it. It then drops the
        // primitive replys and replysTime lists from step 15, and their values are not copied into
        // replysList.
        if (oldVersion == 30) {
            final RealmSchema realmSchema = realm.getSchema();
            try {
                realmSchema.create("NReply")
                        .addField("replyID", Long.class).setRequired("replyID", true).addPrimaryKey("replyID")
                        .addField("text", String.class)
                        .addField("time", String.class);
                final RealmObjectSchema replySchema = schema.get("NReply");
                final RealmObjectSchema notifiSchema = schema.get("Notifi");
                notifiSchema.addRealmListField("replysList", replySchema);
                notifiSchema.removeField("replys");
                notifiSchema.removeField("replysTime");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 31 to 32 adds a required saveMessages flag, true for existing settings.
        if (oldVersion == 31) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            try {
                settingsSchema.addField("saveMessages", Boolean.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.set("saveMessages", true);
                            }
                        });
                settingsSchema.setRequired("saveMessages", true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            oldVersion++;
        }
        // Step 32 to 33 marks replies inside NMessage through a new required reply flag, false on
        // existing messages. It also drops Notifi.replysList and deletes every NReply object. The
        // NReply class itself stays in the schema.
        if (oldVersion == 32) {
            final RealmObjectSchema messagesSchema = schema.get("NMessage");
            try {
                messagesSchema.addField("reply", Boolean.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.set("reply", false);
                            }
                        });
                messagesSchema.setRequired("reply", true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            final RealmObjectSchema notifiSchema = schema.get("Notifi");
            try {
                notifiSchema.removeField("replysList");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // Runs outside the try blocks, so a failure here is not caught and stops the
            // migration.
            realm.where("NReply").findAll().deleteAllFromRealm();
            oldVersion++;
        }
        // Step 33 to 34 adds a required effectsIcons flag to Settings, false on existing rows.
        // Step 37 adds a field of the same name to WidgetSettings.
        if (oldVersion == 33) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.addField("effectsIcons", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("effectsIcons", false);
                        }
                    });
            settingsSchema.setRequired("effectsIcons", true);
            oldVersion++;
        }
        // Step 34 to 35 renames proMode to showPackageName, keeping each row's value. The null and
        // hasField checks skip the rename when the class or field is absent, and the version
        // advances either way.
        if (oldVersion == 34) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            if (settingsSchema != null && settingsSchema.hasField("proMode")) {
                settingsSchema.renameField("proMode", "showPackageName");
            }
            oldVersion++;
        }
        // Step 35 to 36 creates WidgetSettings, keyed by a required id, with a nullable isDefaults
        // flag.
        if (oldVersion == 35) {
            realm.getSchema().create("WidgetSettings")
            .addField("id", Long.class).setRequired("id", true).addPrimaryKey("id")
            .addField("isDefaults", Boolean.class);
            oldVersion++;
        }
        // Step 36 to 37 adds twelve widget display fields as nullable types with no transform.
        // Existing WidgetSettings rows get no explicit values from this step.
        if (oldVersion == 36) {
            schema.get("WidgetSettings")
            .addField("wNotificationAlpha", Integer.class)
            .addField("wNotesAlpha", Integer.class)
            .addField("wNotificationTheme", String.class)
            .addField("wNotesTheme", String.class)
            .addField("wNotificationHeader", Boolean.class)
            .addField("wNotesHeader", Boolean.class)
            .addField("wNotificationOngoing", Boolean.class)
            .addField("wNotificationMedia", Boolean.class)
            .addField("wNotificationsSortBy", String.class)
            .addField("wNotesSortBy", String.class)
            .addField("wNotificationsSortAsc", Boolean.class)
            .addField("wNotesSortAsc", Boolean.class);
            oldVersion++;
        }
        // Step 37 to 38 adds effectsIcons (false) and notificationsCount to WidgetSettings.
        // notificationsCount takes the element at index 1 of
        // WidgetSettings.notificationsCountArray.
        if (oldVersion == 37) {
            final RealmObjectSchema widgetSettingsSchema = schema.get("WidgetSettings");
            widgetSettingsSchema.addField("effectsIcons", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("effectsIcons", false);
                        }
                    });
            widgetSettingsSchema.addField("notificationsCount", Integer.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("notificationsCount", WidgetSettings.notificationsCountArray[1]);
                        }
                    });
            oldVersion++;
        }
        // Step 38 to 39 replaces the stored list-position setting with the actual count. It
        // removes maxCountOfNotificationsList, then adds notificationsCount, then drops
        // maxCountListPos. maxCountListPos must still exist while the transform runs, so its
        // removal has to come after it.
        if (oldVersion == 38) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.removeField("maxCountOfNotificationsList");
            settingsSchema.addField("notificationsCount", Integer.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // The position is read from the first Settings row found by a query,
                            // not from obj, and is used as an index into
                            // Settings.notificationsCountArray. A stored position of 2 selects the
                            // array's third entry.
                            int maxCountListPos = realm.where("Settings").findFirst().getInt("maxCountListPos");
                            obj.set("notificationsCount", Settings.notificationsCountArray[maxCountListPos]);
                        }
                    });
            settingsSchema.removeField("maxCountListPos");
            oldVersion++;
        }
        // Step 39 to 40 adds the column named by FilteredAppPackage.FILTERED_SHOW_IN_WIDGET, with
        // "1" on every existing filtered package.
        if (oldVersion == 39) {
            schema.get("FilteredAppPackage").addField(FilteredAppPackage.FILTERED_SHOW_IN_WIDGET, String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set(FilteredAppPackage.FILTERED_SHOW_IN_WIDGET, "1");
                        }
                    });
            oldVersion++;
        }
        // Step 40 to 41 adds a required showAllWidgetFilter flag, true on existing settings.
        if (oldVersion == 40) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.addField("showAllWidgetFilter", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("showAllWidgetFilter", true);
                        }
                    });
            settingsSchema.setRequired("showAllWidgetFilter", true);
            oldVersion++;
        }
        // Step 41 to 42 adds a nullable wNotificationHideRead flag to WidgetSettings, false on
        // existing rows.
        if (oldVersion == 41) {
            schema.get("WidgetSettings")
                    .addField("wNotificationHideRead", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("wNotificationHideRead", false);
                        }
                    });
            oldVersion++;
        }
        // Step 42 to 43 adds the data storage settings. dataStorageLevel defaults to the last
        // index of Settings.dataStorageLevelsArray, so a four-entry array gives 3.
        // dataStorageBigPictures is required and defaults to true. dataStorageLevel stays
        // nullable.
        if (oldVersion == 42) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.addField("dataStorageLevel", Integer.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("dataStorageLevel", Settings.dataStorageLevelsArray.length - 1);
                        }
                    });
            settingsSchema.addField("dataStorageBigPictures", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("dataStorageBigPictures", true);
                        }
                    });
            settingsSchema.setRequired("dataStorageBigPictures", true);
            oldVersion++;
        }
        // Step 43 to 44 adds wNotificationCompactView, false on existing widget settings. Step 48
        // checks for this field before adding it.
        if (oldVersion == 43) {
            final RealmObjectSchema widgetSettingsSchema = schema.get("WidgetSettings");
            widgetSettingsSchema.addField("wNotificationCompactView", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("wNotificationCompactView", false);
                        }
                    });
            oldVersion++;
        }
        // Step 44 to 45 adds a required csbDelay flag. Step 45 replaces it straight away.
        if (oldVersion == 44) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.addField("csbDelay", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("csbDelay", false);
                        }
                    });
            settingsSchema.setRequired("csbDelay", true);
            oldVersion++;
        }
        // Step 45 to 46 swaps the boolean csbDelay for a nullable csbDelayTime, 0L on existing
        // rows. The old flag's value is not carried over.
        if (oldVersion == 45) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.removeField("csbDelay");
            settingsSchema.addField("csbDelayTime", Long.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("csbDelayTime", 0L);
                        }
                    });
            oldVersion++;
        }
        // Step 46 to 47 adds a required backupPath integer, 0 on existing settings.
        if (oldVersion == 46) {
            final RealmObjectSchema settingsSchema = schema.get("Settings");
            settingsSchema.addField("backupPath", Integer.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("backupPath", 0);
                        }
                    });
            settingsSchema.setRequired("backupPath", true);
            oldVersion++;
        }
        // Step 47 to 48 gives each Notifi a direct link to its AppPackage, matched on the same
        // packageID value. If no package has that id, findFirst yields null and the link stays
        // empty.
        if (oldVersion == 47) {
            schema.get("Notifi").addRealmObjectField("appPackage", schema.get("AppPackage"))
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            Long id = obj.getLong("packageID");
                            obj.setObject("appPackage", realm.where("AppPackage").equalTo("packageID", id).findFirst());
                        }
                    });
            oldVersion++;
        }
        // Step 48 to 49 ensures wNotificationCompactView exists and removes
        // wNotificationSmallHeader. Only the removal is guarded by try, and an
        // IllegalStateException from it is printed. The whole block is skipped when WidgetSettings
        // is absent.
        if (oldVersion == 48) {
            final RealmObjectSchema widgetSettingsSchema = schema.get("WidgetSettings");
            if (widgetSettingsSchema != null) {
                // Step 43 already added the field when the database was at 43 or below.
                if (!widgetSettingsSchema.hasField("wNotificationCompactView"))
                    widgetSettingsSchema
                            .addField("wNotificationCompactView", Boolean.class)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(@NonNull DynamicRealmObject obj) {
                                    obj.set("wNotificationCompactView", false);
                                }
                            });
                try {
                    widgetSettingsSchema.removeField("wNotificationSmallHeader");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            oldVersion++;
        }
        // Step 49 to 50 replaces AppPackage's inGroupedMode boolean with a required integer
        // viewMode. A grouped package gets 1, and an ungrouped one gets no value from the
        // transform. inGroupedMode is removed only after the transform has read it.
        if (oldVersion == 49) {
            final RealmObjectSchema appPackageSchema = schema.get("AppPackage");
            if (appPackageSchema != null) {
                appPackageSchema.addField("viewMode", Integer.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(@NonNull DynamicRealmObject obj) {
                                // obj.get returns a boxed value. Comparing it with equals(true)
                                // puts the boxed side on the left, so this line throws if a row's
                                // inGroupedMode is null.
                                if (obj.get("inGroupedMode").equals(true)) {
                                    obj.set("viewMode", 1);
                                }
                            }
                        }).setRequired("viewMode", true);
                appPackageSchema.removeField("inGroupedMode");
            }
            oldVersion++;
        }
        // Step 50 turns both link directions around. Each NPerson records its message's messageID,
        // and each NMessage records its notification's notifiID. Then the NMessage.nPerson link
        // and the Notifi.nMessages list are dropped. Both transforms must run before the removals,
        // because they read the links being removed.
        if (oldVersion == 50) {
            final RealmObjectSchema notifySchema = schema.get("Notifi");
            final RealmObjectSchema nMessagesSchema = schema.get("NMessage");
            final RealmObjectSchema nPersonsSchema = schema.get("NPerson");
            // Both new id fields are nullable Longs with no default. A person with no message, or
            // a message in no notification's list, keeps null.
            nPersonsSchema.addField("messageId", Long.class);
            nMessagesSchema.addField("notificationId", Long.class);
            nMessagesSchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(@NonNull DynamicRealmObject nMessage) {
                    // Copies this message's messageID onto its linked person. If several messages
                    // share one NPerson, the message transformed last decides the stored
                    // messageId.
                    DynamicRealmObject nPerson = nMessage.get("nPerson");
                    if (nPerson != null) {
                        nPerson.set("messageId", nMessage.get("messageID"));
                    }
                }
            });
            notifySchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(@NonNull DynamicRealmObject notify) {
                    // Walks each notification's message list and stamps its notifiID onto every
                    // message. A message listed under two notifications keeps the notifiID of
                    // whichever notification is transformed last.
                    RealmList<DynamicRealmObject> nMessages = notify.getList("nMessages");
                    if (nMessages != null) {
                        for (DynamicRealmObject nMessage : nMessages) {
                            nMessage.set("notificationId", notify.get("notifiID"));
                        }
                    }
                }
            });
            // Removing the links ends this step. The relationship now lives only in the id fields
            // filled above.
            nMessagesSchema.removeField("nPerson");
            notifySchema.removeField("nMessages");
        }
    }
}
