// Stand-in for io.realm.RealmResults (Realm Java): the live result list of a query. It runs the
// query again when read after the store changed, iterates over a snapshot (so deleting or
// changing objects while iterating is safe), and calls its change listeners, through the Looper
// of the thread that added them, after a commit changed its contents or one of its objects.
package io.realm;

import android.os.Handler;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    /**
     * Every ordered listener gets this same change set whatever changed, while Realm reports the
     * inserted, deleted and changed ranges of each commit.
     */
    private static final OrderedCollectionChangeSet CHANGES = new OrderedCollectionChangeSet() {
    };

    private final RealmQuery<E> query;
    private volatile boolean loaded;
    private List<E> cache;
    private long cacheVersion;
    private final List<Object> listeners = new ArrayList<>();
    private Handler handler;
    private List<E> delivered;

    RealmResults(RealmQuery<E> query, boolean load) {
        this.query = query;
        this.loaded = load;
        if (!load) {
            Store.post(Store.looperHandler(), () -> {
                if (loaded) return;
                loaded = true;
                delivered = new ArrayList<>(current());
                fire();
            });
        }
    }

    /** The current contents: empty until loaded, queried again after each change of the store. */
    List<E> current() {
        if (!loaded) return Collections.emptyList();
        query.realm.lock();
        try {
            long version = query.realm.version();
            if (cache == null || version != cacheVersion || query.realm instanceof DynamicRealm) {
                cache = query.evaluate();
                cacheVersion = version;
            }
            return cache;
        } finally {
            query.realm.unlock();
        }
    }

    @Override
    public E get(int index) {
        return current().get(index);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(current()).iterator();
    }

    @Override
    public boolean isValid() {
        // This is always true here, even after the Realm is closed, while Realm returns false once
        // its Realm instance has been closed.
        return true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Loads async results now. */
    public boolean load() {
        loaded = true;
        return true;
    }

    @Override
    public E first() {
        List<E> list = current();
        if (list.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return list.get(0);
    }

    /** A query over these results. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(query.realm, query.clazz, query.className, this);
    }

    /** Deletes every object of the results; must run inside a write transaction. */
    public boolean deleteAllFromRealm() {
        List<E> list = new ArrayList<>(current());
        query.realm.delete(list);
        return !list.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listen(listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        listen(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            if (listeners.isEmpty() && query.realm instanceof Realm) ((Realm) query.realm).store.watch(this, false);
        }
    }

    private void listen(Object listener) {
        synchronized (listeners) {
            // On a thread without a Looper the handler is null, and the listeners then run on the
            // committing thread, while Realm throws IllegalStateException when a listener is added
            // on such a thread.
            if (listeners.isEmpty()) handler = Store.looperHandler();
            if (loaded && delivered == null) delivered = new ArrayList<>(current());
            listeners.add(listener);
            if (query.realm instanceof Realm) ((Realm) query.realm).store.watch(this, true);
        }
    }

    /** After a commit: calls the listeners if the contents or one of the objects changed. */
    void changed(Set<RealmObject> objects) {
        Store.post(handler, () -> {
            if (!loaded) return;
            List<E> now = current();
            boolean changed = delivered == null || now.size() != delivered.size();
            for (int i = 0; !changed && i < now.size(); i++) {
                changed = now.get(i) != delivered.get(i) || objects.contains(now.get(i));
            }
            if (!changed) return;
            delivered = new ArrayList<>(now);
            fire();
        });
    }

    @SuppressWarnings("unchecked")
    private void fire() {
        List<Object> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (Object l : copy) {
            if (l instanceof RealmChangeListener) ((RealmChangeListener<RealmResults<E>>) l).onChange(this);
            else ((OrderedRealmCollectionChangeListener<RealmResults<E>>) l).onChange(this, CHANGES);
        }
    }
}
