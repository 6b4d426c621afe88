/*
 * A map from resource id to resolved local path, carrying the page it belongs to and a State that
 * ContentManager sets before delivering it; a new handle starts UNKNOWN with no page index.
 */
package com.syvalio.discovery.content.manager;

import com.syvalio.discovery.content.model.PageIndex;

import java.util.HashMap;

public class ContentHandle extends HashMap<String, String> {

    public State state = State.UNKNOWN;

    public PageIndex pageIndex;

    public enum State {
        UNKNOWN, ERROR, PARTIAL, AVAILABLE, DOWNLOADING, OFFLINE
    }

    public ContentHandle() {
    }

    public ContentHandle(final State state) {
        this.state = state;
    }

    public ContentHandle(final PageIndex pageIndex, final State state) {
        this(state);
        this.pageIndex = pageIndex;
    }

    @Override
    public String toString() {
        return String.format("CH [ pageIndex, %s state %s size %d ]", pageIndex, state, super.size());
    }
}
