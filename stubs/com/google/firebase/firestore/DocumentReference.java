// Stand-in for Cloud Firestore (not served by any registry): a document of the in-memory store. An
// object is stored as its fields: a Map's entries, or the values of a bean's getters.
package com.google.firebase.firestore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore mFirestore;
    private final String mPath;

    DocumentReference(FirebaseFirestore firestore, String path) {
        mFirestore = firestore;
        mPath = path;
    }

    /**
     * Replaces the document with the fields of data.
     */
    public void set(Object data) {
        // The document is written at once and nothing is returned, unlike Firestore, whose set
        // returns a Task and completes asynchronously.
        mFirestore.mDocuments.put(mPath, toFields(data));
    }

    /**
     * With SetOptions.merge() the fields of data are merged into the stored document.
     */
    public void set(Object data, SetOptions options) {
        Map<String, Object> fields = mFirestore.mDocuments.get(mPath);
        if (fields == null) {
            fields = new HashMap<>();
            mFirestore.mDocuments.put(mPath, fields);
        }
        fields.putAll(toFields(data));
    }

    /**
     * The stored fields, or null when there is no such document.
     */
    public Map<String, Object> getData() {
        Map<String, Object> fields = mFirestore.mDocuments.get(mPath);
        return fields == null ? null : new HashMap<>(fields);
    }

    private static Map<String, Object> toFields(Object data) {
        Map<String, Object> fields = new HashMap<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                fields.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return fields;
        }
        // Only getters become fields here, unlike Firestore, which also maps public fields.
        for (Method method : data.getClass().getMethods()) {
            String name = method.getName();
            int prefix = name.startsWith("get") ? 3 : (name.startsWith("is") ? 2 : 0);
            if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length != 0
                    || Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) {
                continue;
            }
            try {
                fields.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), method.invoke(data));
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException(e);
            }
        }
        return fields;
    }
}
