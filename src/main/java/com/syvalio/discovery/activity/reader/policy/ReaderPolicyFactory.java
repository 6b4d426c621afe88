/*
 * Maps a magazine's page sets, presentation class, screen size, orientation, replica flag and
 * container type to a shared ReaderPolicy. A static initializer fills a lookup table through three
 * chained register overloads, which fan each entry out across replica flags and container types 0,
 * 10 and 11. getPolicy rebuilds the same key from a MagazineModel and reads the table. Both sides
 * go through hashKey, and a combination that was never registered falls back to a new
 * BoxedReaderPolicy instead of failing.
 */
package com.syvalio.discovery.activity.reader.policy;

import android.util.SparseArray;

import com.google.common.base.Objects;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.model.Container;

import java.util.Locale;

import timber.log.Timber;

import static com.syvalio.discovery.content.model.PageStack.Orientation.LANDSCAPE;
import static com.syvalio.discovery.content.model.PageStack.Orientation.PORTRAIT;
import static com.syvalio.discovery.content.model.PresentationClass.DFT;
import static com.syvalio.discovery.content.model.PresentationClass.ETV;
import static com.syvalio.discovery.content.model.PresentationClass.RESPONSIVE;

public class ReaderPolicyFactory {

    /**
     * Keyed by the int from hashKey, not by the inputs themselves. One instance of each policy
     * class is stored under many keys, so callers of getPolicy receive shared objects.
     */
    private static final SparseArray<ReaderPolicy> policies = new SparseArray<>();

    static {
        BoxedReaderPolicy boxedReader = new BoxedReaderPolicy();
        BoxedTopAnchoredReaderPolicy boxedTopAnchored = new BoxedTopAnchoredReaderPolicy();
        BoxedForceLandscapeReaderPolicy boxedForceLandscape = new BoxedForceLandscapeReaderPolicy();
        FitWidthReaderPolicy fitWidth = new FitWidthReaderPolicy();
        FitWidthIgnoreLandscapeReaderPolicy fitWidthIgnoreLandscape = new FitWidthIgnoreLandscapeReaderPolicy();
        FitWidthTopAnchoredReaderPolicy fitWidthTopAnchored = new FitWidthTopAnchoredReaderPolicy();
        DualBoxedIssueReaderPolicy dualBoxedIssue = new DualBoxedIssueReaderPolicy();
        DualBoxedArticleReaderPolicy dualBoxedArticle = new DualBoxedArticleReaderPolicy();

        // The layout number says which page sets exist: 1 means portrait only, 2 landscape only, 3
        // both. The boolean is the small-screen flag, and the orientation is the one being
        // displayed.
        register(boxedReader, 3, DFT, false, PORTRAIT);
        register(boxedReader, 3, DFT, false, LANDSCAPE);
        register(boxedTopAnchored, 3, DFT, true, PORTRAIT);
        register(fitWidthIgnoreLandscape, 3, DFT, true, LANDSCAPE);

        register(boxedReader, 1, DFT, false, PORTRAIT);
        // Only the large-screen, landscape case of layout 1 with DFT is split by replica flag and
        // container. Replicas in containers 10 and 11 get dualBoxedArticle, replicas in container
        // 0 get dualBoxedIssue, and non-replicas in all three containers get fitWidth.
        register(dualBoxedArticle, 1, DFT, false, LANDSCAPE, true, 10);
        register(dualBoxedArticle, 1, DFT, false, LANDSCAPE, true, 11);
        register(dualBoxedIssue, 1, DFT, false, LANDSCAPE, true, 0);
        register(fitWidth, 1, DFT, false, LANDSCAPE, false);
        register(boxedTopAnchored, 1, DFT, true, PORTRAIT);
        register(fitWidth, 1, DFT, true, LANDSCAPE);

        register(fitWidthTopAnchored, 2, DFT, false, PORTRAIT);
        register(boxedReader, 2, DFT, false, LANDSCAPE);
        register(boxedForceLandscape, 2, DFT, true, PORTRAIT);
        register(boxedForceLandscape, 2, DFT, true, LANDSCAPE);

        register(boxedReader, 3, ETV, false, PORTRAIT);
        register(boxedReader, 3, ETV, false, LANDSCAPE);
        register(boxedReader, 3, ETV, true, PORTRAIT);
        register(boxedReader, 3, ETV, true, LANDSCAPE);

        register(boxedReader, 1, ETV, false, PORTRAIT);
        register(boxedReader, 1, ETV, false, LANDSCAPE);
        register(boxedReader, 1, ETV, true, PORTRAIT);
        register(boxedReader, 1, ETV, true, LANDSCAPE);

        register(boxedReader, 2, ETV, false, PORTRAIT);
        register(boxedReader, 2, ETV, false, LANDSCAPE);
        register(boxedReader, 2, ETV, true, PORTRAIT);
        register(boxedReader, 2, ETV, true, LANDSCAPE);

        register(boxedReader, 3, RESPONSIVE, false, PORTRAIT);
        register(boxedReader, 3, RESPONSIVE, false, LANDSCAPE);
        register(boxedReader, 3, RESPONSIVE, true, PORTRAIT);
        register(boxedReader, 3, RESPONSIVE, true, LANDSCAPE);

        register(boxedReader, 1, RESPONSIVE, false, PORTRAIT);
        register(boxedReader, 1, RESPONSIVE, false, LANDSCAPE);
        register(boxedReader, 1, RESPONSIVE, true, PORTRAIT);
        register(boxedReader, 1, RESPONSIVE, true, LANDSCAPE);

        register(boxedReader, 2, RESPONSIVE, false, PORTRAIT);
        register(boxedReader, 2, RESPONSIVE, false, LANDSCAPE);
        register(boxedReader, 2, RESPONSIVE, true, PORTRAIT);
        register(boxedReader, 2, RESPONSIVE, true, LANDSCAPE);
    }

