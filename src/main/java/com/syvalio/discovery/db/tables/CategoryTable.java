/*
 * Lists the category columns, all present since schema version 8, and hands them to
 * Table.definitions, so any version from 8 on, or 0 for the current layout, gives the same three
 * columns.
 */
package com.syvalio.discovery.db.tables;

import java.util.List;

/**
 * The category table. Titles are linked to categories through category_title.
 */
public class CategoryTable extends Table {

    public enum Columns implements Column {
        /**
         * The primary key sits in this column's own definition, so the table needs no
         * getConstraints override.
         */
        _id("INTEGER PRIMARY KEY", 8),
        category_name("TEXT", 8),
        rank("INTEGER", 8);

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
        return "category";
    }

    @Override
    List<String> getColumns(final int version) {
        return definitions(Columns.values(), version);
    }
}
