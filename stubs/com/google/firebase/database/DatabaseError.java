// Stand-in for Firebase Realtime Database: in-memory tree, for running the app here.
package com.google.firebase.database;

/** The in-memory tree never cancels a listener, so none is ever made. */
public final class DatabaseError {

    private DatabaseError() {
    }
}
