/*
 * Declares the download_command columns with their schema versions for Table to create or upgrade,
 * and provides c(), which lists the column names a joined query can project without clashing on
 * _id. The UNIQUE on dc_container_id is part of that column's definition, so it is created with
 * the table and needs no getConstraints override.
 */
package com.syvalio.discovery.db.tables;

import java.util.ArrayList;
import java.util.List;

/**
 * The download_command table: the queued download of each container, at most one per
 * dc_container_id. Enum values (type, status, cellular override) are stored as ordinals.
 */
public class DownloadCommandTable extends Table {

    public enum Columns implements Column {
        _id("INTEGER PRIMARY KEY AUTOINCREMENT", 11),
        dc_container_id("TEXT UNIQUE", 11),
        dc_type("INTEGER DEFAULT 0", 11),
        dc_container_type("INTEGER DEFAULT 0", 11),
        dc_priority("INTEGER DEFAULT 0", 11),
        dc_status("INTEGER DEFAULT 0", 11),
        cellular_override("INTEGER DEFAULT 0", 11),
        dc_sort_order("INTEGER DEFAULT 0", 11),
        /**
         * Added at version 16; rows from before the upgrade take 'DFT' from the default.
         */
        dc_presentation_class("TEXT DEFAULT 'DFT'", 16);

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
        return "download_command";
    }

    @Override
    List<String> getColumns(final int version) {
        return definitions(Columns.values(), version);
    }

    /**
     * The download_command columns a joined issue query projects. _id is left out, since the
     * issue and title rows in the same join have an _id of their own.
     */
    public static String[] c() {
        // Walks Columns in declaration order, so the array starts with dc_container_id and holds
        // eight of the nine names.
        final List<String> names = new ArrayList<>();
        for (final Columns column : Columns.values()) {
            if (column != Columns._id) {
                names.add(column.name());
            }
        }
        return names.toArray(new String[names.size()]);
    }
}
