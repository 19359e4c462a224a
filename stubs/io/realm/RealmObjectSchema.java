// Stand-in for io.realm.RealmObjectSchema (Realm Java): one class of a stored Realm file as a
// migration changes it; field changes apply to every stored row of the class.
package io.realm;

import java.util.ArrayList;
import java.util.Map;

public class RealmObjectSchema {
    private final DynamicRealm realm;
    private final Store.RawTable table;

    RealmObjectSchema(DynamicRealm realm, Store.RawTable table) {
        this.realm = realm;
        this.table = table;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private static Object initial(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class || type == long.class || type == short.class || type == byte.class) return Store.convert(0, type);
        if (type == double.class || type == float.class) return Store.convert(0d, type);
        return null;
    }

    private RealmObjectSchema addColumn(String name, Class<?> type, Object initial, boolean list) {
        if (table.fields.contains(name)) throw new IllegalArgumentException("Field already exists in '" + table.className + "': " + name);
        table.fields.add(name);
        table.types.put(name, type);
        for (Map<String, Object> row : table.rows) row.put(name, list ? new ArrayList<>() : initial);
        realm.version++;
        return this;
    }

    private void require(String name) {
        if (!table.fields.contains(name)) throw new IllegalStateException("Field name doesn't exist on object '" + table.className + "': " + name);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        // Any class is accepted as the type here. Realm throws IllegalArgumentException for types
        // it cannot store.
        return addColumn(fieldName, fieldType, initial(fieldType), false);
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        // The target schema is ignored, so the link is tied to no class. Realm records it as the
        // link's target.
        return addColumn(fieldName, RealmObject.class, null, false);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return addColumn(fieldName, RealmList.class, null, true);
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        return addColumn(fieldName, RealmList.class, null, true);
    }

    public RealmObjectSchema removeField(String fieldName) {
        require(fieldName);
        table.fields.remove(fieldName);
        for (Map<String, Object> row : table.rows) row.remove(fieldName);
        realm.version++;
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        require(currentFieldName);
        // There is no check here that the new name is free. Realm throws IllegalArgumentException
        // when it is taken.
        table.fields.set(table.fields.indexOf(currentFieldName), newFieldName);
        for (Map<String, Object> row : table.rows) row.put(newFieldName, row.remove(currentFieldName));
        realm.version++;
        return this;
    }

    public boolean hasField(String fieldName) {
        return table.fields.contains(fieldName);
    }

    /** A required field holds no null: rows holding null get the type's zero value. */
    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        require(fieldName);
        Class<?> type = table.types.get(fieldName);
        if (required && type != null) {
            Object zero = type == String.class ? "" : type == Boolean.class ? (Object) false
                    : Number.class.isAssignableFrom(type) ? Store.convert(0, type) : null;
            for (Map<String, Object> row : table.rows) {
                if (row.get(fieldName) == null) row.put(fieldName, zero);
            }
        }
        return this;
    }

    /** Only checks that the field exists. */
    public RealmObjectSchema addPrimaryKey(String fieldName) {
        require(fieldName);
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (Map<String, Object> row : new ArrayList<>(table.rows)) function.apply(new DynamicRealmObject(realm, row));
        return this;
    }
}
