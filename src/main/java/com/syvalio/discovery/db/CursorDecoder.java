package com.syvalio.discovery.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 *  Utility functions to transform the data in a Cursor into a Collection of a related data type.
 * @param <T> the type of object that the cursor decoder returns
 */
public abstract class CursorDecoder<T>
{

    /**
     * Reads column 0 only, so the query must select the wanted value first.
     */
    public static final CursorDecoder<Long> SIMPLE_LONG_DECODER = new CursorDecoder<Long>() {
        @Override
        public Long oneFromCursor(Cursor cursor)
        {
            return cursor.getLong(0);
        }
    };

    /**
     * @param cursor raw results from a query
     * @return a single object of interest
     */
    public abstract T oneFromCursor(Cursor cursor);

    /**
     * Converts the result set implied by the cursor into a list of objects. Defaults to
     * using {@link ArrayList}. For other collection types, please override
     * {@link #toCollection(Cursor, Collection)}.
     */
    public List<T> toList(Cursor cursor)
    {
        // The cast holds because toCollection returns the same ArrayList it was given.
        return (List<T>)toCollection(cursor, new ArrayList<T>());
    }

    /**
     * @param cursor the cursor to turn into a single object
     * @return a single object from the first result row in the cursor
     */
    public T toSingle(Cursor cursor)
    {
        // The cursor is closed in every case, including when decoding throws. An empty cursor
        // gives null.
        try
        {
            return cursor.moveToFirst() ? oneFromCursor(cursor) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Given a {@link Cursor}, fills the given {@link Collection} with data decoded from the
     * cursor via {@link #oneFromCursor(Cursor)}.
     *
     * @param cursor
     *     - the data from a query
     * @param items
     *     - the collection to be filled from the cursor rows.
     *
     * @return the input collection, filled
     */
    protected Collection<T> toCollection(Cursor cursor, Collection<T> items)
    {
        try
        {
            // Rows that decode to null are skipped, so the result can be shorter than the row
            // count.
            if (cursor.moveToFirst())
            {
                do
                {
                    T c = oneFromCursor(cursor);
                    if (null != c)
                    {
                        items.add(c);
                    }
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return items;
    }
}
