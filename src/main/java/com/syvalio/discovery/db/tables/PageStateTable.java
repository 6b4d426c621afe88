/*
 * Declares the page_state columns, all added at schema version 19, for Table to create. No
 * constraint is declared, so the table itself does not limit the number of rows per container,
 * page index and orientation.
 */
package com.syvalio.discovery.db.tables;

import java.util.List;

/**
 * The page_state table: the saved scroll position of a page of a container, per page index and
 * orientation.
 */
public class PageStateTable extends Table {

    public enum Columns implements Column {
        container_id("TEXT", 19),
        page_index("INTEGER", 19),
        orientation("INTEGER", 19),
        scroll_position("REAL", 19),
        scroll_position_saved_timestamp("INTEGER", 19);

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
        return "page_state";
    }

    @Override
    List<String> getColumns(final int version) {
        // Every column has since 19, so versions 1 to 18 yield an empty list here.
        return definitions(Columns.values(), version);
    }
}
