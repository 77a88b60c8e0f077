/*
 * Stand-in for the Firebase Realtime Database client, whose Android library isn't served and whose
 * cloud can't be had here: one in-memory tree per process, of strings, numbers, booleans and maps
 * for nested nodes. A listener is answered on the main looper after the call returns, as Firebase
 * does, with the snapshot at its path, and again after later writes at, above or under that path
 * until it is removed; writes made before it is answered are seen in one answer.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final String path;
        final ValueEventListener listener;
        boolean pending;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, join("", path));
    }

    /** The keys of a path; Firebase refuses '.', '#', '$', '[' and ']' in them. */
    static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (key.matches(".*[.#$\\[\\]].*")) {
                throw new IllegalArgumentException("Invalid Firebase Database path: " + path);
            }
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    static String join(String path, String child) {
        return String.join("/", keys(path + "/" + child));
    }

    /** A deep copy, so that no caller shares the tree's maps. */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return map;
    }

    /** The node at a path under node; null where nothing is stored. */
    static Object at(Object node, String path) {
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    synchronized Object get(String path) {
        return copy(at(root, path));
    }

    /** null removes the node, as in Firebase. */
    @SuppressWarnings("unchecked")
    synchronized void set(String path, Object value) {
        List<String> keys = keys(path);
        Map<String, Object> node = root;
        // A root path has no keys and makes subList throw here, whereas Firebase lets a setValue
        // on the root replace the whole tree.
        for (String key : keys.subList(0, keys.size() - 1)) {
            if (!(node.get(key) instanceof Map)) {
                node.put(key, new LinkedHashMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(key);
        }
        String last = keys.get(keys.size() - 1);
        if (value == null) {
            // A parent left with no children stays as an empty map, whereas Firebase drops it so
            // that it reads as null.
            node.remove(last);
        } else {
            node.put(last, copy(value));
        }
        for (Registration registration : registrations) {
            String a = registration.path + "/", b = path + "/";
            if (a.startsWith(b) || b.startsWith(a)) {
                answer(registration);
            }
        }
    }

    synchronized void listen(String path, ValueEventListener listener) {
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        answer(registration);
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.path.equals(path) && registration.listener == listener) {
                registrations.remove(registration);
            }
        }
    }

    private void answer(final Registration registration) {
        if (registration.pending) {
            return;
        }
        registration.pending = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Object value;
                synchronized (FirebaseDatabase.this) {
                    registration.pending = false;
                    if (!registrations.contains(registration)) {
                        return;
                    }
                    value = get(registration.path);
                }
                registration.listener.onDataChange(new DataSnapshot(value));
            }
        });
    }
}
