package com.syvalio.discovery.content.loader.v4;

import java.util.Map;

/**
 * Overarching class for the metadata type passed from the build system with publications.
 */
public class BuildMetadata {

    // CBJSON container for arbitrary data.
    public Map<String, Map<String, String>> cbjson;

    /**
     * Stays null unless the metadata supplies it.
     */
    public String workflowName = null;
}
