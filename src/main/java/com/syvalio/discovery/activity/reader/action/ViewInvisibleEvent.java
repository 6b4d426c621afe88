/*
 * Marks a view, by UUID and page type, as hidden; the mirror of ViewVisibleEvent.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

/**
 * Event for when the view with this id and page type becomes invisible
 */
public class ViewInvisibleEvent extends IdEvent {
    public ViewInvisibleEvent(UUID uuid, PageType pageType) {
        super(uuid, pageType);
    }
}
