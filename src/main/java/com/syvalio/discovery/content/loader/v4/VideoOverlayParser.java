/*
 * Converts a VideoOverlay into a VideoFrame that holds a Video child sized to the frame. The
 * overlay's content asset is registered through the inherited addAsset, and the returned path
 * becomes the video source. Playback uses one PlayPauseVideoAction shared by the video's reactions
 * and the frame's actions, plus a StopAction placed on the parent as an invisible action.
 */
package com.syvalio.discovery.content.loader.v4;

import android.graphics.Rect;

import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.PlayPauseVideoAction;
import com.syvalio.discovery.content.model.StopAction;
import com.syvalio.discovery.content.model.Video;
import com.syvalio.discovery.content.model.VideoFrame;

public class VideoOverlayParser extends OverlayParser {

    @Override
    public final InteractiveObject parse(InteractiveFrame parent, Overlay o,
                                         V4ParserBundle bundle)
            throws ContentException {

        // V4ParserUtil sends the "VideoOverlay" type here, so the cast throws ClassCastException
        // for any other overlay class.
        VideoOverlay e = (VideoOverlay)o;
        return VideoOverlayParser.parse(parent, e, bundle);

    }

    private static VideoFrame parse(InteractiveFrame parent, VideoOverlay o, V4ParserBundle bundle)
            throws ContentException {

        final VideoFrame   newFrame = new VideoFrame(o.uuid, PageType.VIDEO_DISPLAYABLE_ITEM);

        AssetDescriptor desc = addAsset(bundle, o.contentAsset);

        newFrame.setBounds(o.bounds.toRect());
        newFrame.sort = o.z;
        newFrame.setParentFrame(parent);

        final Video video = new Video();
        // The video is placed at the origin of its frame, with the frame's size.
        video.setBounds(new Rect(0, 0, newFrame.bounds.width(), newFrame.bounds.height()));
        video.source = desc.path;

        if ((video.auto = o.startOnDisplay) != false) {
            video.loop = true;
            video.muted = true;
        } else {
            video.loop = false;
            video.muted = false;
        }
        video.autoDelay = o.startDelay;
        // playEmbedded defaults to true in VideoOverlay, so fullScreen is false unless the layout
        // turns embedding off.
        video.fullScreen = !o.playEmbedded;

        video.loop = o.hideControls;
        video.playing = o.hideOnCompletion;

        newFrame.setClipRect(o.bounds.toRect());

        newFrame.video = video;
        video.setParentFrame(newFrame);

        parent.addChild(newFrame);

        PlayPauseVideoAction playPauseVideoAction = new PlayPauseVideoAction(o.uuid, video, PageType.VIDEO_DISPLAYABLE_ITEM);
        StopAction stopAction = new StopAction(o.uuid, PageType.VIDEO_DISPLAYABLE_ITEM);

        video.addReaction(playPauseVideoAction);
        newFrame.addAction(playPauseVideoAction);

        addInteractiveBindings(newFrame, o, bundle);

        parent.addInvisibleAction(stopAction);
        return newFrame;
    }
}
