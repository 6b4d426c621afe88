/*
 * Animates keyboard scrolling of a zoomable list layout. ScrollDownFullScreenEvent moves it by
 * nearly one window height, and the partial events move it up or down by a fixed distance. Every
 * scroll uses the same configured duration. Sizes and the duration are read from app resources
 * once, when the class loads.
 */
package com.syvalio.discovery.activity.reader.action;

import android.graphics.Rect;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.view.ZoomableListLayout;
import com.squareup.otto.Subscribe;

public class KeyboardSmoothScrollActor extends NonPostableActor<ZoomableListLayout> {
    /**
     * Static initialisers call NimApplication.getInstance(), so this class must not be loaded
     * before the application instance exists.
     */
    private static final int spacebarScrollMargin = NimApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.spacebar_scroll_margin);
    private static final int partialScrollDistance = NimApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.partial_scroll_distance);
    private static final int scrollDuration = NimApplication.getInstance().getResources().getInteger(R.integer.key_scroller_duration);

    /**
     * Measured once in the constructor from the window's visible frame; later window resizes are
     * not picked up.
     */
    private final int windowHeight;

    public KeyboardSmoothScrollActor(final ZoomableListLayout listLayout) {
        accept(listLayout);
        Rect frame = new Rect();
        listLayout.getWindowVisibleDisplayFrame(frame);
        // Store the window height at construction
        windowHeight = frame.height();
    }

    @Subscribe
    public void onSpacebarScroll(ScrollDownFullScreenEvent scrollEvent) {
        ZoomableListLayout listLayout = getView();
        if (null != listLayout) {
            // Scrolls one window height minus a margin, so the bottom strip of the old screen
            // stays visible at the top. Example: offset 1000, window 1800 and margin 100 give a
            // target of 2700.
            int dist = listLayout.getScrollOffset() + windowHeight - spacebarScrollMargin;
            listLayout.scrollToOffset(dist, scrollDuration);
        }
    }

    @Subscribe public void onScrollDownALittle(ScrollDownPartialScreenEvent scrollEvent) {
        ZoomableListLayout listLayout = getView();
        if(listLayout != null) {
            listLayout.scrollToOffset(listLayout.getScrollOffset() + partialScrollDistance, scrollDuration);
        }
    }

    @Subscribe public void onScrollUpALittle(ScrollUpPartialScreenEvent scrollEvent) {
        ZoomableListLayout listLayout = getView();
        if(listLayout != null) {
            // Near the top the target can be negative, for example offset 50 minus a 200 distance
            // gives -150. It is passed to the layout unchanged.
            listLayout.scrollToOffset(listLayout.getScrollOffset() - partialScrollDistance, scrollDuration);
        }
    }
}