    public static ReaderPolicy getPolicy(final MagazineModel model, final PageStack.Orientation orientation, final boolean small) {
        // A model with no pages in either orientation gives false/false, which no layout
        // registers, so it always takes the fallback below.
        boolean hasPortrait = model.portraitPageCount > 0;
        boolean hasLandscape = model.landscapePageCount > 0;
        // model.dirty serves as the replica flag. Example: 5 portrait pages, 0 landscape, DFT,
        // large screen, LANDSCAPE, dirty, container 10 matches the dualBoxedArticle entry.
        final int key = hashKey(hasPortrait, hasLandscape, model.presentationClass, small, orientation, model.dirty, model.container.getContainerType());
        ReaderPolicy policy = policies.get(key);
        // The AssertionError is only logged at debug level and never thrown. A fresh fallback is
        // built on every miss and is not cached.
        if (policy == null) {
            String errMsg = "No policy found for " + describe(model, small, orientation);
            AssertionError pe = new AssertionError(errMsg);
            policy = new BoxedReaderPolicy();
            Timber.d(pe, "Error selecting policy.  Defaulting to %s", policy);
        }
        Timber.d("Policy for %s resolved to %s",
                describe(model, small, orientation),
                policy);
        return policy;
    }


    private static int hashKey(final boolean hasPortrait, final boolean hasLandscape,
                               final PresentationClass presentationClass,
                               final boolean isSmall,
                               final PageStack.Orientation orientation,
                               final boolean isReplica,
                               @Container.ContainerType int containerType) {
        // The parameters are hashed in a different order than they are declared. That does not
        // matter as long as every key, whether registered or looked up, is built through this one
        // method.
        return Objects.hashCode(hasPortrait, hasLandscape, presentationClass, isReplica, isSmall, orientation, containerType);
    }

    /**
     * Registers both replica values, each across every container type through the next overload,
     * so one call adds six keys.
     */
    private static void register(final ReaderPolicy policy, final int layout, final PresentationClass pc, final boolean isSmall, final PageStack.Orientation desiredOrientation) {
        register(policy, layout, pc, isSmall, desiredOrientation, true);
        register(policy, layout, pc, isSmall, desiredOrientation, false);
    }

    private static void register(final ReaderPolicy policy, final int layout, final PresentationClass pc, final boolean isSmall, final PageStack.Orientation desiredOrientation, final boolean isReplica) {
        register(policy, layout, pc, isSmall, desiredOrientation, isReplica, 0);
        register(policy, layout, pc, isSmall, desiredOrientation, isReplica, 10);
        register(policy, layout, pc, isSmall, desiredOrientation, isReplica, 11);
    }

    private static void register(final ReaderPolicy policy, final int layout, final PresentationClass pc, final boolean isSmall, final PageStack.Orientation desiredOrientation, final boolean isReplica, @Container.ContainerType int containerType) {
        final boolean hasPortraitPages = (layout == 1 || layout == 3);
        final boolean hasLandscapePages = (layout == 2 || layout == 3);
        int key = hashKey(hasPortraitPages, hasLandscapePages, pc, isSmall, desiredOrientation, isReplica, containerType);
        ReaderPolicy existing = policies.get(key);
        // Catches both a repeated registration and two different combinations that hash to the
        // same int. Because this runs during static initialization, the class fails to load rather
        // than silently overwriting an entry.
        if (existing != null) {
            throw new AssertionError("Hash collision adding policy to lookup table!  " + policy + " would replace " + existing);
        }
        policies.put(key, policy);
    }

    private static String describe(final MagazineModel model, final boolean isSmall, final PageStack.Orientation orientation) {
        // Used only for the debug log lines; Locale.US fixes how the page counts are formatted.
        return String.format(Locale.US, "P/L:%d/%d %s %s %s/ %s / %s", model.portraitPageCount, model.landscapePageCount, model.presentationClass, isSmall ? "PHONE" : "TABLET", model.dirty ? "replica " : "", orientation, model.container);
    }
}
