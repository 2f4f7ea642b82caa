/*
 * Stand-in for the Firebase Realtime Database client, which no package registry here serves. It
 * keeps the whole database in memory in this process: a tree of nodes, values stored as maps of
 * the objects' fields. Only the members the app calls are here.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final Map<String, Object> root = new TreeMap<>();
    final List<Query.Registration> registrations = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /**
     * The data lives in this process, so there is no connection to open or close.
     */
    public void goOnline() {
    }

    public void goOffline() {
    }

    /**
     * Events reach listeners on the main thread, after the call that caused them, as with the
     * real client.
     */
    void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    /**
     * Tells every listener whose node lies on the changed path, above or below it.
     */
    synchronized void changed(String path) {
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            String at = registration.query.path;
            if (path.equals(at) || path.startsWith(at.isEmpty() ? "" : at + "/") || at.startsWith(path.isEmpty() ? "" : path + "/")) {
                registration.fire();
            }
        }
    }
}
