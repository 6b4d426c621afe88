/*
 * Creates the duration_event table by joining each Columns constant's name and SQL definition into
 * one CREATE TABLE statement, outside the versioned Table scheme.
 */
package com.syvalio.discovery.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * The duration_event table of the Discovery database: the total time measured per timed event.
 */
public class DurationEvent {

    // Columns of the duration_event table with their SQL definitions.
    public enum Columns {
        event("TEXT NOT NULL"),
        duration("INTEGER NOT NULL DEFAULT 0");

        final String create;

        Columns(String create) {
            this.create = create;
        }
    }

    /**
     * Creates the table with every column of Columns; the table has had one layout, so the version
     * does not change it.
     */
    public void createTable(SQLiteDatabase db, int version) {
        StringBuilder sql = new StringBuilder("CREATE TABLE duration_event (");
        for (Columns column : Columns.values()) {
            sql.append(column.name()).append(" ").append(column.create).append(",");
        }
        // Drops the comma after the last definition, so the statement ends in "duration INTEGER
        // NOT NULL DEFAULT 0)" once the parenthesis is appended.
        sql.deleteCharAt(sql.length() - 1);
        sql.append(")");
        db.execSQL(sql.toString());
    }
}
