// Stand-in for io.realm.DynamicRealmObject (Realm Java): one stored row seen by a migration,
// read and written by field name.
package io.realm;

import java.util.List;
import java.util.Map;

public class DynamicRealmObject implements RealmModel {
    final DynamicRealm realm;
    final Map<String, Object> row;

    DynamicRealmObject(DynamicRealm realm, Map<String, Object> row) {
        this.realm = realm;
        this.row = row;
    }

    private Object wrap(Object v) {
        if (v instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> linked = (Map<String, Object>) v;
            return new DynamicRealmObject(realm, linked);
        }
        if (v instanceof List) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (List<?>) v) list.add(wrap(e));
            return list;
        }
        return v;
    }

    private Object field(String name) {
        if (!row.containsKey(name)) throw new IllegalArgumentException("Illegal Argument: Field not found: " + name);
        return row.get(name);
    }

    @SuppressWarnings("unchecked")
    public <E> E get(String fieldName) {
        return (E) wrap(field(fieldName));
    }

    public boolean getBoolean(String fieldName) {
        return (Boolean) field(fieldName);
    }

    public int getInt(String fieldName) {
        return ((Number) field(fieldName)).intValue();
    }

    public long getLong(String fieldName) {
        return ((Number) field(fieldName)).longValue();
    }

    @SuppressWarnings("unchecked")
    public RealmList<DynamicRealmObject> getList(String fieldName) {
        return (RealmList<DynamicRealmObject>) wrap(field(fieldName));
    }

    public void set(String fieldName, Object value) {
        field(fieldName);
        // This stub stores any value unchecked. Realm's set converts a String to a numeric or
        // boolean field's type, and throws IllegalArgumentException for a value the field cannot
        // hold.
        row.put(fieldName, value instanceof DynamicRealmObject ? ((DynamicRealmObject) value).row : value);
        realm.version++;
    }

    public void setString(String fieldName, String value) {
        set(fieldName, value);
    }

    public void setInt(String fieldName, int value) {
        set(fieldName, value);
    }

    public void setObject(String fieldName, DynamicRealmObject value) {
        set(fieldName, value);
    }
}
