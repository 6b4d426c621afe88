/*
 * Picks one descriptor of an asset: MediaTypeFilter drops descriptors outside the supported types,
 * and AssetClassComparator sorts the rest by media-type preference, then by distance to a target
 * scale; the first one wins. Phones target scale 80, other devices 100.
 */
package com.syvalio.discovery.content.loader.v4;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.content.exception.ContentException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AssetSelector {
    private static final int FORCED_PHONE_SCALE = 80;
    private static final int FORCED_TABLET_SCALE = 100;
    private final boolean preferRemoteHtml;
    private final Set<String> supportedTypes;

    public AssetSelector(Set<String> supportedTypes, boolean preferRemoteHtml) {
        this.preferRemoteHtml = preferRemoteHtml;
        // The set is copied, so later changes to the caller's set do not affect selection.
        this.supportedTypes = new HashSet(supportedTypes);
    }

    public final AssetDescriptor select(Asset asset) throws ContentException {
        List<AssetDescriptor> candidates;

        // An empty array passes this check but leaves no candidates, so it fails below.
        if (asset.assetDescriptors == null) {
            throw new ContentException("Asset must have at least one asset descriptor.");
        } else {
            if (NimEnv.isPhone()) {
                candidates = filterSort(Arrays.asList(asset.assetDescriptors), FORCED_PHONE_SCALE,
                    this.supportedTypes, this.preferRemoteHtml);
            } else {
                candidates = filterSort(Arrays.asList(asset.assetDescriptors), FORCED_TABLET_SCALE,
                        this.supportedTypes, this.preferRemoteHtml);
            }
        }

        // we should find a match...
        if (candidates.isEmpty()) {
            throw new ContentException("No supported descriptor for " + asset);
        }

        // Example: on a tablet with equal media-type rank, scales 50, 90 and 150 are 50, 10 and 50
        // away from 100, so scale 90 wins.
        return candidates.get(0);
    }

    private static <T extends Classified> List<T> filterSort(Collection<T> assetDescriptors, int exactScale,
            Set<String> supportedTypes, boolean preferRemoteHtml) {
        List<T> filteredList = Lists.newLinkedList(
                Collections2.filter(assetDescriptors, new MediaTypeFilter(supportedTypes)));
        // The sort is stable, so tied descriptors keep their declared order.
        Collections.sort(filteredList, new AssetClassComparator(exactScale, preferRemoteHtml));
        return filteredList;
    }
}
