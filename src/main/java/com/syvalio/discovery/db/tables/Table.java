/*
 * Gives every versioned table one way to be created and upgraded: subclasses supply a name, the
 * column definitions valid at a version and optional constraints, and the methods here turn them
 * into SQL. a(db, version) joins columns and constraints into a CREATE TABLE statement, while the
 * static a(db, table, from, to) compares column names between two versions and adds the missing
 * ones. definitions is the shared filter the Columns enums pass through.
 */
package com.syvalio.discovery.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One table of entitlement.db. A table knows its layout at every schema version the migrations in
 * EntitlementDatabase name: a(db, version) creates it at that layout, where 0 stands for the
 * current one, and the static a(db, table, from, to) adds the columns it gained between two
 * versions. onCreate and the upgrade steps therefore end at the same columns.
 */
public abstract class Table {

    /**
     * A column of a table. The Columns enums implement it: name() is the column name, a() the
     * column definition "name TYPE ..." as CREATE TABLE and ALTER TABLE ADD COLUMN take it, and
     * since() the schema version that added it.
     */
    interface Column {
        String name();

        String a();

        int since();
    }

    /**
     * The table name used in SQL.
     */
    public abstract String getName();

    /**
     * Column definitions of the table as laid out at the given schema version (0 is the current
     * layout).
     */
    abstract List<String> getColumns(int version);

    /**
     * Table constraints written after the columns, or null when there are none.
     */
    String getConstraints(final int version) {
        // null makes a(db, version) append nothing after the columns.
        return null;
    }

    /**
     * Creates the table as laid out at the given schema version; 0 creates the current layout.
     */
    public void a(final SQLiteDatabase db, final int version) {
        // For archive_state at version 11 this builds "CREATE TABLE archive_state (archive_id
        // TEXT,...,last_touched INTEGER,PRIMARY KEY (archive_id,container_id))".
        final StringBuilder sql = new StringBuilder("CREATE TABLE ").append(getName()).append(" (")
                .append(TextUtils.join(",", getColumns(version)));
        final String constraints = getConstraints(version);
        if (constraints != null) {
            sql.append(",").append(constraints);
        }
        db.execSQL(sql.append(")").toString());
    }

    /**
     * Brings a table laid out at fromVersion to the layout of toVersion by adding, one ALTER TABLE
     * each, the columns toVersion has and fromVersion lacks.
     */
    public static void a(final SQLiteDatabase db, final Table table, final int fromVersion, final int toVersion) {
        final List<String> existing = new ArrayList<>();
        // Only names are compared, so a column whose type or default differs between the versions
        // is left as it is, and columns only fromVersion has stay in the table, since nothing is
        // dropped.
        for (final String column : table.getColumns(fromVersion)) {
            existing.add(nameOf(column));
        }
        for (final String column : table.getColumns(toVersion)) {
            // Columns are added in toVersion's list order; for CollectionItemTable from 11 to 16
            // that means six statements: subText, colItemType, the three collectionProxy columns
            // and deletingCollectionItem.
            if (!existing.contains(nameOf(column))) {
                db.execSQL("ALTER TABLE " + table.getName() + " ADD COLUMN " + column);
            }
        }
    }

    /**
     * The definitions of the given columns present at the given version; version 0 takes them all.
     */
    static List<String> definitions(final Column[] columns, final int version) {
        final List<String> result = new ArrayList<>();
        for (final Column column : columns) {
            // 0 short-circuits the test, so every column counts; otherwise a column appears from
            // its since version on, so one with since 13 is absent at 12 and present at 13.
            if (version == 0 || column.since() <= version) {
                result.add(column.a());
            }
        }
        return result;
    }

    private static String nameOf(final String definition) {
        // The name is everything before the first space, matching the "name TYPE" form a() builds
        // and the literal definitions IssueTable adds.
        return definition.split(" ", 2)[0];
    }
}
