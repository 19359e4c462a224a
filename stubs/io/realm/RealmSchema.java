// Stand-in for io.realm.RealmSchema (Realm Java): the classes of a stored Realm file, as a
// migration sees and changes them.
package io.realm;

public class RealmSchema {
    private final DynamicRealm realm;

    RealmSchema(DynamicRealm realm) {
        this.realm = realm;
    }

    /** Null when the file has no such class. */
    public RealmObjectSchema get(String className) {
        Store.RawTable table = realm.raw.tables.get(className);
        return table == null ? null : new RealmObjectSchema(realm, table);
    }

    /** A new, empty class, placed in the package of the file's other model classes. */
    public RealmObjectSchema create(String className) {
        if (realm.raw.tables.containsKey(className))
            throw new IllegalArgumentException("Class already exists: " + className);
        Store.RawTable table = new Store.RawTable();
        // The package prefix belongs to this stub and is taken from the last stored class, so an
        // empty file leaves the name without one.
        String pkg = "";
        for (Store.RawTable t : realm.raw.tables.values()) {
            pkg = t.className.substring(0, t.className.lastIndexOf('.') + 1);
        }
        table.className = pkg + className;
        realm.raw.tables.put(className, table);
        return new RealmObjectSchema(realm, table);
    }
}
