// Stand-in for Firebase Realtime Database: in-memory tree, for running the app here.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(Store.path(pathString));
        return new DatabaseReference(p);
    }

    /** Replaces the subtree here; null removes it. ServerValue.TIMESTAMP becomes the time in ms. */
    public Task<Void> setValue(Object value) {
        // The returned task is already complete; Firebase completes it only once the server has
        // acknowledged the write.
        Store.set(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.addValue(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.addValue(path, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Store.addChild(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Store.remove(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Store.remove(path, listener);
    }
}
