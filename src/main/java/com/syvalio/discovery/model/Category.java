/*
 * Category model that moves between database rows and in-memory values. An instance is built
 * either from an id and name or from a Cursor row holding id, name and rank. It converts back into
 * ContentValues, both for the category row and for one category-to-title link row per entry in
 * titles. CATEGORY_DECODER plugs the cursor constructor into the CursorDecoder interface, and
 * equals and hashCode cover all four fields.
 */
package com.syvalio.discovery.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.syvalio.discovery.db.CursorDecoder;
import com.syvalio.discovery.provider.IssueContract;

import java.util.Arrays;

public class Category
{
    public static final long INVALID_CATEGORY_ID = -1L;
    public static final long ALL_CATEGORY_ID = -2L;

    private long id;
    private String name;
    private long rank;
    private String[] titles;

    public Category( long id, String name )
    {
        this.id = id;
        this.name = name;
    }

    public Category( Cursor c )
    {
        // The getColumnIndex lookups assume the cursor includes the _id, name and rank columns;
        // titles is not read here and stays null.
        id = c.getLong( c.getColumnIndex( "_id" ) );
        name = c.getString( c.getColumnIndex( IssueContract.Category.categoryName ) );
        rank = c.getLong( c.getColumnIndex( IssueContract.Category.rank ) );
    }

    public ContentValues getCategoryContentValues()
    {
        ContentValues values = new ContentValues();
        values.put( "_id", getCategoryId() );
        values.put( IssueContract.Category.categoryName, getName() );
        values.put( IssueContract.Category.rank, getRank() );

        return values;
    }

    public ContentValues[] getCategoryTitleContentValuesList()
    {
        // Returns null rather than an empty array when titles is null or empty, so callers must
        // check before inserting. Each row pairs this category's id with one title string, e.g.
        // titles {"a","b"} gives two rows.
        ContentValues[] valuesList = null;
        if ( titles != null && titles.length > 0 )
        {
            valuesList = new ContentValues[titles.length];
            for ( int i = 0; i < titles.length; ++i )
            {
                ContentValues cv = new ContentValues();
                cv.put( "category_id", getCategoryId() );
                cv.put( "title_id", titles[i] );
                valuesList[i] = cv;
            }
        }

        return valuesList;
    }

    public void setCategoryId( long id )
    {
        this.id = id;
    }

    public long getCategoryId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public long getRank()
    {
        return rank;
    }

    @Override
    public String toString()
    {
        // Id and rank are right-aligned to width 6, e.g. id 12, name "News" and rank 3 give
        // "Category [     12 News      3 ]".
        return String.format( "Category [ %6d %s %6d ]", getCategoryId(), getName(), getRank() );
    }

    public static final CursorDecoder<Category> CATEGORY_DECODER = new CursorDecoder<Category>()
    {
        @Override
        public Category oneFromCursor( Cursor cursor )
        {
            return new Category( cursor );
        }
    };

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( o == null || getClass() != o.getClass() )
        {
            return false;
        }

        Category category = (Category) o;

        if ( id != category.id )
        {
            return false;
        }
        if ( rank != category.rank )
        {
            return false;
        }
        if ( name != null ? !name.equals( category.name ) : category.name != null )
        {
            return false;
        }

        // Arrays.equals compares titles element by element and treats two null arrays as equal.
        return Arrays.equals( titles, category.titles );
    }

    @Override
    public int hashCode()
    {
        // Each long is folded to an int by XORing its high 32 bits into its low 32;
        // Arrays.hashCode keeps the titles contribution consistent with the element-wise equals.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (int) (rank ^ (rank >>> 32));
        result = 31 * result + (titles != null ? Arrays.hashCode( titles ) : 0);
        return result;
    }
}
