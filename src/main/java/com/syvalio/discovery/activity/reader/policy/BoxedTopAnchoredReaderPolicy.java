/*
 * Baseline policy with no overrides except the name that toString reports.
 */
package com.syvalio.discovery.activity.reader.policy;

@SuppressWarnings("unused")
public class BoxedTopAnchoredReaderPolicy extends BaselineReaderPolicy {
    @Override
    protected final String getName() {
        return "Boxed/TopAnchor";
    }
}
