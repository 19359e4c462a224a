// Stand-in for io.realm.RealmChangeListener (Realm Java): called after a commit changed the
// observed Realm or results.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
