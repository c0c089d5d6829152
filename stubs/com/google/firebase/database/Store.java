// Stand-in for Firebase Realtime Database: in-memory tree, for running the app here.
// The one tree of the process, its writes and the listener dispatch onto the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
final class Store {

    static final Gson GSON = new Gson();
    private static final List<String> SERVER_TIME_OFFSET = Arrays.asList(".info", "serverTimeOffset");
    private static final List<Reg> regs = new ArrayList<>();
    // Nodes are replaced, never changed in place, so a value once read stays as it was.
    private static Object root;

    /** One attached listener: its path, and the value it last saw there. */
    private static final class Reg {
        final List<String> path;
        final Object listener;
        Object last;
        volatile boolean active = true;

        Reg(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    static List<String> path(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /** Stored form: maps of String to value (null children dropped), Long for whole numbers. */
    static Object normalize(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Map) {
            // A timestamp placeholder takes the device clock here; Firebase fills it in from the
            // server's clock.
            if (ServerValue.TIMESTAMP.equals(o)) return System.currentTimeMillis();
            // Keys sort by plain string comparison, so "10" comes before "2", and the child
            // events' previous-child names follow that order; Firebase instead puts keys that
            // parse as integers first, in numeric order.
            TreeMap<String, Object> m = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                Object v = normalize(e.getValue());
                if (v != null) m.put(String.valueOf(e.getKey()), v);
            }
            return m.isEmpty() ? null : m;
        }
        if (o instanceof List) {
            Map<String, Object> m = new TreeMap<>();
            List<?> l = (List<?>) o;
            for (int i = 0; i < l.size(); i++) m.put(String.valueOf(i), l.get(i));
            return normalize(m);
        }
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Number) return ((Number) o).longValue();
        // Any other object is stored by its fields.
        return normalize(GSON.fromJson(GSON.toJson(o), Object.class));
    }

    static Object get(List<String> path) {
        // The clock offset here always reads 0, while Firebase gives its estimate, in ms, of how
        // far the server clock is from the device's.
        if (path.equals(SERVER_TIME_OFFSET)) return 0L;
        synchronized (regs) {
            Object n = root;
            for (String s : path) n = n instanceof Map ? ((Map<?, ?>) n).get(s) : null;
            return n;
        }
    }

    static void set(List<String> path, Object value) {
        Object v = normalize(value);
        synchronized (regs) {
            root = put(root, path, 0, v);
            for (Reg r : regs) changed(r);
        }
    }

    private static Object put(Object node, List<String> path, int i, Object v) {
        if (i == path.size()) return v;
        TreeMap<String, Object> m = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = put(m.get(path.get(i)), path, i + 1, v);
        if (child == null) m.remove(path.get(i));
        else m.put(path.get(i), child);
        return m.isEmpty() ? null : m;
    }

    static void addValue(List<String> path, final ValueEventListener l, boolean once) {
        synchronized (regs) {
            final Reg r = new Reg(path, l);
            final Object now = get(path);
            r.last = now;
            if (!once) regs.add(r);
            post(r, new Runnable() { public void run() { l.onDataChange(snap(r.path, now)); } });
        }
    }

    static void addChild(List<String> path, ChildEventListener l) {
        synchronized (regs) {
            Reg r = new Reg(path, l);
            regs.add(r);
            changed(r);
        }
    }

    static void remove(List<String> path, Object listener) {
        synchronized (regs) {
            for (int i = regs.size() - 1; i >= 0; i--) {
                Reg r = regs.get(i);
                if (r.listener == listener && r.path.equals(path)) {
                    r.active = false;
                    regs.remove(i);
                }
            }
        }
    }

    /** Compares what is at the listener's path now with what it last saw, and posts the events. */
    private static void changed(final Reg r) {
        final Object now = get(r.path);
        Object before = r.last;
        if (Objects.equals(now, before)) return;
        r.last = now;
        if (r.listener instanceof ValueEventListener) {
            final ValueEventListener l = (ValueEventListener) r.listener;
            post(r, new Runnable() { public void run() { l.onDataChange(snap(r.path, now)); } });
            return;
        }
        final ChildEventListener l = (ChildEventListener) r.listener;
        Map<String, Object> was = before instanceof Map ? (Map<String, Object>) before : new TreeMap<String, Object>();
        Map<String, Object> is = now instanceof Map ? (Map<String, Object>) now : new TreeMap<String, Object>();
        for (final Map.Entry<String, Object> e : was.entrySet()) {
            if (!is.containsKey(e.getKey())) {
                post(r, new Runnable() { public void run() { l.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue())); } });
            }
        }
        String prev = null;
        for (final Map.Entry<String, Object> e : is.entrySet()) {
            final String p = prev;
            if (!was.containsKey(e.getKey())) {
                post(r, new Runnable() { public void run() { l.onChildAdded(new DataSnapshot(e.getKey(), e.getValue()), p); } });
            } else if (!e.getValue().equals(was.get(e.getKey()))) {
                post(r, new Runnable() { public void run() { l.onChildChanged(new DataSnapshot(e.getKey(), e.getValue()), p); } });
            }
            prev = e.getKey();
        }
    }

    private static void post(final Reg r, final Runnable event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (r.active) event.run();
            }
        });
    }

    private static DataSnapshot snap(List<String> path, Object value) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
    }
}
