/*
 * Intermediate form of loaded content: id, build metadata, sections, articles, page layouts and
 * archives keyed by string, layout direction, news feed, and ordered page-id lists per key.
 */
package com.syvalio.discovery.content.loader.v4;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InterimModel {
    UUID id;
    BuildMetadata buildMetadata;
    List<V4Section> sections;
    public List<V4Article> articles;
    public String presentationClass;
    Map<String, PageLayout> pageLayouts;
    Map<String, ArchiveRef> archives;
    String layoutDirection;
    String newsFeed;
    Map<String, List<List<UUID>>> stackedOrderedPageMap;
}
