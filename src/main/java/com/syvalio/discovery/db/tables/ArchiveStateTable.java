/*
 * Declares the archive_state columns, each with the schema version that added it, so the shared
 * Table logic can create the table at any version or add the missing columns during an upgrade.
 * getColumns filters Columns by version through definitions, and getConstraints supplies the
 * composite primary key that a(db, version) appends after the column list in the CREATE TABLE
 * statement.
 */
package com.syvalio.discovery.db.tables;

import java.util.List;

/**
 * The archive_state table: one row per archive or unbundled file of a container, with the
 * ArchiveState value of its download in state. A row is identified by archive_id and
 * container_id together.
 */
public class ArchiveStateTable extends Table {

    public enum Columns implements Column {
        archive_id("TEXT", 11),
        container_id("TEXT", 11),
        state("INTEGER DEFAULT 0", 11),
        download_date("INTEGER", 11),
        uri("TEXT", 11),
        compressed_size("INTEGER DEFAULT 0", 11),
        exploded_size("INTEGER DEFAULT 0", 11),
        preview_image("INTEGER DEFAULT 0", 11),
        digest("TEXT", 11),
        digest_alg("TEXT", 11),
        prefetch("INTEGER DEFAULT 0", 11),
        bundle("INTEGER DEFAULT 0", 11),
        last_touched("INTEGER", 11),
        /**
         * presentation_class arrived at version 16, so a table created at 11 to 15 lacks it until
         * Table.a(db, table, from, to) adds it with ALTER TABLE, and SQLite fills rows already
         * present with the 'DFT' default.
         */
        presentation_class("TEXT DEFAULT 'DFT'", 16);

        private final String definition;
        private final int since;

        Columns(final String definition, final int since) {
            this.definition = definition;
            this.since = since;
        }

        /**
         * The column definition, e.g. "digest_alg TEXT".
         */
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
        return "archive_state";
    }

    @Override
    List<String> getColumns(final int version) {
        return definitions(Columns.values(), version);
    }

    @Override
    String getConstraints(final int version) {
        // The key is the same at every version, so the version argument goes unused.
        return "PRIMARY KEY (" + Columns.archive_id.name() + "," + Columns.container_id.name() + ")";
    }
}
