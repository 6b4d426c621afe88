/*
 * Turns a frame with scrollable content into a scroll view during page assembly. visitAssembler
 * picks a vertical, horizontal or two-way scroll view from the two flags, nests a RelativeLayout
 * sized to the content inside it, assembles each child into that layout and attaches the frame's
 * reactions to it. Placing the content and setting the initial scroll happen later: a one-axis
 * view queues a setup task in the page populator's pendingActions, while a two-way view passes its
 * setup to the reader's runOnUiThread.
 */
package com.syvalio.discovery.content.model;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.activity.reader.PageViewPopulator;
import com.syvalio.discovery.activity.reader.StandardPageAssembler;
import com.syvalio.discovery.activity.reader.VerticalScrollListener;
import com.syvalio.discovery.activity.reader.VerticalScrollSetup;
import com.syvalio.discovery.activity.reader.HorizontalScrollListener;
import com.syvalio.discovery.activity.reader.HorizontalScrollSetup;
import com.syvalio.discovery.activity.reader.TwoWayScrollSetup;
import com.syvalio.discovery.activity.reader.view.NoisyHorizontalScrollView;
import com.syvalio.discovery.activity.reader.view.NoisyScrollView;
import com.syvalio.discovery.activity.reader.view.TwoWayScrollView;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.manager.ContentHandle;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

public class ScrollableInteractiveFrame extends InteractiveFrame {

    public boolean horizontal;
    public boolean vertical;

    public ScrollableInteractiveFrame(UUID id, PageType type) {
        super(id, type);
    }

    @Override
    public String toString() {
        Set<String> images = getResourceSet();
        return String.format(Locale.US, "ScrollFrame [ %s (%d) ] Screen: [ %s ]  Content: [ %s ]", getId(), images
                        .size(),
                bounds.toString(), clipRect.toString());
    }

    @Override
    public final void visitAssembler(final PageAssembler.PageAssemblerBundle bundle) {

        final StandardPageAssembler pageAssembler = bundle.pageAssembler;
        final float zoom = bundle.zoom;
        final ViewGroup container = bundle.container;
        final ContentHandle contentHandle = bundle.contentHandle;
        final PageViewPopulator viewPopulator = bundle.viewPopulator;

        // bounds is the visible window on screen and clipRect the full scrollable content; the
        // copy lets the content rect be widened without changing clipRect.
        final Rect screenBounds = bounds;
        final Rect contentBounds = clipRect;
        final Rect relativeContentBounds = new Rect(contentBounds);

        ViewGroup scrollView;
        RelativeLayout subContainer = new RelativeLayout(pageAssembler.reader);

        boolean useNoisyScrollView;
        boolean useRelativeSubLayout = false;

        if (vertical && !horizontal) {
            scrollView = new NoisyScrollView(pageAssembler.reader);
            // The content is stretched so it starts at or above the window top and reaches at
            // least the window bottom, e.g. a window of height 400 with content top -100 and
            // bottom 300 gives top -100 and bottom 400.
            relativeContentBounds.top = Math.min(0,contentBounds.top);
            relativeContentBounds.bottom = Math.max(screenBounds.height(),contentBounds.bottom);
            useNoisyScrollView = true;
        } else if (horizontal && !vertical) {
            scrollView = new NoisyHorizontalScrollView(pageAssembler.reader);
            relativeContentBounds.left = Math.min(0,contentBounds.left);
            relativeContentBounds.right = Math.max(screenBounds.width(),contentBounds.right);
            useNoisyScrollView = true;
        } else {
            scrollView = new TwoWayScrollView(pageAssembler.reader);
            useRelativeSubLayout = true;
            useNoisyScrollView = false;
        }

        StandardPageAssembler.applyBounds(scrollView, screenBounds, zoom);
        StandardPageAssembler.applyBounds(subContainer, relativeContentBounds, zoom);

        scrollView.addView(subContainer);
        container.addView(scrollView);

        List<InteractiveObject> children = getChildren();
        // Children are sorted by their natural order first, so their views are added in that
        // order.
        Collections.sort(children);

        for (InteractiveObject io : children) {
            // Each child is assembled into the scroll content; the bundle still points at
            // subContainer after the loop, while the setup tasks below use the outer container
            // captured at the start.
            bundle.container = subContainer;

            io.visitAssembler(bundle);
        }

        pageAssembler.attachReactions(subContainer, getReactions(), contentHandle.pageIndex, this);

        // Only one-axis frames reach this branch, so here vertical means vertical-only and the
        // else part handles horizontal-only.
        if (useNoisyScrollView) {
            if (vertical) {
                scrollView.setVerticalScrollBarEnabled(false);

                NoisyScrollView pinchersToo = (NoisyScrollView)scrollView;
                pinchersToo.setScrollListener(new VerticalScrollListener(pageAssembler));

                int initialScroll = 0;
                boolean expandedScrollableContent = false;

                // Content above the window is shown by placing the layout at 0 and starting the
                // scroll at the zoom-scaled overhang, e.g. content top -100 gives an initial
                // scroll of 100 scaled by zoom; otherwise the layout is offset down by
                // contentBounds.top.
                if (contentBounds.top < 0) {
                    subContainer.setY(0);
                    initialScroll = StandardPageAssembler.scaleInt(-contentBounds.top, zoom);
                    expandedScrollableContent = true;
                } else {
                    subContainer.setY(contentBounds.top);
                }

                Timber.d("\t%s with content bounds %s", this, contentBounds);
                VerticalScrollSetup waitingTask =
                        new VerticalScrollSetup(pageAssembler, scrollView, contentHandle, expandedScrollableContent, container, initialScroll);

                // Stored, not run now: the task is keyed by its scroll view in the populator's
                // pendingActions.
                viewPopulator.pendingActions.put(scrollView, waitingTask);
            } else {
                scrollView.setHorizontalScrollBarEnabled(false);

                NoisyHorizontalScrollView pinchersToo = (NoisyHorizontalScrollView)scrollView;
                pinchersToo.setScrollListener(new HorizontalScrollListener(pageAssembler));

                int initialScroll = 0;
                boolean expandedScrollableContent = false;

                if (contentBounds.left < 0) {
                    subContainer.setX(0);
                    initialScroll = StandardPageAssembler.scaleInt(-contentBounds.left, zoom);
                    expandedScrollableContent = true;
                } else {
                    subContainer.setX(contentBounds.left);
                }

                Timber.d("\t%s with content bounds %s", this, contentBounds);
                HorizontalScrollSetup waitingTask =
                        new HorizontalScrollSetup(pageAssembler, scrollView, contentHandle, expandedScrollableContent, container, initialScroll);

                viewPopulator.pendingActions.put(scrollView, waitingTask);
            }

        } else if (useRelativeSubLayout) {
            final Runnable adjuster = new TwoWayScrollSetup(pageAssembler,
                    scrollView,
                    subContainer,
                    contentHandle,
                    contentBounds,
                    zoom,
                    this);

            // The two-way setup gets the content rect, zoom and this frame, and goes to the
            // reader's runOnUiThread instead of the pending actions.
            pageAssembler.reader.runOnUiThread(adjuster);
        }

        // Only this frame's own flag is checked; setting the scroll view to GONE also hides every
        // child assembled into it.
        if (!shownInitially) {
            scrollView.setVisibility(View.GONE);
        }
    }

}
