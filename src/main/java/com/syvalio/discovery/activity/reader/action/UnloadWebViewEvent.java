package com.syvalio.discovery.activity.reader.action;

import java.util.UUID;

/**
 * Event for when a web view is invisible
 */
public class UnloadWebViewEvent extends IdEvent {
    public UnloadWebViewEvent(UUID uuid) {
        super(uuid);
    }

    /**
     * Includes the uuid so log lines identify which web view unloads.
     */
    @Override
    public String toString() {
        return "UnloadWebViewEvent [ " + uuid + " ]";
    }
}
