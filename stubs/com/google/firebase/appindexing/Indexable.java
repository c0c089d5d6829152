// Stand-in for Firebase App Indexing: accepts entries and indexes nothing, for running the app here.
package com.google.firebase.appindexing;

public interface Indexable {
}
