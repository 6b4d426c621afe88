/*
 * Names the page being left. ImageSequenceStopActor uses it to rewind sequences on that page.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.model.PageIndex;

public class LeavePageEvent implements Event {

    public final PageIndex pageIndex;

    public LeavePageEvent(final PageIndex pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + pageIndex;
    }
}
