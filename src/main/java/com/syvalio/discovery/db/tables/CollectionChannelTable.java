/*
 * Declares the collection_channel columns, both added at schema version 11, and a composite
 * primary key over them. Table.a(db, version) joins getColumns and getConstraints into one CREATE
 * TABLE statement, so each pair of channel type and channel id appears at most once.
 */
package com.syvalio.discovery.db.tables;

import java.util.List;

/**
 * The collection_channel table: the channels whose collections are stored.
 */
public class CollectionChannelTable extends Table {

    public enum Columns implements Column {
        channelType("TEXT", 11),
        channelId("TEXT", 11);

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
        return "collection_channel";
    }

    @Override
    List<String> getColumns(final int version) {
        return definitions(Columns.values(), version);
    }

    @Override
    String getConstraints(final int version) {
        // Built from the enum names, so renaming a constant also renames the key column it refers
        // to.
        return "PRIMARY KEY (" + Columns.channelType.name() + "," + Columns.channelId.name() + ")";
    }
}
