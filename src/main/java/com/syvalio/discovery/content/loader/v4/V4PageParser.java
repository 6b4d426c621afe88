/*
 * Builds one PageStack from a run of page layouts: first those read from the JSON files, then
 * those passed in directly. Each layout becomes an InteractiveFrame child of a shared parent
 * stack, whose page-level fields come from the first layout. Each layout's overlays are parsed
 * into their own V4ParserBundle, and reactions collected there are attached to their targets. The
 * layout's archives and loose files are then registered with the resource mapper, and parse
 * finally sorts the frames and stacks them top to bottom into one scrollable area.
 */
package com.syvalio.discovery.content.loader.v4;

import android.graphics.Rect;

import com.google.gson.Gson;
import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.manager.V4ResourceMapper;
import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

/**
 * Page parser for V4 content.
 * <p/>
 * This builds a PageStack and its child elements from the page layouts of a page,
 * read from files or given directly.
 */
public class V4PageParser {

    /**
     * Paths of JSON page layouts, read in list order before any layout in pageLayouts.
     */
    private final Collection<String>      files;
    private final Gson                    gson;
    private final MagazineModel           model;
    private final PageIndex               pageIndex;
    private final Set<String>             mediaTypes;
    private final V4ResourceMapper        mapper;
    List<PageLayout> pageLayouts;

    public V4PageParser(
            PageIndex pageIndex,
            V4ResourceMapper mapper,
            MagazineModel model,
            Set<String> mediaTypes,
            Collection<String> files) {

        this.pageIndex = pageIndex;
        this.mapper = mapper;
        this.model = model;
        // Both collections are copied, so the caller's later changes don't reach the parser; a
        // null mediaTypes or files throws NullPointerException here.
        this.mediaTypes = new HashSet<>(mediaTypes);
        this.files = new ArrayList<>(files);

        gson = V4ParserUtil.makeGsonInstance();
    }

    public V4PageParser(
            PageIndex pageIndex,
            V4ResourceMapper mapper,
            MagazineModel model,
            Set<String> mediaTypes,
            List<PageLayout> layouts,
            Collection<String> files) {

        this(pageIndex, mapper, model, mediaTypes, files);
        pageLayouts = new ArrayList<>(layouts);
    }

    /**
     * Returns null when no layout was parsed, for example when every file is missing or unreadable
     * and no layouts were given. Any Exception is logged and rethrown as ContentException.
     * targetPageStack only supplies the page type, name and free-scrolling flag copied onto the
     * new stack; it is not filled itself.
     */
    public final PageStack parse(PageStack targetPageStack)
            throws ContentException {
        try {
            System.currentTimeMillis();

            PageStack            parentPageStack = null;

            if (files != null) {
                for (String fileName : files) {
                    // The returned stack is passed into each next call, so the first layout
                    // creates it and later ones only add frames to it.
                    parentPageStack = parseOnePageLayout(parentPageStack, targetPageStack, fileName);
                }
            }
            if (pageLayouts != null) {
                for (PageLayout pageLayout : pageLayouts) {
                    parentPageStack = parseOnePageLayout(parentPageStack, targetPageStack, pageLayout);
                }
            }

            if (parentPageStack != null) {
                // Finally, sort the children and stack them vertically.
                Collections.sort(parentPageStack.getChildren());

                int scrollHeight = 0;
                int scrollWidth  = 0;

                for (InteractiveObject child : parentPageStack.getChildren()) {

                    // The child's bounds are changed in place; only top and bottom are rewritten,
                    // so left and right keep their layout values.
                    Rect bc = child.bounds;

                    int childHeight = bc.height();
                    // Example: heights 300 and 200 give the first child top 0 and bottom 300, the
                    // second top 300 and bottom 500, so scrollHeight ends at 500.
                    bc.top = scrollHeight;
                    scrollHeight += childHeight;
                    bc.bottom = scrollHeight;

                    // The stack width is that of the widest child, not a sum: widths 768 and 1024
                    // give 1024.
                    if (scrollWidth < bc.width()) {
                        scrollWidth = bc.width();
                    }

                }

                Rect pageStackBounds = new Rect(0, 0, scrollWidth, scrollHeight);
                parentPageStack.setBounds(pageStackBounds);
                parentPageStack.setClipRect(pageStackBounds);

                System.currentTimeMillis();

            }
            return parentPageStack;
        } catch (Exception e) {
            Timber.d(e);
            throw new ContentException(e.getMessage(), e);
        }

    }

    /**
     * Reads a page layout from a file and adds it to the page stack.
     */
    private PageStack parseOnePageLayout(PageStack parentPageStack, PageStack targetPageStack, String fileName)
            throws ContentException {
        try {
            // layoutFromFile returns null for a missing or unreadable file, so such a file is
            // skipped and the stack is unchanged.
            PageLayout pageLayout = V4ParserUtil.layoutFromFile(gson, fileName);
            if (pageLayout != null) {
                parentPageStack = parseOnePageLayout(parentPageStack, targetPageStack, pageLayout);
            }
        } catch (IOException e) {
            // Read failures and empty files are only logged, and parsing goes on with the next
            // layout; Gson's unchecked parse errors are not caught here and end the whole parse.
            Timber.d(e);
        }

        return parentPageStack;
    }

