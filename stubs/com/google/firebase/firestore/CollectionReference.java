// Stand-in for firebase-firestore's CollectionReference: the query over all documents of one collection path.
package com.google.firebase.firestore;

import java.util.Collections;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath, Collections.emptyMap());
    }
}
