/*
 * Stand-in for the Firebase Realtime Database reference (see FirebaseDatabase): a path in the
 * in-memory tree that can be read, written and removed. Objects are stored as maps of their fields.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    private static long lastPushTime;
    private static int pushSequence;

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference child(String childPath) {
        String clean = childPath.replaceAll("^/+|/+$", "");
        return new DatabaseReference(database, path.isEmpty() ? clean : path + "/" + clean);
    }

    /**
     * A child with a new unique key; keys made later sort after keys made earlier.
     */
    public DatabaseReference push() {
        synchronized (DatabaseReference.class) {
            long now = System.currentTimeMillis();
            if (now <= lastPushTime) {
                pushSequence++;
            } else {
                lastPushTime = now;
                pushSequence = 0;
            }
            // Keys here are a dash, a 13-digit time and a six-digit counter, not the real client's
            // 20-character keys.
            return child(String.format("-%013d%06d", lastPushTime, pushSequence));
        }
    }

    public void setValue(Object value, final CompletionListener listener) {
        write(toStored(value));
        if (listener != null) {
            database.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, DatabaseReference.this);
                }
            });
        }
    }

    public void removeValue() {
        write(null);
    }

    @SuppressWarnings("unchecked")
    private void write(Object value) {
        synchronized (database) {
            Map<String, Object> node = database.root;
            String[] keys = path.split("/");
            for (int i = 0; i < keys.length - 1; i++) {
                Object next = node.get(keys[i]);
                if (!(next instanceof Map)) {
                    if (value == null) {
                        return;
                    }
                    next = new TreeMap<String, Object>();
                    node.put(keys[i], next);
                }
                node = (Map<String, Object>) next;
            }
            if (value == null) {
                // Removing the last child leaves an empty map, so the parent still exists here; in
                // Firebase a node with no children is gone.
                node.remove(keys[keys.length - 1]);
            } else {
                node.put(keys[keys.length - 1], value);
            }
        }
        database.changed(path);
    }

    Object read() {
        Object node = database.root;
        if (path.isEmpty()) {
            return node;
        }
        for (String key : path.split("/")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    static Object copyOf(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put((String) entry.getKey(), copyOf(entry.getValue()));
        }
        return copy;
    }

    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> stored = new TreeMap<>();
        try {
            // Every non-static, non-transient field is stored here, private ones too; the real
            // client reads only public fields and getters.
            for (Field field : value.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Object fieldValue = field.get(value);
                if (fieldValue != null) {
                    stored.put(field.getName(), toStored(fieldValue));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot store " + value.getClass(), e);
        }
        return stored;
    }

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }
}
