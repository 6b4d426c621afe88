/*
 * Subscribes to the same three keyboard scroll events as the smooth-scroll actor but only writes a
 * debug log line for each. It holds the list layout without moving it.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.activity.reader.view.ZoomableListLayout;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

public class KeyboardSnapScrollActor extends NonPostableActor<ZoomableListLayout> {
    public KeyboardSnapScrollActor(final ZoomableListLayout listLayout) {
        accept(listLayout);
    }

    @Subscribe
    public void onSpacebarScroll(ScrollDownFullScreenEvent scrollEvent) {
        logSnapDown();
    }

    @Subscribe
    public void onDownButtonScroll(ScrollDownPartialScreenEvent scrollEvent) {
        logSnapDown();
    }

    /**
     * Shared by the full-screen and partial down events, which log the same line.
     */
    private static void logSnapDown() {
        Timber.d("Snappy snap down.");
    }

    @Subscribe
    public void onUpButtonScroll(ScrollUpPartialScreenEvent scrollEvent) {
        Timber.d("Snappy snap up.");
    }
}
