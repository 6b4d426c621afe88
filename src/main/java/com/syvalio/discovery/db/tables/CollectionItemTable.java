/*
 * Declares the collection_item columns, each tagged with the schema version that added it, for
 * Table to create or upgrade. Columns were added at 11, 13, 15 and 16, so an upgrade from 11 to
 * the current layout issues one ALTER TABLE for each later column.
 */
package com.syvalio.discovery.db.tables;

import java.util.List;

/**
 * The collection_item table: the items of each collection (itemColId). An item is an article, a
 * page or a proxy for another collection, as colItemType says.
 */
public class CollectionItemTable extends Table {

    public enum Columns implements Column {
        itemId("TEXT", 11),
        itemColId("TEXT", 11),
        itemName("TEXT", 11),
        landscapeThumbnailUrl("TEXT", 11),
        portraitThumbnailUrl("TEXT", 11),
        createDate("TEXT", 11),
        lastModified("TEXT", 11),
        description("TEXT", 11),
        note("TEXT", 11),
        apiOrder("INTEGER DEFAULT 0", 11),
        riUuid("TEXT", 11),
        readTime("INTEGER", 11),
        title("TEXT", 11),
        /**
         * Added at version 13, so a table made at 11 or 12 gains subText and colItemType through
         * ALTER TABLE on upgrade.
         */
        subText("TEXT", 13),
        colItemType("TEXT", 13),
        /**
         * The three collectionProxy columns were added together at 15, so any older table gains
         * all three in one upgrade step.
         */
        collectionProxyId("TEXT", 15),
        collectionProxyCount("INTEGER", 15),
        collectionProxyOwner("TEXT", 15),
        /**
         * Added at 16 with a default of 0, so rows present before the upgrade read as 0.
         */
        deletingCollectionItem("INTEGER DEFAULT 0", 16);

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
        return "collection_item";
    }

    @Override
    List<String> getColumns(final int version) {
        return definitions(Columns.values(), version);
    }
}
