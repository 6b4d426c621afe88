/*
 * Forwards each touch event to the given GestureDetector and reports the event as consumed exactly
 * when the detector does. This way the detector's listener decides which touches the view keeps.
 */
package com.syvalio.discovery.activity.reader.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Passes touch events on to a GestureDetector.
 */
public class SmoothTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public SmoothTouchListener(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
