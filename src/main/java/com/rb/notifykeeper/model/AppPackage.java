/*
 * A Realm-persisted record for one source app: its name, icon, linked notifications, their count,
 * timestamps, a view mode and a delete lock. The string constants spell out field names for use in
 * queries. The delete lock is stored as a string but read and written as a boolean through
 * isDeleteLock and setDeleteLock.
 */
package com.rb.notifykeeper.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class AppPackage extends RealmObject {

    /**
     * Allowed values for viewMode; the constructor starts every new object at DEFAULT_VIEW.
     */
    public static final int DEFAULT_VIEW = 0;
    public static final int GROUP_VIEW = 1;
    public static final int CHAT_VIEW = 2;

    /**
     * These strings must match the field names exactly, because Realm queries refer to fields by
     * name; ID maps to packageID, not to a field named "ID".
     */
    public static final String MODEL_NAME = "AppPackage";
    public static final String PACKAGE_NAME = "packageName";
    public static final String APP_NAME = "appName";
    public static final String IN_FAVORITES_MODE = "inFavoritesMode";
    public static final String NOTIFIS = "notifis";
    public static final String ID = "packageID";
    public static final String NOTIF_COUNT = "notifCount";
    public static final String UPDATE_TIME = "updateTime";
    public static final String POST_TIME = "postTime";
    public static final String VIEW_MODE = "viewMode";
    public static final String DELETE_LOCK = "deleteLock";


    /**
     * Realm's unique, non-null key for the record; Realm does not fill it in, so it must be set
     * before the object is stored.
     */
    @PrimaryKey
    @Required
    private Long packageID;

    private String packageName;
    private String appName;
    private byte[] appIcon;
    private boolean inFavoritesMode;
    /**
     * The notifications that belong to this app, held as a Realm link list; notifCount is a
     * separate field and is not derived from this list.
     */
    private RealmList<Notifi> notifis;
    private int notifCount;
    private Long postTime;
    private Long updateTime;
    private Long when;
    private int viewMode;
    /**
     * Holds "1" for locked and "0" for unlocked, and is null until setDeleteLock is first called.
     */
    private String deleteLock;

    public AppPackage(){
        this.viewMode = DEFAULT_VIEW;
    }

    public byte[] getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public int getNotifCount() {
        return notifCount;
    }

    public RealmList<Notifi> getNotifis() {
        return notifis;
    }

    public Long getPackageID() {
        return packageID;
    }

    public String getPackageName() {
        return packageName;
    }

    public Long getPostTime() {
        return postTime;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public int getViewMode() {
        return viewMode;
    }

    public Long getWhen() {
        return when;
    }

    public boolean isDeleteLock() {
        // Only the exact string "1" counts as locked; null, "0" or any other value reads as false.
        return deleteLock != null && deleteLock.equals("1");
    }

    public boolean isInFavoritesMode() {
        return inFavoritesMode;
    }

    public void setAppIcon(byte[] appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDeleteLock(boolean deleted) {
        this.deleteLock = deleted ? "1" : "0";
    }

    public void setInFavoritesMode(boolean inFavoritesMode) {
        this.inFavoritesMode = inFavoritesMode;
    }

    public void setNotifCount(int notifCount) {
        this.notifCount = notifCount;
    }

    public void setNotifis(RealmList<Notifi> notifis) {
        this.notifis = notifis;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPostTime(Long postTime) {
        this.postTime = postTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public void setWhen(Long when) {
        this.when = when;
    }
}
