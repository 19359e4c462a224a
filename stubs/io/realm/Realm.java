// Stand-in for io.realm.Realm (Realm Java): an instance opened on the object store of a
// configuration. Every instance of a configuration shares the same stored objects, so a nested
// getDefaultInstance() inside a transaction sees that transaction's writes, and objects and
// results stay readable after close(). Write transactions lock the store for their thread. An
// instance closes only on the thread that opened it.
package io.realm;

import android.content.Context;
import android.os.Handler;

import io.realm.exceptions.RealmFileException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm extends BaseRealm {
    private static Context context;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    final Store store;
    private volatile boolean closed;
    private final Thread thread = Thread.currentThread();

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = Store.open(configuration);
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    /** Keeps the application context whose files dir holds the Realm files; the default configuration is "default.realm". */
    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized Context context() {
        if (context == null) throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        return context;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        // This stub builds a new instance on every call. Realm reuses the thread's cached instance
        // and counts references, so there each open needs a matching close().
        return new Realm(configuration);
    }

    public static boolean compactRealm(RealmConfiguration configuration) {
        return Store.compact(configuration);
    }

    /** The schema version of the configuration. */
    public long getVersion() {
        return configuration.schemaVersion;
    }

    @Override
    public void close() {
        if (Thread.currentThread() != thread) throw new IllegalStateException("A Realm instance can only be closed on the thread that opened it.");
        // This stub only sets a flag: objects and queries of a closed instance stay usable. Realm
        // throws IllegalStateException when a closed instance or its objects are used.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- BaseRealm ---------------------------------------------------------------------------

    @Override
    List<Object> rows(Class<?> clazz, String className) {
        store.lock.lock();
        try {
            return new ArrayList<Object>(store.table(clazz));
        } finally {
            store.lock.unlock();
        }
    }

    @Override
    long version() {
        return store.version();
    }

    @Override
    void delete(Collection<?> objects) {
        store.delete(objects);
    }

    @Override
    void lock() {
        store.lock.lock();
    }

    @Override
    void unlock() {
        store.lock.unlock();
    }

    // ---- objects ------------------------------------------------------------------------------

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz, null, null);
    }

    /** Creates and stores an object with the given primary key; must run inside a write transaction. */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return store.create(clazz, primaryKeyValue);
    }

    /** Stores a managed copy of the object and the objects it links to; objects whose key is stored update the stored ones. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        store.lock.lock();
        try {
            if (!store.inTransaction()) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
            @SuppressWarnings("unchecked") E copy = (E) store.copyOrUpdate((RealmObject) object, new IdentityHashMap<>());
            return copy;
        } finally {
            store.lock.unlock();
        }
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> result = new ArrayList<>();
        for (E object : objects) result.add(copyToRealmOrUpdate(object));
        return result;
    }

    /** A detached deep copy of a managed object. */
    public <E extends RealmModel> E copyFromRealm(E object) {
        return copyFromRealm(object, Integer.MAX_VALUE);
    }

    /** A detached copy; links more than maxDepth steps away are null. */
    public <E extends RealmModel> E copyFromRealm(E object, int maxDepth) {
        return copy(object, maxDepth, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        Map<Object, RealmObject> done = new IdentityHashMap<>();
        List<E> result = new ArrayList<>();
        for (E object : objects) result.add(copy(object, Integer.MAX_VALUE, done));
        return result;
    }

    private <E extends RealmModel> E copy(E object, int depth, Map<Object, RealmObject> done) {
        RealmObject o = (RealmObject) object;
        if (o.realm$store == null || o.realm$deleted)
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        store.lock.lock();
        try {
            @SuppressWarnings("unchecked") E copy = (E) Store.detach(o, depth, done);
            return copy;
        } finally {
            store.lock.unlock();
        }
    }

    // ---- transactions -----------------------------------------------------------------------

    public void beginTransaction() {
        store.begin();
    }

    public void commitTransaction() {
        store.commit();
    }

    public void cancelTransaction() {
        store.cancel();
    }

    public boolean isInTransaction() {
        return store.inTransaction();
    }

    /** Runs the transaction and commits it; when it throws, it is cancelled and the error rethrown. */
    public void executeTransaction(Transaction transaction) {
        // A null transaction fails here with NullPointerException. Realm checks it first and
        // throws IllegalArgumentException.
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    /**
     * Runs the transaction on its own instance after the calling thread's Looper gets to it, then
     * calls onSuccess (after the change listeners the commit queued, as Realm advances the caller's
     * Realm first) or (after the rollback) onError there. On a thread without a Looper it all runs
     * at once.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        Handler handler = Store.looperHandler();
        // This stub runs the transaction on the calling thread's Looper and returns nothing. Realm
        // runs it on a background thread and returns a RealmAsyncTask that can cancel it.
        Store.post(handler, () -> {
            Throwable error = null;
            try (Realm realm = new Realm(configuration)) {
                realm.executeTransaction(transaction);
            } catch (Throwable e) {
                error = e;
            }
            if (error == null) {
                if (onSuccess != null) Store.post(handler, onSuccess::onSuccess);
            } else if (onError != null) {
                onError.onError(error);
            } else {
                error.printStackTrace();
            }
        });
    }

    /** Writes the whole Realm, in the Realm file's format, to a new file. */
    public void writeCopyTo(File destination) {
        if (destination.exists()) throw new RealmFileException("File already exists: " + destination, null);
        store.write(destination);
    }

    /** The listener is called through this thread's Looper after each commit that changed data. */
    public void addChangeListener(RealmChangeListener<Realm> listener) {
        store.addRealmListener(this, listener);
    }
}
