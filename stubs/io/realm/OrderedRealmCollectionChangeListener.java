// Stand-in for io.realm.OrderedRealmCollectionChangeListener (Realm Java): called after a commit
// changed the observed results, with a change set.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
