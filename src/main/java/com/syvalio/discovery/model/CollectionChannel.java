/*
 * Identifies the channel a collection is shown in by a channel type and an id, and moves that pair
 * through ContentValues and parcels. An empty id stands for the configured catalog, which
 * getChannelId resolves through Property.CATALOG_NAME, with R.string.default_catalog as the
 * default.
 */
package com.syvalio.discovery.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.db.tables.CollectionChannelTable.Columns;

public class CollectionChannel implements Parcelable {

    public static final CollectionChannel TOP_STORIES = new CollectionChannel(
            CollectionChannelType.FAVORITES, "TOP_STORIES");
    /**
     * Has no id, so getChannelId resolves it to the catalog name.
     */
    public static final CollectionChannel HOMESCREEN = new CollectionChannel(CollectionChannelType.HOMESCREEN);

    public CollectionChannelType channelType;
    /**
     * Empty by default, which getChannelId treats as unset.
     */
    private String channelId = "";

    protected CollectionChannel(Parcel in){
        int typeInt = in.readInt();
        // -1 marks a null type; other values index the enum in declaration order, so reordering
        // the constants changes what a parceled ordinal means.
        channelType = (typeInt == -1) ? null : CollectionChannelType.values()[typeInt];
        channelId = in.readString();
    }

    public static final Creator<CollectionChannel> CREATOR = new Creator<CollectionChannel>() {
        @Override
        public CollectionChannel createFromParcel(Parcel in) {
            return new CollectionChannel(in);
        }

        @Override
        public CollectionChannel[] newArray(int size) {
            return new CollectionChannel[size];
        }
    };

    public CollectionChannel(CollectionChannelType type) {
        this.channelType = type;
    }

    public CollectionChannel(CollectionChannelType type, String id) {
        this.channelType = type;
        this.channelId = id;
    }

    public String getChannelId() {
        return TextUtils.isEmpty(channelId) ? Property.CATALOG_NAME.getString(NimApplication.getInstance(),
                R.string.default_catalog) : channelId;
    }

    public CollectionChannelType getChannelType() {
        return channelType;
    }

    public ContentValues getContentValues() {
        final ContentValues cv = new ContentValues();
        // channelType must be non-null here, as name() is called on it.
        cv.put(Columns.channelType.name(), channelType.name());
        // Stores the raw id, so a channel without one is saved with an empty string rather than
        // the catalog name.
        cv.put(Columns.channelId.name(), channelId);
        return cv;
    }

    @Override
    public String toString() {
        // Shows the resolved id, for example [FAVORITES/TOP_STORIES].
        return String.format("[%s/%s]", getChannelType(), getChannelId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal, or -1 for null, matching the Parcel constructor.
        dest.writeInt(channelType == null ? -1 : channelType.ordinal());
        dest.writeString(channelId);
    }
}
