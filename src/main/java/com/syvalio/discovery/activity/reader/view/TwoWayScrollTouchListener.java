package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.syvalio.discovery.activity.reader.NIMReaderContentFragment;
import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.content.model.PageIndex;

/**
 * Touch listener for a 2-dimensional scrolling (pannable) widget. There are
 * two gesture detectors running:
 * * gestureDetector handles the touch events of the view.
 * * interceptDetector tells the parent whether this touch event should be intercepted.
 * <p/>
 * Only onScroll is handled here; other gestures are left to the base
 * reader gesture listener.
 */
public class TwoWayScrollTouchListener implements View.OnTouchListener {
    /**
     * Larger extra sizes shrink the padding that clampTranslation keeps around the content.
     */
    public float extraHeight = 0;
    public float extraWidth = 0;
    public boolean horizontalScrollEnabled = true;
    public boolean verticalScrollEnabled = true;
    final View content;
    final GestureDetector interceptDetector;
    private final GestureDetector gestureDetector;
    private View viewport;
    private boolean scrollStarted = false;

    public TwoWayScrollTouchListener(Context context, View viewport, View content, PageController pageController, PageIndex pageIndex) {
        this.content = content;
        this.viewport = viewport;
        gestureDetector = new GestureDetector(context, new GestureListener(context, pageController, viewport, pageIndex));
        interceptDetector = new GestureDetector(context, new InterceptListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns true so the view keeps the whole gesture. scrollStarted is reset at the
        // end of each gesture, so the next gesture's first scroll is skipped again.
        gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            scrollStarted = false;
        }
        return true;
    }

    private RectF getViewportBounds() {
        return new RectF(0, 0, viewport.getWidth(), viewport.getHeight());
    }

    /**
     * Calculates a new translation to assign to the content view, clamped to
     * the range allowed by the content size, the viewport size and the extra
     * width and height.
     *
     * @param tx X translation
     * @param ty Y translation
     */
    final PointF clampTranslation(float tx, float ty) {
        // This local shadows the content field.
        RectF content = new RectF(0, 0, this.content.getWidth(), this.content.getHeight());
        float cw = content.right;
        float ch = content.bottom;
        RectF viewport = getViewportBounds();
        // frame and viewport hold the same bounds.
        RectF frame = getViewportBounds();

        PointF padding = new PointF();
        // Padding is half the viewport size less the extra size, floored at 0. For a viewport of
        // 1000 and extraWidth of 200, padding is 400.
        padding.x = (frame.width() - this.extraWidth) / 2;
        if (padding.x < 0)
            padding.x = 0;

        padding.y = (frame.height() - this.extraHeight) / 2;
        if (padding.y < 0)
            padding.y = 0;

        // This is the farthest shift allowed. For content 1500, viewport 1000 and padding 400 it
        // is 100, which is then raised to 400, pinning tx at -400.
        float horizontalSlop = cw - viewport.right - padding.x;
        float verticalSlop = ch - viewport.bottom - padding.y;
        if (horizontalSlop < padding.x)
            horizontalSlop = padding.x;
        if (verticalSlop < padding.y)
            verticalSlop = padding.y;

        // Since slop is never below padding, the range from -slop to -padding is never empty.
        if (tx > -padding.x)
            tx = -padding.x;
        if (tx < -horizontalSlop)
            tx = -horizontalSlop;

        if (ty > -padding.y)
            ty = -padding.y;
        if (ty < -verticalSlop)
            ty = -verticalSlop;

        return new PointF(tx, ty);
    }

    private static final class InterceptListener extends GestureDetector.SimpleOnGestureListener {
        private InterceptListener() {
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            // Single taps are not intercepted.
            return false;
        }
    }

    private final class GestureListener extends NIMReaderContentFragment.ReaderGestureListener {

        public GestureListener(Context context, PageController pageController, View viewport, PageIndex pageIndex) {
            super(context, pageController, viewport, pageIndex);
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The first scroll's distance is discarded, so content does not jump when the gesture
            // begins.
            if (!scrollStarted) {
                // The first scroll event of a gesture only marks the start.
                scrollStarted = true;
                return true;
            }
            float tx = content.getTranslationX() - distanceX;
            float ty = content.getTranslationY() - distanceY;
            final PointF translation = clampTranslation(tx, ty);
            // Both axes are clamped, but a disabled axis is never written.
            if (horizontalScrollEnabled) {
                content.setTranslationX(translation.x);
            }
            if (verticalScrollEnabled) {
                content.setTranslationY(translation.y);
            }
            content.invalidate();
            return true;
        }
    }
}
