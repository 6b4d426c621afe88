package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.model.PageIndex;

/**
 * Navigation request, either to a page index or to a named navigation target.
 */
public class PageNavEvent implements Event {
    /**
     * Target page index for the event
     */
    public PageIndex target;

    /**
     * Navigation name for the event, may be null
     */
    public String navigationName;

    /**
     * The spread child page to navigate to, may be null
     */
    public Integer childPage = null;

    /**
     * The offset within the page to navigate to, clamped between 0 and 1
     */
    double pageOffset = 0d;

    /**
     * The external ID for this event, may be null
     */
    public String externalUuid;

    /**
     * The page layout UUID for this navigation
     */
    public String pageLayoutUuid;

    public PageNavEvent(PageIndex targetPage, Integer childPage, double pageOffset, String entityUuid, String layoutUuid) {
        this.target = targetPage;
        this.childPage = childPage;
        // Clamps the offset into 0..1. For example, -0.5 becomes 0 and 1.7 becomes 1.
        this.pageOffset = Math.min(Math.max(pageOffset, 0d), 1d);
        this.externalUuid = entityUuid;
        this.pageLayoutUuid = layoutUuid;
    }

    /**
     * Leaves target null, offset 0 and all UUIDs null.
     */
    public PageNavEvent(String navName) {
        navigationName = navName;
    }

    /**
     * Goes to the start of the page with no child page or UUIDs.
     */
    public PageNavEvent(PageIndex targetPage) {
        this(targetPage, null, 0d, null, null);
    }

    @Override
    public String toString() {
        return "PageNavEvent{" +
                "target=" + target +
                ", navigationName='" + navigationName + '\'' +
                ", childPage=" + childPage +
                ", pageOffset=" + pageOffset +
                ", externalUuid='" + externalUuid + '\'' +
                ", pageLayoutUuid=" + pageLayoutUuid +
                '\'' +
                '}';
    }
}
