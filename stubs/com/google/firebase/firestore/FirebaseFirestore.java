// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by any registry):
// an in-memory replacement for the server that keeps every document written.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore sInstance;

    // Documents by their path "collection/document"
    final Map<String, Map<String, Object>> mDocuments = new HashMap<>();

    /**
     * This stub needs no initialized FirebaseApp, unlike Firestore, which throws without one.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseFirestore();
        }
        return sInstance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
