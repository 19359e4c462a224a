/*
 * Stores the widget's appearance and sorting options as one Realm object whose nullable wrapper
 * fields start out unset. A three-state isDefaults flag drives the presets. The constructor and
 * clearDefaults() set it to null. setDefaults() fills every option with preset values only while
 * the flag is null, and sets it to true. Most setters set it to false to mark the settings as
 * changed. Call setDefaults() on a new object before the primitive getters, which unbox fields
 * that are otherwise null and throw NullPointerException.
 */
package com.rb.notifykeeper.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * Widget settings stored in Realm.
 */
public class WidgetSettings extends RealmObject {

  /**
   * Each string constant here equals the name of a field of this class, and MODEL_NAME equals the
   * class name, so code that must name a field or the model as text can use these constants.
   */
  public static final String W_NOTIFICATION_HEADER = "wNotificationHeader";
  public static final String W_NOTIFICATION_ONGOING = "wNotificationOngoing";
  public static final String W_NOTIFICATION_COMPACT_VIEW = "wNotificationCompactView";
  public static final String W_NOTIFICATION_MEDIA = "wNotificationMedia";
  public static final String W_NOTIFICATION_ALPHA = "wNotificationAlpha";
  public static final String W_NOTES_HEADER = "wNotesHeader";
  public static final String W_NOTES_ALPHA = "wNotesAlpha";
  public static final String EFFECTS_ICON = "effectsIcons";
  public static final String MODEL_NAME = "WidgetSettings";
  /**
   * Choices for the notification count; setDefaults() takes index 1, which gives 20.
   */
  public static Integer[] notificationsCountArray = {10, 20, 30, 40, 50, 100};
  //region Constants and Arrays
  public static final String W_NOTIFICATION_THEME = "wNotificationTheme";
  public static final String W_NOTES_THEME = "wNotesTheme";
  public static final String NOTIFICATIONS_COUNT = "notificationsCount";
  public static final String W_NOTIFICATION_SORT_BY = "wNotificationsSortBy";
  public static final String W_NOTIFICATION_SORT_ASC = "wNotificationsSortAsc";
  public static final String W_NOTIFICATION_HIDE_READ = "wNotificationHideRead";
  public static final String W_NOTES_SORT_BY = "wNotesSortBy";
  public static final String W_NOTES_SORT_ASC = "wNotesSortAsc";
  public static final String IS_DEFAULTS = "isDefaults";
  //endregion
  @PrimaryKey @Required
  private Long id;
  private String wNotificationTheme;
  private Integer notificationsCount;
  private String wNotificationsSortBy;
  private Boolean wNotificationsSortAsc;
  private String wNotesTheme;
  private String wNotesSortBy;
  private Boolean wNotesSortAsc;
  /**
   * Null means the presets are not applied yet or were cleared, true means the preset values are
   * in place, and false means a flag-setting setter has changed a value.
   */
  private Boolean isDefaults;
  private Boolean wNotificationHeader;
  private Boolean wNotesHeader;
  private Boolean wNotificationOngoing;
  private Boolean wNotificationCompactView;
  private Boolean wNotificationMedia;
  private Boolean wNotificationHideRead;
  private Integer wNotificationAlpha;
  private Integer wNotesAlpha;
  private Boolean effectsIcons;

