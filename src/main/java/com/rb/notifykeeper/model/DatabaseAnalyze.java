/*
 * A plain holder that is not stored in Realm, pairing a text with a list of Notifi objects; the
 * list stays null until setNotifiList is called.
 */
package com.rb.notifykeeper.model;

import io.realm.RealmList;

public class DatabaseAnalyze {

    String text = "";
    RealmList<Notifi> notifiList;

    public RealmList<Notifi> getNotifiList() {
        return notifiList;
    }

    public String getText() {
        return text;
    }

    public void setNotifiList(RealmList<Notifi> notifiList) {
        this.notifiList = notifiList;
    }

    public void setText(String text) {
        this.text = text;
    }

}
