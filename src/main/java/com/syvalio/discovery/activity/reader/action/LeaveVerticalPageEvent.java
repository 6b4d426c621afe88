/*
 * Plays the same role as LeavePageEvent for vertical pages. Its index is package-visible and it
 * has no toString override.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.model.PageIndex;

public class LeaveVerticalPageEvent implements Event {

    final PageIndex pageIndex;

    public LeaveVerticalPageEvent(final PageIndex pageIndex) {
        this.pageIndex = pageIndex;
    }
}
