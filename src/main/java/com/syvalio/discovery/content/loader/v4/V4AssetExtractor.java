package com.syvalio.discovery.content.loader.v4;

import com.google.common.collect.Sets;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.content.archive.ArchiveDescriptor;
import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.manager.V4ResourceMapper;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.model.Container;

import java.util.Collection;

/**
 * Collects the archives and unarchived files that an issue's overlays reference, for every
 * orientation, into one V4ResourceMapper.
 */
public class V4AssetExtractor {
    // Runs the asset extraction of every overlay and collects the resulting archives in the mapper.
    public final V4ResourceMapper mapper;
    public final V4ParserBundle  bundle;

    private final AssetSelector selector;

    public V4AssetExtractor(Container container, PresentationClass type) {

        // Container type 0 turns recursion off in the AssetSelector; every other type turns it on.
        boolean recurse  = container.getContainerType() != 0;

        selector = new AssetSelector(V4ParserUtil.getSupportedMediaTypes(NimApplication.getInstance()), recurse);

        mapper = new V4ResourceMapper(container, type);
        // This bundle has no model, page stack or channels and a layout scale of 0; here it is
        // only used to gather asset references.
        bundle = createParserBundle(container.getContainerId());

    }

    /**
     * Extract an issue's assets based on orientation and the layout parser
     *
     * @param issue        issue PageLayout for a magazine.
     * @param orientations the orientations to process
     * @return a Collection of ArchiveDescriptors
     */
    private Collection<ArchiveDescriptor> extractAssets(PageLayout issue,
                                                       V4MetablockParser.SupportedOrientations orientations)
            throws ContentException {
        // Keep a running tally of all assets in all orientations combined.
        mapper.archiveDescriptors.clear();

        for (PageStack.Orientation o : orientations.asList) {
            // The one bundle is reused across orientations, so the orientation and both asset sets
            // are reset before each pass; without the clears, earlier orientations' assets would
            // reach the mapper again.
            bundle.orientation = o;
            bundle.archiveIds.clear();
            bundle.unarchivedPaths.clear();

            extractAssets(issue.overlays, bundle);

            V4ParserUtil.addArchivesToMapper(issue, bundle, mapper);
        }

        // Return the collected descriptors as a set.
        return Sets.newHashSet(mapper.archiveDescriptors.values());
    }

    /**
     * Lets the parser of each overlay record the overlay's assets in the bundle.
     */
    public static void extractAssets(Overlay[] overlays, V4ParserBundle bundle)
            throws ContentException {

        // A null overlay array adds no assets and raises no error.
        if (overlays == null) return;

        for (Overlay oMeta : overlays) {
            // Unknown overlay types fall back to the "unsupported" parser, so every overlay gets
            // some parser here.
            V4ParserUtil.overlayParsers(oMeta.type).extractAssets(oMeta, bundle);
        }

    }

    private V4ParserBundle createParserBundle(String issueId) {
        return new V4ParserBundle(
                issueId,
                null,
                null,
                V4ParserUtil.interactivityParsers(),
                null,
                selector,
                0);
    }

}
