/*
 * Zooms its layout at the tapped position when a double-tap-zoom event names this actor's page.
 * Events for other pages, or arriving when no view is present, are ignored.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.activity.reader.view.ZoomableLayout;
import com.squareup.otto.Subscribe;

public class DoubleTapZoomActor extends NonPostableActor<ZoomableLayout> {
    @Subscribe public void onDoubleTapZoomEvent(DoubleTapZoomEvent event) {
        if(pageIndex.equals(event.pageIndex)) {
            ZoomableLayout zoomableLayout = getView();
            if(zoomableLayout != null) {
                zoomableLayout.zoomAt(event.tapPosition);
            }
        }
    }
}
