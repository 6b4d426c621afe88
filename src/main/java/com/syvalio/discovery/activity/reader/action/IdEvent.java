package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

/**
 * Base class for events that come with a UUID.
 */
public abstract class IdEvent implements Event {

    final UUID uuid;
    final PageType pageType;

    /**
     * This constructor always uses PageType.NONE. The two-argument one can pass null, which
     * ImageSequenceStartActor treats as matching any type.
     */
    public IdEvent(final UUID uuid) {
        this(uuid, PageType.NONE);
    }

    public IdEvent(UUID uuid, PageType pageType) {
        this.uuid = uuid;
        this.pageType = pageType;
    }
}
