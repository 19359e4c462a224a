// Stand-in support for io.realm.BaseRealm (Realm Java): what Realm and DynamicRealm share for
// queries and results.
package io.realm;

import java.io.Closeable;
import java.util.Collection;
import java.util.List;

abstract class BaseRealm implements Closeable {
    /** A fresh list of the stored objects of the class, in table order. */
    abstract List<Object> rows(Class<?> clazz, String className);

    /** Changes whenever stored data may have changed, so results know to query again. */
    abstract long version();

    abstract void delete(Collection<?> objects);

    void lock() {
    }

    void unlock() {
    }

    /** Reads a field, or a dotted path of link fields, of a stored object. */
    static Object value(Object object, String[] path) {
        for (String name : path) {
            if (object == null) return null;
            object = object instanceof DynamicRealmObject ? ((DynamicRealmObject) object).get(name)
                    : Store.meta(object.getClass()).get(object, name);
        }
        return object;
    }

    @Override
    public abstract void close();
}
