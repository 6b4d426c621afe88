/*
 * Extends MediaPlayer so callers can call start, pause, seekTo and getCurrentPosition before
 * preparation finishes without making an invalid-state call. A status field tracks preparation,
 * and a start requested early is stored as a pending action. onPrepared carries that start out and
 * then forwards to any listener the caller set. isPlaying reports a flag kept by these overrides
 * instead of querying the player.
 */
package com.syvalio.discovery.utils;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps MediaPlayer and allows performing actions during buffering (when MP is not in 
 * PREPARED state) such as start/pause.
 *
 */
public class BetterMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener {
    private OnPreparedListener userPreparedListener = null;
    
    private enum OnPrepareAction {
        NOTHING,
        START // Only start is deferred; a pause before preparing just cancels it
    }
    private OnPrepareAction pendingAction = OnPrepareAction.NOTHING;
    
    private enum PreparedStatus {
        NOT_PREPARED,
        PREPARING,
        PREPARED
    }
    private PreparedStatus status = PreparedStatus.NOT_PREPARED;
    
    private boolean playing = false;

    
    public BetterMediaPlayer() {
        super();
        
        // Must use super: the overridden setOnPreparedListener only stores the caller's listener,
        // so this is the sole registration with the platform.
        super.setOnPreparedListener(this);
    }
    
    @Override
    public void prepare() throws IOException {
        status = PreparedStatus.PREPARING;
        // Synchronous prepare moves straight to PREPARED; if super.prepare throws, status stays
        // PREPARING.
        super.prepare();
        status = PreparedStatus.PREPARED;
    }
    
    @Override
    public void prepareAsync() {
        status = PreparedStatus.PREPARING;
        super.prepareAsync();
    }
    
    
    @Override
    public void start() {
        if (status == PreparedStatus.PREPARED) {
            super.start();
            playing = true;
        } else {
            // Before PREPARED the request is only remembered, and onPrepared replays it.
            pendingAction = OnPrepareAction.START;
        }
    }
    
    @Override
    public boolean isPlaying() {
        return playing;
    }
    
    @Override
    public void pause() {
        if (status == PreparedStatus.PREPARED) {
            super.pause();
            playing = false;
        } else {
            // A pause during preparation just clears a pending start, so start then pause before
            // preparing leaves the player stopped once it is ready.
            pendingAction = OnPrepareAction.NOTHING;
        }
    }
    
    @Override
    public void seekTo(int msec) {
        // Seeks made before preparation are dropped, not deferred.
        if(status == PreparedStatus.PREPARED) {
            super.seekTo(msec);
        }
    }

    @Override
    public int getCurrentPosition() {
        // Only PREPARING is shielded; in NOT_PREPARED the call goes through to the platform
        // player.
        if (status == PreparedStatus.PREPARING) {
            return 0;
        }
        return super.getCurrentPosition();
    }
    
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        userPreparedListener = listener;
        // Called from onPrepared
    }
    
    @Override
    public void onPrepared(MediaPlayer mp) {
        status = PreparedStatus.PREPARED;
        if (pendingAction == OnPrepareAction.START) {
            // status is already PREPARED here, so this start() reaches super.start and sets
            // playing; pendingAction is cleared afterwards in every case.
            start();
            playing = true;
        }
        pendingAction = OnPrepareAction.NOTHING;
        if (userPreparedListener != null) {
            // The caller's listener sees the player only after any deferred start has run.
            userPreparedListener.onPrepared(mp);
        }
    }
    
    @Override
    public void release() {
        // The wrapper's state is cleared before delegating, so it reports not playing and not
        // prepared afterwards.
        status = PreparedStatus.NOT_PREPARED;
        pendingAction = OnPrepareAction.NOTHING;
        playing = false;
        super.release();
    }
    
    @Override
    public void reset() {
        status = PreparedStatus.NOT_PREPARED;
        pendingAction = OnPrepareAction.NOTHING;
        playing = false;
        super.reset();
    }
}
