/*
 * Declares the collection_channel_link columns, all added at schema version 11, which Table turns
 * into the CREATE TABLE statement. A row pairs a channel, named by channelType and channelId as in
 * collection_channel, with a collection id; no constraint is declared, since getConstraints keeps
 * the base null.
 */
package com.syvalio.discovery.db.tables;

import java.util.List;

/**
 * The collection_channel_link table: which collections (linkColId) a channel holds.
 */
public class CollectionChannelLinkTable extends Table {

    public enum Columns implements Column {
        channelType("TEXT", 11),
        channelId("TEXT", 11),
        linkColId("TEXT", 11);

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
        return "collection_channel_link";
    }

    @Override
    List<String> getColumns(final int version) {
        return definitions(Columns.values(), version);
    }
}
