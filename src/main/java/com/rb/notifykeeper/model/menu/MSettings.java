/*
 * Describes one row of a settings menu and keeps every value as a String, including the flags and
 * the layout id, converting them on access. The boolean getters parse with Boolean.parseBoolean.
 * The boolean setters store String.valueOf, so after any set the text is "true" or "false".
 */
package com.rb.notifykeeper.model.menu;

/**
 * Settings menu data.
 */
public class MSettings {
  //region Constants
  public static final String TYPE_CATEGORY = "category";
  public static final String TYPE_IMAGE = "image";
  public static final String TYPE_INFO = "info";
  public static final String TYPE_ITEM = "item";
  //endregion
  // region Fields
  private final String id;
  private final String layoutId;
  private final String type;
  private String title;
  private String subtitle;
  private String icon;
  private String switchExist;
  private String switchOn;
  private String blocked;
  //endregion

  // region Constructor
  public MSettings(String id, String layoutId, String type, String title, String subtitle, String icon, String switchExist, String switchOn, String blocked) {
    this.id = id;
    this.layoutId = layoutId;
    this.type = type;
    this.title = title;
    this.subtitle = subtitle;
    this.icon = icon;
    this.switchExist = switchExist;
    this.switchOn = switchOn;
    this.blocked = blocked;
  }
  //endregion

  //region Getters & Setters
  public boolean getBlocked() {
    // Only "true" in any letter case gives true; null or any other text gives false.
    return Boolean.parseBoolean(blocked);
  }

  public void setBlocked(boolean blocked) {
    this.blocked = String.valueOf(blocked);
  }

  public String getIcon() {
    return icon;
  }

  @SuppressWarnings("unused")
  public void setIcon(String icon) {
    this.icon = icon;
  }

  public String getId() {
    return id;
  }

  public long getLayoutId() {
    // Throws NumberFormatException when the layout id is null or not a whole number.
    return Long.parseLong(layoutId);
  }

  public String getSubtitle() {
    return subtitle;
  }

  @SuppressWarnings("unused")
  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  /**
   * Unlike getBlocked and getSwitchOn, returns the raw text, so callers parse it themselves; the
   * setter stores "true" or "false".
   */
  public String getSwitchExist() {
    return switchExist;
  }

  public void setSwitchExist(boolean switchExist) {
    this.switchExist = String.valueOf(switchExist);
  }

  public boolean getSwitchOn() {
    return Boolean.parseBoolean(switchOn);
  }

  public void setSwitchOn(boolean switchOn) {
    this.switchOn = String.valueOf(switchOn);
  }

  public String getTitle() {
    return title;
  }

  @SuppressWarnings("unused")
  public void setTitle(String title) {
    this.title = title;
  }

  public String getType() {
    return type;
  }
  //endregion

  // region Public
  @Override
  public String toString() {
    return "MSettings{"
        + "id='" + id
        + "'layoutId='" + layoutId
        + "', title='" + title
        + "', subtitle='" + subtitle
        + "', icon='" + icon
        + "', switchExist='" + switchExist
        + "', switchOn='" + switchOn
        + "', blocked='" + blocked
        + "'}";
  }
  //endregion
}
