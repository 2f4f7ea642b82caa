/*
 * Stand-in for the Firebase Realtime Database query (see FirebaseDatabase): children of a node,
 * ordered by key or by a named property, optionally ending at a value.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final String path;
    String orderByChild;
    Double endAt;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.orderByChild = orderByChild;
        query.endAt = endAt;
        return query;
    }

    public Query orderByChild(String name) {
        Query query = copy();
        query.orderByChild = name;
        return query;
    }

    /**
     * Keeps the children whose ordered-by property is at most the value.
     */
    public Query endAt(double value) {
        Query query = copy();
        query.endAt = value;
        return query;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = snapshot();
        database.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /**
     * The listener hears the current value now, and again after every change below the node,
     * until it is removed.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration registration = new Registration(this, listener);
        synchronized (database) {
            database.registrations.add(registration);
        }
        registration.fire();
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (database) {
            for (Registration registration : new ArrayList<>(database.registrations)) {
                // This matches the listener on any query of the database, not only on this one as
                // the real client does.
                if (registration.listener == listener) {
                    registration.removed = true;
                    database.registrations.remove(registration);
                }
            }
        }
    }

    /**
     * The node as it is now, with its children filtered and ordered as this query says.
     */
    DataSnapshot snapshot() {
        synchronized (database) {
            Object value = DatabaseReference.copyOf(new DatabaseReference(database, path).read());
            if (!(value instanceof Map) || (orderByChild == null && endAt == null)) {
                return new DataSnapshot(getRef(), value, null);
            }
            Map<?, ?> children = (Map<?, ?>) value;
            List<String> keys = new ArrayList<>();
            for (Map.Entry<?, ?> child : children.entrySet()) {
                Double property = propertyOf(child.getValue());
                // Children lacking a numeric value for the property are dropped here, while
                // Firebase keeps null values in an endAt range because they sort first.
                if (endAt == null || (property != null && property <= endAt)) {
                    keys.add((String) child.getKey());
                }
            }
            if (orderByChild != null) {
                final Map<?, ?> all = children;
                Collections.sort(keys, new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        int byProperty = Double.compare(orderOf(all.get(a)), orderOf(all.get(b)));
                        return byProperty != 0 ? byProperty : a.compareTo(b);
                    }
                });
            }
            return new DataSnapshot(getRef(), value, keys);
        }
    }

    private double orderOf(Object child) {
        Double property = propertyOf(child);
        // Strings and other non-numbers also count as lowest here; Firebase orders strings after
        // numbers.
        return property == null ? Double.NEGATIVE_INFINITY : property;
    }

    private Double propertyOf(Object child) {
        Object property = child;
        if (orderByChild != null) {
            property = child instanceof Map ? ((Map<?, ?>) child).get(orderByChild) : null;
        }
        return property instanceof Number ? ((Number) property).doubleValue() : null;
    }

    static class Registration {
        final Query query;
        final ValueEventListener listener;
        boolean removed;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        void fire() {
            final DataSnapshot snapshot = query.snapshot();
            query.database.post(new Runnable() {
                @Override
                public void run() {
                    if (!removed) {
                        listener.onDataChange(snapshot);
                    }
                }
            });
        }
    }
}
