package com.rb.notifykeeper.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_rb_notifykeeper_model_NoteRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Notification model object.
 */
public class Note extends RealmObject implements com_rb_notifykeeper_model_NoteRealmProxyInterface {

    /**
     * MODEL_NAME matches the simple class name. The column constants below must equal the field
     * names exactly, because queries and updates refer to columns by these strings. Renaming a
     * field without its constant makes those lookups fail at runtime.
     */
    public static final String MODEL_NAME = "Note";

    // note columns and params names
    public static final String NOTE_ID = "noteID";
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

    /**
     * Progress and its maximum are stored as text, so callers must parse them before doing
     * arithmetic. Sorting or comparing on these columns is by string, which puts "10" before "9".
     */
    public static final String EXTRA_PROGRESS = "extraProgress";
    public static final String EXTRA_PROGRESS_MAX = "extraProgressMax";
    public static final String EXTRA_PROGRESS_INDETERMINATE = "extraProgressIndeterminate";
    public static final String EXTRA_SHOW_WHEN = "extraShowWhen";

    public static final String BIG_TEXT = "bigText";
    public static final String BIG_PICTURE = "bigPicture";
    public static final String BIG_CONTENT_TITLE = "bigContentTitle";
    /**
     * The column name has no space before the equals sign, but the string must still match the
     * summaryText field exactly.
     */
    public static final String SUMMARY_TEXT= "summaryText";
    public static final String TEXT_LINES = "textLines";

    // note columns
    @PrimaryKey
    @Required
    private Long noteID;

    private String key;

    /**
     * Primitive int, so it always holds a value and starts at 0 until set.
     */
    private int notificationID;

    private String packageName;

    /**
     * The Long and Boolean columns are boxed, so null means no value was recorded. notificationID
     * is the only primitive column and cannot hold null.
     */
    private Long postTime;

    private String tag;

    /**
     * On an unmanaged note these arrays are held by reference: the setters keep the caller's array
     * and the getters hand that same array back. Changing its contents later changes the note.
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

    private String extraProgress;
    private String extraProgressMax;
    private Boolean extraProgressIndeterminate;
    private Boolean extraShowWhen;

    private String bigText;
    private byte[] bigPicture;
    private String bigContentTitle;
    private String summaryText;
    private String textLines;

    public Note() {
        // Managed proxies need their Realm context attached on creation
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    // Getters
    public String getTag() {
        // Every public getter and setter goes through realmGet$/realmSet$ instead of the fields. A
        // managed proxy overrides those methods to read and write the database, so touching the
        // field directly would bypass the stored value.
        return realmGet$tag();
    }

    public Boolean getExtraShowWhen() {
        return realmGet$extraShowWhen();
    }

    public Boolean getUndead() {
        return realmGet$undead();
    }

    public Long getWhen() {
        return realmGet$when();
    }

    public String getTextLines() {
        return realmGet$textLines();
    }

    public byte[] getLargeIcon() {
        return realmGet$largeIcon();
    }

    public byte[] getSmallIcon() {
        return realmGet$smallIcon();
    }

    /**
     * May be null if no post time was stored; unboxing the result without a check throws
     * NullPointerException.
     */
    public Long getPostTime() {
        return realmGet$postTime();
    }

    /**
     * Boxes the primitive int column, so this never returns null. A note whose ID was never set
     * reports 0.
     */
    public Integer getNotificationID() {
        return realmGet$notificationID();
    }

    public String getSubText() {
        return realmGet$subText();
    }

    public Boolean getExtraProgressIndeterminate() {
        return realmGet$extraProgressIndeterminate();
    }

    /**
     * May return null as well as true or false, so comparing with == or unboxing into a boolean
     * needs a null check first.
     */
    public Boolean getOngoing() {
        return realmGet$ongoing();
    }

    public String getKey() {
        return realmGet$key();
    }

    public String getExtraProgressMax() {
        return realmGet$extraProgressMax();
    }

    public String getExtraProgress() {
        return realmGet$extraProgress();
    }

    public byte[] getBigPicture() {
        return realmGet$bigPicture();
    }

    public String getTickerText() {
        return realmGet$tickerText();
    }

    public String getText() {
        return realmGet$text();
    }

    public String getSummaryText() {
        return realmGet$summaryText();
    }

    public String getBigText() {
        return realmGet$bigText();
    }

    public String getBigContentTitle() {
        return realmGet$bigContentTitle();
    }

    public Long getNoteId() {
        return realmGet$noteID();
    }

    public String getPackageName() {
        return realmGet$packageName();
    }

    public String getTitle() {
        return realmGet$title();
    }

    // Setters
    public void setUndead(Boolean undead) {
        realmSet$undead(undead);
    }

    public void setLargeIcon(byte[] largeIcon) {
        realmSet$largeIcon(largeIcon);
    }

    public void setTextLines(String textLines) {
        realmSet$textLines(textLines);
    }

    public void setOngoing(Boolean ongoing) {
        realmSet$ongoing(ongoing);
    }

    public void setSmallIcon(byte[] smallIcon) {
        realmSet$smallIcon(smallIcon);
    }

    public void setExtraProgressMax(String extraProgressMax) {
        realmSet$extraProgressMax(extraProgressMax);
    }

    public void setExtraShowWhen(Boolean extraShowWhen) {
        realmSet$extraShowWhen(extraShowWhen);
    }

    public void setWhen(Long when) {
        realmSet$when(when);
    }

    public void setBigContentTitle(String bigContentTitle) {
        realmSet$bigContentTitle(bigContentTitle);
    }

