/*
 * Adds a stored type name to CollectionArticle. The name is seeded from the default type given to
 * the cursor constructor, carried through parcels after the parent's fields, and turned back into
 * a CollectionItemType, with ARTICLE as the fallback.
 */
package com.syvalio.discovery.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import timber.log.Timber;

public class TypedCollectionArticle extends CollectionArticle implements Parcelable {
    public String type;

    protected TypedCollectionArticle() {
    }

    public TypedCollectionArticle(Cursor cursor, CollectionItemType defaultType) {
        super(cursor, defaultType);
        // Set after the parent constructor returns, so type holds the given default's name
        // whatever the parent did.
        this.type = defaultType.name();
    }

    protected TypedCollectionArticle(Parcel in) {
        super(in);
        // Read after the parent's fields, matching writeToParcel, which writes type last.
        this.type = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.type);
    }

    @Override
    public CollectionItemType getType() {
        // Empty, null or unknown names never throw. An empty value, or one such as "FOO" that
        // makes valueOf throw IllegalArgumentException, returns ARTICLE after a debug log.
        if (TextUtils.isEmpty(type)) {
            CollectionItemType fallbackType = CollectionItemType.ARTICLE;
            Timber.d("Collection item type for [%s] is missing, returning %s", this, fallbackType);
            return fallbackType;
        }

        try {
            return CollectionItemType.valueOf(type);
        } catch (Exception e) {
            CollectionItemType fallbackType = CollectionItemType.ARTICLE;
            Timber.d(e, "Invalid collection type [%s], returning %s", type, fallbackType);
            return fallbackType;
        }
    }

    public static final Parcelable.Creator<TypedCollectionArticle> CREATOR = new Parcelable.Creator<TypedCollectionArticle>() {
        @Override
        public TypedCollectionArticle createFromParcel(Parcel source) {
            return new TypedCollectionArticle(source);
        }

        @Override
        public TypedCollectionArticle[] newArray(int size) {
            return new TypedCollectionArticle[size];
        }
    };
}
