/*
 * Stand-in for FirebaseUI's adapter options (see SnapshotParser): the query whose children the
 * adapter lists, and the parser that reads them.
 */
package com.firebase.ui.database;

import com.google.firebase.database.Query;

public class FirebaseRecyclerOptions<T> {

    private final Query query;
    private final SnapshotParser<T> parser;

    private FirebaseRecyclerOptions(Query query, SnapshotParser<T> parser) {
        this.query = query;
        this.parser = parser;
    }

    Query getQuery() {
        return query;
    }

    SnapshotParser<T> getParser() {
        return parser;
    }

    public static class Builder<T> {

        private Query query;
        private SnapshotParser<T> parser;

        public Builder<T> setQuery(Query query, SnapshotParser<T> parser) {
            this.query = query;
            this.parser = parser;
            return this;
        }

        public FirebaseRecyclerOptions<T> build() {
            return new FirebaseRecyclerOptions<>(query, parser);
        }
    }
}
