/*
 * Stand-in for FirebaseUI's snapshot parser, which no package registry here serves: turns one
 * child of the query into a list item.
 */
package com.firebase.ui.database;

import com.google.firebase.database.DataSnapshot;

public interface SnapshotParser<T> {

    T parseSnapshot(DataSnapshot snapshot);
}
