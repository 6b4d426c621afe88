/*
 * Immutable event pairing a page index with the vertical child page shown.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.model.PageIndex;

/**
 * A page became visible. NIMPageController posts the page's actions for it and keeps verticalPage
 * as the child page shown within the stack.
 */
public class PageVisibleEvent implements Event {

    public final PageIndex pageIndex;
    public final int verticalPage;

    public PageVisibleEvent(final PageIndex pageIndex, int verticalPage) {
        this.pageIndex = pageIndex;
        this.verticalPage = verticalPage;
    }

    /**
     * verticalPage is left out, so two events for the same page with different child pages log
     * alike.
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + pageIndex;
    }
}
