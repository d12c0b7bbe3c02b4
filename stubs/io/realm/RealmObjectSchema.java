// Stand-in for io.realm.RealmObjectSchema (Realm Java): records the fields a migration gives a class.
package io.realm;

import java.util.HashSet;
import java.util.Set;

/**
 * Records field names only; types, attributes, link targets and setRequired have no effect.
 */
public class RealmObjectSchema {
    private final Set<String> fields = new HashSet<>();

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        fields.add(fieldName);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        fields.add(fieldName);
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.contains(fieldName);
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        return this;
    }

    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        return this;
    }
}
