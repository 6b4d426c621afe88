/*
 * IdEvent keyed only by a web view's UUID, using the constructor without a page type.
 */
package com.syvalio.discovery.activity.reader.action;

import java.util.UUID;

/**
 * Event for when a web view is visible
 */
public class LoadWebViewEvent extends IdEvent {
    public LoadWebViewEvent(UUID uuid) {
        super(uuid);
    }

    /**
     * Includes the uuid so log lines identify which web view loads.
     */
    @Override
    public String toString() {
        return "LoadWebViewEvent [ " + uuid + " ]";
    }
}
