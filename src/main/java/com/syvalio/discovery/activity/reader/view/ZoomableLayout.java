/*
 * A FrameLayout that decides, gesture by gesture, whether its descendants or a ZoomTouchListener
 * should handle touches. onInterceptTouchEvent passes every event to the listener's scale
 * detector. It then walks the children under the touch point (scrollHorizontally,
 * scrollVertically, canZoomAt) to learn whether a child should keep a drag or pinch. Once it
 * intercepts, onTouchEvent forwards events to the listener with zoomEnabled set. computeScroll
 * drives fling motion by clamping the listener's scroller position into a translation, and the
 * scrollbar and fading-edge values come from the listener's translation, scale, page height and
 * overscroll. Touch handling reads the listener directly, so setZoomTouchListener must be called
 * before any touch arrives.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvalio.discovery.utils.NimFloatUtil;

public class ZoomableLayout  extends FrameLayout
        implements ZoomTouchListener.OnVisibleBoundsChangedListener {

    /**
     * Shared with subclasses; supplies the scroller, scale detector, translation clamping and page
     * metrics that every override here reads.
     */
    protected ZoomTouchListener zoomListener;
    /**
     * Position of the last ACTION_DOWN, truncated to whole pixels; the total drag distance from it
     * is compared with touchSlop.
     */
    private float downX;
    private float downY;
    /**
     * True once a child has been judged to own the current drag; while set, interception is
     * skipped. It is reset on DOWN, UP and CANCEL.
     */
    private boolean scrolling;
    /**
     * System touch slop scaled for the display; a drag must exceed it along an axis before
     * ownership of that axis is decided.
     */
    private float touchSlop;
    /**
     * Previous pointer position, used to get the per-move delta passed to the child scroll checks;
     * on MOVE it advances only when some child can scroll.
     */
    private float lastX;
    private float lastY;

    public ZoomableLayout (Context context) {
        super(context);
        init(context);
    }

    public ZoomableLayout (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableLayout (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called by all three constructors, so touchSlop is always initialised.
     */
    private void init (Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean getChildVisibleRect (View child, Rect r, Point offset) {
        RectF rect = new RectF();
        rect.set(r);

        Matrix m = child.getMatrix();
        if (!m.isIdentity()) {
            m.mapRect(rect);
        }

        // Converts from child-local to this view's coordinates, taking this view's scroll into
        // account.
        int dx = (int) (child.getLeft() - getScrollX());
        int dy = (int) (child.getTop() - getScrollY());

        rect.offset(dx, dy);

        if (offset != null) {
            if (!m.isIdentity()) {
                float[] position = new float[2];
                position[0] = offset.x;
                position[1] = offset.y;
                child.getMatrix().mapPoints(position);
                // Adding 0.5 before the cast rounds the mapped point to the nearest pixel for
                // non-negative values.
                offset.x = (int) (position[0] + 0.5f);
                offset.y = (int) (position[1] + 0.5f);
            }
            offset.x += dx;
            offset.y += dy;
        }

        // Clips to this view's own size; when there is no overlap the result is false and the
        // parent is not consulted.
        boolean intersected = rect.intersect(0, 0, (getRight() - getLeft()), (getBottom() - getTop()));
        if (intersected) {
            // With no parent the answer is true, and r is left without the clipped values.
            if (getParent() == null) {
                return true;
            }
            r.set((int) (rect.left + 0.5f), (int) (rect.top + 0.5f), (int) (rect.right + 0.5f), (int) (rect.bottom + 0.5f));
            return getParent().getChildVisibleRect(this, r, offset);
        }

        return false;
    }

    @Override
    public boolean canScrollHorizontally (int direction) {
        if (zoomListener != null) {
            boolean canScroll;
            if (direction == 0) {
                canScroll = true;
            } else {
                // move one pixel and check whether the translation stays within bounds
                float step = direction > 0 ? 1.0f : -1.0f;
                float translationX = zoomListener.zoomedView.getTranslationX() - step;
                canScroll = NimFloatUtil.approximatelyEqual(translationX,
                        zoomListener.clampTranslation(translationX, 0.0f).x);
            }
            if (canScroll) {
                return true;
            }
        }

        return false;
    }

    /**
     * Registers this layout with the listener so its bounds, scale and visible-rect callbacks
     * reach this class; passing null only clears the field.
     */
    public void setZoomTouchListener (ZoomTouchListener listener) {
        this.zoomListener = listener;

        if (listener != null) {
            listener.addListener(this);
        }
    }

    /**
     * Adds a listener to this view's ZoomTouchListener.
     */
    public final void addBoundsListener (ZoomTouchListener.OnVisibleBoundsChangedListener listener) {
        if (this.zoomListener != null) {
            this.zoomListener.addListener(listener);
        }
    }

    @Override
    public void computeScroll () {
        if (zoomListener != null) {
            boolean scrolled;
            if (zoomListener.scroller.computeScrollOffset()) {
                PointF position = zoomListener.clampTranslation(zoomListener.scroller.getCurrX(),
                        zoomListener.scroller.getCurrY());
                zoomListener.setTranslation(position.x, position.y);
                if (zoomListener.scroller.isFinished()) {
                    zoomListener.notifyBoundsChanged();
                }
                scrolled = true;
            } else {
                scrolled = false;
            }
            if (scrolled) {
                postInvalidate();
            }
        }
    }

    @Override
    protected float getTopFadingEdgeStrength () {
        if (zoomListener == null) {
            return 0;
        }

        PointF overscroll = zoomListener.getOverscrollOffset();
        float paddingHeight = getHeight() - zoomListener.baseHeight;
        return (overscroll.y / paddingHeight);
    }

    @Override
    protected float getBottomFadingEdgeStrength () {
        if (zoomListener == null) {
            return 0;
        }

        PointF overscroll = zoomListener.getOverscrollOffset();
        float paddingHeight = getHeight() - zoomListener.baseHeight;
        return (overscroll.y / paddingHeight);
    }

    @Override
    public int getSolidColor () {
        // use the drawing cache background color as the solid color
        return getDrawingCacheBackgroundColor();
    }

    @Override protected int computeVerticalScrollExtent () {
        // The extent is the full view height, so the thumb length is that height relative to the
        // scaled range.
        return getHeight();
    }

    @Override protected int computeVerticalScrollRange () {
        if (zoomListener == null) {
            return super.computeVerticalScrollRange();
        }
        // Scaled content height plus overscroll at both ends. Example: pageHeight 2000, scale 1.5,
        // overscroll 100 gives 3200; negative values are clamped to 0.
        float range = (zoomListener.pageHeight * zoomListener.scale) + 2 * zoomListener.getOverscrollOffset().y;
        if (range < 0) {
            range = 0;
        }
        return (int) range;
    }

    @Override protected int computeVerticalScrollOffset () {
        if (zoomListener == null) {
            return super.computeVerticalScrollOffset();
        }
        PointF overscroll = zoomListener.getOverscrollOffset();
        // The translation grows more negative as content moves up, so the offset is overscroll
        // minus translation. Example: translationY -500, overscroll 100 gives 600.
        float offset = -(zoomListener.zoomedView.getTranslationY() - overscroll.y);
        return (int) offset;
    }

    /**
     * Reports 1.0 when no listener is set, which the snap listener treats as not zoomed.
     */
    public float getScaleFactor () {
        if (this.zoomListener == null) {
            return 1.0f;
        }

        return this.zoomListener.scale;
    }

    @Override
    public boolean onInterceptTouchEvent (MotionEvent ev) {
        // Every event reaches the scale detector first, so its focus and factor are current when
        // the multi-pointer branch below reads them.
        this.zoomListener.scaleDetector.onTouchEvent(ev);

        // Gesture end: clears child ownership and disables zooming, so the next gesture starts
        // undecided.
        if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL || ev.getActionMasked() == MotionEvent.ACTION_UP) {
            this.scrolling = false;
            this.zoomListener.zoomEnabled = false;
            return false;
        }
        // A new gesture resets ownership and records its origin; the else branch at the bottom
        // then records it as the last point as well.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.scrolling = false;
            this.downX = (int) ev.getX();
            this.downY = (int) ev.getY();
        }
        if (this.scrolling) {
            // a child is already scrolling, don't intercept
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Two or more pointers: a Zoomable descendant under the pinch focus that reports
            // isZoomable keeps the pinch; otherwise this layout intercepts and enables zooming.
            if (ev.getPointerCount() != 1) {
                ScaleGestureDetector scaleDetector = this.zoomListener.scaleDetector;
                if (canZoomAt(this, false, scaleDetector.getScaleFactor(), (int) scaleDetector.getFocusX(), (int) scaleDetector.getFocusY())) {
                    // let the zoomable child handle the zoom
                    return false;
                }

                this.zoomListener.zoomEnabled = true;
                // there are multiple pointers, we want to handle scaling
                return true;
            } else {
                float x = ev.getX();
                float y = ev.getY();

                // Movement since the last recorded point; the child checks receive it to ask
                // whether they can scroll against the finger's direction.
                float dx = x - lastX;
                float dy = y - lastY;
                boolean canScrollX = scrollHorizontally(this, false, (int)dx, (int) ev.getX());
                boolean canScrollY = scrollVertically(this, false, (int)dy, (int) ev.getY());
                // Total distance from the down point, which is what the slop test uses.
                float absDx = Math.abs(ev.getX() - this.downX);
                float absDy = Math.abs(ev.getY() - this.downY);

                // The last point advances only while some child can scroll, so when none can, the
                // delta keeps measuring from an older point.
                if (canScrollX || canScrollY) {
                    // update last point
                    lastX = x;
                    lastY = y;
                    if ((canScrollX && absDx > this.touchSlop) || (canScrollY && absDy > this.touchSlop)) {
                        // scrolling in the scrollable direction
                        this.scrolling = true;
                    }
                }

                // single pointer: if a child can't scroll in the direction moved past the
                // touch slop, take over the gesture
                if (!this.scrolling) {
                    // Moving past the slop along an axis no child can scroll on hands the gesture
                    // to the zoom listener.
                    if ((!canScrollX && absDx > this.touchSlop) || (!canScrollY && absDy > this.touchSlop)) {
                        // Rewriting the action to DOWN makes the listener start a fresh drag at
                        // this point. MOVE is restored afterwards because the same event object
                        // continues through dispatch.
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        this.zoomListener.onTouch(this, ev);
                        ev.setAction(MotionEvent.ACTION_MOVE);
                        this.zoomListener.zoomEnabled = true;
                        return true;
                    }
                }
            }
        } else {
            lastX = ev.getX();
            lastY = ev.getY();
        }

        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Reached after interception or when no child consumed the event; every event goes to the
        // listener with zoom enabled, and all events are consumed.
        this.zoomListener.zoomEnabled = true;
        this.zoomListener.onTouch(this, event);

        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            this.zoomListener.zoomEnabled = false;
        }

        return true;
    }

    /**
     * Bounds and scale callbacks are received but do nothing here, and being final they cannot be
     * overridden.
     */
    @Override
    public final void onBoundsChanged () {

    }

    @Override
    public final void onScaleChanged (float scale, float focusX) {

    }

    public final void zoomAt (MotionEvent event) {
        // offset the event by the screen location of the listener's parent view
        if (this.zoomListener != null) {
            int[] location = new int[2];
            this.zoomListener.parentView.getLocationOnScreen(location);
            this.zoomListener.zoomAtEvent(event, -location[0], -location[1]);
        }
    }

    /**
     * Recursive hit test from the topmost child (last index) downwards. At each level the touch x
     * is mapped into the child's unscaled frame. It reports true as soon as a descendant under the
     * touch can scroll, while the top-level call (includeSelf false) never asks this layout
     * itself. Invisible or gone views are skipped along with their subtrees.
     */
    private boolean scrollHorizontally(View rootView, boolean includeSelf, int dx, int xPos) {
        if (rootView.getVisibility() == View.INVISIBLE || rootView.getVisibility() == View.GONE) {
            return false;
        }
        if (rootView instanceof ViewGroup) {
            ViewGroup rootViewGroup = (ViewGroup) rootView;
            int sx = rootView.getScrollX();
            for (int i = rootViewGroup.getChildCount() - 1; i >= 0; i--) {
                View child = rootViewGroup.getChildAt(i);

                // Example: xPos 300, no scroll, child scaleX 2, child x 100 gives pageX 150 and
                // xLow 50, and 100 is passed down as the child-local position. The upper bound
                // adds the child's unscaled width.
                int pageX = (int) ((xPos + sx) / child.getScaleX());
                int xLow = (int) (child.getX() / child.getScaleX());
                int xHigh = (int) ((child.getX() / child.getScaleX()) + child.getWidth());
                if (isBetween(pageX, xLow, xHigh)) {
                    // this is the view under the current touch position, give it a chance to handle the scroll
                    if (scrollHorizontally(child, true, dx, pageX - xLow)) {
                        return true;
                    }
                }
            }
        }
        // A finger moving right (dx > 0) reveals content to the left, hence the negated direction.
        return includeSelf && rootView.canScrollHorizontally(-dx);
    }

    /**
     * Same hit test and direction rule as scrollHorizontally, applied to the y axis.
     */
    private boolean scrollVertically(View rootView, boolean includeSelf, int dy, int yPos) {
        if (rootView.getVisibility() == View.INVISIBLE || rootView.getVisibility() == View.GONE) {
            return false;
        }
        if (rootView instanceof ViewGroup) {
            ViewGroup rootViewGroup = (ViewGroup) rootView;
            int sy = rootView.getScrollY();
            for (int i = rootViewGroup.getChildCount() - 1; i >= 0; i--) {
                View child = rootViewGroup.getChildAt(i);

                int pageY = (int) ((yPos + sy) / child.getScaleY());
                int yLow = (int) (child.getY() / child.getScaleY());
                int yHigh = (int) ((child.getY() / child.getScaleY()) + child.getHeight());
                if (isBetween(pageY, yLow, yHigh)) {
                    // this is the view under the current touch position, give it a chance to handle the scroll
                    if (scrollVertically(child, true, dy, pageY - yLow)) {
                        return true;
                    }
                }
            }
        }
        return includeSelf && rootView.canScrollVertically(-dy);
    }

    /**
     * Unlike the scroll checks, this uses unscaled child positions and requires the point to lie
     * inside the child on both axes. Only a descendant that implements Zoomable and reports
     * isZoomable can make it true.
     */
    private boolean canZoomAt(View rootView, boolean includeSelf, float dsc, int xPos, int yPos) {
        if (rootView.getVisibility() == View.INVISIBLE || rootView.getVisibility() == View.GONE) {
            return false;
        }
        if (rootView instanceof ViewGroup) {
            ViewGroup rootViewGroup = (ViewGroup) rootView;
            int sx = rootView.getScrollX();
            int sy = rootView.getScrollY();
            for (int i = rootViewGroup.getChildCount() - 1; i >= 0; i--) {
                View child = rootViewGroup.getChildAt(i);
                int pageX = xPos + sx;
                int pageY = yPos + sy;
                int xLow = (int) child.getX();
                int xHigh = (int) (child.getX() + child.getWidth());
                int yLow = (int) child.getY();
                int yHigh = (int) (child.getY() + child.getHeight());

                if (isBetween(pageX, xLow, xHigh) && isBetween(pageY, yLow, yHigh)) {
                    // this is the view under the current touch position, give it a chance to handle the zoom
                    if (canZoomAt(child, true, dsc, pageX - xLow, pageY - yLow)) {
                        return true;
                    }
                }
            }
        }

        // this is only true if includeSelf is true (so we have drilled down to the correct view), and the view is zoomable
        return includeSelf && (rootView instanceof Zoomable && ((Zoomable) rootView).isZoomable());
    }

    /**
     * Half-open range, so a point exactly on a right or bottom edge belongs to the next sibling
     * rather than both.
     */
    private static boolean isBetween (int value, int low, int high) {
        return value >= low && value < high;
    }

    @Override
    public void onVisibleRectChanged (Rect visibleRect) {
        this.awakenScrollBars();
    }
}
