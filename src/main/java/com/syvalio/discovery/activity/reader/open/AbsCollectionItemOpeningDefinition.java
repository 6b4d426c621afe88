/*
 * Base for reader openings that target an item inside a collection. It keeps the collection and
 * the item, requires a non-empty item id at construction, and reports the item's own container as
 * the reader's container. Parcel writing appends the collection and then the item after the
 * parent's fields, and the parcel constructor reads them back in the same order, so both sides
 * must change together.
 */
package com.syvalio.discovery.activity.reader.open;

import android.content.Intent;
import android.os.Parcel;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.model.CollectionItem;
import com.syvalio.discovery.model.Container;

public abstract class AbsCollectionItemOpeningDefinition extends AbsReaderOpeningDefinition {
    public CollectionItem collectionItem;
    public Collection collection;

    public AbsCollectionItemOpeningDefinition(
            OpenFrom openFrom,
            Intent intent,
            Collection collection,
            CollectionItem collectionItem
    ) {
        super(openFrom, intent);
        // Throws IllegalArgumentException for a null or empty itemId; a null collectionItem fails
        // here first with NullPointerException.
        Preconditions.checkArgument(!TextUtils.isEmpty(collectionItem.itemId));
        this.collection = collection;
        this.collectionItem = collectionItem;
    }

    protected AbsCollectionItemOpeningDefinition(Parcel parcel) {
        super(parcel);
        collection =
                (Collection) parcel.readParcelable(Collection.class.getClassLoader());
        collectionItem = (CollectionItem) parcel.readParcelable(
                CollectionItem.class.getClassLoader()
        );
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeParcelable(collection, 0);
        out.writeParcelable(collectionItem, 0);
    }

    @Override
    public final Container getContainer() {
        // Delegates on every call, so no container is cached in this class.
        return collectionItem.getContainer();
    }
}
