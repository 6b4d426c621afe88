/*
 * Immutable event naming a page by its PageIndex together with a page number. Its string form
 * shows only the index.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.model.PageIndex;

public class BrowsePageEvent implements Event {

    public final PageIndex pageIndex;
    public final int pageNumber;

    public BrowsePageEvent(final PageIndex pageIndex, int pageNumber) {
        this.pageIndex = pageIndex;
        this.pageNumber = pageNumber;
    }

    @Override
    public String toString() {
        return "BrowsePageEvent " + pageIndex;
    }
}
