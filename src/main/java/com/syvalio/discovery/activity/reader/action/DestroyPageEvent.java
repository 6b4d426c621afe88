/*
 * Event naming a page by PageIndex. The index is package-visible and appears after the class's
 * simple name in toString.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.model.PageIndex;

public class DestroyPageEvent implements Event {

    final PageIndex pageIndex;

    public DestroyPageEvent(final PageIndex pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + pageIndex;
    }
}
