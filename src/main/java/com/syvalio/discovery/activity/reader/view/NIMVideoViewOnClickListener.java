/*
 * Touch handler that toggles a video view's media controller on each touch down and consumes every
 * event.
 */
package com.syvalio.discovery.activity.reader.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shows or hides the media controller of a video view on each touch down. While the video is
 * paused the controller stays up until the next touch.
 */
public class NIMVideoViewOnClickListener implements View.OnTouchListener {

    private final NIMVideoView videoView;
    private final NIMMediaController mediaController;

    public NIMVideoViewOnClickListener(NIMVideoView videoView, NIMMediaController mediaController) {
        this.videoView = videoView;
        this.mediaController = mediaController;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                // The argument is a timeout in milliseconds, and MediaController treats 0 as no
                // timeout.
                mediaController.show(videoView.isPlaying() ? 3000 : 0);
            }
        }
        return true;
    }
}
