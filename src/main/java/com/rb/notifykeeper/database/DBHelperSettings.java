/*
 * Reads and updates the app's single stored Settings row and the per-package filter flags in the
 * default Realm database. getSettings returns the first Settings object or null, initSettings
 * creates one with defaults when none exists, and every setter reads that row through getSettings,
 * so initSettings has to have committed before any setter runs. Most setters open the default
 * Realm only to schedule an asynchronous write transaction, then report success by calling the
 * caller's OnSettingChangeListener and report failure by logging and toasting the exception
 * message. setAppPackageFilter and setShowAllFilter instead write synchronously on the calling
 * thread and take no listener. A global show-all flag in Settings is cleared whenever one package
 * is switched off, and the bulk setIs...Filtered methods set that flag and every matched package
 * to the same value.
 */
package com.rb.notifykeeper.database;

import android.util.Log;

import com.rb.notifykeeper.model.FilteredAppPackage;
import com.rb.notifykeeper.model.Settings;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.UUID;

import xdroid.toaster.Toaster;

/**
 * All members are static and hold no Realm between calls; every method except getSettings opens
 * the default instance itself and closes it before returning.
 */
public class DBHelperSettings {
    /**
     * Tag for every Log.d call in the error handlers; each message itself starts with the method
     * name, so the failing setter can be told apart in the log.
     */
    private static String logTag = "DBHelperSettings";

    /**
     * Passed as the success callback of each asynchronous transaction, so onChanged runs only
     * after the write has committed; its boolean result is discarded because Realm's success
     * callback returns nothing.
     */
    public interface OnSettingChangeListener {
        boolean onChanged();
    }

    /**
     * Works with whichever Realm instance it is given, so setters call it on the background
     * instance inside an async transaction and the synchronous setters call it on the main
     * instance. Callers use the result without a null check, so they rely on initSettings having
     * committed a row first.
     */
    public static Settings getSettings(Realm realm) {
        // If more than one Settings row existed, first() would pick the first in result order and
        // the others would be ignored by every setter.
        RealmResults<Settings> settings = realm.where(Settings.class).findAll();
        if (!settings.isEmpty()) {
            return settings.first();
        }

        return null;
    }

