/*
 * A Realm-persisted record that holds a copy of one notification's data: its identity (the noteID
 * primary key, key, notification id, package name, tag and post time), its icons as byte arrays,
 * its text fields, its flags, its progress values and its expanded-style content. Each string
 * constant spells exactly the name of one field, so code can name a column by constant rather than
 * by literal, and renaming a field without changing its constant breaks that match. Every method
 * only assigns or returns one field, so the class holds no logic of its own.
 */
package com.rb.notifykeeper.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * Note model object: a note the user writes, posted as a notification.
 */
public class Note extends RealmObject {

    /**
     * The same spelling as the class name.
     */
    public static final String MODEL_NAME = "Note";

    // note columns and params names
    public static final String NOTE_ID = "noteID";
    /**
     * These constants must stay character-for-character equal to the field declarations below; for
     * example, KEY is "key" and the field is key.
     */
    public static final String KEY = "key";
    public static final String NOTIFICATION_ID = "notificationID";
    public static final String PACKAGE_NAME = "packageName";
    public static final String POST_TIME = "postTime";
    public static final String TAG = "tag";

    public static final String SMALL_ICON = "smallIcon";
    public static final String LARGE_ICON = "largeIcon";
    public static final String TITLE = "title";
    public static final String TEXT = "text";
    public static final String SUB_TEXT = "subText";
    public static final String TICKER_TEXT = "tickerText";

    public static final String WHEN = "when";
    public static final String ONGOING = "ongoing";
    public static final String UNDEAD = "undead";

    public static final String EXTRA_PROGRESS = "extraProgress";
    public static final String EXTRA_PROGRESS_MAX = "extraProgressMax";
    public static final String EXTRA_PROGRESS_INDETERMINATE = "extraProgressIndeterminate";
    public static final String EXTRA_SHOW_WHEN = "extraShowWhen";

    public static final String BIG_TEXT = "bigText";
    public static final String BIG_PICTURE = "bigPicture";
    public static final String BIG_CONTENT_TITLE = "bigContentTitle";
    public static final String SUMMARY_TEXT= "summaryText";
    public static final String TEXT_LINES = "textLines";

    // note columns
    @PrimaryKey
    @Required
    private Long noteID;

    private String key;

    /**
     * This is a primitive int, unlike the other numeric and flag fields, so it cannot be null and
     * reads as 0 until it is set.
     */
    private int notificationID;

    private String packageName;

    /**
     * The fields postTime and when are boxed Longs, so an unset value reads as null rather than 0.
     */
    private Long postTime;

    private String tag;

    /**
     * The icons are kept as raw bytes; turning them into or out of images is left to the callers.
     */
    private byte[] smallIcon;
    private byte[] largeIcon;

    private String title;
    private String text;
    private String subText;
    private String tickerText;

    private Long when;
    private Boolean ongoing;
    private Boolean undead;

    /**
     * Progress and its maximum are stored as text, so a caller must parse them before doing any
     * numeric comparison.
     */
    private String extraProgress;
    private String extraProgressMax;
    /**
     * These Boolean flags are boxed and have three states: true, false or null when unset.
     */
    private Boolean extraProgressIndeterminate;
    private Boolean extraShowWhen;

    private String bigText;
    /**
     * This picture is stored as bytes, like the icons.
     */
    private byte[] bigPicture;
    private String bigContentTitle;
    private String summaryText;
    /**
     * All lines of the note are held in one String, not a list.
     */
    private String textLines;

    /**
     * Realm needs a public no-argument constructor to create instances. All fields start at their
     * defaults: null, or 0 for notificationID.
     */
    public Note() {
    }

    // Getters
    public String getTag() {
        return tag;
    }

    public Boolean getExtraShowWhen() {
        return extraShowWhen;
    }

    public Boolean getUndead() {
        return undead;
    }

    public Long getWhen() {
        return when;
    }

    public String getTextLines() {
        return textLines;
    }

    public byte[] getLargeIcon() {
        return largeIcon;
    }

    public byte[] getSmallIcon() {
        return smallIcon;
    }

    public Long getPostTime() {
        return postTime;
    }

    /**
     * Boxes the primitive field, so this never returns null; a note whose id was never set returns
     * 0.
     */
    public Integer getNotificationID() {
        return notificationID;
    }

    public String getSubText() {
        return subText;
    }

    public Boolean getExtraProgressIndeterminate() {
        return extraProgressIndeterminate;
    }

    public Boolean getOngoing() {
        return ongoing;
    }

    public String getKey() {
        return key;
    }

    public String getExtraProgressMax() {
        return extraProgressMax;
    }

    public String getExtraProgress() {
        return extraProgress;
    }

    public byte[] getBigPicture() {
        return bigPicture;
    }

    public String getTickerText() {
        return tickerText;
    }

    public String getText() {
        return text;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public String getBigText() {
        return bigText;
    }

    public String getBigContentTitle() {
        return bigContentTitle;
    }

    public Long getNoteId() {
        return noteID;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    // Setters
    public void setUndead(Boolean undead) {
        this.undead = undead;
    }

    public void setLargeIcon(byte[] largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setTextLines(String textLines) {
        this.textLines = textLines;
    }

    public void setOngoing(Boolean ongoing) {
        this.ongoing = ongoing;
    }

    public void setSmallIcon(byte[] smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setExtraProgressMax(String extraProgressMax) {
        this.extraProgressMax = extraProgressMax;
    }

    public void setExtraShowWhen(Boolean extraShowWhen) {
        this.extraShowWhen = extraShowWhen;
    }

    public void setWhen(Long when) {
        this.when = when;
    }

    public void setBigContentTitle(String bigContentTitle) {
        this.bigContentTitle = bigContentTitle;
    }

    public void setExtraProgressIndeterminate(Boolean extraProgressIndeterminate) {
        this.extraProgressIndeterminate = extraProgressIndeterminate;
    }

    public void setExtraProgress(String extraProgress) {
        this.extraProgress = extraProgress;
    }

    public void setBigPicture(byte[] bigPicture) {
        this.bigPicture = bigPicture;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public void setBigText(String bigText) {
        this.bigText = bigText;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public void setPostTime(Long postTime) {
        this.postTime = postTime;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Unboxes its argument into the int field, so passing null throws a NullPointerException
     * instead of clearing the value.
     */
    public void setNotificationID(Integer notificationId) {
        this.notificationID = notificationId;
    }

    public void setText(String text) {
        this.text = text;
    }
}
