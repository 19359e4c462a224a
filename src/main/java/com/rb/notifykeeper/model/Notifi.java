/*
 * Holds one captured notification as a Realm-persisted object: its text fields, images as raw
 * bytes, timing values, flags and a long set of extra* values, mostly strings or Booleans. The
 * string constants repeat field names for use wherever a field must be named as text. The
 * getClear* methods turn null or empty text into an empty trimmed string, and getClearText also
 * chooses among three text fields. addUpdateTime keeps both a full list of update times and the
 * latest one. The read flag is stored as the string "1" or "0" and is read and written as a
 * boolean.
 */
package com.rb.notifykeeper.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Arrays;
import java.util.List;

public class Notifi extends RealmObject {

    /**
     * MODEL_NAME equals the class's simple name, and from ID to ID_NOTIFI each string equals the
     * name of a field declared below; UPDATE_TIME is "lastUpdateTime", the single latest value,
     * not the updateTime list.
     */
    public static final String MODEL_NAME = "Notifi";
    public static final String ID = "notifiID";
    public static final String APP_PACKAGE = "appPackage";
    public static final String PACKAGE_ID = "packageID";
    public static final String KEY = "key";
    public static final String BIG_CONTENT_TITLE = "bigContentTitle";
    public static final String BIG_PICTURE = "bigPicture";
    public static final String BIG_TEXT = "bigText";
    public static final String ONGOING = "ongoing";
    public static final String POST_TIME = "postTime";
    public static final String UPDATE_TIME = "lastUpdateTime";
    public static final String SBN_ID = "sbnId";
    public static final String TAG = "tag";
    public static final String TEXT_LINES = "textLines";
    public static final String EXTRA_TEMPLATE = "extraTemplate";
    public static final String SUMMARY_TEXT = "summaryText";
    public static final String SUB_TEXT = "subText";
    public static final String TEXT = "text";
    public static final String TICKER_TEXT = "tickerText";
    public static final String TITLE = "title";
    public static final String PACKAGE_NAME = "packageName";
    public static final String READ = "read";
    public static final String IN_FAVORITES = "inFavorites";
    public static final String ID_NOTIFI = "idNotify";

    public static final String REPLYS_LIST = "replysList";
    public static final String REPLYS = "replys";
    public static final String REPLYS_TIME = "replysTime";
    public static final String N_MESSAGES = "nMessages";

    /**
     * As the Realm primary key and a required field, a stored object must carry a non-null id that
     * no other stored Notifi shares.
     */
    @PrimaryKey
    @Required
    private Long notifiID;
    private AppPackage appPackage;
    private Long packageID;
    private String key;
    private String bigContentTitle;
    /**
     * The three image arrays are stored and returned by reference, with no copy made, so changing
     * an array a getter returned changes the object's own bytes.
     */
    private byte[] bigPicture;
    private byte[] largeIcon;
    private byte[] smallIcon;
    private String bigText;
    /**
     * Boxed fields such as ongoing, postTime and when are null until set, while the primitive
     * sbnId, idNotify and inFavorites default to 0, 0 and false.
     */
    private Boolean ongoing;
    private Long postTime;
    private Long lastUpdateTime;
    /**
     * Starting as an empty list lets addUpdateTime append without a null check; extraPeople has no
     * initializer and stays null until setExtraPeople gets a non-null array.
     */
    private RealmList<Long> updateTime = new RealmList<>();
    private Long when;
    private int sbnId;
    private String tag;
    private String textLines;
    private String extraTemplate;
    private String summaryText;
    private String subText;
    private String text;
    private String tickerText;
    private String title;
    private String packageName;
    /**
     * Holds "1" or "0" once setRead has run, and is null on a new object before that.
     */
    private String read;
    private boolean inFavorites;
    private int idNotify;

    private String extraAudioContentsUri;
    private String extraBackgroundImageUri;
    private String extraChannelId;
    private RealmList<String> extraPeople;
    private String extraProgress;
    private Boolean extraProgressIndeterminate;
    private String extraProgressMax;
    private String extraSelfDisplayName;
    private String extraConversationTitle;
    private String extraHistoricMessages;
    private String extraCompactActions;
    private Boolean extraShowChronometer;
    private Boolean extraShowWhen;
    private String extraChronometerCountDown;
    private Boolean extraColorized;
    private String extraNotificationId;
    private String extraInfoText;
    private String extraNotificationTag;
    private String extraRemoteInputHistory;

    public Notifi()
    {
    }

    /**
     * Appends the time to the history and also makes it lastUpdateTime, so lastUpdateTime is the
     * most recently added value, not the largest. Adding 200 and then 100 leaves the list [200,
     * 100] and lastUpdateTime at 100. Duplicates are kept.
     */
    public void addUpdateTime(Long updateTime) {
        this.getUpdateTime().add(updateTime);
        this.lastUpdateTime = updateTime;
    }

