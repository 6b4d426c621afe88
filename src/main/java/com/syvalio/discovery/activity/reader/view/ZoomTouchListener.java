/*
 * Adds panning, flinging, pinch zoom and double-tap zoom to a view by setting its translation and
 * scale, with the pivot at its top-left corner. onTouch passes each event to a GestureDetector and
 * a ScaleGestureDetector. Their callbacks compute a target translation, clamp it to the page size
 * times scale within the parent's size, and hand it to applyTransform. applyTransform sets the
 * view properties and tells weakly held listeners when the scale or visible rect changes. The
 * shared scale field is updated by both pinches and the double-tap animation, and the scaling and
 * animating flags keep the two from running at once. pageWidth, pageHeight, baseWidth, baseHeight
 * and zoomEnabled must be set before gestures have any effect.
 */
package com.syvalio.discovery.activity.reader.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.OverScroller;

import com.syvalio.discovery.activity.reader.PageRenderingHints;
import com.syvalio.discovery.utils.NimFloatUtil;
import com.syvalio.discovery.utils.RectUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public class ZoomTouchListener implements View.OnTouchListener {

    /**
     * Current zoom factor, kept within minScale and maxScale by both zoom paths; clampTranslation
     * and getOverscrollOffset read it to size the page.
     */
    float scale = 1.0f;

    private float minScale = 1.0f;
    private float maxScale = 3.0f;

    /**
     * True between onScaleBegin and onScaleEnd; animateZoom does nothing while it is set.
     */
    private boolean scaling = false;

    /**
     * True while a double-tap zoom animation runs; isIdle reads it so that pinches and new double
     * taps are refused until it ends.
     */
    private boolean animating = false;

    final GestureDetector gestureDetector;

    final OverScroller scroller;

    final ScaleGestureDetector scaleDetector;

    final View zoomedView;

    private final PageRenderingHints renderingHints;

    public float pageHeight = 0;

    public float pageWidth = 0;

    public float baseWidth = 0;

    public float baseHeight = 0;

    boolean zoomEnabled = false;

    boolean flingEnabled = false;

    /**
     * Backed by a WeakHashMap, so registering does not keep a listener alive; the caller must hold
     * its own reference.
     */
    private Set<OnVisibleBoundsChangedListener> listeners;

    View parentView;

    @SuppressLint("NewApi")
    public ZoomTouchListener(Context context, View parentView, View zoomedView,
                             PageRenderingHints renderingHints) {
        this.zoomedView = zoomedView;
        this.parentView = parentView;
        this.renderingHints = renderingHints;

        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        // Quick scale (double-tap then drag) is turned off, so a double tap reaches onDoubleTap
        // and is not read as a pinch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            scaleDetector.setQuickScaleEnabled(false);
        }
        scroller = new OverScroller(zoomedView.getContext());
        // Doubled friction makes flings slow down and stop sooner than the platform default.
        scroller.setFriction(2 * ViewConfiguration.getScrollFriction());
        listeners = Collections.newSetFromMap(new WeakHashMap<OnVisibleBoundsChangedListener, Boolean>());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A new touch stops any fling still in progress, so the page halts under the finger.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !scroller.isFinished()) {
            scroller.abortAnimation();
        }
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        // Bounds are reported on finger up only when no fling or zoom animation is still moving
        // the view; otherwise ScaleAnimListener reports them when the motion ends.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && scroller.isFinished() && !animating) {
            notifyBoundsChanged();
        }
        // Always consumes the event so that the detectors receive the whole gesture.
        return true;
    }

    private boolean isIdle() {
        return !animating;
    }

    /**
     * getLocalVisibleRect returns false when the view is entirely off screen, so the rect is
     * recorded as null before and after the change. A visible-rect notice goes out only when the
     * view ends up visible and the rect differs from before, or the view was hidden before.
     * Translation is rounded to whole pixels.
     */
    private void applyTransform(float offsetX, float offsetY, float scaleX, float scaleY) {
        Rect currentRect = new Rect();
        if (!zoomedView.getLocalVisibleRect(currentRect)) {
            currentRect = null;
        }
        float currentScaleX = zoomedView.getScaleX();
        float currentScaleY = zoomedView.getScaleY();
        zoomedView.setPivotX(0.0f);
        zoomedView.setPivotY(0.0f);
        zoomedView.setTranslationX((int) Math.round(offsetX));
        zoomedView.setTranslationY((int) Math.round(offsetY));
        zoomedView.setScaleX(scaleX);
        zoomedView.setScaleY(scaleY);
        zoomedView.invalidate();
        if (!NimFloatUtil.approximatelyEqual(currentScaleX, zoomedView.getScaleX())
                || !NimFloatUtil.approximatelyEqual(currentScaleY, zoomedView.getScaleY())) {
            notifyScaleChanged(zoomedView.getScaleX(), zoomedView.getScaleY());
        }
        Rect newRect = new Rect();
        if (!zoomedView.getLocalVisibleRect(newRect)) {
            newRect = null;
        }
        if ((newRect != null && currentRect == null) || (currentRect != null && newRect != null && !currentRect.equals(newRect))) {
            notifyVisibleRectChanged(newRect);
        }
    }

    final void setTranslation(float offsetX, float offsetY) {
        applyTransform(offsetX, offsetY, zoomedView.getScaleX(), zoomedView.getScaleY());
    }

    /**
     * Keeps the view from panning past the page edges. Example: pageWidth 800 at scale 2 gives
     * 1600; with a parent 1000 wide and no overscroll, maxX is 600 and translationX is held in
     * [-600, 0], so -700 becomes -600. If the page is smaller than the parent, max is 0 and the
     * overscroll offset alone sets the position.
     */
    final PointF clampTranslation(float translationX, float translationY) {
        float boundedWidth = pageWidth * scale;
        float boundedHeight = pageHeight * scale;
        RectF rectf = getViewRect();
        PointF overscrollOffset = getOverscrollOffset();
        float maxX = boundedWidth - rectf.right;
        float maxY = boundedHeight - rectf.bottom + 2 * overscrollOffset.y;
        maxX = maxX < 0 ? 0 : maxX;
        maxY = maxY < 0 ? 0 : maxY;
        translationX = translationX > overscrollOffset.x ? overscrollOffset.x : translationX;
        translationX = translationX < -maxX + overscrollOffset.x ? -maxX + overscrollOffset.x : translationX;
        translationY = translationY > overscrollOffset.y ? overscrollOffset.y : translationY;
        translationY = translationY < -maxY + overscrollOffset.y ? -maxY + overscrollOffset.y : translationY;
        return new PointF(translationX, translationY);
    }

    /**
     * Gives the space left over when the scaled base size is smaller than the parent.
     * Algebraically widthScaled equals -baseWidth, so diff is width minus baseWidth times scale.
     * Example: parent 1000, baseWidth 800, scale 1 gives diff 200. Along x this passes through the
     * gravity's scaleOffset; along y it is halved to 100, which centres the page vertically.
     * baseWidth and baseHeight must be non-zero and differ from the parent's size, or the division
     * breaks.
     */
    public final PointF getOverscrollOffset() {
        RectF rectf = getViewRect();
        PointF overscrollOffset = new PointF();
        if (baseWidth * scale < rectf.width()) {
            float ratio = rectf.width() / baseWidth;
            float widthScaled = (rectf.width() - baseWidth) / (1 - ratio);
            float diff = widthScaled * scale - widthScaled * ratio;

            overscrollOffset.x = renderingHints.gravity().scaleOffset(diff);
        } else {
            overscrollOffset.x = 0;
        }
        if (baseHeight * scale < rectf.height()) {
            float ratio = rectf.height()  / baseHeight;
            float heightScaled = (rectf.height() - baseHeight) / (1 - ratio);
            float diff = heightScaled * scale - heightScaled * ratio;

            overscrollOffset.y = diff;
            overscrollOffset.y /= 2;
        } else {
            overscrollOffset.y = 0;
        }
        return overscrollOffset;
    }

    /**
     * Starts a scroller animation from the current translation towards the page point (x, y)
     * multiplied by the scale; the invalidate lets the parent draw the next step.
     */
    public final void animateScroll(int x, int y, int duration) {
        int scrollX = (int) -zoomedView.getTranslationX();
        int scrollY = (int) -zoomedView.getTranslationY();
        int deltaX = (int) (scrollX - x * scale);
        int deltaY = (int) (scrollY - y * scale);
        scroller.startScroll(-scrollX, -scrollY, deltaX, deltaY, duration);
        parentView.postInvalidate();
    }

    private RectF getViewRect() {
        return new RectF(0, 0, parentView.getWidth(), parentView.getHeight());
    }

    final void notifyBoundsChanged() {
        for (OnVisibleBoundsChangedListener listener: getListenersSnapshot()) {
            listener.onBoundsChanged();
        }
    }

    private void notifyScaleChanged(float scaleX, float scaleY) {
        for (OnVisibleBoundsChangedListener listener: getListenersSnapshot()) {
            listener.onScaleChanged(scaleX, scaleY);
        }
    }

    /**
     * The rect is passed to RectUtil.scaleRect with 1 / scale before listeners see it, and each
     * listener receives its own copy so that one cannot alter what another gets.
     */
    private void notifyVisibleRectChanged(Rect newRect) {
        RectUtil.scaleRect(newRect, 1 / scale);
        for (OnVisibleBoundsChangedListener listener: getListenersSnapshot()) {
            listener.onVisibleRectChanged(new Rect(newRect));
        }
    }

    /**
     * Iterating over a copy lets listeners be added during a callback without upsetting the loop
     * over the weak set.
     */
    private Set<OnVisibleBoundsChangedListener> getListenersSnapshot() {
        return new HashSet<OnVisibleBoundsChangedListener>(listeners);
    }

    public final void addListener(OnVisibleBoundsChangedListener listener) {
        listeners.add(listener);
    }

    /**
     * Interface to be notified of pan / zoom operations being performed.
     */

    public interface OnVisibleBoundsChangedListener {

        void onVisibleRectChanged(Rect visibleRect);

        void onScaleChanged(float scaleX, float scaleY);

        /**
         * This is called whenever a pan / zoom action is complete:
         * <ul>
         *     <li>The user double tapped, or pinch zoomed, and the view is
         *     finished animating.</li>
         *     <li>The user panned, and the view is finished panning.</li>
         * </ul>
         */
        void onBoundsChanged();

    }

    /**
     * Holds the fixed focus point that the zoom animation's update listener scales around on every
     * frame.
     */
    final class AnimationViewHolder {

        final PointF point;

        public AnimationViewHolder(float x, float y) {
            point = new PointF(x, y);
        }

    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            if (!zoomEnabled) {
                return false;
            }
            float x = zoomedView.getTranslationX();
            float y = zoomedView.getTranslationY();
            float nextX = x - distanceX;
            float nextY = y - distanceY;
            PointF point = clampTranslation(nextX, nextY);
            setTranslation(point.x, point.y);
            if (!NimFloatUtil.approximatelyEqual(point.x, nextX)) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public final boolean onFling(MotionEvent event1, MotionEvent event2,
                                     float velocityX, float velocityY) {
            if (zoomEnabled && flingEnabled) {
                float boundedX = pageWidth * scale;
                float boundedY = pageHeight * scale;
                RectF viewRect = getViewRect();
                PointF overscrollOffset = getOverscrollOffset();
                // The fling is confined to the same range as clampTranslation: translation from
                // -max up to the overscroll offset on each axis.
                float maxX = boundedX - viewRect.right + overscrollOffset.x;
                float maxY = boundedY - viewRect.bottom + overscrollOffset.y;
                scroller.fling((int) zoomedView.getTranslationX(), (int) zoomedView.getTranslationY(),
                        (int) velocityX, (int) velocityY, (int) -maxX, (int) overscrollOffset.x, (int) -maxY, (int) overscrollOffset.y);
                parentView.postInvalidate();
                return true;
            }
            return false;
        }

        @Override
        public final boolean onDoubleTap(MotionEvent event) {
            if (!zoomEnabled) {
                return false;
            }
            zoomAtEvent(event, 0, 0);
            return true;
        }
    }

    /**
     * Toggles zoom around the tapped point in raw screen coordinates plus the given offset. Any
     * scale not about 1 animates back to 1; otherwise it animates to 2.25. It returns false while
     * an animation is running.
     */
    public final boolean zoomAtEvent(MotionEvent event, int offsetX, int offsetY) {
        float x = event.getRawX() + offsetX;
        float y = event.getRawY() + offsetY;
        if (isIdle()) {
            if (!NimFloatUtil.approximatelyEqual(scale, 1.0f)) {
                animateZoom(x, y, 1);
            } else {
                animateZoom(x, y, 1.5f * 1.5f);
            }
            return true;
        }
        return false;
    }

    private void animateZoom(final float x, final float y, float scale) {
        if (scaling) {
            return;
        }

        // Stops any fling, so that the fling and the animation do not both move the view.
        scroller.forceFinished(true);

        final AnimationViewHolder viewHolder = new AnimationViewHolder(x, y);
        PropertyValuesHolder scaleProperty = PropertyValuesHolder.ofFloat("scale", this.scale, scale);
        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(250);
        animator.setInterpolator(new LinearInterpolator());
        animator.setValues(scaleProperty);
        animator.addListener(new ScaleAnimListener());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (Float) animation.getAnimatedValue("scale");
                float lastScale = ZoomTouchListener.this.scale;
                // Set scale
                ZoomTouchListener.this.scale = Math.max(
                        minScale, Math.min(scale, maxScale));
                // Each frame scales the current view matrix by the ratio between the new and
                // previous scale around the fixed point, so that point stays in place before
                // clamping. Example: going from 1 to a frame value of 1.5 gives a factor of 1.5;
                // the next frame at 2.25 gives another 1.5.
                float scaleFactor = ZoomTouchListener.this.scale / lastScale;
                // Focus
                Matrix matrix = new Matrix(zoomedView.getMatrix());
                matrix.postScale(scaleFactor, scaleFactor, viewHolder.point.x, viewHolder.point.y);
                float[] values = new float[9];
                matrix.getValues(values);
                // Set translation
                PointF clamped = clampTranslation(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
                applyTransform(clamped.x, clamped.y, values[Matrix.MSCALE_X],
                        values[Matrix.MSCALE_Y]);
            }

        });
        animator.start();
    }

    private final class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            if (!zoomEnabled) {
                return false;
            }

            if (!isIdle()) {
                return false;
            }

            // The detector's factor is relative to the previous event, so it is multiplied into
            // the running scale, clamped, and then turned back into a step ratio for the matrix.
            // At maxScale the ratio becomes 1 and only clamping applies.
            float scale = ZoomTouchListener.this.scale * detector.getScaleFactor();
            float lastScale = ZoomTouchListener.this.scale;
            // Set scale
            ZoomTouchListener.this.scale = Math.max(
                    minScale, Math.min(scale, maxScale));
            float scaleFactor = ZoomTouchListener.this.scale / lastScale;
            // Focus
            Matrix matrix = new Matrix(zoomedView.getMatrix());
            matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            float[] values = new float[9];
            matrix.getValues(values);
            // Set translation
            PointF clamped = clampTranslation(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
            applyTransform(clamped.x, clamped.y, values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);

            return true;
        }

        @Override
        public final boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch cannot start during a double-tap animation; while the pinch lasts, the
            // scaling flag blocks new animations.
            if (!isIdle()) {
                return false;
            }
            scaling = true;
            return true;
        }

        @Override
        public final void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
        }

    }

    /**
     * Marks the zoom animation as running so isIdle reports false, then reports the final bounds
     * when the animation ends.
     */
    private final class ScaleAnimListener extends AnimatorListenerAdapter {

        @Override
        public final void onAnimationStart(Animator animation) {
            animating = true;
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            animating = false;
            notifyBoundsChanged();
        }
    }

}
