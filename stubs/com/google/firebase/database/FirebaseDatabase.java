/*
 * Stand-in for the Firebase Realtime Database client (not served). Each database (the host of its URL) is one
 * tree read from the JSON file <voicecall.firebase.dir>/<host>.json when a listener is attached; a missing file
 * is an empty database. As with the real client, callbacks arrive later on the main thread: for each query the
 * child events in key order (each with the previous child's key), then the value event. While a child listener
 * is attached, a thread watches the file's modification time; when it changes, the listener gets onChildAdded, on
 * the main thread and with the previous child's key, for each child of its query that it has not had yet. Other
 * changes reach only listeners attached afterwards.
 */
package com.google.firebase.database;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one instance per app name and URL; each attach queues a registration, and one main-thread
 * run of deliver serves the whole queue from a single fresh read of the file.
 */
public class FirebaseDatabase {
    /** The setting naming the folder of the database files. */
    static final String DIR_SETTING = "voicecall.firebase.dir";

    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    private final String host;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Registration> undelivered = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private FirebaseDatabase(String host) {
        this.host = host;
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        String url = app.getOptions().getDatabaseUrl();
        if (url == null)
            throw new DatabaseException("The app " + app.getName() + " has no database URL in its options");
        String key = app.getName() + " " + url;
        FirebaseDatabase database = instances.get(key);
        if (database == null) {
            database = new FirebaseDatabase(Uri.parse(url).getHost());
            instances.put(key, database);
        }
        return database;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!host.equals(uri.getHost()))
            throw new DatabaseException(url + " is not a location in the database " + host);
        return new DatabaseReference(this, trim(uri.getPath() == null ? "" : uri.getPath()));
    }

    static String trim(String path) {
        return path.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
    }

    synchronized void register(Query query, Object listener, boolean once) {
        Registration registration = new Registration(query, listener, once);
        registrations.add(registration);
        undelivered.add(registration);
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        });
        if (listener instanceof ChildEventListener && file() != null)
            watch(registration, file());
    }

    /** Raises the children that a change of the file brings, until the listener is removed. */
    private void watch(final Registration registration, final File file) {
        Thread watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                long seen = file.lastModified();
                while (active(registration)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (file.lastModified() == seen)
                        continue;
                    seen = file.lastModified();
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                raiseChildEvents(registration, readTree(file));
                            } catch (IOException | JSONException e) {
                                // a file read halfway through its writing; the write's end is a later change
                            }
                        }
                    });
                }
            }
        });
        watcher.setDaemon(true);
        watcher.start();
    }

    synchronized void unregister(Query query, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.query.spec().equals(query.spec()))
                it.remove();
        }
    }

    private synchronized boolean active(Registration registration) {
        return registrations.contains(registration);
    }

    /** Raises the first events of every listener attached since the last run, query by query. */
    private void deliver() {
        List<Registration> batch;
        synchronized (this) {
            batch = new ArrayList<>(undelivered);
            undelivered.clear();
        }
        if (batch.isEmpty())
            return;
        Object tree;
        try {
            tree = readTree(file());
        } catch (IOException | JSONException e) {
            // A file that cannot be read or parsed cancels each still active listener of the batch
            // with the exception's message, whereas the real client cancels for reasons such as a
            // denied permission.
            DatabaseError error = new DatabaseError(e.getMessage());
            for (Registration registration : batch)
                if (active(registration)) {
                    synchronized (this) {
                        registrations.remove(registration);
                    }
                    registration.cancel(error);
                }
            return;
        }
        List<String> specs = new ArrayList<>();
        for (Registration registration : batch)
            if (!specs.contains(registration.query.spec()))
                specs.add(registration.query.spec());
        for (String spec : specs) {
            for (Registration registration : batch)
                if (registration.query.spec().equals(spec) && registration.listener instanceof ChildEventListener)
                    raiseChildEvents(registration, tree);
            for (Registration registration : batch)
                if (registration.query.spec().equals(spec) && registration.listener instanceof ValueEventListener
                        && active(registration)) {
                    // A value listener attached without once stays registered but gets no
                    // onDataChange after this first one, whereas the real client calls it again on
                    // every change at its location.
                    if (registration.once)
                        synchronized (this) {
                            registrations.remove(registration);
                        }
                    ((ValueEventListener) registration.listener).onDataChange(valueOf(registration.query, tree));
                }
        }
    }

    private void raiseChildEvents(Registration registration, Object tree) {
        Object node = nodeAt(tree, registration.query.path);
        if (!(node instanceof Map))
            return;
        @SuppressWarnings("unchecked")
        Map<String, Object> children = (Map<String, Object>) node;
        String previous = null;
        for (String key : registration.query.select(children)) {
            if (!active(registration))
                return;
            // A key stays in raised after its child leaves the file, so a child that is removed
            // and written back is not raised again, whereas the real client would raise
            // onChildRemoved and then onChildAdded.
            if (registration.raised.add(key))
                ((ChildEventListener) registration.listener).onChildAdded(new DataSnapshot(key, children.get(key)), previous);
            previous = key;
        }
    }

    private static DataSnapshot valueOf(Query query, Object tree) {
        Object node = nodeAt(tree, query.path);
        String key = query.path.isEmpty() ? null : query.path.substring(query.path.lastIndexOf('/') + 1);
        if (node instanceof Map && query.filters()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> children = (Map<String, Object>) node;
            Map<String, Object> selected = new LinkedHashMap<>();
            for (String child : query.select(children))
                selected.put(child, children.get(child));
            node = selected.isEmpty() ? null : selected;
        }
        return new DataSnapshot(key, node);
    }

    private static Object nodeAt(Object tree, String path) {
        Object node = tree;
        for (String segment : path.isEmpty() ? new String[0] : path.split("/")) {
            if (!(node instanceof Map))
                return null;
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    private File file() {
        String dir = System.getProperty(DIR_SETTING);
        return dir == null ? null : new File(dir, host + ".json");
    }

    private static Object readTree(File file) throws IOException, JSONException {
        if (file == null)
            throw new IOException("The setting " + DIR_SETTING + " names no database folder");
        if (!file.exists())
            return null;
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return toNode(new JSONTokener(json).nextValue());
    }

    /** JSON as the database holds it: no nulls, no empty nodes, arrays as children keyed 0, 1, ... */
    private static Object toNode(Object json) throws JSONException {
        Map<String, Object> children = new LinkedHashMap<>();
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object child = toNode(object.get(key));
                if (child != null)
                    children.put(key, child);
            }
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                Object child = toNode(array.get(i));
                if (child != null)
                    children.put(String.valueOf(i), child);
            }
        } else if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof Integer || json instanceof Long) {
            return ((Number) json).longValue();
        } else {
            return json;
        }
        return children.isEmpty() ? null : children;
    }

    private static final class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        /** The children already raised to a child listener. */
        final Set<String> raised = new HashSet<>();

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }

        void cancel(DatabaseError error) {
            if (listener instanceof ChildEventListener)
                ((ChildEventListener) listener).onCancelled(error);
            else
                ((ValueEventListener) listener).onCancelled(error);
        }
    }
}
