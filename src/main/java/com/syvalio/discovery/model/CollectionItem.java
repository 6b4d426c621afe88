/*
 * Defines the shared state of every collection entry and the three ways it moves: read from an
 * item-table row, written back as ContentValues, and parceled. fromCursor reads the stored item
 * type and hands the row to the matching subclass constructor, each of which first runs the cursor
 * constructor here. getContentValues writes the subclass's getType name into the same type column,
 * so a saved row maps back to its class. Subclasses supply the type, the underlying container and
 * the read state.
 */
package com.syvalio.discovery.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.syvalio.discovery.db.tables.CollectionItemTable;
import com.syvalio.discovery.db.tables.CollectionItemTable.Columns;

/**
 * Generic Collection item interface.  Each item carries an ID.
 */
public abstract class CollectionItem implements Parcelable {
    /**
     * Placeholder item id used by the no-argument constructors.
     */
    protected static final String DUMMY_PLUG = "INVALID";
    public final String itemId;
    public String itemColId;
    public String name;
    public String landscapeThumbnailUrl;
    public String portraitThumbnailUrl;
    public String createDate;
    public String lastModified;
    public String description;
    public String note;
    public String subText;
    /**
     * Read from the cursor and stored by getContentValues, but not parceled, so a parceled copy
     * has 0.
     */
    public transient int apiOrder;

    /**
     * Creates the CollectionItem implementation matching the row's item type.
     * */
    public static CollectionItem fromCursor(Cursor c) {
        // valueOf throws IllegalArgumentException for an unknown string and NullPointerException
        // for a null type column.
        CollectionItemType collectionType = CollectionItemType.valueOf(c.getString(c
                .getColumnIndex(CollectionItemTable.Columns.colItemType.name())));
        switch (collectionType) {
            case ARTICLE:
                return new CollectionArticle(c);
            case PAGE:
                return new CollectionPage(c);
            case COLLECTION:
                return new CollectionProxy(c);
            default:
                // Each of the three constants has a case, so this branch is reached only if a
                // constant is added without one.
                throw new AssertionError("Can't happen: unrecognized CollectionItemType");
        }
    }

    /** Sets a placeholder item ID. */
    protected CollectionItem() {
        itemId = DUMMY_PLUG;
    }

    protected CollectionItem(Cursor c) {
        // Read and checked before any other column, so a row without an id fails before the rest
        // is loaded.
        itemId = c.getString(c.getColumnIndex(Columns.itemId.name()));
        // The condition handed to Preconditions.checkArgument is false for a null or empty itemId.
        Preconditions.checkArgument(!TextUtils.isEmpty(itemId), "Invalid container ID");
        itemColId = c.getString(c.getColumnIndex(Columns.itemColId.name()));
        name = c.getString(c.getColumnIndex(Columns.itemName.name()));
        landscapeThumbnailUrl = c.getString(c.getColumnIndex(Columns.landscapeThumbnailUrl.name()));
        portraitThumbnailUrl = c.getString(c.getColumnIndex(Columns.portraitThumbnailUrl.name()));
        // Reads dates from the literal column names colItemCreateDate and colItemLastModified,
        // while getContentValues writes them under the createDate and lastModified constants.
        createDate = c.getString(c.getColumnIndex("colItemCreateDate"));
        lastModified = c.getString(c.getColumnIndex("colItemLastModified"));
        description = c.getString(c.getColumnIndex(Columns.description.name()));
        note = c.getString(c.getColumnIndex(Columns.note.name()));
        subText = c.getString(c.getColumnIndex(Columns.subText.name()));
        apiOrder = c.getInt(c.getColumnIndex(Columns.apiOrder.name()));
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(Columns.itemId.name(), itemId);
        cv.put(Columns.itemColId.name(), itemColId);
        cv.put(Columns.itemName.name(), name);
        cv.put(Columns.landscapeThumbnailUrl.name(), landscapeThumbnailUrl);
        cv.put(Columns.portraitThumbnailUrl.name(), portraitThumbnailUrl);
        cv.put(Columns.createDate.name(), createDate);
        cv.put(Columns.lastModified.name(), lastModified);
        cv.put(Columns.description.name(), description);
        cv.put(Columns.note.name(), note);
        cv.put(Columns.subText.name(), subText);
        cv.put(Columns.apiOrder.name(), apiOrder);
        // Dispatches to the subclass, so the stored type matches the concrete class that
        // fromCursor will build.
        final CollectionItemType itemType = getType();
        cv.put(Columns.colItemType.name(), itemType.name());
        return cv;
    }

    abstract public CollectionItemType getType();

    /**
     * This method returns the underlying Container for this CollectionItem.
     */
    abstract public Container getContainer();

    abstract public boolean isRead();

    public String getThumbnailUrl() {
        // Example: with both URLs set, the portrait one is returned; with only landscape set, that
        // one is returned; with neither set, the result is null.
        return portraitThumbnailUrl == null ? landscapeThumbnailUrl : portraitThumbnailUrl;
    }

    /**
     * @return whether a landscape thumbnail URL is present
     */
    public boolean isLandscape() {
        // Checks only the landscape URL, so an item with both URLs counts as landscape.
        return landscapeThumbnailUrl != null;
    }

    // ** Parcelable support **

    protected CollectionItem(Parcel in) {
        // Reads in writeToParcel order; subText and apiOrder are not in the parcel, so they come
        // back null and 0.
        itemId = in.readString();
        // Throws IllegalArgumentException for a null or empty id.
        Preconditions.checkArgument(!TextUtils.isEmpty(itemId), "Invalid container ID; how did this happen?");
        itemColId = in.readString();
        name = in.readString();
        landscapeThumbnailUrl = in.readString();
        portraitThumbnailUrl = in.readString();
        createDate = in.readString();
        lastModified = in.readString();
        description = in.readString();
        note = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemId);
        dest.writeString(itemColId);
        dest.writeString(name);
        dest.writeString(landscapeThumbnailUrl);
        dest.writeString(portraitThumbnailUrl);
        dest.writeString(createDate);
        dest.writeString(lastModified);
        dest.writeString(description);
        dest.writeString(note);
    }
}
