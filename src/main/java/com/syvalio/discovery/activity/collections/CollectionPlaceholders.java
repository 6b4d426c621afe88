/*
 * Maps a collection to one of four placeholder drawables by the hash of its id, so a given id
 * always gets the same image.
 */
package com.syvalio.discovery.activity.collections;

import com.syvalio.discovery.R;
import com.syvalio.discovery.model.Collection;

public class CollectionPlaceholders {

    private static final int[] placeholderIds = {
            R.drawable.collection_placeholder_1,
            R.drawable.collection_placeholder_2,
            R.drawable.collection_placeholder_3,
            R.drawable.collection_placeholder_4,
    };

    public static int getPlaceholderResource(Collection collection) {
        // Java's remainder can be negative: for a hash of -7, -7 % 4 is -3, which Math.max turns
        // into 0.
        final int index = Math.max(collection.getId().hashCode() % placeholderIds.length, 0);
        return placeholderIds[index];
    }

}
