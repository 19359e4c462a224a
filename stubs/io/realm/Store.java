// Stand-in support for io.realm (Realm Java): the one object store behind a RealmConfiguration.
// It holds the managed model objects per class, runs write transactions (snapshot, commit with
// change notifications, rollback on cancel), and keeps the Realm file: the whole store is written
// on each commit that changed something and read back when the configuration is first opened, or
// again when the file was replaced (a restored backup).
//
// File format (the stand-in's own): "NKREALM", int format 1, long schema version, int table
// count; per table: simple class name, class name, int field count, field names, int row count,
// then each row's field values in field order. A value is a tag byte and its data: 0 null,
// 1 String (int length, UTF-8), 2 Long, 3 Integer, 4 Boolean, 5 byte[] (int length, bytes),
// 6 Double, 7 Float, 8 Short, 9 Byte, 10 Date (long), 11 list (int size, values), 12 link to
// another stored object (int table, int row).
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmFileException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

final class Store {
    private static final String MAGIC = "NKREALM";
    private static final Map<String, Store> STORES = new HashMap<>();
    static final int VALUE = 0, LINK = 1, LIST = 2;
    private static final Map<Class<?>, Meta> METAS = new HashMap<>();
    /**
     * Object listeners always get this same change set, while Realm's ObjectChangeSet reports
     * whether the object was deleted and which fields changed.
     */
    private static final ObjectChangeSet OBJECT_CHANGES = new ObjectChangeSet() {
    };

    final RealmConfiguration config;
    final ReentrantLock lock = new ReentrantLock();
    private LinkedHashMap<Class<?>, ArrayList<RealmObject>> tables;
    private final HashMap<Class<?>, HashMap<Object, RealmObject>> keys = new HashMap<>();
    private volatile long version;
    private long stamp;
    private Snapshot snap;

    private final List<Object[]> realmListeners = new ArrayList<>();
    private final Set<RealmResults<?>> liveResults = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<RealmObject, List<Object[]>> objectListeners = new IdentityHashMap<>();

    private Store(RealmConfiguration config) {
        this.config = config;
    }

    /** The store of the configuration's file and schema version, loaded on first use and reloaded if the file was replaced. */
    static Store open(RealmConfiguration config) {
        Store store;
        // Each file path and schema version gets its own store, so two configurations with
        // different versions for one file see separate data, while Realm refuses to open one file
        // with differing configurations.
        String key = config.file.getAbsolutePath() + "#" + config.schemaVersion;
        synchronized (STORES) {
            store = STORES.get(key);
            if (store == null) {
                store = new Store(config);
                STORES.put(key, store);
            }
        }
        if (store.tables == null) {
            store.lock.lock();
        } else if (!store.lock.tryLock()) {
            return store;
        }
        try {
            if (store.tables == null || (store.snap == null && store.stamp != stamp(config.file))) store.load();
        } finally {
            store.lock.unlock();
        }
        return store;
    }

    long version() {
        return version;
    }

    /** Realm.compactRealm: the file is rewritten from the store, which leaves no free space in it. */
    static boolean compact(RealmConfiguration config) {
        Store store = open(config);
        store.lock.lock();
        try {
            if (config.file.exists()) store.write(config.file);
        } finally {
            store.lock.unlock();
        }
        // This is always true here, even while instances are open, while Realm.compactRealm
        // returns false when any instance of the file is still open.
        return true;
    }

    // ---- model metadata ------------------------------------------------------------------

    /** The persisted fields of a model class (declared, non-static, non-transient). */
    static final class Meta {
        final Field[] fields;
        final int[] kinds;
        final Class<?>[] targets;
        final Map<String, Integer> index = new HashMap<>();
        final int pk;
        final String name;

