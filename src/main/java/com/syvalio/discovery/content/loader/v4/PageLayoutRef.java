package com.syvalio.discovery.content.loader.v4;

import java.util.UUID;

/**
 * Object stored in the list of PageLayouts.
 *
 */
public class PageLayoutRef {
    /**
     * V4 page uuid.
     */
    public UUID uuid;
    /**
     * The path to the page root, i.e. the folder with the Page's content.
     */
    public String path;
    /**
     * The page sequence index.
     */
    public int index;
    /**
     * The size of the page.
     */
    public Bounds bounds;
    /**
     * The scale of the bundled size.
     */
    public int scale;
    /**
     * The target size of this page.
     */
    public Bounds targetSize;
    /**
     * If true, the bundled size is automatically scaling to fit within its parent.
     */
    public boolean fillParent;
    /**
     * The path for the nominal orientation preview image.
     */
    public Asset previewImage;
    /**
     * The local id assigned.
     */
    public String localId;

    @Override
    public String toString() {
        // Only the uuid and the sequence index are printed. PageLayout overrides this with its own
        // format.
        return String.format("PageLayoutRef [ %s (%d) ]", uuid, index);
    }
}