  /**
   * Leaves the flag null and every option unset; values exist only after setDefaults() is called.
   */
  public WidgetSettings() {
    this.setDefaults(null);
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public Boolean isDefaults() {
    return isDefaults;
  }

  /**
   * Does nothing once the flag is true or false, so changed values survive a later call: after
   * setwNotesTheme("dark") the flag is false and the notes theme stays "dark".
   */
  public void setDefaults() {
    if (isDefaults() == null) {
      // Fields are assigned directly so that the defaults flag stays set
      isDefaults = true;
      wNotificationAlpha = 0;
      wNotesAlpha = 0;
      wNotificationHeader = true;
      wNotificationCompactView = false;
      wNotesHeader = true;
      wNotificationOngoing = true;
      wNotificationMedia = true;
      wNotificationHideRead = false;
      wNotificationTheme = "system";
      wNotesTheme = "system";
      wNotificationsSortBy = "postTime";
      wNotesSortBy = "postTime";
      wNotificationsSortAsc = false;
      wNotesSortAsc = false;
      effectsIcons = false;
      notificationsCount = notificationsCountArray[1];
    }
  }

  /**
   * Sets the flag back to null without touching any value, so the next setDefaults() call
   * overwrites every option with the presets, e.g. the notes theme returns to "system".
   */
  public void clearDefaults() {
    this.setDefaults(null);
  }

  /**
   * Private overload that writes only the flag; the public no-argument setDefaults() is the one
   * that assigns values.
   */
  private void setDefaults(Boolean isDefaults) {
    this.isDefaults = isDefaults;
  }

  public Long getId() {
    return id;
  }

  /**
   * Unboxes the stored Boolean, so it throws NullPointerException if the field is still null.
   */
  public boolean iswNotificationHeader() {
    return wNotificationHeader;
  }

  public void setwNotificationHeader(boolean enabled) {
    this.wNotificationHeader = enabled;
    // Marks the settings as changed from the presets; the header, ongoing, media, alpha, theme and
    // sort setters all do this.
    setDefaults(false);
  }

  public Boolean getwNotificationCompactView() {
    return wNotificationCompactView;
  }

  /**
   * Leaves the defaults flag as it is, as do the setters for hide-read, effect icons and
   * notification count.
   */
  public void setwNotificationCompactView(Boolean enabled) {
    this.wNotificationCompactView = enabled;
  }

  public boolean iswNotificationOngoing() {
    return wNotificationOngoing;
  }

  public void setwNotificationOngoing(boolean enabled) {
    this.wNotificationOngoing = enabled;
    setDefaults(false);
  }

  public boolean iswNotesHeader() {
    return wNotesHeader;
  }

  public void setwNotesHeader(boolean enabled) {
    this.wNotesHeader = enabled;
    setDefaults(false);
  }

  public boolean iswNotificationMedia() {
    return wNotificationMedia;
  }

  public void setwNotificationMedia(boolean enabled) {
    this.wNotificationMedia = enabled;
    setDefaults(false);
  }

  public Boolean getwNotificationHideRead() {
    return wNotificationHideRead;
  }

  public void setwNotificationHideRead(Boolean enabled) {
    this.wNotificationHideRead = enabled;
  }

  /**
   * The preset value is 0; the int return unboxes the field, so setDefaults() must have run first.
   */
  public int getwNotificationAlpha() {
    return wNotificationAlpha;
  }

  public void setwNotificationAlpha(int alpha) {
    this.wNotificationAlpha = alpha;
    setDefaults(false);
  }

  public int getwNotesAlpha() {
    return wNotesAlpha;
  }

  public void setwNotesAlpha(int alpha) {
    this.wNotesAlpha = alpha;
    setDefaults(false);
  }

  public String getwNotificationTheme() {
    return wNotificationTheme;
  }

  public void setwNotificationTheme(String theme) {
    this.wNotificationTheme = theme;
    setDefaults(false);
  }

  public String getwNotesTheme() {
    return wNotesTheme;
  }

  public void setwNotesTheme(String theme) {
    this.wNotesTheme = theme;
    setDefaults(false);
  }

  public Boolean getEffectsIcons() {
    return effectsIcons;
  }

  public void setEffectsIcons(Boolean effectsIcons) {
    this.effectsIcons = effectsIcons;
  }

  public Integer getNotificationsCount() {
    return notificationsCount;
  }

  public void setNotificationsCount(Integer notificationsCount) {
    this.notificationsCount = notificationsCount;
  }

  public boolean iswNotificationsSortAsc() {
    return wNotificationsSortAsc;
  }

  public void setwNotificationsSortAsc(boolean enabled) {
    this.wNotificationsSortAsc = enabled;
    setDefaults(false);
  }

  public String getwNotificationsSortBy() {
    return wNotificationsSortBy;
  }

  public void setwNotificationsSortBy(String sortBy) {
    this.wNotificationsSortBy = sortBy;
    setDefaults(false);
  }

  public boolean iswNotesSortAsc() {
    return wNotesSortAsc;
  }

  public void setwNotesSortAsc(boolean enabled) {
    this.wNotesSortAsc = enabled;
    setDefaults(false);
  }

  public String getwNotesSortBy() {
    return wNotesSortBy;
  }

  public void setwNotesSortBy(String sortBy) {
    this.wNotesSortBy = sortBy;
    setDefaults(false);
  }
}
