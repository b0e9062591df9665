/*
 * Stand-in for the Firebase Realtime Database client (not served): a location with its ordering and limits.
 * Children are ordered by key as the real client orders them; endAt and limitToLast pick from that order.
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
    private final String endAt;
    private final int limitToLast;

    Query(FirebaseDatabase database, String path, String endAt, int limitToLast) {
        this.database = database;
        this.path = path;
        this.endAt = endAt;
        this.limitToLast = limitToLast;
    }

    public Query orderByKey() {
        // The ordering is not recorded, and select always sorts by key; unlike the real client, a
        // second orderBy call does not throw here.
        return new Query(database, path, endAt, limitToLast);
    }

    public Query endAt(String key) {
        // Calling endAt or limitToLast again just replaces the earlier value here, where the real
        // client throws on a second call.
        return new Query(database, path, key, limitToLast);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0)
            throw new IllegalArgumentException("limitToLast needs a limit of 1 or more, not " + limit);
        return new Query(database, path, endAt, limit);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(this, listener, false);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.register(this, listener, true);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unregister(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unregister(this, listener);
    }

    /** The children this query selects from the node, in key order. */
    List<String> select(Map<String, Object> node) {
        List<String> keys = new ArrayList<>(node.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return compareKeys(a, b);
            }
        });
        if (endAt != null)
            while (!keys.isEmpty() && compareKeys(keys.get(keys.size() - 1), endAt) > 0)
                keys.remove(keys.size() - 1);
        if (limitToLast > 0 && keys.size() > limitToLast)
            keys = keys.subList(keys.size() - limitToLast, keys.size());
        return keys;
    }

    boolean filters() {
        return endAt != null || limitToLast > 0;
    }

    /** Keys that are 32-bit integers come first in numeric order, then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = asInt(a), ib = asInt(b);
        if (ia != null && ib != null) {
            int c = ia.compareTo(ib);
            return c != 0 ? c : Integer.compare(a.length(), b.length());
        }
        if (ia != null)
            return -1;
        if (ib != null)
            return 1;
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        if (key.isEmpty() || key.length() > 11 || !key.matches("-?[0-9]+"))
            return null;
        long n = Long.parseLong(key);
        return n < Integer.MIN_VALUE || n > Integer.MAX_VALUE ? null : (int) n;
    }

    String spec() {
        return path + "|" + endAt + "|" + limitToLast;
    }
}
