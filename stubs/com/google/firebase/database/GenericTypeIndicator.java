// Stand-in for Firebase Realtime Database: in-memory tree, for running the app here.
package com.google.firebase.database;

/** Subclassed anonymously; DataSnapshot reads T from the generic superclass. */
public abstract class GenericTypeIndicator<T> {
}