    private PageStack parseOnePageLayout(PageStack parentPageStack, PageStack targetPageStack, PageLayout pageLayout)
            throws ContentException {
        // Only the first layout reaches this block, so the stack's name, label, local id, bounds
        // and fill flag all come from that layout.
        if (parentPageStack == null) {
            parentPageStack = new PageStack(
                    pageIndex.getIndex(),
                    targetPageStack.getPageType()
            );

            parentPageStack.pageName = targetPageStack.pageName;
            parentPageStack.freeScrolling = targetPageStack.isFreeScrolling();
            parentPageStack.pageIndex = pageIndex;
            parentPageStack.pageId = pageIndex.getIndex();
            parentPageStack.pageLabel = pageLayout.uuid.toString();
            parentPageStack.orientation = pageIndex.getOrientation();
            parentPageStack.setBounds(pageLayout.bounds.toRect());
            parentPageStack.fillParent = pageLayout.fillParent;
            parentPageStack.setClipRect(pageLayout.bounds.toRect());
            parentPageStack.setLocalId(pageLayout.localId);
        }

        // A new selector and bundle for each layout mean allObjects and pendingReactions start
        // empty, so a reaction can only reach objects from the same layout, including its frame.
        AssetSelector selector =
                new AssetSelector(mediaTypes,
                        model.container.getContainerType() != 0);

        V4ParserBundle bundle = new V4ParserBundle(
                model.container.getContainerId(),
                model,
                parentPageStack,
                V4ParserUtil.interactivityParsers(),
                pageLayout.channels,
                selector,
                pageLayout.scale);

        InteractiveFrame frame = new InteractiveFrame(pageLayout.uuid, PageType.CONTENT_PAGE);
        frame.sort = 0;
        frame.setParentFrame(parentPageStack);
        frame.setBounds(pageLayout.bounds.toRect());
        frame.setClipRect(pageLayout.bounds.toRect());
        frame.fillParent = pageLayout.fillParent;
        parentPageStack.addChild(frame);

        // Add the frame itself so reactions can target it.
        bundle.allObjects.put(frame.getId(), frame);

        // The overlay parsers fill bundle.allObjects and bundle.pendingReactions; the loop below
        // needs both to be complete.
        addElementsToThing(frame, pageLayout.overlays, bundle);

        // Post-processing: now that we know what all the objects are, assign any pending reactions.
        for (Map.Entry<Action, Set<UUID>> reactionEntry : bundle.pendingReactions.entrySet()) {

            for (UUID targetKey : reactionEntry.getValue()) {
                InteractiveObject reactionTarget = bundle.allObjects.get(targetKey);
                // A target uuid with no object in this layout is logged and skipped; the reaction
                // is still added to its other targets.
                if (reactionTarget == null) {
                    Timber.d("Reaction target key %s has no referent.  Skipping.", targetKey);
                    continue;
                }

                reactionTarget.addReaction(reactionEntry.getKey());
            }

        }

        // Hands the archive ids and unarchived paths that this layout's overlay parsers recorded
        // to the shared mapper.
        V4ParserUtil.addArchivesToMapper(pageLayout, bundle, mapper);

        // Mark the page stack as ready.
        parentPageStack.ready = true;

        return parentPageStack;
    }

    private static void assignPendingReactions(V4ParserBundle bundle) {
        // Post-processing: now that we know what all the objects are, assign any pending reactions.

        for (Map.Entry<Action, Set<UUID>> reactionEntry : bundle.pendingReactions.entrySet()) {

            for (UUID targetKey : reactionEntry.getValue()) {
                InteractiveObject reactionTarget = bundle.allObjects.get(targetKey);
                if (reactionTarget == null) {
                    Timber.d("Reaction target key %s has no referent.  Skipping.", targetKey);
                    continue;
                }

                reactionTarget.addReaction(reactionEntry.getKey());
            }

        }
    }

    /**
     * Parses the overlays, in sorted order, into children of the given frame.
     *
     * @param parent  parent
     * @param oArray  oArray
     * @param bundle  bundle - bundle object comprising variables and objects
     * @throws com.syvalio.discovery.content.exception.ContentException
     */
    static void addElementsToThing(InteractiveFrame parent, Overlay[] oArray, V4ParserBundle bundle)
            throws ContentException {

        if (oArray == null) return;

        // Sorts the caller's array in place by the overlays' natural order, so children are parsed
        // and added in that order and the layout's array stays reordered afterwards.
        Arrays.sort(oArray);

        for (Overlay o : oArray) {

            // A type string with no registered parser falls back to the unsupported parser;
            // VideoOverlayParser, for one, adds its frame to parent itself.
            final InteractiveObject newElement =
                    V4ParserUtil.overlayParsers(o.type).parse(parent, o, bundle);

            // Track the new element by its UUID.
            bundle.allObjects.put(newElement.getId(), newElement);

        }
    }

    /**
     * Parses a single overlay into a child of the given frame.
     *
     * @param parent  parent
     * @param o       o
     * @param bundle  bundle - bundle object comprising variables and objects
     * @throws com.syvalio.discovery.content.exception.ContentException
     */
    private static void addOneElement(InteractiveFrame parent, Overlay o, V4ParserBundle bundle)
            throws ContentException {

        InteractiveObject result = V4ParserUtil.overlayParsers(o.type).parse(parent, o, bundle);
        bundle.allObjects.put(result.getId(), result);

    }

}
