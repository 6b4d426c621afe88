/*
 * A zoomable vertical stack of page views that keeps views only for pages near the visible area.
 * When the zoom listener reports a new visible rect, the rect is expanded with PageViewPopulator
 * and updateVisiblePages runs. It removes views for pages outside the expanded rect, creates or
 * updates views for pages inside it through the adapter, and shows only those that intersect the
 * real visible rect. viewByPosition links adapter positions to the views attached to contentView.
 * The adapter, content view, page controller and page index must be set before visible-rect
 * callbacks or page scrolling occur.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.activity.reader.PageViewPopulator;
import com.syvalio.discovery.activity.reader.StandardPageAssembler;
import com.syvalio.discovery.activity.reader.action.LeaveVerticalPageEvent;
import com.syvalio.discovery.activity.reader.action.VerticalPageVisibleEvent;
import com.syvalio.discovery.content.loader.v4.Size;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.utils.DisplayUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ZoomableListLayout extends ZoomableLayout {

    /**
     * Together with pageIndex, used to post leave and visible events when scrollToPage changes
     * page.
     */
    public PageController pageController;
    public PageIndex pageIndex;
    public FrameLayout contentView;

    public ZoomablePageStackAdapter adapter;
    /**
     * Optional fraction of the content height used to place a fallback rect when the content view
     * has no visible rect.
     */
    public Float scrollFraction;
    /**
     * Page last targeted by scrollToPage; it starts at 0, so a first scroll to page 0 posts no
     * events.
     */
    private int currentPosition;

    /**
     * A BiMap keeps positions and views one-to-one, so positionOf can look a view up through the
     * inverse map.
     */
    public BiMap<Integer, View> viewByPosition = HashBiMap.create();

    public ZoomableListLayout (Context context) {
        super(context);
    }

    public ZoomableListLayout (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomableListLayout (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FrameLayout getContentView () {
        return contentView;
    }

    public ZoomablePageStackAdapter getAdapter () {
        return this.adapter;
    }

    @Override public void scrollBy (int x, int y) {
        // Below Lollipop, scrollBy requests are dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.scrollBy(x, y);
        }
    }

    /**
     * Returns -1 for null or for a view not currently attached through viewByPosition.
     */
    public final int positionOf (View view) {
        if (view == null) {
            return -1;
        }
        Integer position = viewByPosition.inverse().get(view);
        if (position == null) {
            return -1;
        }
        return position;
    }

    /**
     * Picks the non-hidden child with the smallest y; on ties the earliest child wins, and the
     * result is null when every child is hidden. Pages outside the visible rect are set to GONE by
     * updateVisiblePages, so only pages on screen compete.
     */
    public View getFirstVisibleView () {
        View firstView = null;
        for (int i=0; i < contentView.getChildCount(); i++) {
            View child = contentView.getChildAt(i);
            if (child.getVisibility() == View.INVISIBLE || child.getVisibility() == View.GONE) {
                continue;
            }
            if (firstView == null || child.getY() < firstView.getY()) {
                firstView = child;
            }
        }
        return firstView;
    }

    public int getFirstVisiblePosition () {
        View view = getFirstVisibleView();
        if (view == null) {
            return -1;
        }
        return positionOf(view);
    }

    /**
     * Picks the non-hidden child whose bottom edge is lowest, under the same visibility rule as
     * getFirstVisibleView.
     */
    public View getLastVisibleView () {
        View lastView = null;
        for (int i=0; i < contentView.getChildCount(); i++) {
            View child = contentView.getChildAt(i);
            if (child.getVisibility() == View.INVISIBLE || child.getVisibility() == View.GONE) {
                continue;
            }
            if (lastView == null
                    || child.getY() + child.getHeight() > lastView.getY() + lastView.getHeight()) {
                lastView = child;
            }
        }
        return lastView;
    }

    public int getLastVisiblePosition () {
        View view = getLastVisibleView();
        if (view == null) {
            return -1;
        }
        return positionOf(view);
    }

    public Float getScroll() {
        // Reads the scroller's current y rather than this view's own scroll position.
        return (float) zoomListener.scroller.getCurrY();
    }

    public float getContentHeight() {
        return zoomListener.pageHeight;
    }

    public final void scrollToOffset(final int offset, final int duration) {
        zoomListener.animateScroll(0, offset, duration);
    }

    public int getScrollOffset() {
        return computeVerticalScrollOffset();
    }

    public void setFlingEnabled (boolean enabled) {
        this.zoomListener.flingEnabled = enabled;
    }

    /**
     * The target top is raised by offset so the page lands that far below the top. Example: page
     * top 2400, offset 50 animates to 2350. Leave and visible events are posted only when the
     * position actually changes, and always in that order.
     */
    public final void scrollToPage(final int position, final int offset, final int duration) {
        Rect pageBounds = adapter.getPageBounds(position);
        pageBounds.top -= offset;
        if (currentPosition != position) {
            pageController.postToPage(pageIndex, new LeaveVerticalPageEvent(pageIndex));
            currentPosition = position;
            pageController.postToPage(pageIndex, new VerticalPageVisibleEvent(pageIndex, position));
        }
        zoomListener.animateScroll(pageBounds.left, pageBounds.top, duration);
    }

    @Override
    public final void onVisibleRectChanged (Rect visibleRect) {
        // The copy keeps visibleRect unchanged for the visibility pass and for super, which
        // awakens the scrollbars.
        Rect pageRect = new Rect(visibleRect);
        PageViewPopulator.expandVertically(pageRect);

        updateVisiblePages(pageRect, visibleRect);

        super.onVisibleRectChanged(visibleRect);
    }

    /**
     * visibleSet holds pages touching the expanded rect, which stay attached and populated.
     * freshSet holds pages touching the real visible rect, which are the only ones shown.
     */
    private void updateVisiblePages(Rect pageRect, Rect visibleRect) {
        // if no visibleRect is passed in, assume it's the same as the pageRect
        if (visibleRect == null) {
            visibleRect = new Rect(pageRect);
        }
        Set<Integer> visibleSet = new HashSet<>(),
                freshSet = new HashSet<>();
        for (int i=0; i < adapter.getCount(); i++) {
            Rect bounds = adapter.getPageBounds(i);
            if (Rect.intersects(pageRect, bounds)) {
                visibleSet.add(i);
            }
            if (Rect.intersects(visibleRect, bounds)) {
                freshSet.add(i);
            }
        }

        // Views whose pages left the expanded rect are detached and dropped from the map before
        // any new views are added.
        Set<Integer> disappearingSet = new HashSet<>(viewByPosition.keySet());
        disappearingSet.removeAll(visibleSet);

        for (Integer index : disappearingSet) {
            View child = viewByPosition.get(index);
            contentView.removeView(child);
            viewByPosition.remove(index);
        }

        Set<Integer> appearingSet = new HashSet<>(visibleSet);
        appearingSet.removeAll(viewByPosition.keySet());

        // Each page gets the expanded rect in its own coordinates. Example: rect top 1000 and page
        // top 800 give a top of 200. Known views are updated; new ones are created, positioned
        // with applyBounds at scale 1, recorded and attached.
        for (Integer index : visibleSet) {
            Rect bounds = adapter.getPageBounds(index);
            Rect boundsInPage = new Rect(pageRect);
            boundsInPage.offset(-bounds.left, -bounds.top);
            if (viewByPosition.containsKey(index)) {
                adapter.updatePage(index, viewByPosition.get(index), boundsInPage);
            }
            else {
                View view = adapter.createPage(index, contentView, boundsInPage);
                StandardPageAssembler.applyBounds(view, adapter.getPageBounds(index), 1.0f);
                viewByPosition.put(index, view);
                contentView.addView(view);
            }
        }

        // Attached pages outside the real visible rect become GONE, so they keep their content but
        // do not draw.
        Set<Integer> showingSet = new HashSet<>(viewByPosition.keySet());
        showingSet.retainAll(freshSet);
        Set<Integer> hidingSet = new HashSet<>(viewByPosition.keySet());
        hidingSet.removeAll(freshSet);

        for (Integer index : showingSet) {
            viewByPosition.get(index).setVisibility(View.VISIBLE);
        }
        for (Integer index : hidingSet) {
            viewByPosition.get(index).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless showPlaceholders is true. The same rect is recomputed for each attached
     * page, then shifted into that page's coordinates before updatePage.
     */
    public final void refreshVisibleViews(boolean showPlaceholders) {
        if (showPlaceholders) {
            // repopulate every attached page
            for (Map.Entry<Integer, View> entry : viewByPosition.entrySet()) {
                int index = entry.getKey();
                View view = entry.getValue();

                Rect pageRect = new Rect();
                boolean success = this.contentView.getLocalVisibleRect(pageRect);
                // Before layout, or when the content view shows nothing, a display-sized rect
                // stands in. It is shifted by scrollFraction times the content height; for
                // example, height 10000 and fraction 0.3 shift it down by 3000.
                if (this.getHeight() == 0 || !success) {
                    // create a display-sized rect and offset it by the
                    // scroll fraction, if it exists
                    Size maxSizePage = DisplayUtil.getSizeForRotation(getResources().getConfiguration().orientation);
                    pageRect = new Rect(0, 0, maxSizePage.width, maxSizePage.height);
                    if (scrollFraction != null) {
                        int curPos = (int) (zoomListener.pageHeight * scrollFraction);
                        pageRect.top += curPos;
                        pageRect.bottom += curPos;
                    }
                }
                PageViewPopulator.expandVertically(pageRect);

                // rect offset is relative to the top of the given page
                Rect pageBounds = adapter.getPageBounds(index);
                Rect boundsInPage = new Rect(pageRect);
                boundsInPage.offset(-pageBounds.left, -pageBounds.top);

                adapter.updatePage(index, view, boundsInPage);
            }
        }
    }

    public void setContentView (FrameLayout contentView) {
        this.contentView = contentView;
    }

    public void setAdapter (ZoomablePageStackAdapter adapter) {
        this.adapter = adapter;
    }

    public int getCount() {
        return adapter.getCount();
    }

}
