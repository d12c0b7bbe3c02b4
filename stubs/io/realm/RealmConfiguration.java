// Stand-in for io.realm.RealmConfiguration (Realm Java): its name picks the in-memory store a Realm opens.
package io.realm;

/**
 * Keeps only the name; schemaVersion, migration and inMemory are accepted and dropped.
 */
public class RealmConfiguration {
    final String name;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder name(String filename) {
            name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public Builder inMemory() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
