/*
 * Handles touches on an inline video: on each touch down it either toggles playback or toggles the
 * media controller, according to the loop and repeat options fixed at construction. Every event is
 * consumed, so the view gets no other touch handling.
 */
package com.syvalio.discovery.activity.reader.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Handles taps on an inline video. With loop set the controls are hidden, so a tap pauses or
 * resumes the video itself; with repeat set a tap on a stopped video plays it again. Otherwise a
 * tap shows or hides the media controller.
 */
public class NIMVideoTextureViewOnClickListener implements View.OnTouchListener {

    private final NIMVideoTextureView videoView;
    private final NIMMediaController mediaController;
    private final boolean loop;
    private final boolean repeat;

    public NIMVideoTextureViewOnClickListener(NIMVideoTextureView videoView, NIMMediaController mediaController, boolean loop, boolean repeat) {
        this.videoView = videoView;
        this.mediaController = mediaController;
        this.loop = loop;
        this.repeat = repeat;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // With repeat set but loop not set, a playing video falls through to the controller
            // branch, so a tap restarts only a stopped video.
            if (loop || (repeat && !videoView.isPlaying())) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            } else if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                mediaController.show();
            }
        }
        return true;
    }
}
