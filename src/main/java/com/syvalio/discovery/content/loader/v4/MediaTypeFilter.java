/*
 * Guava predicate that accepts Classified items whose asset class media type is in a set fixed at
 * construction. The set is copied, so later changes to the caller's set do not affect the filter.
 * Non-Classified input throws ClassCastException.
 */
package com.syvalio.discovery.content.loader.v4;

import com.google.common.base.Predicate;

import java.util.HashSet;
import java.util.Set;

public class MediaTypeFilter implements Predicate {
    private final Set<String> understoodTypes;
    public MediaTypeFilter(Set<String> set) { this.understoodTypes = new HashSet(set); }
    private boolean apply(Classified classified) {
        return this.understoodTypes.contains(classified.getAssetClass().mediaType);
    }
    @Override
    public final boolean apply(Object obj) {
        return apply((Classified) obj);
    }
}
