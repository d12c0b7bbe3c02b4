// Stand-in for io.realm.RealmObjectSchema (Realm Java): records the fields a migration gives a class.
package io.realm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {
    private final Map<String, Object> fields = new HashMap<>();
    private final Map<String, List<FieldAttribute>> attributes = new HashMap<>();
    private final Set<String> required = new HashSet<>();

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        fields.put(fieldName, fieldType);
        this.attributes.put(fieldName, Arrays.asList(attributes));
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, objectSchema);
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        attributes.remove(fieldName);
        required.remove(fieldName);
        return this;
    }

    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        if (required) this.required.add(fieldName);
        else this.required.remove(fieldName);
        return this;
    }
}
