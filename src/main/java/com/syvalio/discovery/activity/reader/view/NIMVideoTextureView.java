/*
 * Plays one video at a time into this view's SurfaceTexture through a MediaPlayer that the view
 * creates and owns. openVideo runs from both setVideoURI and onSurfaceTextureAvailable, and it
 * goes on only once both uri and surface are set, so the two may arrive in either order. Each open
 * releases any earlier player first. Preparation is asynchronous: until onPrepared sets prepared,
 * the control methods do nothing or return placeholder values, and start only records
 * startWhenPrepared. The attached MediaController drives playback through the MediaPlayerControl
 * methods here, and it is enabled only while a prepared player exists.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;

import timber.log.Timber;

/**
 * Inline video player drawn into a TextureView, so it scales and moves with the page like any
 * other view. The video opens once both a URI is set and the surface exists; start() before the
 * player is prepared plays it as soon as it is.
 */
public class NIMVideoTextureView extends TextureView implements NIMVideoPlayer,
        MediaController.MediaPlayerControl, TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener {

    /**
     * Set by setVideoURI and cleared by stopPlayback; while it is null, openVideo creates no
     * player.
     */
    private Uri uri;
    /**
     * Wraps the view's SurfaceTexture from onSurfaceTextureAvailable until
     * onSurfaceTextureDestroyed, and is null outside that span.
     */
    private Surface surface;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and the next release; every method that calls into mediaPlayer
     * and needs a prepared player checks it first.
     */
    private boolean prepared;
    /**
     * Set when start is called before preparation, so that onPrepared starts playback; a real
     * start, pause or stopPlayback clears it.
     */
    private boolean startWhenPrepared;
    /**
     * The last percentage from onBufferingUpdate, reset to 0 on each release.
     */
    private int bufferPercentage;
    private MediaController mediaController;
    private MediaPlayer.OnCompletionListener completionListener;

    public NIMVideoTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    @Override
    public void setVideoURI(Uri uri) {
        this.uri = uri;
        openVideo();
    }

    private void openVideo() {
        if (uri == null || surface == null) {
            return;
        }
        // Drops any player left from an earlier URI or surface, so at most one player exists.
        release();
        mediaPlayer = new MediaPlayer();
        // The listeners are set before prepareAsync so that no callback from this player is
        // missed.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Timber.e(e, "Unable to open video %s", uri);
            // When the data source fails, the half-built player is released and prepared stays
            // false, so the control methods stay inert.
            release();
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Resetting here lets a new player start from a clean state and keeps the controller from
        // driving a released player.
        prepared = false;
        bufferPercentage = 0;
        if (mediaController != null) {
            mediaController.setEnabled(false);
        }
    }

    @Override
    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        if (mediaController != null) {
            mediaController.setMediaPlayer(this);
            // The controller anchors to the parent view when there is one, and to this view
            // otherwise.
            mediaController.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
            // A controller attached before preparation starts disabled, and onPrepared enables it.
            mediaController.setEnabled(prepared);
        }
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void stopVideo() {
        stopPlayback();
        if (mediaController != null) {
            mediaController.hide();
        }
    }

    /**
     * Releases the player. The URI is dropped too, so the video opens again only on the next
     * setVideoURI.
     */
    @Override
    public void stopPlayback() {
        startWhenPrepared = false;
        uri = null;
        release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (mediaController != null) {
            mediaController.setEnabled(true);
        }
        if (startWhenPrepared) {
            // start now sees prepared as true, so it plays, clears the flag and shows the
            // controller.
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mediaController != null) {
            mediaController.hide();
        }
        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercentage = percent;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Each new SurfaceTexture gets a new Surface, and openVideo then proceeds if a URI was set
        // earlier.
        surface = new Surface(surfaceTexture);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is released before the Surface it renders into.
        release();
        surface.release();
        surface = null;
        // Returning true tells the TextureView that it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void start() {
        if (prepared) {
            mediaPlayer.start();
            // Clearing the flag here stops a player that is reopened later from starting on its
            // own.
            startWhenPrepared = false;
            if (mediaController != null) {
                mediaController.show();
            }
        } else {
            startWhenPrepared = true;
        }
    }

    @Override
    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // Clearing the flag also cancels a start that was requested before preparation.
        startWhenPrepared = false;
    }

    @Override
    public int getDuration() {
        // Returns -1 before preparation, because the duration is not known yet.
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (prepared) {
            mediaPlayer.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Returns 0 when no player exists.
        return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
    }
}
