// Stand-in for io.realm.DynamicRealm (Realm Java): the untyped view of a stored Realm file that a
// RealmMigration works on, over the rows read from the file (field name to value maps).
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamicRealm extends BaseRealm {
    final Store.Raw raw;
    long version;

    DynamicRealm(Store.Raw raw) {
        this.raw = raw;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(this);
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        return new RealmQuery<>(this, null, className, null);
    }

    @Override
    List<Object> rows(Class<?> clazz, String className) {
        List<Object> rows = new ArrayList<>();
        Store.RawTable table = raw.tables.get(className);
        if (table != null) {
            for (Map<String, Object> row : table.rows) rows.add(new DynamicRealmObject(this, row));
        }
        return rows;
    }

    @Override
    long version() {
        return version;
    }

    /** Removes the rows, and takes them out of the links and lists of other rows. */
    @Override
    void delete(Collection<?> objects) {
        Set<Object> dead = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object o : objects) dead.add(((DynamicRealmObject) o).row);
        for (Store.RawTable table : raw.tables.values()) {
            table.rows.removeIf(dead::contains);
            for (Map<String, Object> row : table.rows) {
                for (Map.Entry<String, Object> e : row.entrySet()) {
                    if (dead.contains(e.getValue())) e.setValue(null);
                    else if (e.getValue() instanceof List) ((List<?>) e.getValue()).removeIf(dead::contains);
                }
            }
        }
        version++;
    }

    /**
     * This does nothing. In the library, close releases the Realm instance, and any later use of
     * it throws IllegalStateException.
     */
    @Override
    public void close() {
    }
}
