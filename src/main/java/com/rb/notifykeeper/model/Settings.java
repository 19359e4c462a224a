/*
 * A single Realm-persisted record holding the app's user preferences: sort orders, filter
 * switches, the csb options, theme, local and cloud auto-backup schedules, and data storage
 * limits. The public string constants repeat this class's field names, so code elsewhere can name
 * a field without typing the literal. The nullable isDefaults flag ties the members together. The
 * constructor and clearDefaults reset it to null, setDefaults fills every preference only while it
 * is null, and some setters mark the record as changed by setting it to false. On a Realm-managed
 * instance, setters must run inside a Realm write transaction.
 */
package com.rb.notifykeeper.model;

import android.app.AlarmManager;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Calendar;

/**
 * Realm requires the public no-argument constructor below to build instances, so any constructor
 * with arguments would have to be added alongside it.
 */
public class Settings extends RealmObject {

    /**
     * Equals the simple class name, which Realm uses as the model name.
     */
    public static final String MODEL_NAME = "Settings";
    /**
     * Every constant from here to BACKUP_PATH holds the exact name of a field declared below, so a
     * rename on either side breaks lookups by that string.
     */
    public static final String PACKAGES_SORT_ASC = "packagesSortAsc";
    public static final String NOTIFICATIONS_SORT_ASC = "notificationsSortAsc";
    public static final String NOTES_SORT_ASC = "notesSortAsc";
    public static final String SHAW_ALL_FILTER = "showAllFilter";
    public static final String CSB_ENABLED = "csbEnabled";
    public static final String CSV_TRY_TO_OPEN_APP = "csbTryToOpenApp";
    public static final String CSB_WRAP_ONGOING = "csbWrapOngoing";

    public static final String SHOW_ALL_CSB_FILTER = "showAllCSBFilter";
    public static final String SHOW_ALL_WIDGET_FILTER = "showAllWidgetFilter";

    public static final String DATA_STORAGE_LEVEL = "dataStorageLevel";
    public static final String DATA_STORAGE_BIG_PICTURES = "dataStorageBigPictures";

    /**
     * The notification count options. setDefaults takes index 1, which gives 100.
     */
    public static Integer [] notificationsCountArray = {50, 100, 300, 500, 1000, 5000, 0};
    public static final String NOTIFICATIONS_COUNT = "notificationsCount";
    /**
     * Storage level options. setDefaults stores the length minus one, which is 2.
     */
    public static Integer [] dataStorageLevelsArray = {1, 2, 3};

    public static final String FIRST_LAUNCH = "firstLaunch";

    public static final String AUTO_START = "autoStart";
    public static final String SAVE_INBOX_STYLE = "saveInboxStyle";

    public static final String THEME_MODE = "themeMode";

    public static final String LOCAL_AUTO_BACKUP = "localAutoBackup";
    public static final String CLOUD_AUTO_BACKUP = "cloudAutoBackup";
    public static final String LOCAL_AUTO_BACKUP_TIME = "localAutoBackupTime";
    public static final String CLOUD_AUTO_BACKUP_TIME = "cloudAutoBackupTime";
    public static final String LOCAL_AUTO_BACKUP_REPEAT = "localAutoBackupRepeat";
    public static final String CLOUD_AUTO_BACKUP_REPEAT = "cloudAutoBackupRepeat";
    public static final String CLOUD_AUTO_BACKUP_AUTOCLEAN = "cloudAutoBackupAutoClean";
    public static final String CLOUD_AUTO_BACKUP_AUTOCLEAN_MAX_COUNT = "cloudAutoBackupAutoCleanMaxCount";

    public static final String SAVE_MESSAGES = "saveMessages";

    public static final String EFFECTS = "effects";
    public static final String EFFECTS_ICONS = "effectsIcons";

    public static final String CSB_DELAY_TIME = "csbDelayTime";

    public static final String BACKUP_PATH = "backupPath";
    /**
     * Zero is the value that both the constructor and setDefaults give to backupPath.
     */
    public static final int BACKUP_PATH_DATA = 0;

