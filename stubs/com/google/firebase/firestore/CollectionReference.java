// Stand-in for Cloud Firestore (not served by any registry): a collection of the in-memory store.
package com.google.firebase.firestore;

public class CollectionReference {

    private final FirebaseFirestore mFirestore;
    private final String mPath;

    CollectionReference(FirebaseFirestore firestore, String path) {
        mFirestore = firestore;
        mPath = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(mFirestore, mPath + "/" + documentPath);
    }
}