    public AppPackage getAppPackage() {
        return appPackage;
    }

    public String getBigContentTitle() {
        return bigContentTitle;
    }

    public byte[] getBigPicture() {
        return bigPicture;
    }

    public String getBigText() {
        return bigText;
    }

    public String getClearSubText() {
        // Null or empty subText gives ""; a value such as "  Sub " comes back trimmed as "Sub",
        // and a whitespace-only value comes back as "".
        String subText = "";
        if (this.subText != null && !this.subText.isEmpty()) {
            subText = this.subText;
        }

        return subText.trim();
    }

    // Prefers text lines, then big text, then plain text.
    public String getClearText() {
        // Each check below overwrites the previous pick, so the last non-empty field wins. With
        // text "Hi", bigText "" and textLines "a b", the empty bigText is skipped and the result
        // is "a b".
        String text = "";
        if (this.text != null && !this.text.isEmpty()) {
            text = this.text;
        }

        // Big text and text lines are read through their getters, while plain text is read from
        // the field directly; both give the stored value here.
        if (this.getBigText() != null && !this.getBigText().isEmpty()) {
            text = this.getBigText();
        }

        if (this.getTextLines() != null && !this.getTextLines().isEmpty()) {
            text = this.getTextLines();
        }

        // Trimming happens only after the choice. A textLines of "   " is not empty, so it still
        // wins, and the result is "" even when text holds "Hi".
        return  text.trim();
    }

    public String getClearTickerText() {
        // Follows the same pattern as getClearSubText: null or empty becomes "", and anything else
        // is trimmed.
        String tickerText = "";
        if (this.tickerText != null && !this.tickerText.isEmpty()) {
            tickerText = this.tickerText;
        }

        return tickerText.trim();
    }

    public String getClearTitle() {
        // Null or empty title gives ""; otherwise the trimmed title is returned, so callers never
        // get null.
        String title = "";
        if (this.title != null && !this.title.isEmpty()) {
            title = this.title;
        }

        return title.trim();
    }

    public String getExtraAudioContentsUri() {
        return extraAudioContentsUri;
    }

    public String getExtraBackgroundImageUri() {
        return extraBackgroundImageUri;
    }

    public String getExtraChannelId() {
        return extraChannelId;
    }

    public String getExtraChronometerCountDown() {
        return extraChronometerCountDown;
    }

    public Boolean getExtraColorized() {
        return extraColorized;
    }

    public String getExtraCompactActions() {
        return extraCompactActions;
    }

    public String getExtraConversationTitle() {
        return extraConversationTitle;
    }

    public String getExtraHistoricMessages() {
        return extraHistoricMessages;
    }

    public String getExtraInfoText() {
        return extraInfoText;
    }

    public String getExtraNotificationId() {
        return extraNotificationId;
    }

    public String getExtraNotificationTag() {
        return extraNotificationTag;
    }

    /**
     * Returns null when setExtraPeople was never called or was last given null.
     */
    public RealmList<String> getExtraPeople() {
        return extraPeople;
    }

    public String getExtraProgress() {
        return extraProgress;
    }

    public Boolean getExtraProgressIndeterminate() {
        return extraProgressIndeterminate;
    }

    public String getExtraProgressMax() {
        return extraProgressMax;
    }

    public String getExtraRemoteInputHistory() {
        return extraRemoteInputHistory;
    }

    public String getExtraSelfDisplayName() {
        return extraSelfDisplayName;
    }

    public Boolean getExtraShowChronometer() {
        return extraShowChronometer;
    }

    public Boolean getExtraShowWhen() {
        return extraShowWhen;
    }

    public String getExtraTemplate() {
        return extraTemplate;
    }

    public int getIdNotify() {
        return idNotify;
    }

    public String getKey() {
        return key;
    }