    /**
     * Creates the Settings row only when the table is empty, so calling it repeatedly is harmless:
     * a later call finds one row, writes nothing, and the listener still fires after the empty
     * transaction commits.
     */
    public static void initSettings(OnSettingChangeListener listener) {
        // The default instance is used only to schedule the async transaction and is closed by
        // try-with-resources when the method returns; the transaction body gets its own instance
        // through the realm parameter.
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                // The emptiness check and the insert run in one write transaction, and Realm
                // serializes write transactions, so two overlapping calls cannot both see an empty
                // table and create two rows.
                RealmResults<Settings> settings = realm.where(Settings.class).findAll();
                if (settings.isEmpty()) {
                    // The primary key is the high 64 bits of a random UUID, which gives a random
                    // long; it only has to be unique, since getSettings finds the row by query
                    // rather than by key.
                    Settings newSettings = realm.createObject(Settings.class,
                            UUID.randomUUID().getMostSignificantBits());
                    // setDefaults runs inside the same transaction, so the new row and its default
                    // values are committed together or not at all.
                    newSettings.setDefaults();
                }
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                // An exception whose getMessage is null produces neither a log line nor a toast,
                // so such a failure passes without any output.
                if (errorMessage != null) {
                    Log.d(logTag, "initSettings: " + errorMessage);
                    Toaster.toast("initSettings: " + errorMessage);
                }
            });
        }
    }

    /**
     * Sets the CSB flag of one package, found by its name, to status. Switching a package off also
     * clears the global show-all CSB flag, so that flag cannot stay set while this package is
     * cleared; switching one on never sets the flag. Example: flag true and status false ends with
     * flag false and package false; flag false and status true changes only the package.
     */
    public static void setAppPackageCSBFilter(String packageName, boolean status,
                                              OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                // The Settings row is read from the transaction's own realm, so the flag change
                // below is written on the background thread.
                Settings settings = getSettings(realm);
                FilteredAppPackage filteredAppPackage =
                        DBHelper.getFilteredAppPackagesByPackageName(packageName);
                if (settings.isShowAllCSBFilter() && !status) {
                    settings.setShowAllCSBFilter(false);
                }

                filteredAppPackage.setFilteredCSB(status);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setAppPackageCSBFilter: " + errorMessage);
                    Toaster.toast("setAppPackageCSBFilter: " + errorMessage);
                }
            });
        }
    }

    /**
     * Follows the same show-all rule as the name-based setters but takes an already loaded package
     * object and writes synchronously, blocking the calling thread until commit.
     * filteredAppPackage has to be writable inside main's transaction, that is, managed by the
     * default Realm on this thread. There is no listener; an exception from the transaction
     * reaches the caller after finally has closed the instance.
     */
    public static void setAppPackageFilter(FilteredAppPackage filteredAppPackage,
                                           boolean status) {
        // Opened without try-with-resources so that settings can be read from this same instance
        // before the transaction starts. The finally block below closes it.
        Realm main = Realm.getDefaultInstance();
        // settings belongs to main, and executeTransaction runs the lambda on this thread against
        // main. That is why the lambda can change settings and filteredAppPackage instead of using
        // the realm parameter.
        Settings settings = DBHelperSettings.getSettings(main);
        try {
            main.executeTransaction(realm -> {
                if (settings.isShowAllFilter() && !status) {
                    settings.setShowAllFilter(false);
                }

                filteredAppPackage.setFiltered(status);
            });
        } finally {
            // The closed check skips close when the instance is no longer open.
            if (!main.isClosed()) {
                main.close();
            }
        }
    }

    /**
     * Same pattern as the CSB setter, applied to the show-in-notification flag: clearing it on one
     * package clears the global notification show-all flag in the same transaction, and setting it
     * never sets that global flag.
     */
    public static void setAppPackageNotificationFilter(String packageName, boolean status,
                                                       OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                FilteredAppPackage filteredAppPackage =
                        DBHelper.getFilteredAppPackagesByPackageName(packageName);
                // Example: global flag true and status false clears the global flag; any other
                // combination leaves it unchanged.
                if (settings.isShowAllNotificationFilter() && !status) {
                    settings.setShowAllNotificationFilter(false);
                }

                filteredAppPackage.setFilteredShowInNotif(status);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setAppPackageNotificationFilter: " + errorMessage);
                    Toaster.toast("setAppPackageNotificationFilter: " + errorMessage);
                }
            });
        }
    }

    /**
     * Same pattern again for the show-in-widget flag and the global widget show-all flag; both
     * writes commit together or not at all.
     */
    public static void setAppPackageWidgetFilter(String packageName, boolean status,
                                                 OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                FilteredAppPackage filteredAppPackage =
                        DBHelper.getFilteredAppPackagesByPackageName(packageName);
                if (settings.isShowAllWidgetFilter() && !status) {
                    settings.setShowAllWidgetFilter(false);
                }

                filteredAppPackage.setFilteredShowInWidget(status);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setAppPackageWidgetFilter: " + errorMessage);
                    Toaster.toast("setAppPackageWidgetFilter: " + errorMessage);
                }
            });
        }
    }

    /**
     * Key and direction are written in one transaction, so a reader never sees a new key paired
     * with the old direction. The key string is stored as given, with no check against any list of
     * known keys.
     */
    public static void setAppPackagesSort(String key, boolean asc, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setPackagesSortBy(key);
                settings.setPackagesSortAsc(asc);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setAppPackagesSort: " + errorMessage);
                    Toaster.toast("setAppPackagesSort: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes one boolean; like the single-field setters after it, it uses the same async flow as
     * initSettings and differs only in which Settings field it writes.
     */
    public static void setAutoStart(boolean isAutoStart, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setAutoStart(isAutoStart);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setAutoStart: " + errorMessage);
                    Toaster.toast("setAutoStart: " + errorMessage);
                }
            });
        }
    }

    /**
     * The int is stored unchanged; what each value selects is decided by the code that reads this
     * field, not here.
     */
    public static void setBackupPath(int backupPath, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setBackupPath(backupPath);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setBackupPath: " + errorMessage);
                    Toaster.toast("setBackupPath: " + errorMessage);
                }
            });
        }
    }

    /**
     * The delay is stored as given, with no bounds check, and its time unit is fixed by the code
     * that reads it.
     */
    public static void setCSBDelayTime(Long delayTime, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setCsbDelayTime(delayTime);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setCSBDelayTime: " + errorMessage);
                    Toaster.toast("setCSBDelayTime: " + errorMessage);
                }
            });
        }
    }

    /**
     * Stores the enabled switch only; the per-package CSB flags and the show-all CSB flag are not
     * touched.
     */
    public static void setCSBEnabled(boolean isEnabled, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setCsbEnabled(isEnabled);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setCSBEnabled: " + errorMessage);
                    Toaster.toast("setCSBEnabled: " + errorMessage);
                }
            });
        }
    }

    /**
     * Takes a boxed Boolean and passes it straight to the Settings setter.
     */
    public static void setCloudAutoBackup(Boolean status, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setCloudAutoBackup(status);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setCloudAutoBackup: " + errorMessage);
                    Toaster.toast("setCloudAutoBackup: " + errorMessage);
                }
            });
        }
    }

    /**
     * Stores the auto-clean switch only; the limit it works with is set separately by
     * setCloudAutoBackupAutoCleanMaxCount.
     */
    public static void setCloudAutoBackupAutoClean(Boolean status, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setCloudAutoBackupAutoClean(status);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setCloudAutoBackupAutoClean: " + errorMessage);
                    Toaster.toast("setCloudAutoBackupAutoClean: " + errorMessage);
                }
            });
        }
    }

    /**
     * No range check is made here, so zero or a negative count is stored as is.
     */
    public static void setCloudAutoBackupAutoCleanMaxCount(int maxCount,
                                                           OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setCloudAutoBackupAutoCleanMaxCount(maxCount);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setCloudAutoBackupAutoCleanMaxCount: " + errorMessage);
                    Toaster.toast("setCloudAutoBackupAutoCleanMaxCount: " + errorMessage);
                }
            });
        }
    }

    /**
     * The interval is stored unchanged; scheduling from it happens elsewhere, so this write alone
     * changes no pending job.
     */
    public static void setCloudAutoBackupRepeat(long repeatInterval, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setCloudAutoBackupRepeat(repeatInterval);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setCloudAutoBackupRepeat: " + errorMessage);
                    Toaster.toast("setCloudAutoBackupRepeat: " + errorMessage);
                }
            });
        }
    }

    /**
     * Stores the trigger time as a raw long, with no check on whether it lies in the past.
     */
    public static void setCloudAutoBackupTime(long triggerTime, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setCloudAutoBackupTime(triggerTime);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setCloudAutoBackupTime: " + errorMessage);
                    Toaster.toast("setCloudAutoBackupTime: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes one boolean field; nothing else in Settings changes.
     */
    public static void setCsbNotificationTypeLog(boolean typeLog, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setCsbNotificationTypeLog(typeLog);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setCsbNotificationTypeLog: " + errorMessage);
                    Toaster.toast("setCsbNotificationTypeLog: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes one boolean field; nothing else in Settings changes.
     */
    public static void setCsbTryToOpenApp(boolean tryToOpenApp, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setCsbTryToOpenApp(tryToOpenApp);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setCsbTryToOpenApp: " + errorMessage);
                    Toaster.toast("setCsbTryToOpenApp: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes one boolean field; nothing else in Settings changes.
     */
    public static void setCsbWrapOngoing(boolean wrapOngoing, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setCsbWrapOngoing(wrapOngoing);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setCsbWrapOngoing: " + errorMessage);
                    Toaster.toast("setCsbWrapOngoing: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes the big-picture storage switch, a separate field from the one
     * setKeepNotificationWithBigPicture writes.
     */
    public static void setDataStorageBigPictures(boolean saveBigPictures, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setDataStorageBigPictures(saveBigPictures);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setDataStorageBigPictures: " + errorMessage);
                    Toaster.toast("setDataStorageBigPictures: " + errorMessage);
                }
            });
        }
    }

    /**
     * The level is stored as given; any int, including zero or a negative value, passes through
     * unchecked.
     */
    public static void setDataStorageLevel(int level, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setDataStorageLevel(level);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setDataStorageLevel: " + errorMessage);
                    Toaster.toast("setDataStorageLevel: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes the effects switch; setEffectsIcons writes a separate field for icons.
     */
    public static void setEffects(boolean isOn, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setEffectsOn(isOn);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setEffects: " + errorMessage);
                    Toaster.toast("setEffects: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes a separate field from setEffects, so the two switches can hold different values.
     */
    public static void setEffectsIcons(boolean isOnIcons, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setEffectsIcons(isOnIcons);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setEffectsIcons: " + errorMessage);
                    Toaster.toast("setEffectsIcons: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes the boolean extend-filter-mode field; this is not the int extendedFilterMode that the
     * bulk filter setters pass to their queries.
     */
    public static void setFilterExtendMode(boolean extendedFilter, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setExtendFilterMode(extendedFilter);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setFilterExtendMode: " + errorMessage);
                    Toaster.toast("setFilterExtendMode: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes the first-launch flag only; it does not create the Settings row, so initSettings must
     * still have run.
     */
    public static void setFirstLaunch(boolean isFirstLaunch, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setFirstLaunch(isFirstLaunch);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setFirstLaunch: " + errorMessage);
                    Toaster.toast("setFirstLaunch: " + errorMessage);
                }
            });
        }
    }

    /**
     * Applies one CSB value to a set of packages and stores the same value as the show-all CSB
     * flag. showInNotif writes nothing: it only chooses which query builds the set, the FullList
     * query when true, and extendedFilterMode, favorites and searchRequest are passed through
     * unchanged. Example: a search that matches three packages with csbFilterStatus false leaves
     * the flag and all three packages false.
     */
    public static void setIsCSBFiltered(String searchRequest, boolean showInNotif, boolean favorites, int extendedFilterMode, boolean csbFilterStatus, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setShowAllCSBFilter(csbFilterStatus);
                // The query runs inside the transaction, so the set it returns is the one the loop
                // below writes in this same transaction.
                RealmResults<FilteredAppPackage> filteredAppPackages =
                        showInNotif ?
                                DBHelper.getAllFilteredAppPackagesFullListByText(extendedFilterMode, favorites, searchRequest) :
                                DBHelper.getAllFilteredAppPackagesByText(extendedFilterMode, favorites, searchRequest);
                // Every matched package is written in this one transaction, so the flag and all
                // packages change together, or nothing is kept if any write throws. A query that
                // matches nothing still sets the flag.
                for (FilteredAppPackage filteredAppPackage : filteredAppPackages) {
                    filteredAppPackage.setFilteredCSB(csbFilterStatus);
                }
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setIsCSBFiltered: " + errorMessage);
                    Toaster.toast("setIsCSBFiltered: " + errorMessage);
                }
            });
        }
    }

    /**
     * Same bulk flow as setIsCSBFiltered for the general filter flag: filters is written both to
     * the show-all filter flag and to every package the chosen query returns.
     */
    public static void setIsFiltered(String searchRequest, boolean showInNotif, boolean favorites, int extendedFilterMode, boolean filters, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setShowAllFilter(filters);
                RealmResults<FilteredAppPackage> filteredAppPackages =
                        showInNotif ?
                                DBHelper.getAllFilteredAppPackagesFullListByText(extendedFilterMode, favorites, searchRequest) :
                                DBHelper.getAllFilteredAppPackagesByText(extendedFilterMode, favorites, searchRequest);
                // Example: filters true with a search matching two packages sets the flag true and
                // both packages true; packages outside the search keep their old values.
                for (FilteredAppPackage filteredAppPackage : filteredAppPackages) {
                    filteredAppPackage.setFiltered(filters);
                }
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setIsFiltered: " + errorMessage);
                    Toaster.toast("setIsFiltered: " + errorMessage);
                }
            });
        }
    }

    /**
     * Two similar names with different roles: showInNotif only chooses between the two queries,
     * while showInNotification is the value written to the notification show-all flag and to each
     * matched package.
     */
    public static void setIsNotificationsFiltered(String searchRequest, boolean showInNotif, boolean favorites, int extendedFilterMode, boolean showInNotification, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setShowAllNotificationFilter(showInNotification);
                RealmResults<FilteredAppPackage> filteredAppPackages =
                        showInNotif ?
                                DBHelper.getAllFilteredAppPackagesFullListByText(extendedFilterMode, favorites, searchRequest) :
                                DBHelper.getAllFilteredAppPackagesByText(extendedFilterMode, favorites, searchRequest);
                // Each package's show-in-notification flag is set to showInNotification, not to
                // showInNotif.
                for (FilteredAppPackage filteredAppPackage : filteredAppPackages) {
                    filteredAppPackage.setFilteredShowInNotif(showInNotification);
                }
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setIsNotificationsFiltered: " + errorMessage);
                    Toaster.toast("setIsNotificationsFiltered: " + errorMessage);
                }
            });
        }
    }

    /**
     * Same bulk flow for the widget flag: showInWidget is written to the widget show-all flag and
     * to each package returned by the query that showInNotif selects.
     */
    public static void setIsWidgetFiltered(String searchRequest, boolean showInNotif, boolean favorites, int extendedFilterMode, boolean showInWidget, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setShowAllWidgetFilter(showInWidget);
                RealmResults<FilteredAppPackage> filteredAppPackages =
                        showInNotif ?
                                DBHelper.getAllFilteredAppPackagesFullListByText(extendedFilterMode, favorites, searchRequest) :
                                DBHelper.getAllFilteredAppPackagesByText(extendedFilterMode, favorites, searchRequest);
                for (FilteredAppPackage filteredAppPackage : filteredAppPackages) {
                    filteredAppPackage.setFilteredShowInWidget(showInWidget);
                }
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setIsWidgetFiltered: " + errorMessage);
                    Toaster.toast("setIsWidgetFiltered: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes the keep-big-pictures field, which is separate from the big-picture storage field
     * written by setDataStorageBigPictures.
     */
    public static void setKeepNotificationWithBigPicture(boolean keepBigPicture, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setKeepBigPictures(keepBigPicture);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setKeepNotificationWithBigPicture: " + errorMessage);
                    Toaster.toast("setKeepNotificationWithBigPicture: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes the notificationsCount field, while setNotificationCount below writes logNotifCount,
     * so the method names and fields cross over. The count is stored without a range check.
     */
    public static void setMaxNotificationCount(int count, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setNotificationsCount(count);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setMaxNotificationCount: " + errorMessage);
                    Toaster.toast("setMaxNotificationCount: " + errorMessage);
                }
            });
        }
    }

    /**
     * Like the package sort, the notes key and direction commit together in one transaction.
     */
    public static void setNotesSort(String key, boolean asc, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setNotesSortBy(key);
                settings.setNotesSortAsc(asc);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setNotesSort: " + errorMessage);
                    Toaster.toast("setNotesSort: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes logNotifCount; see setMaxNotificationCount for the other count field.
     */
    public static void setNotificationCount(int notificationCount, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setLogNotifCount(notificationCount);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setNotificationCount: " + errorMessage);
                    Toaster.toast("setNotificationCount: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes one boolean field; nothing else in Settings changes.
     */
    public static void setNotificationShowText(boolean showText, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setShowNotifTextInAppNotif(showText);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setNotificationShowText: " + errorMessage);
                    Toaster.toast("setNotificationShowText: " + errorMessage);
                }
            });
        }
    }

    /**
     * Notification sort key and direction are written together, so a reader sees both old values
     * or both new ones.
     */
    public static void setNotificationSort(String key, boolean asc, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setNotificationsSortBy(key);
                settings.setNotificationsSortAsc(asc);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setNotificationSort: " + errorMessage);
                    Toaster.toast("setNotificationSort: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes one boolean field; nothing else in Settings changes.
     */
    public static void setSaveInboxStyle(boolean saveInboxStyle, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setSaveInboxStyle(saveInboxStyle);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setSaveInboxStyle: " + errorMessage);
                    Toaster.toast("setSaveInboxStyle: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes one boolean field; nothing else in Settings changes.
     */
    public static void setSaveMessages(boolean saveMessages, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setSaveMessages(saveMessages);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setSaveMessages: " + errorMessage);
                    Toaster.toast("setSaveMessages: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes the stored favorites search mode only; the favorites argument of the bulk filter
     * setters is passed by callers and not read from this field.
     */
    public static void setSearchInFavoritesMode(boolean searchInFavoritesMode, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setSearchInFavoritesMode(searchInFavoritesMode);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setSearchInFavoritesMode: " + errorMessage);
                    Toaster.toast("setSearchInFavoritesMode: " + errorMessage);
                }
            });
        }
    }

    /**
     * Writes only the global show-all filter flag, synchronously and with no listener; unlike
     * setIsFiltered it changes no package, so per-package filter flags keep their earlier values.
     */
    public static void setShowAllFilter(boolean showAllFilter) {
        Realm main = Realm.getDefaultInstance();
        Settings settings = DBHelperSettings.getSettings(main);
        try {
            // This changes settings, which was read from main, inside main's own transaction on
            // this thread. If getSettings returned null, the write throws and the transaction is
            // cancelled.
            main.executeTransaction(realm -> {
                settings.setShowAllFilter(showAllFilter);
            });
        } finally {
            // close runs whether or not the transaction threw, and any exception then reaches the
            // caller.
            main.close();
        }
    }

    /**
     * Writes one boolean field; nothing else in Settings changes.
     */
    public static void setShowPackageName(boolean showPackageName,
                                          OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setShowPackageName(showPackageName);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setShowPackageName: " + errorMessage);
                    Toaster.toast("setShowPackageName: " + errorMessage);
                }
            });
        }
    }

    /**
     * The theme mode string is stored as given, with no check against known modes.
     */
    public static void setThemeMode(String themeMode, OnSettingChangeListener listener) {
        try (Realm main = Realm.getDefaultInstance()) {
            main.executeTransactionAsync(realm -> {
                Settings settings = getSettings(realm);
                settings.setThemeMode(themeMode);
            }, listener::onChanged, e -> {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.d(logTag, "setThemeMode: " + errorMessage);
                    Toaster.toast("setThemeMode: " + errorMessage);
                }
            });
        }
    }
}
