/*
 * A seek bar that reports it can always scroll horizontally, so parents that ask their children
 * through canScrollHorizontally leave its horizontal drags to it.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

/**
 * Custom extension of SeekBar that won't be intercepted by its parent container.
 */
public class NIMSeekBar extends AppCompatSeekBar {

    public NIMSeekBar(Context context) {
        super(context);
    }

    public NIMSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NIMSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns true for both directions and any progress, even at either end of the bar.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return true;
    }
}
