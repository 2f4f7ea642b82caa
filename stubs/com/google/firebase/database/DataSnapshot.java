/*
 * Stand-in for the Firebase Realtime Database snapshot (see FirebaseDatabase): a node's value at
 * the time it was read, turned back into objects through their fields.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;
    private final List<String> childKeys;

    DataSnapshot(DatabaseReference ref, Object value, List<String> childKeys) {
        this.ref = ref;
        this.value = value;
        this.childKeys = childKeys;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            Iterable<?> keys = childKeys != null ? childKeys : map.keySet();
            for (Object key : keys) {
                children.add(new DataSnapshot(ref.child((String) key), map.get(key), null));
            }
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        try {
            T object = valueType.getDeclaredConstructor().newInstance();
            // Only maps become objects here, with fields set directly and no number conversion;
            // the real client also returns plain values such as strings, and converts numbers to
            // the field's type.
            Map<?, ?> map = (Map<?, ?>) value;
            for (Field field : valueType.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()) || !map.containsKey(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                field.set(object, map.get(field.getName()));
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + valueType.getName() + ": " + e);
        }
    }
}
