/*
 * A Realm-persisted record of filter settings for one app, keyed by its own ID and holding the
 * package name, app name and icon. Each flag is stored as the string "1" or "0" and is exposed as
 * a boolean. Every is method returns true only for "1", so null (a field never set) and any other
 * value read as false.
 */
package com.rb.notifykeeper.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class FilteredAppPackage extends RealmObject {

    public static final String MODEL_NAME = "FilteredAppPackage";

    /**
     * Field-name strings for queries; DELTED matches the field spelled delted, so the spelling
     * must stay the same in both places.
     */
    public static String PACKAGE_NAME = "packageName";
    public static String APP_NAME = "appName";
    public static String ID = "filteredAppPackageID";
    public static String FILTERED = "filtered";
    public static String FILTERED_CSB = "filteredCSB";
    public static String FILTERED_SHOW_IN_NOTIF= "filteredShowInNotif";
    public static String FILTERED_SHOW_IN_WIDGET = "filteredShowInWidget";
    public static String HAS_ACTIVITY= "hasActivity";
    public static String DELTED= "delted";


    /**
     * Unique, non-null Realm key; the caller must assign it through setFilteredAppPackageID before
     * the object is saved.
     */
    @PrimaryKey
    @Required
    private Long filteredAppPackageID;

    private String packageName;
    private String appName;
    private byte[] appIcon;
    /**
     * In effect tri-state: null on a fresh object, then "1" or "0" once a setter runs; both null
     * and "0" read as false.
     */
    private String filtered;
    private String filteredCSB;
    private String filteredShowInNotif;
    private String filteredShowInWidget;
    private String hasActivity;
    private String delted;

    public FilteredAppPackage(){

    }

    public byte[] getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public Long getFilteredAppPackageID() {
        return filteredAppPackageID;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isDelted() {
        return delted != null && delted.equals("1");
    }

    public boolean isFiltered() {
        return filtered != null && filtered.equals("1");
    }

    public boolean isFilteredCSB() {
        return filteredCSB != null && filteredCSB.equals("1");
    }

    public boolean isFilteredShowInNotif() {
        return ( filteredShowInNotif != null && filteredShowInNotif.equals("1"));
    }

    public boolean isFilteredShowInWidget() {
        return (filteredShowInWidget != null && filteredShowInWidget.equals("1"));
    }

    public boolean isHasActivity() {
        return hasActivity != null && hasActivity.equals("1");
    }

    /**
     * Sets the four filter flags to the same value, for example true makes filtered, filteredCSB,
     * filteredShowInNotif and filteredShowInWidget all "1"; hasActivity and delted are left as
     * they were.
     */
    public void setAllFiltered(boolean filtered){
        this.filtered = filtered ? "1": "0";
        this.filteredCSB = filtered ? "1": "0";
        this.filteredShowInNotif = filtered ? "1": "0";
        this.filteredShowInWidget = filtered ? "1": "0";

    }

    public void setAppIcon(byte[] appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Writes "1" for true and "0" for false, so isDelted reads back exactly what was set.
     */
    public void setDelted(boolean delted) {
        this.delted = delted ? "1": "0";
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered ? "1": "0";
    }

    public void setFilteredAppPackageID(Long filteredAppPackageID) {
        this.filteredAppPackageID = filteredAppPackageID;
    }

    public void setFilteredCSB(boolean filteredCSB) {
        this.filteredCSB = filteredCSB ? "1": "0";
    }

    public void setFilteredShowInNotif(boolean filteredShowInNotif) {
        this.filteredShowInNotif = filteredShowInNotif ? "1": "0";
    }

    public void setFilteredShowInWidget(boolean filteredShowInWidget) {
        this.filteredShowInWidget = filteredShowInWidget ? "1": "0";
    }

    public void setHasActivity(boolean hasActivity) {
        this.hasActivity = hasActivity ? "1": "0";
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
