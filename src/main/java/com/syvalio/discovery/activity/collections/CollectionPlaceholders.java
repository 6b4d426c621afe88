package com.syvalio.discovery.activity.collections;

import com.syvalio.discovery.model.Collection;

public class CollectionPlaceholders {

    /**
     * Four entries, so index is 0 to 3.
     */
    private static final int[] placeholderIds = {
            2131230833,
            2131230834,
            2131230835,
            2131230836,
    };

    public static int getPlaceholderResource(Collection collection) {
        // A negative hash gives a negative remainder, e.g. -7 % 4 = -3. Math.max turns it into 0,
        // so every negative hash uses the first placeholder.
        final int index = Math.max(collection.getId().hashCode() % placeholderIds.length, 0);
        return placeholderIds[index];
    }

}
