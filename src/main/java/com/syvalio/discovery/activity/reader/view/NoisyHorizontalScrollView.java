/*
 * HorizontalScrollView that passes each of its touch events to an optional GestureDetector before
 * its normal scroll handling. It also carries public fields for a pending scroll restore. The
 * fields and both listeners are set from outside, and this class only stores them.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view of a scrollable frame that also hands its touches to the reader's gesture
 * detector, so taps and flings on the frame still reach the reader. A scroll position to restore
 * is kept in savedScrollX and savedScrollY (-1 for none) until layoutListener applies it.
 */
public class NoisyHorizontalScrollView extends HorizontalScrollView {

    /**
     * Marks the assembler's listener of this view. It declares no callbacks.
     */
    public interface ScrollListener {
    }

    public int savedScrollX = -1;
    public int savedScrollY = -1;
    /**
     * Stored here by whoever installs it; this class never reads it.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private GestureDetector gestureDetector;
    /**
     * Only stored; nothing in this class calls it.
     */
    private ScrollListener scrollListener;

    public NoisyHorizontalScrollView(Context context) {
        super(context);
    }

    public void setGestureListener(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            // The detector's result is ignored and the event still goes to super, so a detected
            // gesture never stops the view from scrolling.
            gestureDetector.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }
}
