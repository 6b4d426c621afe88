/*
 * Slideshow overlay data: an optional transition, named states listing member ids, and the name of
 * the state to show first.
 */
package com.syvalio.discovery.content.loader.v4;

import android.support.v4.util.ArrayMap;

import java.util.Map;
import java.util.UUID;

public class SlideshowOverlay extends ContainerOverlay
{
    public TransitionInfo transition;
    public SlideshowState[] states;
    public String initialState;

    public SlideshowOverlay() {
        type = "SlideshowOverlay";
    }

    private Map<String, UUID[]> getStates() {
        // ArrayMap keyed by state name, each entry holding that state's member id array as stored
        // on the state.
        Map<String, UUID[]> statesByName = new ArrayMap<>();
        for (SlideshowState state: states) {
            statesByName.put(state.name, state.members);
        }
        return statesByName;
    }
}
