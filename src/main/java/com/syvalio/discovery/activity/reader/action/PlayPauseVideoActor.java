/*
 * Plays and stops one video object inside a bound ViewGroup. On a matching PlayEvent a full-screen
 * video is handed to the page controller as a TransitionToNavViewEvent; otherwise the embedded
 * player gets the URI, is shown and started, and the images are swapped. A StopEvent for the
 * object and page type, or leaving or destroying this actor's page, stops the player and hides the
 * container. The source starts as the model URL and becomes a local file URI when the content
 * handle has it.
 */
package com.syvalio.discovery.activity.reader.action;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.view.NIMVideoPlayer;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.manager.ContentHandle;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.Video;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class PlayPauseVideoActor extends PostableActor<ViewGroup> {
    private final UUID objectId;
    private final Video video;
    private final PageType pageType;
    private WeakReference<ImageView> firstImageRef;
    private WeakReference<ImageView> secondImageRef;
    private String videoUrl;

    public PlayPauseVideoActor(UUID uuid, Video video, PageType type) {
        objectId = uuid;
        this.video = video;
        // Starts from the model's source; accept(ContentHandle) may replace it with a local path.
        videoUrl = video.source;
        pageType = type;
    }

    @Override
    public final void accept(ImageView imageView) {
        firstImageRef = new WeakReference<>(imageView);
    }

    @Override
    public final void release(ImageView imageView) {
        secondImageRef = new WeakReference<>(imageView);
    }

    @Override
    public final void accept(ContentHandle contentHandle) {
        if (contentHandle.get(videoUrl) != null) {
            videoUrl = "file:///" + contentHandle.get(videoUrl);
        }
    }

    /**
     * Hides the first image and shows the second one, if both are still available.
     */
    private void showVideoImage() {
        ImageView img1 = resolveView(firstImageRef);
        ImageView img2 = resolveView(secondImageRef);

        // Nothing changes unless both images are still alive, so the pair is never left
        // half-swapped.
        if (img1 != null && img2 != null) {
            img1.setVisibility(View.GONE);
            img2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * helper method to reduce boilerplate for resolving a view
     * @param ref the ref to resolve
     * @return the resolved view
     */
    private static ImageView resolveView(WeakReference<ImageView> ref) {
        if (ref == null) {
            return null;
        }

        return ref.get();
    }

    @Subscribe
    public void playVideo(PlayEvent e) {
        final ViewGroup rootView = getView();
        // Unlike stop, play does not check the page type, so a PlayEvent for this id with any type
        // starts the video.
        if (objectId.equals(e.uuid) && rootView != null) {
            if (video.fullScreen) {
                // Full-screen playback is left to the page controller with the URL and the video's
                // playing flag; no analytics are tracked on this path.
                pageController.post(new TransitionToNavViewEvent(videoUrl, video.playing));
            } else {
                final Uri videoUri = Uri.parse(videoUrl);
                final NIMVideoPlayer player = (NIMVideoPlayer) rootView.findViewById(R.id.interactive_video_player);
                player.setVideoURI(videoUri);

                rootView.setVisibility(View.VISIBLE);
                player.setVisibility(View.VISIBLE);

                player.start();
                showVideoImage();

                UserAnalytics.getInstance().trackPageEvent(UserAction.READER_VIDEO_START, 0L, container.getIssueId(), pageIndex);
            }
        }
    }

    @Subscribe
    public void hideVideo(StopEvent event) {
        final ViewGroup rootView = getView();
        if (objectId.equals(event.uuid) && pageType.equals(event.pageType) && rootView != null) {
            final NIMVideoPlayer player = (NIMVideoPlayer) rootView.findViewById(R.id.interactive_video_player);
            player.stopVideo();
            rootView.setVisibility(View.GONE);
            player.setVisibility(View.GONE);

            showVideoImage();
        }
    }

    @Subscribe
    public void destroyingPage(DestroyPageEvent e) {
        stopForPage(e.pageIndex);
    }

    @Subscribe
    public void leavingPage(LeavePageEvent e) {
        stopForPage(e.pageIndex);
    }

    @Subscribe
    public void leavingVerticalPage(LeaveVerticalPageEvent e) {
        stopForPage(e.pageIndex);
    }

    private void stopForPage(PageIndex index) {
        final ViewGroup rootView = getView();
        if (pageIndex.equals(index) && rootView != null) {
            // The stop is posted to the view's message queue, so it runs on the UI thread after
            // the current event.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    final NIMVideoPlayer player = (NIMVideoPlayer) rootView.findViewById(R.id.interactive_video_player);
                    player.stopVideo();
                    rootView.setVisibility(View.GONE);
                    player.setVisibility(View.GONE);
                }
            });
        }
    }
}
