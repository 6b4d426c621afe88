/*
 * Baseline policy that reports fit-width mode and keeps the base fit-scale computation.
 */
package com.syvalio.discovery.activity.reader.policy;

@SuppressWarnings("unused")
public class FitWidthTopAnchoredReaderPolicy extends BaselineReaderPolicy {
    @Override
    public final boolean isFitWidth() {
        return true;
    }

    @Override
    protected final String getName() {
        return "FitWidth/TopAnchored";
    }
}
