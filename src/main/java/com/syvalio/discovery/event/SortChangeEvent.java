/*
 * Otto event that carries the chosen IssueSortType and IssueFilterType together, so a single post
 * reports both to the library view.
 */
package com.syvalio.discovery.event;

import com.syvalio.discovery.view.library.IssueFilterType;
import com.syvalio.discovery.view.library.IssueSortType;

/**
 * Notify library view that sort/filter changed
 */
public class SortChangeEvent extends BaseOttoEvent {
    public final IssueSortType sortType;
    public final IssueFilterType filterType;

    public SortChangeEvent(IssueSortType sortType, IssueFilterType filterType) {
        this.sortType = sortType;
        this.filterType = filterType;
    }
}
