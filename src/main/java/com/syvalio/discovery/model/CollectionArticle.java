/*
 * Represents an article entry in a collection, adding read time, title and resource id to the
 * shared item fields. It holds a container that the cursor constructors build as a
 * StandaloneArticle or, for the PAGE type, a StandalonePage. Every path that sets the container
 * also pushes this item's thumbnail URL into it. Cursor data comes in through the constructors and
 * goes out through getContentValues, while the parcel carries more fields than the table columns
 * do.
 */
package com.syvalio.discovery.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.syvalio.discovery.db.tables.CollectionItemTable.Columns;

import java.util.Locale;

public class CollectionArticle extends CollectionItem implements Parcelable {

    public Integer readTime;
    public String riUuid;
    public String tkc;
    public String title;
    public String coverDateFormat;
    public String coverSortDate;
    public String coverDate;
    public String imageBaseUrl;

    // Holds a StandalonePage for pages
    public StandaloneArticle article;

    /**
     * Leaves itemId as the placeholder set by the superclass no-argument constructor.
     */
    protected CollectionArticle() {
    }

    /** Treat items of this sort as CollectionArticle objects. */
    public CollectionArticle(Cursor cursor) {
        this(cursor, CollectionItemType.ARTICLE);
    }

    /**
     * Common Cursor processing for both pages ({@link CollectionPage}) and articles ({@link
     * CollectionArticle}).
     */
    public CollectionArticle(Cursor cursor, CollectionItemType type) {
        // Reads the shared columns first, which rejects an empty item id before any article column
        // is read.
        super(cursor);
        this.riUuid = cursor.getString(cursor.getColumnIndex(Columns.riUuid.name()));
        this.readTime = cursor.getInt(cursor.getColumnIndex(Columns.readTime.name()));
        this.title = cursor.getString(cursor.getColumnIndex(Columns.title.name()));
        // Only PAGE builds a StandalonePage; any other type gets a StandaloneArticle.
        if (type == CollectionItemType.PAGE) {
            this.article = new StandalonePage(cursor);
        } else {
            this.article = new StandaloneArticle(cursor);
        }
        // The portrait URL wins when both thumbnail URLs are set.
        article.setThumbnailUrl(getThumbnailUrl());
    }

    // ** Parcelable support **

    protected CollectionArticle(Parcel in) {
        // Superclass fields come first, then these in writeToParcel order.
        super(in);
        readTime = in.readInt();
        article = in.readParcelable(StandaloneArticle.class.getClassLoader());
        tkc = in.readString();
        title = in.readString();
        riUuid = in.readString();
        coverSortDate = in.readString();
        coverDate = in.readString();
        coverDateFormat = in.readString();
        imageBaseUrl = in.readString();
        // The restored container is given this item's thumbnail URL again after reading.
        article.setThumbnailUrl(getThumbnailUrl());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(readTime);
        dest.writeParcelable(article, flags);
        dest.writeString(tkc);
        dest.writeString(title);
        dest.writeString(riUuid);
        dest.writeString(coverSortDate);
        dest.writeString(coverDate);
        dest.writeString(coverDateFormat);
        dest.writeString(imageBaseUrl);
    }

    @Override
    public int describeContents() {
        return 0; // no special objects for CollectionArticle
    }

    public static final Parcelable.Creator<CollectionArticle> CREATOR = new Creator<CollectionArticle>() {
        @Override
        public CollectionArticle createFromParcel(Parcel in) {
            return new CollectionArticle(in);
        }

        @Override
        public CollectionArticle[] newArray(int size) {
            return new CollectionArticle[size];
        }
    };

    // ** CollectionItem implementation **

    @Override
    public CollectionItemType getType() {
        return CollectionItemType.ARTICLE;
    }

    @Override
    public ContentValues getContentValues() {
        // Only readTime, riUuid and title are stored; tkc, the cover date fields and imageBaseUrl
        // travel only through the parcel.
        ContentValues cv = super.getContentValues();
        cv.put(Columns.readTime.name(), readTime);
        cv.put(Columns.riUuid.name(), riUuid);
        cv.put(Columns.title.name(), title);
        return cv;
    }

    @Override
    public Container getContainer() {
        // Creates the container on first use from this item's own fields.
        if (article == null) {
            article = new StandaloneArticle(this);
            article.setThumbnailUrl(getThumbnailUrl());
        }
        return article;
    }

    @Override
    public boolean isRead() {
        // May create the container as a side effect.
        return getContainer().getContentStatus().isRead();
    }

    // ** Setter **

    public void setContainer(StandaloneArticle o) {
        // o must be non-null, since its thumbnail is set straight away.
        article = o;
        article.setThumbnailUrl(getThumbnailUrl());
    }

    // ** Diagnostic support **

    @Override
    public String toString() {
        // Locale.US keeps the formatting independent of the device locale.
        return String.format(Locale.US, "CollectionArticle [ item: %s  riUUID: %s  c: %s ]",
                itemId, riUuid, article);
    }
}
