package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.activity.reader.PageController;

/**
 * Indicates that the page should move to the specified mode.
 */
public class SetModeEvent implements Event {
    /**
     * Stored as given. The constructor does not check for null.
     */
    public final PageController.Mode mode;

    public SetModeEvent(PageController.Mode mode) {
        this.mode = mode;
    }
}
