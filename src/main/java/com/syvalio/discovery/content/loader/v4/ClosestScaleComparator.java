package com.syvalio.discovery.content.loader.v4;

import java.util.Comparator;

/**
 * Naturally orders classified objects regarding their distance to a «perfect
 * scale».
 */
public class ClosestScaleComparator implements Comparator<Classified> {

    private final int exactScale;


    /** Invoked to create an instance that is used to sort asset descriptors. */
    public ClosestScaleComparator(int exactScale) {
        this.exactScale = exactScale;
    }

    /**
     * Order classified regarding closesness to the exact scale. Regardless if
     * the objects is possibly a better match on a higher/lower scale the one
     * with the minial «distance» to the «best» scale will be ordered better.
     *
     * @param o1 An object to compare. Must not be <code>null</code>.
     * @param o2 An object to compare. Must not be <code>null</code>.
     */
    @Override
    public final int compare(Classified o1, Classified o2) {
        // With exact scale 100, scales 80 and 125 give distances 20 and 25, so 80 comes first.
        // Scales 90 and 110 tie, and a stable sort keeps their input order.
        final int distanceO1 = Math.abs(this.exactScale - o1.getAssetClass().scale);
        final int distanceO2 = Math.abs(this.exactScale - o2.getAssetClass().scale);
        return Integer.valueOf(distanceO1).compareTo(Integer.valueOf(distanceO2));
    }
}
