/*
 * Base class for per-type overlay parsers. Subclasses implement parse to build an
 * InteractiveObject, and shared static helpers record asset needs and interactivity in the bundle.
 * addAsset resolves the best asset variant through the bundle's selector and records either its
 * archive ids or its local path. addInteractiveBindings sends each binding to the parser
 * registered for its action type. The resulting actions go either to page-display visibility lists
 * or onto the object itself, carrying the binding's condition.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.utils.StringUtil;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public abstract class OverlayParser<T extends Overlay> {

    /**
     * The parsing contract.
     * @param layout the {@link InteractiveFrame}
     * @param overlay the overlay object
     * @param bundle {@link V4ParserBundle}
     * @throws ContentException
     * @return {@link InteractiveObject}
     */
    public abstract InteractiveObject parse(InteractiveFrame layout,
                                            T overlay,
                                            V4ParserBundle bundle)
            throws ContentException;

    /**
     * Only the content asset is recorded here, so an overlay without one contributes nothing.
     */
    public void extractAssets(T overlay, V4ParserBundle bundle) throws ContentException {
        if (overlay.contentAsset != null) {
            addAsset(bundle, overlay.contentAsset);
        }
    }

    /**
     * Helper method to capture the asset in the running set.
     * @param bundle the parser bundle.
     * @param asset the asset reference.
     */
    protected static AssetDescriptor addAsset(V4ParserBundle bundle, Asset asset) throws ContentException {
        // Resolve the most applicable variant
        AssetDescriptor best = bundle.selector.select(asset);
        // Archive ids take precedence. A path is recorded only when the variant has no archive ids
        // and StringUtil.isNotWebLink accepts the path.
        if (best.archiveIds != null) {
            bundle.archiveIds.addAll(best.archiveIds);
        } else if (StringUtil.isNotWebLink(best.path)) {
            bundle.unarchivedPaths.add(best.path);
        }
        return best;
    }

    /**
     * Encoded {@link Overlay} interactive behaviors.
     * Attaches behaviors to the output InteractiveObject.
     */
    protected static void addInteractiveBindings(InteractiveObject obj,
                                                 Overlay overlay,
                                                 V4ParserBundle bundle) {
        if (overlay.interactivityBindings == null) return;
        for (InteractivityBinding thing : overlay.interactivityBindings) {
            // Bindings with no action, or whose action type has no registered parser, are skipped
            // silently.
            if (thing.action == null) continue;
            InteractivityParser parser = bundle.interactivityParsers.get(thing.action.type);
            if (parser == null) continue;
            List<Action> actions;
            // A parse failure is logged and treated as producing no actions, so the remaining
            // bindings are still processed.
            try {
                actions = parser.parse(thing.action, obj, bundle);
            } catch (ContentException e) {
                Timber.e(e, "Error parsing actions");
                actions = Collections.emptyList();
            }
            // PAGE_DISPLAY actions always go to the bundle's page stack. They also go to the
            // object's parent frame when that frame exists and is not a PageStack.
            if ("PAGE_DISPLAY".equals(thing.condition)) {
                for (Action action : actions) {
                    if (obj.parentFrame != null
                            && !(obj.parentFrame instanceof PageStack)) {
                        obj.parentFrame.addVisibleAction(action);
                    }
                    bundle.pageStack.addVisibleAction(action);
                }
            } else {
                // Actions for any other condition keep the binding's condition and attach to the
                // object itself.
                for (Action action : actions) {
                    action.condition = thing.condition;
                    obj.addAction(action);
                }
            }
        }
    }
}
