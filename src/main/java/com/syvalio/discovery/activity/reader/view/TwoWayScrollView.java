/*
 * A FrameLayout whose scroll-capability and intercept answers come from its
 * TwoWayScrollTouchListener. setTwoWayScrollTouchListener stores that listener and also installs
 * it as the view's touch listener. Until it is called, both canScroll methods return false, and
 * onInterceptTouchEvent requires it to be set.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.syvalio.discovery.utils.NimFloatUtil;

/**
 * Frame that is panned by a TwoWayScrollTouchListener.
 */
public class TwoWayScrollView extends FrameLayout {
    private TwoWayScrollTouchListener touchListener;

    public TwoWayScrollView(Context context) {
        super(context);
    }

    public void setTwoWayScrollTouchListener(TwoWayScrollTouchListener listener) {
        this.touchListener = listener;
        setOnTouchListener(listener);
    }

    /**
     * Reports whether moving the content by the given amount stays within the
     * bounds allowed by the touch listener.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (touchListener != null) {
            boolean ok = true;
            TwoWayScrollTouchListener l = touchListener;
            if (direction != 0) {
                // Probes one step: the translation moves by the direction and is clamped. The step
                // is allowed only if the clamp left it approximately unchanged. Example: at tx =
                // -padding.x, direction -1 gives a larger tx, which is clamped back, so the result
                // is false. Direction 0 returns true.
                float tx = l.content.getTranslationX() - direction;
                PointF newLoc = l.clampTranslation(tx, 0);
                ok = NimFloatUtil.approximatelyEqual(tx, newLoc.x);
            }
            if (ok)
                return true;
        }
        return false;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (touchListener != null) {
            boolean ok = true;
            TwoWayScrollTouchListener l = touchListener;
            if (direction != 0) {
                float ty = l.content.getTranslationY() - direction;
                PointF newLoc = l.clampTranslation(0, ty);
                ok = NimFloatUtil.approximatelyEqual(ty, newLoc.y);
            }
            if (ok)
                return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Intercepts exactly when the listener's intercept detector reports the event as handled.
        return touchListener.interceptDetector.onTouchEvent(motionEvent);
    }
}
