/*
 * Immutable event with the reached page index and its group's start page number.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.model.PageIndex;

/**
 * The reader moved to pageIndex. pageNumber is the start page of the group holding it.
 */
public class SetPageEvent implements Event {

    public final PageIndex pageIndex;
    public final int pageNumber;

    public SetPageEvent(final PageIndex pageIndex, int pageNumber) {
        this.pageIndex = pageIndex;
        this.pageNumber = pageNumber;
    }

    /**
     * Only the index is printed, not pageNumber.
     */
    @Override
    public String toString() {
        return "SetPageEvent " + pageIndex;
    }
}
