/*
 * Wraps a collection as a CollectionItem that carries the collection's id, item count and owner,
 * which it reads from the proxy columns of a cursor row and writes back as ContentValues. When
 * parcelled, these fields follow the superclass fields, and goLiveDate travels only through the
 * parcel: the cursor constructor and getContentValues leave it out. Its type is always COLLECTION,
 * isRead is always false and it has no container.
 */
package com.syvalio.discovery.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.syvalio.discovery.db.tables.CollectionItemTable;
import com.syvalio.discovery.utils.StringUtil;

/** A CollectionItem standing in for a collection. */
public class CollectionProxy extends CollectionItem {

    public CollectionProxy(final Cursor cursor) {
        super(cursor);
        // The super constructor reads the shared item columns first; these three come from the
        // proxy-specific columns of the same row.
        collectionId = cursor.getString(cursor.getColumnIndex(CollectionItemTable.Columns.collectionProxyId.name()));
        collectionCount = cursor.getInt(cursor.getColumnIndex(CollectionItemTable.Columns.collectionProxyCount.name()));
        collectionOwner = cursor.getString(cursor.getColumnIndex(CollectionItemTable.Columns.collectionProxyOwner.name()));
    }

    public String collectionId;
    /**
     * Boxed, but writeToParcel unboxes it with writeInt, so it must be non-null before the object
     * is parcelled or a NullPointerException is thrown.
     */
    public Integer collectionCount;
    public String collectionOwner;
    public String goLiveDate;

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put(CollectionItemTable.Columns.collectionProxyId.name(), collectionId);
        values.put(CollectionItemTable.Columns.collectionProxyCount.name(), collectionCount);
        values.put(CollectionItemTable.Columns.collectionProxyOwner.name(), collectionOwner);
        return values;
    }

    @Override
    public CollectionItemType getType() {
        return CollectionItemType.COLLECTION;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean isRead() {
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (superclass fields, then goLiveDate, id, count, owner) must match the
        // Parcel constructor exactly, since Parcel reads are positional.
        super.writeToParcel(dest, flags);
        dest.writeString(goLiveDate);
        dest.writeString(collectionId);
        dest.writeInt(collectionCount);
        dest.writeString(collectionOwner);
    }

    /**
     * Reads back in the same order writeToParcel wrote, after the superclass consumes its own
     * fields.
     */
    private CollectionProxy(Parcel in) {
        super(in);
        goLiveDate = in.readString();
        collectionId = in.readString();
        collectionCount = in.readInt();
        collectionOwner = in.readString();
    }

    public static final Parcelable.Creator<CollectionProxy> CREATOR = new Parcelable.Creator<CollectionProxy>() {
        @Override
        public CollectionProxy createFromParcel(Parcel in) {
            return new CollectionProxy(in);
        }

        @Override
        public CollectionProxy[] newArray(int size) {
            return new CollectionProxy[size];
        }
    };

    public String getLocalizedName() {
        return StringUtil.localize(name);
    }

    @Override
    public Container getContainer() {
        // A proxy has no backing Container, so callers of getContainer must handle null.
        return null;
    }
}
