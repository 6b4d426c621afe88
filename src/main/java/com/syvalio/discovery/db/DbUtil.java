package com.syvalio.discovery.db;

import android.database.Cursor;

import com.squareup.sqlbrite2.BriteDatabase;

public class DbUtil
{
    /**
     * A missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public static String getString(Cursor cur, String columnName) {
        return cur.getString(cur.getColumnIndexOrThrow(columnName));
    }

    /**
     * Only exactly 1 is true; 2 or -1 read as false.
     */
    public static boolean getBoolean(Cursor cur, String columnName) {
        return getInt(cur, columnName) == 1;
    }

    public static long getLong(Cursor cur, String columnName) {
        return cur.getLong(cur.getColumnIndexOrThrow(columnName));
    }

    public static int getInt(Cursor cur, String columnName) {
        return cur.getInt(cur.getColumnIndexOrThrow(columnName));
    }

    /**
     * Convenience method to query the value of a single string column from the first record
     * retrieved by the query. If a query returns no records, returns null.
     */
    public static String queryFirstString(BriteDatabase db, String table, String valueColumn, String whereClause, String[] whereArgs)
    {
        Cursor cursor = queryCursor(db, table, valueColumn, whereClause, whereArgs);
        String result = null;
        try
        {
            // Null check on cursor before reading. No rows leaves result null.
            if (cursor != null && cursor.moveToFirst())
            {
                result = cursor.getString(0);
            }
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Convenience method that selects a single column from the given table, filtered by the
     * where clause and its arguments.
     */
    public static Cursor queryCursor(BriteDatabase db, String table, String valueColumn, String whereClause, String[] whereArgs)
    {
        // Only whereArgs are bound as parameters. table, valueColumn and whereClause become SQL
        // text verbatim.
        return db.query("SELECT " + valueColumn + " FROM " + table + " WHERE " + whereClause, whereArgs);
    }

}
