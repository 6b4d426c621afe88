package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageStack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * State bundle -- comprises variables and objects needed during the overlay processing pipeline.
 */
public class V4ParserBundle {

    /**
     * 100 applies only with the empty constructor; the full constructor always overwrites it.
     */
    public int      layoutScale = 100;
    public String   issueId;
    public MagazineModel    model;
    public PageStack        pageStack;
    public PageStack.Orientation     orientation;
    public Map<String, InteractivityParser> interactivityParsers;
    public Map<UUID, List<UUID>> channels;
    public AssetSelector selector;

    // Archive IDs defined in the layout representing archives that contain assets relevant to this
    // generated model.
    public Set<String> archiveIds     = new HashSet<>();
    /**
     * Paths of assets outside any archive; their sizes are looked up in the layout when they are
     * added to the mapper.
     */
    public Set<String> unarchivedPaths = new HashSet<>();
    // All objects seen during the parsing stage.
    public Map<UUID, InteractiveObject> allObjects = new HashMap<>();
    // Reactions waiting to be assigned once all interactive objects are parsed.
    public Map<Action, Set<UUID>> pendingReactions = new HashMap<>();

    /**
     * Leaves every reference field null and both asset sets empty.
     */
    public V4ParserBundle() { }

    public V4ParserBundle(
            String issueId,
            MagazineModel model,
            PageStack pageStack,
            Map<String, InteractivityParser> interactivityParsers,
            Map<UUID, List<UUID>> channels,
            AssetSelector selector,
            int layoutScale) {

        this.issueId = issueId;
        this.model = model;
        this.pageStack = pageStack;
        // Without a page stack the orientation stays null until the caller sets it, as
        // V4AssetExtractor does on each pass.
        this.orientation = pageStack == null ? null : pageStack.orientation;
        this.selector = selector;
        this.interactivityParsers = interactivityParsers;
        this.channels = channels;
        this.layoutScale = layoutScale;
    }

}
