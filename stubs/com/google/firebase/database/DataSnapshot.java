/*
 * Stand-in for the Firebase Realtime Database's snapshot: a copy of one node of the tree, taken
 * when a listener is answered.
 */
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.at(value, path));
    }

    /** null where nothing is stored; a map for a node with children. */
    public Object getValue() {
        // Numbers return as stored; Firebase gives Long or Double.
        return FirebaseDatabase.copy(value);
    }
}