    /**
     * Realm primary key, which may not be null. No setter is declared in this class, so the value
     * must be assigned from outside it.
     */
    @PrimaryKey
    @Required
    private Long id;
    private String notificationsSortBy;
    private String packagesSortBy;
    private String notesSortBy;
    private boolean notificationsSortAsc;
    private boolean notesSortAsc;
    private boolean packagesSortAsc;
    private boolean showAllFilter;
    private boolean csbEnabled;
    private boolean csbWrapOngoing;
    private boolean csbTryToOpenApp;
    private boolean csbNotificationTypeLog;

    private boolean showAllCSBFilter;
    private boolean showAllNotificationFilter;
    private boolean showAllWidgetFilter;

    private boolean showNotifTextInAppNotif;
    private int logNotifCount;
    private boolean isSearchInFavoritesMode;
    private boolean keepBigPictures;
    private boolean extendFilterMode;

    private boolean showPackageName;
    private boolean sendLogs;

    private boolean firstLaunch;
    private boolean autoStart;
    private boolean saveInboxStyle;

    private String themeMode;

    private boolean localAutoBackup;
    private boolean cloudAutoBackup;
    private long localAutoBackupTime;
    private long cloudAutoBackupTime;
    private long localAutoBackupRepeat;
    private long cloudAutoBackupRepeat;

    private boolean cloudAutoBackupAutoClean;
    private int cloudAutoBackupAutoCleanMaxCount;

    private boolean saveMessages;

    /**
     * Three states: null means setDefaults has not run since construction or clearDefaults, true
     * means the values came from setDefaults, and false means a flag-setting setter changed a
     * preference afterwards.
     */
    private Boolean isDefaults;

    private boolean effects;
    private boolean effectsIcons;

    /**
     * Boxed types can be null until setDefaults or their setters assign them, so callers that
     * unbox them need the record to have been given defaults first.
     */
    private Integer notificationsCount;
    private Integer dataStorageLevel;
    private boolean dataStorageBigPictures;

    /**
     * A boxed Long, so unlike the primitive fields it reads as null rather than zero before it is
     * assigned.
     */
    private Long csbDelayTime;
    private int backupPath;


    /**
     * Leaves isDefaults null so the first setDefaults call fills in every preference. It also sets
     * backupPath even though setDefaults would set the same value.
     */
    public Settings() {
        this.isDefaults = null;
        this.backupPath = BACKUP_PATH_DATA;
    }

    /**
     * Arms setDefaults again, so the next call overwrites every preference, including values the
     * user changed.
     */
    public void clearDefaults() {
        this.isDefaults = null;
    }

