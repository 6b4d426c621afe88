/*
 * Snaps the zoomable list to a whole page when a drag ends while the scale is 1 or below. During
 * the gesture it only tracks the direction of movement. On UP or CANCEL it picks a page from the
 * last visible view (finger moving up) or the first visible view, falling back to the page under
 * the vertical centre. It then animates there through scrollToPage with the configured offset and
 * a fixed 300 ms duration. A supplied GestureDetector that consumes an event pre-empts all of
 * this.
 */
package com.syvalio.discovery.activity.reader.view;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syvalio.discovery.utils.NimFloatUtil;

public class ZoomableListLayoutSnapTouchListener implements View.OnTouchListener {

    private final ZoomableListLayout listLayout;
    private final GestureDetector gestureDetector;

    private final int offset, duration;
    /**
     * True when the finger's y last decreased, so the lower pages are coming into view.
     */
    private boolean scrollingDown;
    private float lastY;

    public ZoomableListLayoutSnapTouchListener(ZoomableListLayout layout, int offset, GestureDetector gestureDetector) {
        this.listLayout = layout;
        this.offset = offset;
        this.duration = 300;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(View v, final MotionEvent event) {
        // Events the gesture detector consumes are not seen by the snap logic at all, including
        // the final UP.
        if (this.gestureDetector != null && this.gestureDetector.onTouchEvent(event)) {
            return true;
        }
        if (listLayout.getScaleFactor() > 1.0f) {
            // zoomed in, don't snap
            return false;
        }
        if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
            // An unchanged y keeps the previous direction, so a still finger before lifting does
            // not flip it; every non-final event returns false and dispatch continues.
            if (!NimFloatUtil.approximatelyEqual(event.getY(), lastY)) {
                scrollingDown = event.getY() < lastY;
            }
            lastY = event.getY();
            return false;
        }

        View firstVisibleView = listLayout.getFirstVisibleView();
        View lastVisibleView = listLayout.getLastVisibleView();

        int height = listLayout.getHeight();
        int position = -1;
        Rect visibleRect = new Rect();
        if (scrollingDown) {
            boolean result = lastVisibleView != null
                    && lastVisibleView.getLocalVisibleRect(visibleRect);
            // A candidate page wins only if more than a fifth of its height is visible. Example: a
            // 1000 px page needs more than 200 px on screen.
            if (result && visibleRect.height() > lastVisibleView.getHeight() / 5) {
                position = listLayout.positionOf(lastVisibleView);
            }
        }
        else {
            boolean result = firstVisibleView != null
                    && firstVisibleView.getLocalVisibleRect(visibleRect);
            if (result && visibleRect.height() > firstVisibleView.getHeight() / 5) {
                position = listLayout.positionOf(firstVisibleView);
            }
        }

        // The fallback starts with the first visible position, then replaces it with the first
        // child whose global visible rect spans half the layout height.
        if (position == -1) {
            position = listLayout.getFirstVisiblePosition();
            // if first visible view is more than 4/5 off the screen, then snap to
            // view under the center of the screen
            int heightTickPos = height / 2;
            ViewGroup contentView = listLayout.getContentView();
            for (int i = 0; i < contentView.getChildCount(); i++) {
                View child = contentView.getChildAt(i);
                boolean result = child.getGlobalVisibleRect(visibleRect);
                if (result && heightTickPos > visibleRect.top && heightTickPos < visibleRect.bottom) {
                    position = listLayout.positionOf(child);
                    break;
                }
            }
        }

        // The range check also filters out -1 from views that are not in the map.
        if (position >= 0 && position < listLayout.getCount()) {
            listLayout.scrollToPage(position, offset, duration);
        }

        return false;
    }
}
