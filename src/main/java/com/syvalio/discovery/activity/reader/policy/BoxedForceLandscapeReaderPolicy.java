/*
 * Baseline policy whose orientation follows the model's requested orientation through
 * LockedModelOrientation instead of the device.
 */
package com.syvalio.discovery.activity.reader.policy;

class BoxedForceLandscapeReaderPolicy extends BaselineReaderPolicy {
    BoxedForceLandscapeReaderPolicy() {
        super(new LockedModelOrientation());
    }

    @Override
    protected final String getName() {
        return "Boxed/ForceLandscape";
    }
}
