/*
 * Models a collection of items: it is filled from a database cursor, written back as
 * ContentValues, parceled between Android components, and used as a sort key, a display string and
 * a deep link. The Cursor constructor and fromSingleTableCursor both read the collection table's
 * columns, but they differ in the last-modified column name, in whether apiOrder is read, and in
 * the default for type. getId feeds persistence, equality, hashing and the deep link, so those
 * four agree on identity. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.syvalio.discovery.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.db.tables.CollectionTable;
import com.syvalio.discovery.utils.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Collection implements Parcelable {
    /**
     * Read through getId, which falls back to name when this is null.
     */
    private String id;
    public String name;
    public String description;
    public CollectionAccessControl accessControl;
    public CollectionType type;
    public String thumbnail;
    public String createDate;
    public String lastModified;
    public String owner;
    public String catalog;
    /**
     * Starts as an empty list so the Parcel constructor can fill it with readList; neither cursor
     * path loads items.
     */
    public List<CollectionItem> items = new ArrayList<>();
    /**
     * Left null by both cursor paths; only the Parcel constructor sets it.
     */
    public List<CollectionChannel> channels;
    public String etag;
    public String version;
    public int count;
    /**
     * Stored in the table as an integer; cursor reads treat exactly 1 as true.
     */
    public boolean deleting;
    /**
     * Not written to the parcel, so a parceled copy has 0; only the Cursor constructor reads it
     * and only getContentValuesForChannel stores it.
     */
    public transient int apiOrder;

    // Sorts by localized name; equal names put the most recently modified first.
    public static final Comparator<Collection> NAME_COMPARATOR = (lhs, rhs) -> {
        // Names are matched with case-sensitive equals, so "News" and "news" skip the tiebreak and
        // the final compareToIgnoreCase returns 0 for them.
        if (lhs.getLocalizedName().equals(rhs.getLocalizedName())) {
            // Operands are reversed to sort descending; the order is that of the strings ignoring
            // case, so newest comes first only where lastModified strings sort chronologically.
            return rhs.lastModified.compareToIgnoreCase(lhs.lastModified);
        }
        // Example: "alpha" against "Beta" gives a negative result, so alpha sorts first regardless
        // of case.
        return lhs.getLocalizedName().compareToIgnoreCase(rhs.getLocalizedName());
    };

    public Collection() {
    }

    /**
     * Expects the cursor to be positioned on a row; getColumnIndex returns -1 for any column the
     * row does not have.
     */
    public Collection(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex(CollectionTable.Columns.colId.name()));
        name = cursor.getString(cursor.getColumnIndex(CollectionTable.Columns.colName.name()));
        description = cursor
                .getString(cursor.getColumnIndex(CollectionTable.Columns.colDescription.name()));
        thumbnail = cursor
                .getString(cursor.getColumnIndex(CollectionTable.Columns.thumbnail.name()));
        createDate = cursor
                .getString(cursor.getColumnIndex(CollectionTable.Columns.createDate.name()));
        lastModified = cursor
                .getString(cursor.getColumnIndex("colLastModified"));
        owner = cursor.getString(cursor.getColumnIndex(CollectionTable.Columns.owner.name()));
        catalog = cursor.getString(cursor.getColumnIndex(CollectionTable.Columns.catalog.name()));
        etag = cursor.getString(cursor.getColumnIndex(CollectionTable.Columns.etag.name()));
        version = cursor.getString(cursor.getColumnIndex(CollectionTable.Columns.colVersion.name()));
        count = cursor.getInt(cursor.getColumnIndex(CollectionTable.Columns.colCount.name()));
        deleting = cursor.getInt(cursor.getColumnIndex(CollectionTable.Columns.deletingCollection.name())) == 1;
        apiOrder = cursor.getInt(cursor.getColumnIndex(CollectionTable.Columns.apiOrder.name()));
        String accessStr = cursor
                .getString(cursor.getColumnIndex(CollectionTable.Columns.accessControl.name()));
        if (accessStr != null) {
            // valueOf throws IllegalArgumentException for any string that is not a constant name;
            // a null column leaves accessControl null.
            accessControl = CollectionAccessControl.valueOf(accessStr);
        }
        String typeStr = cursor
                .getString(cursor.getColumnIndex(CollectionTable.Columns.colType.name()));
        if (typeStr != null) {
            type = CollectionType.valueOf(typeStr);
        } else {
            // A null type column defaults to CURATED here, whereas updateFromSingleTableCursor
            // leaves type unchanged.
            type = CollectionType.CURATED;
        }
    }

    /**
     * Reads in the same order as writeToParcel; apiOrder is not in the parcel.
     */
    protected Collection(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        thumbnail = in.readString();
        createDate = in.readString();
        lastModified = in.readString();
        owner = in.readString();
        accessControl = (CollectionAccessControl) in.readSerializable();
        type = (CollectionType) in.readSerializable();
        catalog = in.readString();
        channels = in.readArrayList(CollectionChannel.class.getClassLoader());
        // Appends into the list created by the field initializer.
        in.readList(items, CollectionItem.class.getClassLoader());
        etag = in.readString();
        version = in.readString();
        count = in.readInt();
        deleting = in.readInt() != 0;
    }

    /**
     * Starts from the no-argument constructor, so items is empty, channels is null and type stays
     * null when the row has no type.
     */
    public static Collection fromSingleTableCursor(Cursor cursor) {
        Collection col = new Collection();
        col.updateFromSingleTableCursor(cursor);
        return col;
    }

    /** Update this Collection using an incoming Cursor */
    void updateFromSingleTableCursor(Cursor cursor) {
        // Overwrites every scalar field from the row but does not read apiOrder.
        id = cursor.getString(cursor.getColumnIndex(CollectionTable.Columns.colId.name()));
        name = cursor.getString(cursor.getColumnIndex(CollectionTable.Columns.colName.name()));
        description = cursor
                .getString(cursor.getColumnIndex(CollectionTable.Columns.colDescription.name()));
        thumbnail = cursor
                .getString(cursor.getColumnIndex(CollectionTable.Columns.thumbnail.name()));
        createDate = cursor
                .getString(cursor.getColumnIndex(CollectionTable.Columns.createDate.name()));
        lastModified = cursor
                .getString(cursor.getColumnIndex(CollectionTable.Columns.lastModified.name()));
        owner = cursor.getString(cursor.getColumnIndex(CollectionTable.Columns.owner.name()));
        catalog = cursor.getString(cursor.getColumnIndex(CollectionTable.Columns.catalog.name()));
        etag = cursor.getString(cursor.getColumnIndex(CollectionTable.Columns.etag.name()));
        version = cursor.getString(cursor.getColumnIndex(CollectionTable.Columns.colVersion.name()));
        count = cursor.getInt(cursor.getColumnIndex(CollectionTable.Columns.colCount.name()));
        deleting = cursor
                .getInt(cursor.getColumnIndex(CollectionTable.Columns.deletingCollection.name())) == 1;
        String accessStr = cursor
                .getString(cursor.getColumnIndex(CollectionTable.Columns.accessControl.name()));
        // Null columns keep the current accessControl and type instead of clearing them.
        if (accessStr != null) {
            accessControl = CollectionAccessControl.valueOf(accessStr);
        }
        String typeStr = cursor
                .getString(cursor.getColumnIndex(CollectionTable.Columns.colType.name()));
        if (typeStr != null) {
            type = CollectionType.valueOf(typeStr);
        }
    }

    /**
     * Stores deleting as a boolean, omits the access-control and type columns when those fields
     * are null, and leaves apiOrder out.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        // Uses getId, so a collection without an id is stored under its name.
        cv.put(CollectionTable.Columns.colId.name(), getId());
        cv.put(CollectionTable.Columns.colName.name(), name);
        cv.put(CollectionTable.Columns.colDescription.name(), description);
        cv.put(CollectionTable.Columns.thumbnail.name(), thumbnail);
        cv.put(CollectionTable.Columns.createDate.name(), createDate);
        cv.put(CollectionTable.Columns.lastModified.name(), lastModified);
        cv.put(CollectionTable.Columns.owner.name(), owner);
        cv.put(CollectionTable.Columns.catalog.name(), catalog);
        cv.put(CollectionTable.Columns.etag.name(), etag);
        cv.put(CollectionTable.Columns.colVersion.name(), version);
        cv.put(CollectionTable.Columns.colCount.name(), count);
        cv.put(CollectionTable.Columns.deletingCollection.name(), deleting);
        if (accessControl != null) {
            cv.put(CollectionTable.Columns.accessControl.name(), accessControl.name());
        }
        if (type != null) {
            cv.put(CollectionTable.Columns.colType.name(), type.name());
        } else {
            type = CollectionType.CURATED;
        }
        return cv;
    }

    /**
     * Get ContentValues for this instance with added field(s) that are used in
     * channel-specific information.
     * @return valid ContentValues for this collection.
     */
    public ContentValues getContentValuesForChannel() {
        ContentValues cv = getContentValues();
        cv.put(CollectionTable.Columns.apiOrder.name(), apiOrder);
        return cv;
    }

    public String getId() {
        // Example: id null and name "Travel" gives "Travel"; both null gives null.
        return id == null ? name : id;
    }

    /**
     * @return a locale-dependent name string to display, or null if there is no name.
     */
    public String getLocalizedName() {
        return getLocalizedName(name);
    }

    public static String getLocalizedName(String name){
        // Only non-null names are passed to StringUtil.localize; null is returned as is.
        if (name != null) {
            return StringUtil.localize(name);
        }
        return name;
    }

    public CollectionItem getNextCollectionItem(String itemId) {
        // Linear scan for the first item whose itemId matches; itemId must be non-null since
        // equals is called on it.
        for (int i = 0; i < items.size(); i++) {
            CollectionItem item = items.get(i);
            if (itemId.equals(item.itemId)) {
                // Example: for items a, b, c, the itemId of b returns c, while the itemId of c
                // returns null, as does an id not in the list.
                return (i + 1) < items.size() ? items.get(i + 1) : null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getLocalizedName();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // Object identity counts as equal.
        if (super.equals(o)) {
            return true;
        }
        // Requires an exact class match, then compares ids null-safely; two collections with null
        // id and the same name are equal.
        if (o.getClass() == getClass()) {
            Collection col = (Collection) o;
            return Objects.equal(col.getId(), getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals because both use getId.
        return Objects.hashCode(getId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the parcel format and must match the Parcel constructor.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(thumbnail);
        dest.writeString(createDate);
        dest.writeString(lastModified);
        dest.writeString(owner);
        dest.writeSerializable(accessControl);
        dest.writeSerializable(type);
        dest.writeString(catalog);
        // channels may be null; writeList records that, and readArrayList returns null for it.
        dest.writeList(channels);
        dest.writeList(items);
        dest.writeString(etag);
        dest.writeString(version);
        dest.writeInt(count);
        // Written as 1 or 0; the reader treats any nonzero value as true.
        dest.writeInt(deleting ? 1 : 0);
    }

    public static final Parcelable.Creator<Collection> CREATOR = new Parcelable.Creator<Collection>() {
        @Override
        public Collection createFromParcel(Parcel in) {
            return new Collection(in);
        }

        @Override
        public Collection[] newArray(int size) {
            return new Collection[size];
        }
    };

    public String generateDeeplink(){
        // The host comes from NimEnv.getSelectedRegion(); with a null id, the name is used as the
        // path segment.
        return "https://" + NimEnv.getSelectedRegion() + "/dl/collection/"
                + getId();
    }



}
