// Stand-in for io.realm.RealmMigration (Realm Java): migrates a stored Realm file from an older
// schema version.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
