// Stand-in for Firebase Realtime Database: in-memory tree, for running the app here.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