    /**
     * Writes the full default preference set in one pass, then marks the record with isDefaults
     * true. Calling it again does nothing until clearDefaults or the constructor resets the flag
     * to null.
     */
    public void setDefaults() {

        // Once the flag is true or false, a repeat call does nothing. This is what stops later
        // calls from wiping preferences.
        if (isDefaults == null) {
            isDefaults = true;

            notificationsSortBy = "postTime";
            packagesSortBy = "postTime";
            notesSortBy = "postTime";

            notificationsSortAsc = false;
            packagesSortAsc = false;
            notesSortAsc = false;
            showAllFilter = true;
            csbEnabled = false;
            csbWrapOngoing = false;
            csbTryToOpenApp = false;
            showAllCSBFilter = true;
            showAllNotificationFilter = true;
            showAllWidgetFilter = true;
            csbNotificationTypeLog = true;
            showNotifTextInAppNotif = true;
            logNotifCount = 3;
            isSearchInFavoritesMode = false;
            keepBigPictures = false;
            extendFilterMode = true;

            showPackageName = false;
            sendLogs = false;

            firstLaunch = true;
            autoStart = true;
            saveInboxStyle = false;
            themeMode = "default";
            cloudAutoBackup = false;
            localAutoBackup = false;
            // The backup time is the next two steps' result: today's date at 23:50 in the device's
            // time zone.
            long time;

            // getInstance starts from the current moment, and only the hour and minute are
            // replaced. Seconds and milliseconds carry over, and the date stays today. If this
            // runs at 23:55, the result lies five minutes in the past.
            Calendar calendar = Calendar.getInstance();

            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 50);

            time = calendar.getTimeInMillis();

            // INTERVAL_DAY is 24 hours in milliseconds (86,400,000), so both backup schedules
            // repeat daily by default.
            localAutoBackupRepeat = AlarmManager.INTERVAL_DAY;
            cloudAutoBackupRepeat = AlarmManager.INTERVAL_DAY;

            // Local and cloud backups start from the same timestamp.
            localAutoBackupTime = time;
            cloudAutoBackupTime = time;

            cloudAutoBackupAutoClean = false;
            cloudAutoBackupAutoCleanMaxCount = 3;

            saveMessages = true;
            effects = true;
            effectsIcons = false;

            // Reads index 1 of the options array, so the default is 100.
            notificationsCount = notificationsCountArray[1];
            // Stores the array length minus one: three entries minus one gives 2. The array itself
            // is not indexed here.
            dataStorageLevel = dataStorageLevelsArray.length - 1;
            dataStorageBigPictures = true;

            // A zero delay, set explicitly so the boxed field is not left null.
            csbDelayTime = 0L;

            backupPath = BACKUP_PATH_DATA;
        }

    }

    public Long getId() {
        return id;
    }

    public String getNotificationsSortBy() {
        return notificationsSortBy;
    }

    /**
     * Any change to a sort field sets isDefaults to false, so isDefaults() then reports that the
     * user changed preferences.
     */
    public void setNotificationsSortBy(String notificationsSortBy) {
        this.notificationsSortBy = notificationsSortBy;
        this.isDefaults = false;
    }

    public String getPackagesSortBy() {
        return packagesSortBy;
    }

    public void setPackagesSortBy(String packagesSortBy) {
        this.packagesSortBy = packagesSortBy;
        this.isDefaults = false;
    }

    public String getNotesSortBy() {
        return notesSortBy;
    }

    public void setNotesSortBy(String notesSortBy) {
        this.notesSortBy = notesSortBy;
        this.isDefaults = false;
    }

    public boolean isNotificationsSortAsc() {
        return notificationsSortAsc;
    }

    /**
     * The parameter is a boxed Boolean assigned to a primitive field, so passing null throws
     * NullPointerException. setPackagesSortAsc behaves the same way.
     */
    public void setNotificationsSortAsc(Boolean notificationsSortAsc) {
        this.notificationsSortAsc = notificationsSortAsc;
        this.isDefaults = false;
    }

    public boolean isNotesSortAsc() {
        return notesSortAsc;
    }

    public void setNotesSortAsc(boolean notesSortAsc) {
        this.notesSortAsc = notesSortAsc;
        this.isDefaults = false;
    }

    public boolean isPackagesSortAsc() {
        return packagesSortAsc;
    }

    public void setPackagesSortAsc(Boolean packagesSortAsc) {
        this.packagesSortAsc = packagesSortAsc;
        this.isDefaults = false;
    }

    public boolean isShowAllFilter() {
        return showAllFilter;
    }

    /**
     * This setter and the other filter, csb, display and storage setters leave isDefaults
     * untouched, so changes made through them do not set it to false.
     */
    public void setShowAllFilter(boolean showAllFilter) {
        this.showAllFilter = showAllFilter;
    }

    public boolean isCsbEnabled() {
        return csbEnabled;
    }

    public void setCsbEnabled(boolean csbEnabled) {
        this.csbEnabled = csbEnabled;
    }

    public boolean isCsbWrapOngoing() {
        return csbWrapOngoing;
    }

    public void setCsbWrapOngoing(boolean csbWrapOngoing) {
        this.csbWrapOngoing = csbWrapOngoing;
    }

    public boolean isCsbTryToOpenApp() {
        return csbTryToOpenApp;
    }

    public void setCsbTryToOpenApp(boolean csbTryToOpenApp) {
        this.csbTryToOpenApp = csbTryToOpenApp;
    }

    public boolean isShowAllNotificationFilter() {
        return showAllNotificationFilter;
    }

    public void setShowAllNotificationFilter(boolean showAllNotificationFilter) {
        this.showAllNotificationFilter = showAllNotificationFilter;
    }

    public boolean isShowAllCSBFilter() {
        return showAllCSBFilter;
    }

    public void setShowAllCSBFilter(boolean showAllCSBFilter) {
        this.showAllCSBFilter = showAllCSBFilter;
    }

    public boolean isCsbNotificationTypeLog() {
        return csbNotificationTypeLog;
    }

    public void setCsbNotificationTypeLog(boolean csbNotificationTypeLog) {
        this.csbNotificationTypeLog = csbNotificationTypeLog;
    }

    public boolean isShowAllWidgetFilter() {
        return showAllWidgetFilter;
    }

    public void setShowAllWidgetFilter(boolean showAllWidgetFilter) {
        this.showAllWidgetFilter = showAllWidgetFilter;
    }

    public boolean isShowNotifTextInAppNotif() {
        return showNotifTextInAppNotif;
    }

    public void setShowNotifTextInAppNotif(boolean showNotifTextInAppNotif) {
        this.showNotifTextInAppNotif = showNotifTextInAppNotif;
    }

    public int getLogNotifCount() {
        return logNotifCount;
    }

    public void setLogNotifCount(int logNotifCount) {
        this.logNotifCount = logNotifCount;
    }

    public boolean isSearchInFavoritesMode() {
        return isSearchInFavoritesMode;
    }

    /**
     * This setter and its getter use the field's name without the "is" prefix.
     */
    public void setSearchInFavoritesMode(boolean searchInFavoritesMode) {
        isSearchInFavoritesMode = searchInFavoritesMode;
    }

    public boolean isKeepBigPictures() {
        return keepBigPictures;
    }

    public void setKeepBigPictures(boolean keepBigPictures) {
        this.keepBigPictures = keepBigPictures;
    }

    public boolean isExtendFilterMode() {
        return extendFilterMode;
    }

    public void setExtendFilterMode(boolean extendFilterMode) {
        this.extendFilterMode = extendFilterMode;
    }

    public boolean isShowPackageName() {
        return showPackageName;
    }

    public void setShowPackageName(boolean showPackageName) {
        this.showPackageName = showPackageName;
    }

    public boolean isSendLogs() {
        return sendLogs;
    }

    public void setSendLogs(boolean sendLogs) {
        this.sendLogs = sendLogs;
    }


    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    /**
     * The theme, backup, message and effects setters, like this one, each set isDefaults to false.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        this.isDefaults = false;
    }

    public boolean isSaveInboxStyle() {
        return saveInboxStyle;
    }

    public void setSaveInboxStyle(boolean saveInboxStyle) {
        this.saveInboxStyle = saveInboxStyle;
        this.isDefaults = false;
    }

    public String getThemeMode() {
        return themeMode;
    }

    public void setThemeMode(String themeMode) {
        this.themeMode = themeMode;
        this.isDefaults = false;
    }

    public boolean isLocalAutoBackup() {
        return localAutoBackup;
    }

    public void setLocalAutoBackup(boolean localAutoBackup) {
        this.localAutoBackup = localAutoBackup;
        this.isDefaults = false;
    }

    public boolean isCloudAutoBackup() {
        return cloudAutoBackup;
    }

    public void setCloudAutoBackup(boolean cloudAutoBackup) {
        this.cloudAutoBackup = cloudAutoBackup;
        this.isDefaults = false;
    }

    public long getLocalAutoBackupTime() {
        return localAutoBackupTime;
    }

    /**
     * Takes the start time in epoch milliseconds, the same form setDefaults produces from a
     * Calendar.
     */
    public void setLocalAutoBackupTime(long localAutoBackupTime) {
        this.localAutoBackupTime = localAutoBackupTime;
        this.isDefaults = false;
    }

    public long getCloudAutoBackupTime() {
        return cloudAutoBackupTime;
    }

    public void setCloudAutoBackupTime(long cloudAutoBackupTime) {
        this.cloudAutoBackupTime = cloudAutoBackupTime;
        this.isDefaults = false;
    }

    public long getLocalAutoBackupRepeat() {
        return localAutoBackupRepeat;
    }

    /**
     * The repeat interval is in milliseconds, like the AlarmManager.INTERVAL_DAY default.
     */
    public void setLocalAutoBackupRepeat(long localAutoBackupRepeat) {
        this.localAutoBackupRepeat = localAutoBackupRepeat;
        this.isDefaults = false;
    }

    public long getCloudAutoBackupRepeat() {
        return cloudAutoBackupRepeat;
    }

    public void setCloudAutoBackupRepeat(long cloudAutoBackupRepeat) {
        this.cloudAutoBackupRepeat = cloudAutoBackupRepeat;
        this.isDefaults = false;
    }


    public boolean isCloudAutoBackupAutoClean() {
        return cloudAutoBackupAutoClean;
    }

    public void setCloudAutoBackupAutoClean(boolean cloudAutoBackupAutoClean) {
        this.cloudAutoBackupAutoClean = cloudAutoBackupAutoClean;
        this.isDefaults = false;
    }

    public int getCloudAutoBackupAutoCleanMaxCount() {
        return cloudAutoBackupAutoCleanMaxCount;
    }

    /**
     * setDefaults starts this at 3. The setter stores any int without a range check.
     */
    public void setCloudAutoBackupAutoCleanMaxCount(int cloudAutoBackupAutoCleanMaxCount) {
        this.cloudAutoBackupAutoCleanMaxCount = cloudAutoBackupAutoCleanMaxCount;
        this.isDefaults = false;
    }

    public boolean isSaveMessages() {
        return saveMessages;
    }

    public void setSaveMessages(boolean saveMessages) {
        this.saveMessages = saveMessages;
        this.isDefaults = false;
    }


    public boolean isEffectsOn() {
        return effects;
    }

    /**
     * Accessor pair named after being "on", while the field and its EFFECTS constant are named
     * just effects.
     */
    public void setEffectsOn(boolean effects) {
        this.effects = effects;
        this.isDefaults = false;
    }

    public boolean isEffectsIcons() {
        return effectsIcons;
    }

    public void setEffectsIcons(boolean effectsIcons) {
        this.effectsIcons = effectsIcons;
        this.isDefaults = false;
    }

    /**
     * Returns the raw tri-state flag, so a caller testing it as a primitive boolean gets a
     * NullPointerException while it is null.
     */
    public Boolean isDefaults() {
        return isDefaults;
    }

    public Integer getNotificationsCount() {
        return notificationsCount;
    }

    /**
     * Accepts any Integer, including null or a value absent from notificationsCountArray, and does
     * not change isDefaults.
     */
    public void setNotificationsCount(Integer notificationsCount) {
        this.notificationsCount = notificationsCount;
    }

    public Integer getDataStorageLevel() {
        return dataStorageLevel;
    }

    /**
     * No check against dataStorageLevelsArray is made here.
     */
    public void setDataStorageLevel(Integer dataStorageLevel) {
        this.dataStorageLevel = dataStorageLevel;
    }

    public boolean isDataStorageBigPictures() {
        return dataStorageBigPictures;
    }

    public void setDataStorageBigPictures(boolean dataStorageBigPictures) {
        this.dataStorageBigPictures = dataStorageBigPictures;
    }

    public Long getCsbDelayTime() {
        return csbDelayTime;
    }

    /**
     * A null argument is stored as is, and getCsbDelayTime then returns null.
     */
    public void setCsbDelayTime(Long csbDelayTime) {
        this.csbDelayTime = csbDelayTime;
    }

    public int getBackupPath() {
        return backupPath;
    }

    /**
     * Stores any int. BACKUP_PATH_DATA is the only named value in this class.
     */
    public void setBackupPath(int backupPath) {
        this.backupPath = backupPath;
    }
}
