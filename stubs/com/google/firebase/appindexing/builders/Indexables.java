// Stand-in for Firebase App Indexing: accepts entries and indexes nothing, for running the app here.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public final class Indexables {

    private Indexables() {
    }

    public static NoteDigitalDocumentBuilder noteDigitalDocumentBuilder() {
        return new NoteDigitalDocumentBuilder();
    }

    public static final class NoteDigitalDocumentBuilder {

        private NoteDigitalDocumentBuilder() {
        }

        public NoteDigitalDocumentBuilder setUrl(String url) {
            return this;
        }

        public NoteDigitalDocumentBuilder setName(String name) {
            return this;
        }

        public NoteDigitalDocumentBuilder setText(String text) {
            return this;
        }

        public NoteDigitalDocumentBuilder setImage(String url) {
            return this;
        }

        /**
         * The setters above ignore their arguments, so this returns an empty Indexable, whereas
         * the library's builder carries the name, URL, text and image that were set.
         */
        public Indexable build() {
            return new Indexable() {
            };
        }
    }
}
