/*
 * Declares the collection columns with the schema version each arrived in; getColumns passes them
 * through Table.definitions, so creation at a given version and a later upgrade end with the same
 * set. colId carries the primary key in its own definition, so no getConstraints override is
 * needed.
 */
package com.syvalio.discovery.db.tables;

import java.util.List;

/**
 * The collection table: one row per collection, the user's own and those of the channels, keyed
 * by colId.
 */
public class CollectionTable extends Table {

    public enum Columns implements Column {
        colId("TEXT PRIMARY KEY", 11),
        colName("TEXT", 11),
        colDescription("TEXT", 11),
        thumbnail("TEXT", 11),
        createDate("TEXT", 11),
        lastModified("TEXT", 11),
        owner("TEXT", 11),
        catalog("TEXT", 11),
        etag("TEXT", 11),
        colVersion("TEXT", 11),
        colCount("INTEGER DEFAULT 0", 11),
        accessControl("TEXT", 11),
        /**
         * colType came at 13, apiOrder and deletingCollection at 15; an upgrade from 11 to 15 adds
         * all three, one from 13 only the last two.
         */
        colType("TEXT", 13),
        apiOrder("INTEGER DEFAULT 0", 15),
        deletingCollection("INTEGER DEFAULT 0", 15);

        private final String definition;
        private final int since;

        Columns(final String definition, final int since) {
            this.definition = definition;
            this.since = since;
        }

        @Override
        public String a() {
            return name() + " " + definition;
        }

        @Override
        public int since() {
            return since;
        }
    }

    @Override
    public String getName() {
        return "collection";
    }

    @Override
    List<String> getColumns(final int version) {
        return definitions(Columns.values(), version);
    }
}
