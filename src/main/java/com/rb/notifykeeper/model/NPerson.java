/*
 * A Realm-persisted record for a person taking part in a message: name, key, icon bytes and bot
 * and important flags. It refers back to its message only through the numeric messageId. The
 * constants name the fields for queries.
 */
package com.rb.notifykeeper.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class NPerson extends RealmObject {

    public static final String MODEL_NAME = "NPerson";
    public static final String NAME = "name";
    public static final String PERSON_ID = "personID";
    public static final String KEY = "key";
    public static final String ICON = "icon";
    public static final String IS_BOT = "isBot";
    public static final String IS_IMPORTANT = "isImportant";
    public static final String MESSAGE_ID = "messageId";

    /**
     * Unique, non-null Realm key, which the caller must set before the object is stored.
     */
    @PrimaryKey
    @Required
    private Long personID;
    private String name;
    private String key;
    private byte[] icon;
    /**
     * The field names are isBot and isImportant, which is what the IS_BOT and IS_IMPORTANT query
     * constants refer to, while the accessors are isBot()/setBot and isImportant()/setImportant.
     */
    private boolean isBot;
    private boolean isImportant;
    /**
     * Holds the owning message's ID as a plain value rather than a Realm link, so deleting that
     * message does not update or remove this record.
     */
    private Long messageId;

    public byte[] getIcon() {
        return icon;
    }

    public String getKey() {
        return key;
    }

    public Long getMessageId() {
        return messageId;
    }

    public String getName() {
        return name;
    }

    public Long getPersonID() {
        return personID;
    }

    public boolean isBot() {
        return isBot;
    }

    public boolean isImportant() {
        return isImportant;
    }

    public void setBot(boolean bot) {
        isBot = bot;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public void setImportant(boolean important) {
        isImportant = important;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
