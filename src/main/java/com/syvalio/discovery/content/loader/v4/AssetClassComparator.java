package com.syvalio.discovery.content.loader.v4;

import java.util.Comparator;

/**
 * An asset comparator, that will compare first on the asset's mime type and
 * secondly on the scale. An asset with the scale closest to the exact scale
 * will be preferred.
 */
public class AssetClassComparator implements Comparator {

    private final ClosestScaleComparator scaleComparator;
    private final PreferredMediaTypeComparator mediaTypeComparator;

    @Override
    public int compare(Object lhso, Object rhso) {
        // Arguments that are not Classified fail with ClassCastException.
        Classified lhs = (Classified)lhso;
        Classified rhs = (Classified)rhso;

        // Media type decides first; scale only breaks ties between equally preferred types.
        int rv = this.mediaTypeComparator.compare(lhs, rhs);

        if (rv == 0) {
            rv = this.scaleComparator.compare(lhs, rhs);
        }

        return rv;
    }

    /**
     * Creates a new {@link AssetClassComparator}.
     */
    public AssetClassComparator(int exactScale, boolean preferHtml) {
        this.scaleComparator = new ClosestScaleComparator(exactScale);
        this.mediaTypeComparator = new PreferredMediaTypeComparator(preferHtml);
    }

    /**
     * Compares two assets lexicographically.
     */
    private int compare(Classified o1, Classified o2) {
        int rv = this.mediaTypeComparator.compare(o1, o2);
        if (rv == 0) {
            rv = this.scaleComparator.compare(o1, o2);
        }
        return rv;
    }
}
