// Stand-in for io.realm.RealmMigration (Realm Java): upgrades a stored schema (the in-memory store never holds an old one).
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
