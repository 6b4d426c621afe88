/*
 * Video view contract the reader code works against: set a URI, attach a media controller and a
 * completion listener, then start and stop.
 */
package com.syvalio.discovery.activity.reader.view;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;

/**
 * A view that plays a video, as the reader's video actors and assembler drive it.
 */
public interface NIMVideoPlayer {

    public void setVideoURI(Uri uri);

    public void start();

    /**
     * Stops playback and hides the media controller.
     */
    public void stopVideo();

    public void stopPlayback();

    public void setMediaController(MediaController controller);

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    /**
     * Same signature as View.setVisibility, so a View subclass satisfies it directly.
     */
    public void setVisibility(int visibility);
}