    public byte[] getLargeIcon() {
        return largeIcon;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public Long getNotifiID() {
        return notifiID;
    }

    public Long getPackageID() {
        return packageID;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * postTime is set only through its setter; addUpdateTime never changes it, so it keeps the
     * first value set while lastUpdateTime moves on.
     */
    public Long getPostTime() {
        return postTime;
    }

    public int getSbnId() {
        return sbnId;
    }

    public byte[] getSmallIcon() {
        return smallIcon;
    }

    public String getSubText() {
        return subText;
    }
    public String getSummaryText() {
        return summaryText;
    }

    public String getTag() {
        return tag;
    }

    public String getText() {
        return text;
    }

    public String getTextLines() {
        return textLines;
    }

    public String getTickerText() {
        return tickerText;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the stored list itself as a List, not a copy, so adding to the result changes the
     * saved history. addUpdateTime relies on this to append.
     */
    public List<Long> getUpdateTime() {
        return updateTime;
    }

    public Long getWhen() {
        return when;
    }

    public boolean isInFavorites() {
        return inFavorites;
    }

    /**
     * Returns the boxed value, which may be null; using it directly as a condition would unbox it
     * and throw NullPointerException.
     */
    public Boolean isOngoing() {
        return ongoing;
    }

    /**
     * Needs setRead to have been called first, because read starts as null and calling equals on
     * null throws NullPointerException; only the exact string "1" counts as read.
     */
    public boolean isRead() {
        return read.equals("1");
    }

    public void setAppPackage(AppPackage appPackage) {
        this.appPackage = appPackage;
    }

    public void setBigContentTitle(String bigContentTitle) {
        this.bigContentTitle = bigContentTitle;
    }

    public void setBigPicture(byte[] bigPicture) {
        this.bigPicture = bigPicture;
    }

    public void setBigText(String bigText) {
        this.bigText = bigText;
    }

    public void setExtraAudioContentsUri(String extraAudioContentsUri) {
        this.extraAudioContentsUri = extraAudioContentsUri;
    }

    public void setExtraBackgroundImageUri(String extraBackgroundImageUri) {
        this.extraBackgroundImageUri = extraBackgroundImageUri;
    }

    public void setExtraChannelId(String extraChannelId) {
        this.extraChannelId = extraChannelId;
    }

    public void setExtraChronometerCountDown(String extraChronometerCountDown) {
        this.extraChronometerCountDown = extraChronometerCountDown;
    }

    public void setExtraColorized(Boolean extraColorized) {
        this.extraColorized = extraColorized;
    }

    public void setExtraCompactActions(String extraCompactActions) {
        this.extraCompactActions = extraCompactActions;
    }

    public void setExtraConversationTitle(String extraConversationTitle) {
        this.extraConversationTitle = extraConversationTitle;
    }

    public void setExtraHistoricMessages(String extraHistoricMessages) {
        this.extraHistoricMessages = extraHistoricMessages;
    }

    public void setExtraInfoText(String extraInfoText) {
        this.extraInfoText = extraInfoText;
    }

    public void setExtraNotificationId(String extraNotificationId) {
        this.extraNotificationId = extraNotificationId;
    }

    public void setExtraNotificationTag(String extraNotificationTag) {
        this.extraNotificationTag = extraNotificationTag;
    }

    /**
     * Copies the array into a new RealmList, keeping order and duplicates; {"a","a"} becomes a
     * two-item list. A null array sets the field to null rather than to an empty list.
     */
    public void setExtraPeople(String[] extraPeople) {
        if (extraPeople != null) {
            RealmList<String> realmStringList = new RealmList<String>();
            realmStringList.addAll(Arrays.asList(extraPeople));
            this.extraPeople = realmStringList;
        }
        else
        {
            this.extraPeople = null;
        }
    }

    public void setExtraProgress(String extraProgress) {
        this.extraProgress = extraProgress;
    }

    public void setExtraProgressIndeterminate(Boolean extraProgressIndeterminate) {
        this.extraProgressIndeterminate = extraProgressIndeterminate;
    }

    public void setExtraProgressMax(String extraProgressMax) {
        this.extraProgressMax = extraProgressMax;
    }

    public void setExtraRemoteInputHistory(String extraRemoteInputHistory) {
        this.extraRemoteInputHistory = extraRemoteInputHistory;
    }

    public void setExtraSelfDisplayName(String extraSelfDisplayName) {
        this.extraSelfDisplayName = extraSelfDisplayName;
    }

    public void setExtraShowChronometer(Boolean extraShowChronometer) {
        this.extraShowChronometer = extraShowChronometer;
    }

    public void setExtraShowWhen(Boolean extraShowWhen) {
        this.extraShowWhen = extraShowWhen;
    }

    public void setExtraTemplate(String extraTemplate) {
        this.extraTemplate = extraTemplate;
    }

    public void setIdNotify(int idNotify) {
        this.idNotify = idNotify;
    }

    public void setInFavorites(boolean inFavorites) {
        this.inFavorites = inFavorites;
    }

    public void setKey(String key){
        this.key = key;
    }

    public void setLargeIcon(byte[] largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setOngoing(Boolean ongoing) {
        this.ongoing = ongoing;
    }

    public void setPackageID(Long packageID) {
        this.packageID = packageID;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPostTime(Long postTime) {
        this.postTime = postTime;
    }

    /**
     * Encodes the boolean as the string "1" or "0", which is the only form isRead accepts.
     */
    public void setRead(boolean read) {
        this.read = read?"1":"0";
    }

    public void setSbnId(int sbnId) {
        this.sbnId = sbnId;
    }

    public void setSmallIcon(byte[] smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextLines(String textLines) {
        this.textLines = textLines;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stored separately from postTime and lastUpdateTime; no method here derives one of these
     * values from another.
     */
    public void setWhen(Long when) {
        this.when = when;
    }


}
