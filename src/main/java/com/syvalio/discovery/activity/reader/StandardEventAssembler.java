/*
 * Gathers the reader's event types behind one set of static factory methods, so callers build an
 * event by name without constructing the concrete class. Each method hands its arguments unchanged
 * to the matching event constructor and returns the result as the common Event type. No method
 * keeps state or checks its input, so any checks happen inside the event classes.
 */
package com.syvalio.discovery.activity.reader;

import com.syvalio.discovery.activity.reader.action.ContinueListEvent;
import com.syvalio.discovery.activity.reader.action.CopyContentStateEvent;
import com.syvalio.discovery.activity.reader.action.DelayedEvent;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.EventAssembler;
import com.syvalio.discovery.activity.reader.action.ImageSequenceStartEvent;
import com.syvalio.discovery.activity.reader.action.ImageSequenceStopEvent;
import com.syvalio.discovery.activity.reader.action.ListEvent;
import com.syvalio.discovery.activity.reader.action.LoadWebViewEvent;
import com.syvalio.discovery.activity.reader.action.MultistateGoToEvent;
import com.syvalio.discovery.activity.reader.action.MultistateNextEvent;
import com.syvalio.discovery.activity.reader.action.MultistatePrevEvent;
import com.syvalio.discovery.activity.reader.action.MultistateSetStateByNameEvent;
import com.syvalio.discovery.activity.reader.action.MultistateStartEvent;
import com.syvalio.discovery.activity.reader.action.PageNavEvent;
import com.syvalio.discovery.activity.reader.action.PauseEvent;
import com.syvalio.discovery.activity.reader.action.PlayEvent;
import com.syvalio.discovery.activity.reader.action.PlayPauseAudioEvent;
import com.syvalio.discovery.activity.reader.action.ShowExclusiveEvent;
import com.syvalio.discovery.activity.reader.action.StopEvent;
import com.syvalio.discovery.activity.reader.action.ToggleFullScreenEvent;
import com.syvalio.discovery.activity.reader.action.TogglePlayerStateEvent;
import com.syvalio.discovery.activity.reader.action.ToggleVisibilityEvent;
import com.syvalio.discovery.activity.reader.action.TransitionToNavViewEvent;
import com.syvalio.discovery.activity.reader.action.UnloadWebViewEvent;
import com.syvalio.discovery.activity.reader.action.ViewInvisibleEvent;
import com.syvalio.discovery.activity.reader.action.ViewVisibleEvent;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.model.PageIndex;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Only static factories appear here, so callers need no instance to use them.
 */
public class StandardEventAssembler implements EventAssembler {

    /**
     * The goad value goes into the event unchanged; no range check happens here.
     */
    public static Event multistateGoTo(UUID id, int goad) {
        return new MultistateGoToEvent(id, goad);
    }

    public static Event multistateSetStateByName(UUID id, String stateName) {
        return new MultistateSetStateByNameEvent(id, stateName);
    }

    /**
     * The flag is a boxed Boolean, so a null is passed on to the event as is rather than becoming
     * false.
     */
    public static Event multistateNext(UUID id, Boolean stopAtLast) {
        return new MultistateNextEvent(id, stopAtLast);
    }

    /**
     * As with multistateNext, a null stopAtFirst reaches the event unchanged.
     */
    public static Event multistatePrev(UUID id, Boolean stopAtFirst) {
        return new MultistatePrevEvent(id, stopAtFirst);
    }

    /**
     * Loop count, last-frame stop, interval in milliseconds and reverse flag are forwarded in the
     * same order the constructor takes them.
     */
    public static Event multistateStart(UUID id, int loopCount, boolean stopOnLastFrame, int intervalMilliSeconds, boolean isReverseAnimation) {
        return new MultistateStartEvent(id, loopCount, stopOnLastFrame, intervalMilliSeconds, isReverseAnimation);
    }

    public static Event imageSequenceStart(UUID id) {
        return new ImageSequenceStartEvent(id);
    }

    public static Event imageSequenceStop(UUID id) {
        return new ImageSequenceStopEvent(id);
    }

    /**
     * Wraps an already built event together with a delay in milliseconds; the inner event is not
     * copied or checked.
     */
    public static Event delayed(Event event, long delayMilliSeconds) {
        return new DelayedEvent(event, delayMilliSeconds);
    }

    /**
     * Takes the same timing parameters as multistateStart, plus the PageType of the target.
     */
    public static Event play(UUID id, PageType type, int loopCount, boolean stopOnLastFrame, int intervalMilliSeconds, boolean isReverseAnimation) {
        return new PlayEvent(id, type, loopCount, stopOnLastFrame, intervalMilliSeconds, isReverseAnimation);
    }

    public static Event playPauseAudio(UUID id, PageType type) {
        return new PlayPauseAudioEvent(id, type);
    }

    public static Event stop(UUID id, PageType type) {
        return new StopEvent(id, type);
    }

    public static Event pause(UUID id, PageType type) {
        return new PauseEvent(id, type);
    }

    public static Event viewVisible(UUID id, PageType type) {
        return new ViewVisibleEvent(id, type);
    }

    public static Event viewInvisible(UUID id, PageType type) {
        return new ViewInvisibleEvent(id, type);
    }

    /**
     * The list of events and the event name are stored by reference, so later changes to
     * signalList by the caller may be seen by the event.
     */
    public static Event list(UUID id, PageType type, String event, List<Event> signalList) {
        return new ListEvent(id, type, event, signalList);
    }

    public static Event continueList(UUID id, PageType type, String event) {
        return new ContinueListEvent(id, type, event);
    }

    /**
     * All five arguments go straight to PageNavEvent; the offset and linkSize are not checked
     * here.
     */
    public static Event pageNav(PageIndex pageIndex, int offset, double linkSize, String rightPlaceholderName, String leftNavUuid) {
        return new PageNavEvent(pageIndex, offset, linkSize, rightPlaceholderName, leftNavUuid);
    }

    public static Event loadWebView(UUID browserId) {
        return new LoadWebViewEvent(browserId);
    }

    public static Event unloadWebView(UUID browserId) {
        return new UnloadWebViewEvent(browserId);
    }

    public static Event transitionToNavView(String navKey) {
        return new TransitionToNavViewEvent(navKey);
    }

    /**
     * The playerIds array is passed by reference, not copied.
     */
    public static Event togglePlayerState(int playerOp, UUID[] playerIds, int loopCount) {
        return new TogglePlayerStateEvent(playerOp, playerIds, loopCount);
    }

    public static Event toggleFullScreen(UUID pageId) {
        return new ToggleFullScreenEvent(pageId);
    }

    public static Event toggleVisibility(UUID targetId) {
        return new ToggleVisibilityEvent(targetId);
    }

    /**
     * Carries one target id plus the set of ids it is shown against; the set is passed on as
     * given.
     */
    public static Event showExclusive(UUID targetId, Set<UUID> targetIds) {
        return new ShowExclusiveEvent(targetId, targetIds);
    }

    public static Event copyContentState(UUID sourceActor, UUID destinationActor) {
        return new CopyContentStateEvent(sourceActor, destinationActor);
    }
}
