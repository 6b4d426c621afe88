/*
 * Subclass of the platform VideoView that adds only the two constructors, the second of which
 * layout inflation uses.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView of the full-screen video navigation view, inflated from its layout.
 */
public class NIMVideoView extends VideoView {

    public NIMVideoView(Context context) {
        super(context);
    }

    public NIMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