        Meta(Class<?> c) {
            List<Field> list = new ArrayList<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            fields = list.toArray(new Field[0]);
            kinds = new int[fields.length];
            targets = new Class<?>[fields.length];
            int key = -1;
            for (int i = 0; i < fields.length; i++) {
                Class<?> t = fields[i].getType();
                index.put(fields[i].getName(), i);
                if (fields[i].isAnnotationPresent(PrimaryKey.class)) key = i;
                if (RealmList.class.isAssignableFrom(t)) {
                    kinds[i] = LIST;
                    Type g = fields[i].getGenericType();
                    Type a = g instanceof ParameterizedType ? ((ParameterizedType) g).getActualTypeArguments()[0] : Object.class;
                    targets[i] = a instanceof Class ? (Class<?>) a : Object.class;
                } else if (RealmModel.class.isAssignableFrom(t)) {
                    kinds[i] = LINK;
                    targets[i] = t;
                } else {
                    targets[i] = t;
                }
            }
            pk = key;
            name = c.getSimpleName();
        }

        boolean linksTo(int i, Class<?> c) {
            return kinds[i] != VALUE && (targets[i] == Object.class || targets[i].isAssignableFrom(c));
        }

        Object get(Object o, int i) {
            try {
                return fields[i].get(o);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        Object get(Object o, String field) {
            return get(o, field(field));
        }

        int field(String field) {
            Integer i = index.get(field);
            if (i == null) throw new IllegalArgumentException("Invalid field name: '" + field + "' in class " + name);
            return i;
        }

        void set(Object o, int i, Object v) {
            if (v == null && fields[i].getType().isPrimitive()) return;
            try {
                fields[i].set(o, convert(v, fields[i].getType()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static synchronized Meta meta(Class<?> c) {
        Meta m = METAS.get(c);
        if (m == null) {
            m = new Meta(c);
            METAS.put(c, m);
        }
        return m;
    }

    static Object convert(Object v, Class<?> t) {
        if (!(v instanceof Number)) return v;
        Number n = (Number) v;
        if (t == int.class || t == Integer.class) return n.intValue();
        if (t == long.class || t == Long.class) return n.longValue();
        if (t == short.class || t == Short.class) return n.shortValue();
        if (t == byte.class || t == Byte.class) return n.byteValue();
        if (t == double.class || t == Double.class) return n.doubleValue();
        if (t == float.class || t == Float.class) return n.floatValue();
        return v;
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    static RealmObject instantiate(Class<?> c) {
        try {
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return (RealmObject) ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an instance of " + c.getName(), e);
        }
    }

    // ---- tables ----------------------------------------------------------------------------

    ArrayList<RealmObject> table(Class<?> c) {
        ArrayList<RealmObject> t = tables.get(c);
        if (t == null) {
            t = new ArrayList<>();
            tables.put(c, t);
        }
        return t;
    }

    private HashMap<Object, RealmObject> keys(Class<?> c) {
        HashMap<Object, RealmObject> k = keys.get(c);
        if (k == null) {
            k = new HashMap<>();
            keys.put(c, k);
        }
        return k;
    }

    private void rebuildKeys() {
        keys.clear();
        for (Map.Entry<Class<?>, ArrayList<RealmObject>> e : tables.entrySet()) {
            Meta m = meta(e.getKey());
            if (m.pk < 0) continue;
            for (RealmObject o : e.getValue()) keys(e.getKey()).put(key(m.get(o, m.pk)), o);
        }
    }

    /** Makes an object managed: empty lists instead of null, indexed by its key, added to its table. */
    private void add(RealmObject o) {
        Meta m = meta(o.getClass());
        for (int i = 0; i < m.fields.length; i++) {
            if (m.kinds[i] == LIST && m.get(o, i) == null) m.set(o, i, new RealmList<>());
        }
        table(o.getClass()).add(o);
        if (m.pk >= 0) keys(o.getClass()).put(key(m.get(o, m.pk)), o);
        o.realm$store = this;
        o.realm$deleted = false;
        version++;
    }

    <E> E create(Class<E> c, Object primaryKey) {
        requireTransaction();
        Meta m = meta(c);
        if (m.pk < 0) throw new IllegalStateException(m.name + " has no primary key.");
        if (keys(c).containsKey(key(primaryKey)))
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKey);
        RealmObject o = instantiate(c);
        m.set(o, m.pk, primaryKey);
        add(o);
        return c.cast(o);
    }

    /** copyToRealmOrUpdate: a managed copy of an unmanaged object graph; an object with a stored key updates the stored one. */
    RealmObject copyOrUpdate(RealmObject o, Map<Object, RealmObject> done) {
        if (o == null) return null;
        if (o.realm$store == this && !o.realm$deleted) return o;
        RealmObject target = done.get(o);
        if (target != null) return target;
        Class<?> c = o.getClass();
        Meta m = meta(c);
        // An object without a primary key is always added as new here, while Realm's
        // copyToRealmOrUpdate throws IllegalArgumentException for such a class.
        target = m.pk >= 0 ? keys(c).get(key(m.get(o, m.pk))) : null;
        boolean isNew = target == null;
        if (isNew) {
            target = instantiate(c);
            if (m.pk >= 0) m.set(target, m.pk, m.get(o, m.pk));
            add(target);
        }
        done.put(o, target);
        for (int i = 0; i < m.fields.length; i++) {
            Object v = m.get(o, i);
            if (m.kinds[i] == LINK) {
                m.set(target, i, copyOrUpdate((RealmObject) v, done));
            } else if (m.kinds[i] == LIST) {
                @SuppressWarnings("unchecked") RealmList<Object> list = (RealmList<Object>) m.get(target, i);
                List<?> items = v == null ? Collections.emptyList() : new ArrayList<>((List<?>) v);
                list.clear();
                for (Object e : items) list.add(e instanceof RealmObject ? copyOrUpdate((RealmObject) e, done) : e);
            } else if (i != m.pk) {
                m.set(target, i, v);
            }
        }
        return target;
    }

    /** copyFromRealm: a detached copy; links deeper than depth are left null. */
    static RealmObject detach(RealmObject o, int depth, Map<Object, RealmObject> done) {
        if (o == null) return null;
        RealmObject copy = done.get(o);
        if (copy != null) return copy;
        Meta m = meta(o.getClass());
        copy = instantiate(o.getClass());
        done.put(o, copy);
        for (int i = 0; i < m.fields.length; i++) {
            Object v = m.get(o, i);
            if (m.kinds[i] == LINK) {
                m.set(copy, i, depth > 0 ? detach((RealmObject) v, depth - 1, done) : null);
            } else if (m.kinds[i] == LIST) {
                RealmList<Object> list = null;
                if (v != null && (depth > 0 || !RealmModel.class.isAssignableFrom(m.targets[i]))) {
                    list = new RealmList<>();
                    for (Object e : (List<?>) v) list.add(e instanceof RealmObject ? detach((RealmObject) e, depth - 1, done) : e);
                }
                m.set(copy, i, list);
            } else {
                m.set(copy, i, v);
            }
        }
        return copy;
    }

    /** Deletes the objects, and takes them out of the links and lists that point to them. */
    void delete(Collection<?> objects) {
        requireTransaction();
        Set<Object> dead = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object o : objects) {
            RealmObject r = (RealmObject) o;
            if (r.realm$store == this && !r.realm$deleted) dead.add(r);
        }
        if (dead.isEmpty()) return;
        Set<Class<?>> classes = new java.util.HashSet<>();
        for (Object o : dead) classes.add(o.getClass());
        for (Class<?> c : classes) {
            table(c).removeIf(dead::contains);
            Meta m = meta(c);
            for (Object o : dead) {
                if (o.getClass() == c && m.pk >= 0) keys(c).remove(key(m.get(o, m.pk)));
            }
        }
        for (Object o : dead) ((RealmObject) o).realm$deleted = true;
        for (Map.Entry<Class<?>, ArrayList<RealmObject>> e : tables.entrySet()) {
            Meta m = meta(e.getKey());
            for (int i = 0; i < m.fields.length; i++) {
                boolean hit = false;
                for (Class<?> c : classes) hit |= m.linksTo(i, c);
                if (!hit) continue;
                for (RealmObject o : e.getValue()) {
                    Object v = m.get(o, i);
                    if (m.kinds[i] == LINK && dead.contains(v)) m.set(o, i, null);
                    else if (m.kinds[i] == LIST && v != null) ((List<?>) v).removeIf(dead::contains);
                }
            }
        }
        version++;
    }

    // ---- transactions ----------------------------------------------------------------------

    /** Field values of every stored object when the transaction began. */
    private final class Snapshot {
        final LinkedHashMap<Class<?>, ArrayList<RealmObject>> tables = new LinkedHashMap<>();
        final IdentityHashMap<RealmObject, Object[]> values = new IdentityHashMap<>();

        Snapshot() {
            for (Map.Entry<Class<?>, ArrayList<RealmObject>> e : Store.this.tables.entrySet()) {
                tables.put(e.getKey(), new ArrayList<>(e.getValue()));
                Meta m = meta(e.getKey());
                for (RealmObject o : e.getValue()) {
                    Object[] v = new Object[m.fields.length];
                    for (int i = 0; i < v.length; i++) {
                        Object x = m.get(o, i);
                        v[i] = m.kinds[i] == LIST && x != null ? new Object[]{x, new ArrayList<>((List<?>) x)} : x;
                    }
                    values.put(o, v);
                }
            }
        }
    }

    boolean inTransaction() {
        return snap != null && lock.isHeldByCurrentThread();
    }

    private void requireTransaction() {
        if (!inTransaction())
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }

    void begin() {
        if (inTransaction()) throw new IllegalStateException("The Realm is already in a write transaction.");
        lock.lock();
        try {
            if (stamp != stamp(config.file)) load();
            snap = new Snapshot();
        } catch (RuntimeException e) {
            lock.unlock();
            throw e;
        }
    }

    void commit() {
        requireTransaction();
        Set<RealmObject> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<RealmObject> deleted = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            adopt();
            for (ArrayList<RealmObject> t : tables.values()) {
                for (RealmObject o : t) {
                    Object[] old = snap.values.get(o);
                    if (old == null || !same(meta(o.getClass()), o, old)) changed.add(o);
                }
            }
            for (RealmObject o : snap.values.keySet()) {
                if (o.realm$deleted) deleted.add(o);
            }
            snap = null;
            if (!changed.isEmpty() || !deleted.isEmpty()) {
                version++;
                write(config.file);
            }
        } finally {
            snap = null;
            lock.unlock();
        }
        if (!changed.isEmpty() || !deleted.isEmpty()) dispatch(changed, deleted);
    }

    void cancel() {
        requireTransaction();
        try {
            for (ArrayList<RealmObject> t : tables.values()) {
                for (RealmObject o : t) o.realm$deleted = true;
            }
            tables = new LinkedHashMap<>(snap.tables);
            for (Map.Entry<RealmObject, Object[]> e : snap.values.entrySet()) {
                RealmObject o = e.getKey();
                Meta m = meta(o.getClass());
                Object[] v = e.getValue();
                for (int i = 0; i < v.length; i++) {
                    if (m.kinds[i] == LIST && v[i] != null) {
                        Object[] l = (Object[]) v[i];
                        @SuppressWarnings("unchecked") List<Object> list = (List<Object>) l[0];
                        list.clear();
                        list.addAll((List<?>) l[1]);
                        m.set(o, i, list);
                    } else {
                        m.set(o, i, v[i]);
                    }
                }
                o.realm$deleted = false;
            }
            rebuildKeys();
            version++;
        } finally {
            snap = null;
            lock.unlock();
        }
    }

    private static boolean same(Meta m, RealmObject o, Object[] old) {
        for (int i = 0; i < old.length; i++) {
            Object v = m.get(o, i);
            if (m.kinds[i] == LIST && old[i] != null) {
                Object[] l = (Object[]) old[i];
                if (v != l[0] || !sameItems((List<?>) l[1], (List<?>) v)) return false;
            } else if (m.kinds[i] == VALUE ? !java.util.Objects.equals(v, old[i]) : v != old[i]) {
                return false;
            }
        }
        return true;
    }

    static boolean sameItems(List<?> a, List<?> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!java.util.Objects.equals(a.get(i), b.get(i))) return false;
        }
        return true;
    }

    /** At commit, as Realm does on assignment: unmanaged objects put in links or lists are copied in, null lists become empty. */
    private void adopt() {
        Map<Object, RealmObject> done = new IdentityHashMap<>();
        for (Class<?> c : new ArrayList<>(tables.keySet())) {
            Meta m = meta(c);
            ArrayList<RealmObject> t = table(c);
            for (int n = 0; n < t.size(); n++) {
                RealmObject o = t.get(n);
                for (int i = 0; i < m.fields.length; i++) {
                    Object v = m.get(o, i);
                    if (m.kinds[i] == LINK && v != null && ((RealmObject) v).realm$store != this) {
                        m.set(o, i, copyOrUpdate((RealmObject) v, done));
                    } else if (m.kinds[i] == LINK && v != null && ((RealmObject) v).realm$deleted) {
                        m.set(o, i, null);
                    } else if (m.kinds[i] == LIST && v == null) {
                        m.set(o, i, new RealmList<>());
                    } else if (m.kinds[i] == LIST) {
                        @SuppressWarnings("unchecked") List<Object> list = (List<Object>) v;
                        for (int k = list.size() - 1; k >= 0; k--) {
                            Object e = list.get(k);
                            if (!(e instanceof RealmObject)) continue;
                            if (((RealmObject) e).realm$store != this) list.set(k, copyOrUpdate((RealmObject) e, done));
                            else if (((RealmObject) e).realm$deleted) list.remove(k);
                        }
                    }
                }
            }
        }
    }

    // ---- change listeners ------------------------------------------------------------------

    static Handler looperHandler() {
        Looper looper = Looper.myLooper();
        // A thread without a Looper gets null, and its listeners are then run synchronously by the
        // thread that commits, while Realm refuses to register listeners on such a thread.
        return looper == null ? null : new Handler(looper);
    }

    static void post(Handler handler, Runnable r) {
        if (handler == null) r.run();
        else handler.post(r);
    }

    void addRealmListener(Realm realm, RealmChangeListener<Realm> listener) {
        synchronized (realmListeners) {
            realmListeners.add(new Object[]{realm, listener, looperHandler()});
        }
    }

    void watch(RealmResults<?> results, boolean on) {
        synchronized (liveResults) {
            if (on) liveResults.add(results);
            else liveResults.remove(results);
        }
    }

    void addObjectListener(RealmObject object, RealmObjectChangeListener<?> listener) {
        synchronized (objectListeners) {
            List<Object[]> list = objectListeners.get(object);
            if (list == null) objectListeners.put(object, list = new ArrayList<>());
            list.add(new Object[]{listener, looperHandler()});
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatch(Set<RealmObject> changed, Set<RealmObject> deleted) {
        List<Object[]> realms;
        synchronized (realmListeners) {
            realms = new ArrayList<>(realmListeners);
        }
        for (Object[] e : realms) post((Handler) e[2], () -> ((RealmChangeListener<Realm>) e[1]).onChange((Realm) e[0]));
        List<RealmResults<?>> results;
        synchronized (liveResults) {
            results = new ArrayList<>(liveResults);
        }
        for (RealmResults<?> r : results) r.changed(changed);
        List<Object[]> objects = new ArrayList<>();
        synchronized (objectListeners) {
            for (Map.Entry<RealmObject, List<Object[]>> e : objectListeners.entrySet()) {
                if (!changed.contains(e.getKey()) && !deleted.contains(e.getKey())) continue;
                for (Object[] l : e.getValue()) objects.add(new Object[]{e.getKey(), l[0], l[1]});
            }
            for (RealmObject o : deleted) objectListeners.remove(o);
        }
        for (Object[] e : objects)
            post((Handler) e[2], () -> ((RealmObjectChangeListener<RealmModel>) e[1]).onChange((RealmModel) e[0], OBJECT_CHANGES));
    }

    // ---- the file --------------------------------------------------------------------------

    private static long stamp(File file) {
        return file.exists() ? file.lastModified() * 31 + file.length() : 0;
    }

    /** Reads the file (running the migration when it is older than the configuration); earlier objects become invalid. */
    private void load() {
        if (tables != null) {
            for (ArrayList<RealmObject> t : tables.values()) {
                for (RealmObject o : t) o.realm$deleted = true;
            }
        }
        tables = new LinkedHashMap<>();
        File file = config.file;
        if (file.exists() && file.length() > 0) {
            Raw raw = read(file);
            // Only an older file with a migration set is migrated. An older file without one, or a
            // file with a newer version, is read as it stands, while Realm throws
            // RealmMigrationNeededException or rejects the lower configured version.
            boolean migrate = raw.version < config.schemaVersion && config.migration != null;
            if (migrate) config.migration.migrate(new DynamicRealm(raw), raw.version, config.schemaVersion);
            materialize(raw);
            if (migrate) write(file);
        }
        rebuildKeys();
        stamp = stamp(file);
        version++;
    }

    /** The stored rows of one class: field name to value, links as the linked row itself. */
    static final class RawTable {
        String className;
        final ArrayList<String> fields = new ArrayList<>();
        final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        /** Types of the fields a migration added. */
        final HashMap<String, Class<?>> types = new HashMap<>();
    }

    static final class Raw {
        long version;
        final LinkedHashMap<String, RawTable> tables = new LinkedHashMap<>();
        final IdentityHashMap<Object, String> owner = new IdentityHashMap<>();
    }

    private static final class Ref {
        final int table, row;

        Ref(int table, int row) {
            this.table = table;
            this.row = row;
        }
    }

    static Raw read(File file) {
        Raw raw = new Raw();
        List<RawTable> order = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (!MAGIC.equals(in.readUTF()) || in.readInt() != 1) throw new IOException("Not a Realm file");
            raw.version = in.readLong();
            int tableCount = in.readInt();
            for (int t = 0; t < tableCount; t++) {
                RawTable table = new RawTable();
                String name = in.readUTF();
                table.className = in.readUTF();
                int fieldCount = in.readInt();
                for (int f = 0; f < fieldCount; f++) table.fields.add(in.readUTF());
                int rowCount = in.readInt();
                for (int r = 0; r < rowCount; r++) {
                    HashMap<String, Object> row = new HashMap<>();
                    for (String f : table.fields) row.put(f, readValue(in));
                    table.rows.add(row);
                    raw.owner.put(row, name);
                }
                raw.tables.put(name, table);
                order.add(table);
            }
        } catch (IOException | RuntimeException e) {
            throw new RealmFileException("Could not read the Realm file " + file + ": " + e, e);
        }
        for (RawTable t : order) {
            for (HashMap<String, Object> row : t.rows) {
                for (Map.Entry<String, Object> e : row.entrySet()) {
                    if (e.getValue() instanceof Ref) e.setValue(resolve(order, (Ref) e.getValue()));
                    if (e.getValue() instanceof List) {
                        @SuppressWarnings("unchecked") List<Object> list = (List<Object>) e.getValue();
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i) instanceof Ref) list.set(i, resolve(order, (Ref) list.get(i)));
                        }
                    }
                }
            }
        }
        return raw;
    }

