/*
 * Scrolls a zoomable vertical page list in response to page navigation and vertical-page-visible
 * events. Pages the adapter knows are located from their bounds. Other pages use a fixed stride
 * minus an offset, both held in public fields that start at 0.
 */
package com.syvalio.discovery.activity.reader.action;

import android.graphics.Rect;

import com.syvalio.discovery.activity.reader.view.ZoomableListLayout;
import com.syvalio.discovery.activity.reader.view.ZoomablePageStackAdapter;
import com.squareup.otto.Subscribe;

public class VerticalZoomableStackScrollActor extends NonPostableActor<ZoomableListLayout> {

    public int offset = 0;
    public int pageStride = 0;

    @Subscribe
    public void onPageEvent(PageNavEvent event) {
        // A nav event without a child page leaves the scroll position unchanged.
        if (event.childPage != null) {
            int pageNumber = event.childPage;
            ZoomableListLayout view = getView();
            if (view != null) {
                ZoomablePageStackAdapter pages = view.getAdapter();
                // For pages beyond the adapter count, the position is computed from the stride. A
                // stride of 1000, an offset of 50 and page 3 give 2950. While both fields are 0,
                // this scrolls to 0.
                if (pageNumber >= pages.getCount()) {
                    view.scrollToOffset(pageNumber * pageStride - offset, 0);
                } else {
                    Rect rect = pages.getPageBounds(pageNumber);
                    // This local shadows the offset field, so the field's value plays no part for
                    // known pages.
                    int offset = rect.top;
                    // A positive pageOffset adds that fraction of the page height. A top of 2000,
                    // a height of 800 and 0.25 give 2200; zero or a negative value gives the top.
                    if (event.pageOffset > 0)
                        offset += (int) (rect.height() * event.pageOffset);
                    view.scrollToOffset(offset, 0);
                }
            }
        }
    }

    @Subscribe
    public void onVerticalPageEvent(VerticalPageVisibleEvent event) {
        int pageNumber = event.position;
        ZoomableListLayout view = getView();
        if (view != null) {
            // This uses the same stride formula as pages beyond the adapter count, whether or not
            // the adapter knows the page.
            view.scrollToOffset(pageNumber * pageStride - offset, 0);
        }

    }
}
