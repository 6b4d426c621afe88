/*
 * Carries a page index and the raw MotionEvent of a double tap, so the zoom can be centred on the
 * tap's coordinates.
 */
package com.syvalio.discovery.activity.reader.action;

import android.view.MotionEvent;

import com.syvalio.discovery.content.model.PageIndex;

/**
 * A double tap on a page. DoubleTapZoomActor zooms that page's layout at the tap.
 */
public class DoubleTapZoomEvent implements Event {

    public final PageIndex pageIndex;
    public final MotionEvent tapPosition;

    public DoubleTapZoomEvent(final PageIndex pageIndex, MotionEvent tapPosition) {
        this.pageIndex = pageIndex;
        this.tapPosition = tapPosition;
    }
}
