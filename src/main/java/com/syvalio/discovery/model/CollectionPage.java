/*
 * Represents a page entry in a collection, whose pageId is its riUuid and whose container is a
 * StandalonePage. The cursor constructor requires a non-empty riUuid, and the Parcel constructor
 * checks that the restored container's riUuid equals pageId, so an instance built either way keeps
 * the two in step. pageId is written to the parcel last, after the superclass fields.
 */
package com.syvalio.discovery.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.syvalio.discovery.db.tables.CollectionItemTable.Columns;

/**
 * Data on and actual contents of a single Page within a Collection.
 */
public class CollectionPage extends TypedCollectionArticle implements Parcelable {

    // Matches riUuid.
    public final String pageId;

    /**
     * Uses the placeholder id for pageId.
     */
    private CollectionPage() {
        super();
        pageId = DUMMY_PLUG;
    }

    public CollectionPage(Cursor cursor) {
        // Passes PAGE so the superclass builds its part for a page.
        super(cursor, CollectionItemType.PAGE);
        // Re-reads riUuid so the check below uses this row's value.
        riUuid = cursor.getString(cursor.getColumnIndex(Columns.riUuid.name()));
        // The condition given to Preconditions.checkState is false for a null or empty riUuid. pageId
        // copies riUuid.
        Preconditions.checkState(!TextUtils.isEmpty(riUuid), "Invalid riUUID");
        pageId = riUuid;
        // Replaces any container set during the superclass constructor with a StandalonePage from
        // the same row.
        article = new StandalonePage(cursor);
    }

    // ** CollectionItem implementation **

    @Override
    public CollectionItemType getType() {
        return CollectionItemType.PAGE;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = super.getContentValues();
        // Writes pageId into the riUuid column, replacing whatever the superclass put there.
        cv.put(Columns.riUuid.name(), this.pageId);
        return cv;
    }

    @Override
    public Container getContainer() {
        if (article == null) {
            // Built lazily from this page's fields when none is set.
            article = new StandalonePage(this);
        }
        return article;
    }

    // ** Parcelable support **

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after all superclass fields; the Parcel constructor reads it last.
        dest.writeString(pageId);
    }

    private CollectionPage(Parcel in) {
        super(in);
        pageId = in.readString();
        // Throws IllegalStateException when the restored container's riUuid differs from pageId;
        // the container must be present at this point.
        Preconditions.checkState(article.riUuid.equals(pageId), "Parceled page went awry");
    }

    public static final Parcelable.Creator<CollectionPage> CREATOR = new Creator<CollectionPage>() {
        @Override
        public CollectionPage createFromParcel(Parcel in) {
            return new CollectionPage(in);
        }

        @Override
        public CollectionPage[] newArray(int size) {
            return new CollectionPage[size];
        }
    };

    // ** Diagnostic support **
    @Override
    public String toString() {
        return String.format("CollectionPage [ item: %s  c: %s ]", itemId, article);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