    public void setExtraProgressIndeterminate(Boolean extraProgressIndeterminate) {
        realmSet$extraProgressIndeterminate(extraProgressIndeterminate);
    }

    public void setExtraProgress(String extraProgress) {
        realmSet$extraProgress(extraProgress);
    }

    public void setBigPicture(byte[] bigPicture) {
        realmSet$bigPicture(bigPicture);
    }

    public void setSubText(String subText) {
        realmSet$subText(subText);
    }

    public void setBigText(String bigText) {
        realmSet$bigText(bigText);
    }

    public void setTag(String tag) {
        realmSet$tag(tag);
    }

    public void setTickerText(String tickerText) {
        realmSet$tickerText(tickerText);
    }

    public void setPostTime(Long postTime) {
        realmSet$postTime(postTime);
    }

    public void setKey(String key) {
        realmSet$key(key);
    }

    public void setSummaryText(String summaryText) {
        realmSet$summaryText(summaryText);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setPackageName(String packageName) {
        realmSet$packageName(packageName);
    }

    /**
     * The Integer is unboxed into the int column, so passing null throws NullPointerException
     * instead of clearing the value.
     */
    public void setNotificationID(Integer notificationId) {
        realmSet$notificationID(notificationId);
    }

    public void setText(String text) {
        realmSet$text(text);
    }

    // Realm accessors
    @Override
    public String realmGet$bigContentTitle() {
        return bigContentTitle;
    }

    @Override
    public byte[] realmGet$bigPicture() {
        return bigPicture;
    }

    @Override
    public String realmGet$bigText() {
        return bigText;
    }

    @Override
    public String realmGet$extraProgress() {
        return extraProgress;
    }

    @Override
    public Boolean realmGet$extraProgressIndeterminate() {
        return extraProgressIndeterminate;
    }

    @Override
    public String realmGet$extraProgressMax() {
        return extraProgressMax;
    }

    @Override
    public Boolean realmGet$extraShowWhen() {
        return extraShowWhen;
    }

    @Override
    public String realmGet$key() {
        return key;
    }

    @Override
    public byte[] realmGet$largeIcon() {
        return largeIcon;
    }

    @Override
    public Long realmGet$noteID() {
        return noteID;
    }

    /**
     * Returns the primitive int that getNotificationID boxes; a proxy override keeps the same
     * non-null contract.
     */
    @Override
    public int realmGet$notificationID() {
        return notificationID;
    }

    @Override
    public Boolean realmGet$ongoing() {
        return ongoing;
    }

    @Override
    public String realmGet$packageName() {
        return packageName;
    }

    @Override
    public Long realmGet$postTime() {
        return postTime;
    }

    @Override
    public byte[] realmGet$smallIcon() {
        return smallIcon;
    }

    @Override
    public String realmGet$subText() {
        return subText;
    }

    @Override
    public String realmGet$summaryText() {
        return summaryText;
    }

    @Override
    public String realmGet$tag() {
        return tag;
    }

    @Override
    public String realmGet$text() {
        return text;
    }

    @Override
    public String realmGet$textLines() {
        return textLines;
    }

    @Override
    public String realmGet$tickerText() {
        return tickerText;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public Boolean realmGet$undead() {
        return undead;
    }

    @Override
    public Long realmGet$when() {
        return when;
    }

    @Override
    public void realmSet$bigContentTitle(String bigContentTitle) {
        this.bigContentTitle = bigContentTitle;
    }

    @Override
    public void realmSet$bigPicture(byte[] bigPicture) {
        this.bigPicture = bigPicture;
    }

    @Override
    public void realmSet$bigText(String bigText) {
        this.bigText = bigText;
    }

    @Override
    public void realmSet$extraProgress(String extraProgress) {
        this.extraProgress = extraProgress;
    }

    @Override
    public void realmSet$extraProgressIndeterminate(Boolean extraProgressIndeterminate) {
        this.extraProgressIndeterminate = extraProgressIndeterminate;
    }

    @Override
    public void realmSet$extraProgressMax(String extraProgressMax) {
        this.extraProgressMax = extraProgressMax;
    }

    @Override
    public void realmSet$extraShowWhen(Boolean extraShowWhen) {
        this.extraShowWhen = extraShowWhen;
    }

    @Override
    public void realmSet$key(String key) {
        this.key = key;
    }

    @Override
    public void realmSet$largeIcon(byte[] largeIcon) {
        this.largeIcon = largeIcon;
    }

    @Override
    public void realmSet$noteID(Long noteID) {
        this.noteID = noteID;
    }

    /**
     * Takes a primitive, so the null check has to happen before this call, which setNotificationID
     * does implicitly by unboxing.
     */
    @Override
    public void realmSet$notificationID(int notificationID) {
        this.notificationID = notificationID;
    }

    @Override
    public void realmSet$ongoing(Boolean ongoing) {
        this.ongoing = ongoing;
    }

    @Override
    public void realmSet$packageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void realmSet$postTime(Long postTime) {
        this.postTime = postTime;
    }

    @Override
    public void realmSet$smallIcon(byte[] smallIcon) {
        this.smallIcon = smallIcon;
    }

    @Override
    public void realmSet$subText(String subText) {
        this.subText = subText;
    }

    @Override
    public void realmSet$summaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    @Override
    public void realmSet$tag(String tag) {
        this.tag = tag;
    }

    @Override
    public void realmSet$text(String text) {
        this.text = text;
    }

    @Override
    public void realmSet$textLines(String textLines) {
        this.textLines = textLines;
    }

    @Override
    public void realmSet$tickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$undead(Boolean undead) {
        this.undead = undead;
    }

    @Override
    public void realmSet$when(Long when) {
        this.when = when;
    }
}