    private static Object resolve(List<RawTable> order, Ref ref) {
        return order.get(ref.table).rows.get(ref.row);
    }

    private void materialize(Raw raw) {
        IdentityHashMap<Object, RealmObject> made = new IdentityHashMap<>();
        for (RawTable t : raw.tables.values()) {
            Class<?> c;
            try {
                c = Class.forName(t.className, true, Store.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (!RealmObject.class.isAssignableFrom(c)) continue;
            ArrayList<RealmObject> list = table(c);
            for (HashMap<String, Object> row : t.rows) {
                RealmObject o = instantiate(c);
                made.put(row, o);
                list.add(o);
                o.realm$store = this;
            }
        }
        for (Map.Entry<Object, RealmObject> e : made.entrySet()) {
            @SuppressWarnings("unchecked") Map<String, Object> row = (Map<String, Object>) e.getKey();
            RealmObject o = e.getValue();
            Meta m = meta(o.getClass());
            for (int i = 0; i < m.fields.length; i++) {
                String name = m.fields[i].getName();
                Object v = row.get(name);
                // Stored classes or fields the model lacks, and values of another type, are
                // dropped or left at their default without error here, while Realm demands a
                // migration for a changed schema.
                try {
                    if (m.kinds[i] == LIST) {
                        RealmList<Object> list = new RealmList<>();
                        if (v instanceof List) {
                            for (Object x : (List<?>) v) list.add(x instanceof Map ? made.get(x) : convert(x, m.targets[i]));
                            list.removeIf(java.util.Objects::isNull);
                        }
                        m.set(o, i, list);
                    } else if (row.containsKey(name)) {
                        m.set(o, i, m.kinds[i] == LINK ? made.get(v) : v);
                    }
                } catch (IllegalArgumentException ignored) {
                    // a stored value of another type than the field: the field keeps its default
                }
            }
        }
    }

    /** Writes the whole store to the file (through a temporary file). */
    void write(File file) {
        lock.lock();
        File tmp = new File(file.getPath() + ".tmp");
        try {
            List<Class<?>> classes = new ArrayList<>(tables.keySet());
            IdentityHashMap<Object, int[]> ids = new IdentityHashMap<>();
            for (int t = 0; t < classes.size(); t++) {
                List<RealmObject> rows = tables.get(classes.get(t));
                for (int r = 0; r < rows.size(); r++) ids.put(rows.get(r), new int[]{t, r});
            }
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
                out.writeUTF(MAGIC);
                out.writeInt(1);
                out.writeLong(config.schemaVersion);
                out.writeInt(classes.size());
                for (Class<?> c : classes) {
                    Meta m = meta(c);
                    out.writeUTF(m.name);
                    out.writeUTF(c.getName());
                    out.writeInt(m.fields.length);
                    for (Field f : m.fields) out.writeUTF(f.getName());
                    List<RealmObject> rows = tables.get(c);
                    out.writeInt(rows.size());
                    for (RealmObject o : rows) {
                        for (int i = 0; i < m.fields.length; i++) writeValue(out, m.get(o, i), ids);
                    }
                }
            }
            if (!tmp.renameTo(file) && (!file.delete() || !tmp.renameTo(file)))
                throw new IOException("Could not replace " + file);
            if (file.equals(config.file)) stamp = stamp(file);
        } catch (IOException e) {
            tmp.delete();
            throw new RealmFileException("Could not write the Realm file " + file + ": " + e, e);
        } finally {
            lock.unlock();
        }
    }

    private static void writeValue(DataOutputStream out, Object v, Map<Object, int[]> ids) throws IOException {
        if (v == null) {
            out.writeByte(0);
        } else if (v instanceof String) {
            byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
            out.writeByte(1);
            out.writeInt(b.length);
            out.write(b);
        } else if (v instanceof Long) {
            out.writeByte(2);
            out.writeLong((Long) v);
        } else if (v instanceof Integer) {
            out.writeByte(3);
            out.writeInt((Integer) v);
        } else if (v instanceof Boolean) {
            out.writeByte(4);
            out.writeBoolean((Boolean) v);
        } else if (v instanceof byte[]) {
            out.writeByte(5);
            out.writeInt(((byte[]) v).length);
            out.write((byte[]) v);
        } else if (v instanceof Double) {
            out.writeByte(6);
            out.writeDouble((Double) v);
        } else if (v instanceof Float) {
            out.writeByte(7);
            out.writeFloat((Float) v);
        } else if (v instanceof Short) {
            out.writeByte(8);
            out.writeShort((Short) v);
        } else if (v instanceof Byte) {
            out.writeByte(9);
            out.writeByte((Byte) v);
        } else if (v instanceof Date) {
            out.writeByte(10);
            out.writeLong(((Date) v).getTime());
        } else if (v instanceof List) {
            out.writeByte(11);
            out.writeInt(((List<?>) v).size());
            for (Object e : (List<?>) v) writeValue(out, e, ids);
        } else {
            int[] id = ids.get(v);
            if (id == null) {
                out.writeByte(0);
            } else {
                out.writeByte(12);
                out.writeInt(id[0]);
                out.writeInt(id[1]);
            }
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case 0:
                return null;
            case 1:
            case 5: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return tag == 1 ? new String(b, StandardCharsets.UTF_8) : b;
            }
            case 2:
                return in.readLong();
            case 3:
                return in.readInt();
            case 4:
                return in.readBoolean();
            case 6:
                return in.readDouble();
            case 7:
                return in.readFloat();
            case 8:
                return in.readShort();
            case 9:
                return in.readByte();
            case 10:
                return new Date(in.readLong());
            case 11: {
                int n = in.readInt();
                ArrayList<Object> list = new ArrayList<>();
                for (int i = 0; i < n; i++) list.add(readValue(in));
                return list;
            }
            case 12:
                return new Ref(in.readInt(), in.readInt());
            default:
                throw new IOException("Unknown value tag " + tag);
        }
    }
}
