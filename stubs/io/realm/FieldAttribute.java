// Stand-in for io.realm.FieldAttribute (Realm Java): attributes given to RealmObjectSchema.addField.
package io.realm;

public enum FieldAttribute {
    INDEXED, PRIMARY_KEY, REQUIRED
}
