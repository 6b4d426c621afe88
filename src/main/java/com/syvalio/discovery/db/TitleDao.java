/*
 * Keeps one shared instance that exposes the entitlement BriteDatabase. readTitle turns the first
 * row of a query into a Title and returns null for titles listed by Title.getTitlesBeingRemoved.
 */
package com.syvalio.discovery.db;

import android.database.Cursor;

import com.syvalio.discovery.model.Title;
import com.squareup.sqlbrite2.BriteDatabase;
import com.squareup.sqlbrite2.SqlBrite;

public class TitleDao {
    private static TitleDao sTitleDao;
    public final BriteDatabase database;

    private TitleDao() {
        EntitlementDatabase db = EntitlementDatabase.getInstance();
        database = db.briteDatabase;
    }

    public static synchronized TitleDao getInstance() {
        if (sTitleDao == null) {
            sTitleDao = new TitleDao();
        }
        return sTitleDao;
    }

    /**
     * Returns null when the query has no row, when the row's _id is being removed, or when reading
     * the row throws. The cursor is closed in every case.
     */
    public static final Title readTitle(SqlBrite.Query query) {
        Cursor cursor = query.run();
        try {
            if (cursor != null && cursor.moveToNext()) {
                // If the row has no _id column, getColumnIndex gives -1, getLong throws, and the
                // catch turns that into null.
                long colIndex = cursor.getLong(cursor.getColumnIndex("_id"));
                if (!Title.getTitlesBeingRemoved().contains(colIndex)) {
                    return new Title(colIndex, cursor);
                }
            }
        } catch (Exception e) {
            // a row that cannot be read yields no title
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

}
