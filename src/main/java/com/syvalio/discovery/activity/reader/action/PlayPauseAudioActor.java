/*
 * Controls one audio object's BetterMediaPlayer on a page and swaps two AudioImageSequenceViews to
 * match its state. Play, play-pause, pause and stop events for the object's page type start,
 * toggle, pause or rewind the player, and a play for another object pauses this one. While
 * playing, the image from accept(ImageView) is hidden and the one from release(ImageView) is shown
 * and animated; leaving the page pauses and rewinds, and destroying it releases the player. The
 * player must be accepted before any event arrives.
 */
package com.syvalio.discovery.activity.reader.action;

import android.view.View;
import android.widget.ImageView;

import com.syvalio.discovery.activity.reader.view.AudioImageSequenceView;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.utils.BetterMediaPlayer;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class PlayPauseAudioActor extends PostableActor {
    private final UUID objectId;
    private final PageType pageType;
    private WeakReference<AudioImageSequenceView> firstImageRef;
    private WeakReference<AudioImageSequenceView> secondImageRef;
    private BetterMediaPlayer mediaPlayer;

    public PlayPauseAudioActor(UUID uuid, PageType type) {
        objectId = uuid;
        pageType = type;
    }

    @Override
    public final void accept(ImageView imageView) {
        firstImageRef = new WeakReference<>((AudioImageSequenceView) imageView);
    }

    /**
     * Here release receives the second image, the one shown during playback, rather than letting
     * go of a view.
     */
    @Override
    public final void release(ImageView imageView) {
        secondImageRef = new WeakReference<>((AudioImageSequenceView) imageView);
    }

    @Override
    public final void accept(BetterMediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Overriding accept(View) as a no-op leaves viewRef unset, so getView() yields null for this
     * actor.
     */
    @Override
    public final void accept(View view) {
        // no-op
    }

    @Subscribe
    public void leavingPage(LeavePageEvent e) {
        if (pageIndex.equals(e.pageIndex)) {
            pausePlayback();
            // Rewinds even if playback was already paused, then resyncs both images to the player
            // position.
            mediaPlayer.seekTo(0);

            AudioImageSequenceView fi = resolveView(firstImageRef);
            if (fi != null) {
                fi.syncPageToPlayback();
            }

            AudioImageSequenceView si = resolveView(secondImageRef);
            if (si != null) {
                si.syncPageToPlayback();
            }
        }
    }

    private void pausePlayback() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updateImageVisibility(false);
        }
    }

    @Subscribe
    public void destroyingPage(DestroyPageEvent e) {
        if (pageIndex.equals(e.pageIndex)) {
            mediaPlayer.release();
        }
    }

    @Subscribe
    public void playAudio(PlayEvent e) {
        playOrToggle(e.uuid, e.pageType, false);
    }

    @Subscribe
    public void playPauseAudio(PlayPauseAudioEvent e) {
        playOrToggle(e.uuid, e.pageType, true);
    }

    @Subscribe
    public void pauseAudio(PauseEvent e) {
        // Pause needs an exact page type match; NONE is not accepted here, unlike in playOrToggle.
        if (pageType.equals(e.pageType)) {
            pauseForObject(e.uuid);
        }
    }

    @Subscribe
    public void stopAudio(StopEvent e) {
        if (pageType.equals(e.pageType)) {
            // Stop acts only while playing: it pauses, rewinds to zero and resyncs the second
            // image, so a paused player keeps its position.
            if (objectId.equals(e.uuid) && mediaPlayer.isPlaying()) {
                pauseForObject(e.uuid);
                mediaPlayer.seekTo(0);
                updateImageVisibility(false);

                AudioImageSequenceView img = resolveView(secondImageRef);
                if (img != null) {
                    img.syncPageToPlayback();
                }
            }
        }
    }

    private void playOrToggle(UUID uuid, PageType pageType, boolean toggle) {
        // NONE matches any actor, so an untyped play reaches every audio object; this.pageType
        // must be non-null for equals.
        if (this.pageType.equals(pageType) || pageType == PageType.NONE) {
            // With objects A and B, playing A starts A's player and pauses B, which also shows B's
            // first image again.
            if (objectId.equals(uuid)) {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    updateImageVisibility(true);

                    UserAnalytics.getInstance().trackPageEvent(UserAction.READER_AUDIO_START, 0L, container.getIssueId(), pageIndex);
                } else if (toggle) {
                    pausePlayback();
                }
            } else {
                if (mediaPlayer.isPlaying()) {
                    pausePlayback();
                }
                // Runs even when nothing was playing, so the other object's images return to the
                // idle layout.
                updateImageVisibility(false);
            }
        }
    }

    private void pauseForObject(UUID uuid) {
        if (objectId.equals(uuid) && mediaPlayer.isPlaying()) {
            pausePlayback();
        }
    }

    private void updateImageVisibility(boolean playing) {
        AudioImageSequenceView fi = resolveView(firstImageRef);
        AudioImageSequenceView si = resolveView(secondImageRef);

        if (playing) {
            if (fi != null) {
                fi.setVisibility(View.GONE);
            }

            if (si != null) {
                si.setVisibility(View.VISIBLE);
                si.start();
            }
        } else {
            if (fi != null) {
                fi.setVisibility(View.VISIBLE);
                fi.syncPageToPlayback();
            }

            if (si != null) {
                si.setVisibility(View.GONE);
                si.stop();
            }
        }
    }

    private static AudioImageSequenceView resolveView(WeakReference<AudioImageSequenceView> ref) {
        if (ref == null) {
            return null;
        }

        return ref.get();
    }
}
