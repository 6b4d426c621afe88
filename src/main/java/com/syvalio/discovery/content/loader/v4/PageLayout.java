package com.syvalio.discovery.content.loader.v4;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Object utilized to parse and hold data representing a V4 Page layout JSON.
 *
 */
public class PageLayout extends PageLayoutRef {

    /**
     * Map of embedded archive path and corresponding {link ArchiveRef}.
     */
    public Map<String,ArchiveRef> archives = Collections.emptyMap();
    /**
     * Map of embedded archive path and @unbundledSizes.
     */
    public Map<String,Long> unbundledSizes = Collections.emptyMap();
    /**
     * The overlays in this layout.
     */
    public Overlay[] overlays;
    /**
     * Like the maps above, this defaults to empty rather than null.
     */
    public Map<UUID, List<UUID>> channels = Collections.emptyMap();

    @Override
    public String toString() {
        // archives may still be null if it was explicitly set, so "--" is printed then.
        return String.format("PageL [ ID: %s A: %s ]", uuid, (archives == null ? "--" : archives.toString()));
    }
}
