/*
 * A Realm-persisted record for one message: sender, text, time, URI, type, a reply flag and an
 * optional remote-input-history flag. It points to its notification only through a numeric
 * notificationId, not through a Realm link. The constants give field names for queries.
 */
package com.rb.notifykeeper.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class NMessage extends RealmObject {

    public static final String MODEL_NAME = "NMessage";
    public static final String SENDER = "sender";
    public static final String TEXT = "text";
    public static final String TIME = "time";
    public static final String URI = "uri";
    public static final String TYPE = "type";
    public static final String N_PERSON = "nPerson";
    public static final String MESSAGE_ID = "messageID";
    public static final String REPLY = "reply";
    public static final String NOTIFICATION_ID = "notificationId";
    public static final String REMOTE_INPUT_HISTORY = "remoteInputHistory";

    /**
     * Unique, non-null Realm key, which must be assigned before the object is stored.
     */
    @PrimaryKey
    @Required
    private Long messageID;
    private String sender;
    private String text;
    /**
     * Time is kept as a String, so sorting on this field compares text, not numeric time values.
     */
    private String time;
    private String uri;
    private String type;
    /**
     * reply is a primitive and always has a value (false by default), while remoteInputHistory is
     * a boxed Boolean that stays null until it is set.
     */
    private boolean reply;
    private Boolean remoteInputHistory;
    /**
     * Holds the related notification's ID as a plain value; Realm does not check that a matching
     * record exists.
     */
    private Long notificationId;

    public Long getMessageID() {
        return messageID;
    }

    public Long getNotificationId() {
        return notificationId;
    }

    public Boolean getRemoteInputHistory() {
        return remoteInputHistory;
    }

    /**
     * Boxes the primitive field, so this getter never returns null.
     */
    public Boolean getReply() {
        return reply;
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public void setNotificationId(Long notificationId) {
        this.notificationId = notificationId;
    }

    public void setRemoteInputHistory(Boolean remoteInputHistory) {
        this.remoteInputHistory = remoteInputHistory;
    }

    /**
     * The Boolean is unboxed into a primitive field, so passing null throws a
     * NullPointerException.
     */
    public void setReply(Boolean reply) {
        this.reply = reply;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
