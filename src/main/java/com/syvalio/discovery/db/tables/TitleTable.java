/*
 * Declares the title columns, six from schema version 7 and ten from version 8, for Table to
 * create the table or upgrade it with ALTER TABLE. _id holds the primary key in its own
 * definition, so getConstraints keeps the base null and the CREATE TABLE statement ends after the
 * last column.
 */
package com.syvalio.discovery.db.tables;

import java.util.List;

/**
 * The title table: one row per magazine title, with the catalogue data of its latest issue and
 * the user's state for it (favorite, auto download, opened).
 */
public class TitleTable extends Table {

    public enum Columns implements Column {
        _id("INTEGER PRIMARY KEY", 7),
        title_name("TEXT", 7),
        title_keycode("TEXT", 7),
        image_resource_base("TEXT", 7),
        opened("INTEGER DEFAULT 0", 7),
        is_auto_download("INTEGER DEFAULT 0", 7),
        /**
         * Upgrading from 7 to 8 adds the ten columns from here down, each with its own ALTER
         * TABLE.
         */
        subscription_type("TEXT", 8),
        latest_issue_id("INTEGER", 8),
        latest_downloaded_issue_id("INTEGER", 8),
        latest_cover_sort_date("TEXT", 8),
        latest_cover_date("TEXT", 8),
        latest_cover_date_format("TEXT", 8),
        latest_go_live_date("TEXT", 8),
        delivery_frequency("TEXT", 8),
        favorite("TEXT", 8),
        updated("INTEGER", 8);

        private final String definition;
        private final int since;

        Columns(final String definition, final int since) {
            this.definition = definition;
            this.since = since;
        }

        /**
         * The column definition, e.g. "title_keycode TEXT".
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
        return "title";
    }

    @Override
    List<String> getColumns(final int version) {
        return definitions(Columns.values(), version);
    }
}
