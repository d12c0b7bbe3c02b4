// Stand-in for io.realm.DynamicRealm (Realm Java): the Realm a RealmMigration is given, reduced to its schema.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
