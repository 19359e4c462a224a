// Stand-in for io.realm.RealmObject (Realm Java): base class of the models. An object created or
// loaded by a Realm is managed: it is the stored object itself, shared by every Realm instance
// of its configuration.
package io.realm;

public abstract class RealmObject implements RealmModel {
    /** The store that manages this object; null while unmanaged. */
    transient Store realm$store;
    /** Set once the object was deleted, or its transaction cancelled, or its store reloaded. */
    transient boolean realm$deleted;

    /** Unmanaged objects are always valid; managed ones until deleted. */
    public final boolean isValid() {
        // This stub ignores whether the Realm was closed. Realm reports the managed objects of a
        // closed instance as invalid.
        return !realm$deleted;
    }

    public final boolean isManaged() {
        return realm$store != null;
    }

    /** Deletes this object; must run inside a write transaction. */
    public final void deleteFromRealm() {
        if (realm$store == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        if (realm$deleted) throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        realm$store.delete(java.util.Collections.singletonList(this));
    }

    /** The listener is called through this thread's Looper after each commit that changed or deleted the object. */
    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        if (realm$store == null) throw new IllegalArgumentException("Only managed objects can have change listeners.");
        realm$store.addObjectListener(this, listener);
    }
}
