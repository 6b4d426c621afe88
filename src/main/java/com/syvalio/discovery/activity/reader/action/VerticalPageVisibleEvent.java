/*
 * Reports a vertically shown page and its position. VerticalZoomableStackScrollActor scrolls to
 * the position times its page stride.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.model.PageIndex;

public class VerticalPageVisibleEvent implements Event {
    public final int position;
    public final PageIndex pageIndex;

    public VerticalPageVisibleEvent(PageIndex pageIndex, int position) {
        this.position = position;
        this.pageIndex = pageIndex;
    }
}
