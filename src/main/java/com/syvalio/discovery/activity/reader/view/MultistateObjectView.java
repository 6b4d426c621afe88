package com.syvalio.discovery.activity.reader.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.widget.RemoteViews;
import android.widget.ViewAnimator;

import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.activity.reader.PageViewPopulator;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.PageIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * View used to contain multiple sub-objects for MultistateObjects. It can also
 * flip through those sub-objects.
 */
@RemoteViews.RemoteView
public class MultistateObjectView extends ViewAnimator {

    private static final String logTag = "MultistateObjectView";


    private final int flipMessage = 1;
    private int flipInterval = 3000;
    private long transitionDuration = 0;
    private boolean autoStart = false;
    private boolean flipScheduled = false;


    /**
     * Each flip message advances one frame and queues the next one, so while flipScheduled is true
     * at most one flip message is pending. Messages that arrive after flipScheduled turned false
     * are ignored.
     */
    private final Handler flipHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == flipMessage && flipScheduled) {
                // A loop counts only when a flip starts from the last frame, or from the first
                // when reversed. Any loopCount of zero or less means looping without end.
                if (loopCount > 0) {
                    if ((!reverseDirection && getDisplayedChild() == getChildCount() - 1)
                            || (reverseDirection && getDisplayedChild() == 0)) {
                        loopsDone++;
                    }
                }
                // stop() clears flipScheduled through updateFlipState, so no further flip is
                // queued. Unless stopOnLastFrame is set, the view then returns to the starting
                // frame.
                if (loopCount > 0 && loopsDone >= loopCount) {
                    stop();
                    if (!stopOnLastFrame) {
                        if (!reverseDirection) {
                            MultistateObjectView.this.setDisplayedChild(0);
                        } else {
                            MultistateObjectView.this.setDisplayedChild(getChildCount() - 1);
                        }

                    }

                } else {
                    // show the next frame
                    if (!reverseDirection) {
                        showNext();
                    } else {
                        showPrevious();
                    }

                    // queue another message if we are still running
                    sendMessageDelayed(obtainMessage(flipMessage), flipInterval
                            + transitionDuration);
                }
            }
        }

    };
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());
    private PageController pageController;
    private PageIndex pageIndex;
    private Map<String, UUID[]> stateNameMap;
    /**
     * Maps the states to their respective frames. Ex, if states index 1 and 2
     * are displayed in frame 5, then index 1 and 2 are mapped to 5. This allows
     * us to register an index for a state that isn't currently displayed and
     * change the state so that it will automatically display in that frame.
     */
    public SparseIntArray stateIndexMap;

    public SparseArray<List<Event>> enterEvents;
    public SparseArray<List<Event>> exitEvents;

    public List<InteractiveObject> states;

    public PageAssembler.PageAssemblerBundle assemblerBundle;


    public boolean active = false;
    private boolean windowVisible = false;
    private boolean screenOn = true;
    boolean tapToPlay = false;
    boolean swipeEnabled = false;
    private boolean stopOnLastFrame = true;
    private boolean reverseDirection = false;
    private View hiddenView = null;
    /**
     * -1 means no limit on loops.
     */
    private int loopCount = -1;
    private int loopsDone = 0;
    /**
     * Frames that currently hold their assembled content. Entries are reset to false when a frame
     * is emptied in setDisplayedChild.
     */
    public final SparseBooleanArray populatedIndexes = new SparseBooleanArray();

    /**
     * Create a view capable of switching through multiple sub-objects (one per
     * frame). Note that new frames must be added via {@link #addView(View)}.
     * The frames are animated in the order in which they appear in the view's
     * widget list.
     * @param context the current context.
     */
    public MultistateObjectView(Context context) {
        super(context);
        stateIndexMap = new SparseIntArray();
        enterEvents = new SparseArray<>();
        exitEvents = new SparseArray<>();
        states = new ArrayList<>();
        assemblerBundle = new PageAssembler.PageAssemblerBundle();
    }

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Flipping pauses when the screen goes off. It resumes only on USER_PRESENT, after
            // unlock, so it stays paused on the lock screen.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOn = false;
                updateFlipState();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenOn = true;
                updateFlipState();
            }
        }

    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        // The receiver is registered on attach and unregistered on detach. The two calls must stay
        // paired.
        getContext().registerReceiver(screenReceiver, filter);

        // This only sets active. Flipping also waits for the window to become visible.
        if (autoStart) {
            // Automatically start when requested
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        windowVisible = false;
        getContext().unregisterReceiver(screenReceiver);

        updateFlipState();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Any visibility other than VISIBLE, including INVISIBLE, pauses flipping.
        windowVisible = visibility == VISIBLE;
        updateFlipState();
    }

    /**
     * How long to delay between frame changes.
     *
     * @param milliseconds Delay between frames in milliseconds
     */
    public void setFlipInterval(int milliseconds) {
        flipInterval = milliseconds;
    }

    @Override
    public void setInAnimation(Animation inAnimation) {
        super.setInAnimation(inAnimation);
        final long duration1 = (getInAnimation() != null) ? getInAnimation().getDuration() : 0;
        final long duration2 = (getOutAnimation() != null) ? getOutAnimation().getDuration() : 0;

        // The flip delay uses the longer of the in and out animations, with 0 for a side that has
        // none. The same code is in both setters so the order of the two calls doesn't matter.
        transitionDuration = Math.max(duration1, duration2);
    }

    @Override
    public void setOutAnimation(Animation outAnimation) {
        super.setOutAnimation(outAnimation);

        final long duration1 = (getInAnimation() != null) ? getInAnimation().getDuration() : 0;
        final long duration2 = (getOutAnimation() != null) ? getOutAnimation().getDuration() : 0;

        transitionDuration = Math.max(duration1, duration2);
    }

    public int getLoopCount() {
        return loopCount;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void setTapToPlay(boolean tapToPlay) {
        this.tapToPlay = tapToPlay;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void setStopOnLastFrame(boolean stopOnLastFrame) {
        this.stopOnLastFrame = stopOnLastFrame;
    }

    public void setReverseDirection(boolean reverseDirection) {
        this.reverseDirection = reverseDirection;
    }

    public void setHiddenUntilTriggered(boolean hidden) {
        if (hidden) {
            if (hiddenView == null) {
                // Create a simple hidden view over everything
                hiddenView = new View(getContext());
                // It is added as the last child, so it is the last frame.
                hiddenView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            if (indexOfChild(hiddenView) < 0) {
                addView(hiddenView);
            }

            // Show hidden view
            loopsDone = -1;
            setDisplayedChild(indexOfChild(hiddenView));
        } else {
            // Remove hidden view from container
            if (hiddenView != null && getCurrentView() != hiddenView) {
                removeView(hiddenView);
                hiddenView = null;
            }
        }
    }


    public void setPageController(PageController pageController) {
        this.pageController = pageController;
    }

    public void setPageIndex(PageIndex pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setStateNameMap(Map<String, UUID[]> stateNameMap) {
        this.stateNameMap = stateNameMap;
    }

    public final void start() {
        // A finished run resting on its end frame would count that frame's first flip as a loop.
        if (loopCount > 0 && loopsDone >= loopCount) {
            loopsDone = getDisplayedChild() == (reverseDirection ? 0 : getChildCount() - 1) ? -1 : 0;
        }
        active = true;
        setHiddenUntilTriggered(false);
        updateFlipState();
    }

    public final void stop() {
        active = false;
        setHiddenUntilTriggered(false);
        updateFlipState();
    }

    /**
     * Displays the given frame. Fires the exit events of the previous frame,
     * populates the new frame if needed, fires its enter events and clears
     * all other frames.
     *
     * @param childIndex An index into the current frame children; out of range
     *                   values wrap around.
     */
    @Override
    public void setDisplayedChild(int childIndex) {
        // Out-of-range values wrap by one step only: any value at or past the end becomes 0, and
        // any negative value becomes the last frame. With 4 frames, 4 becomes 0 and -1 becomes 3.
        if (childIndex >= getChildCount()) {
            childIndex = 0;
        } else if (childIndex < 0) {
            childIndex = getChildCount() - 1;
        }
        // This is read before switching, so exit events fire for the frame being left. Events fire
        // only on a real change of frame.
        int old = getDisplayedChild();

        if (pageController!=null && pageIndex!=null && childIndex != old) {
            List<Event> exitingEvents = exitEvents.get(old);
            if (exitingEvents != null) {
                for (Event event : exitingEvents) {
                    pageController.postToPage(pageIndex, event);
                }
            }
        }


        // Only frames with a matching entry in states are assembled. The hidden view and other
        // extra children never are. A frame is assembled once until it is emptied below.
        boolean visible = childIndex >= 0 && childIndex < states.size()
                && !populatedIndexes.get(childIndex, false);
        if (visible) {
            // Populate currently visible frame.
            InteractiveObject visibleState = states.get(childIndex);
            // The frame at this index must be a ViewGroup. It is filled before
            // super.setDisplayedChild, so it already has content when shown.
            assemblerBundle.container = (ViewGroup) getChildAt(childIndex);
            visibleState.visitAssembler(assemblerBundle);

            // Only views inside the list layout's visible rectangle are populated, after
            // expandVertically has widened it, at the bundle's zoom.
            Rect listRect = new Rect();
            assemblerBundle.listLayout.getLocalVisibleRect(listRect);
            PageViewPopulator.expandVertically(listRect);

            assemblerBundle.viewPopulator.populateVisible(0, listRect,
                    assemblerBundle.zoom);

            populatedIndexes.put(childIndex, true);
        }

        super.setDisplayedChild(childIndex);

        if (pageController!=null && pageIndex!=null && childIndex != old) {
            List<Event> enteringEvents = enterEvents.get(childIndex);
            if (enteringEvents != null) {
                for (Event event : enteringEvents) {
                    pageController.postToPage(pageIndex, event);
                }
            }
        }

        // Only the old and new frames keep their views, since the old frame may still be animating
        // out. Every other ViewGroup frame is emptied and marked for assembly again.
        for (int i = 0; i < getChildCount(); ++i) {
            if (i != old && i != childIndex) {
                View view = getChildAt(i);
                if (view instanceof ViewGroup) {
                    ((ViewGroup) view).removeAllViews();
                    populatedIndexes.put(i, false);
                }
            }
        }
        // The populator's image and background lists are cleared after each switch.
        assemblerBundle.viewPopulator.imageKeys.clear();
        assemblerBundle.viewPopulator.backgroundViews.clear();

    }

    /**
     * Displays the frame mapped to the specified state index.
     * @param index the state index
     */
    public void setStateIndex(int index) {
        // SparseIntArray.get returns 0 for an index with no mapping, so an unknown state index
        // shows frame 0.
        int displayedView = stateIndexMap.get(index);
        setDisplayedChild(displayedView);
    }

    /**
     * Sets the state corresponding to the supplied state name. If there is no
     * state corresponding to this name, does nothing.
     */
    public void setStateByName(String name) {
        // stateNameMap must be set before this is called. Only the first ID of a named set is
        // used.
        final UUID[] stateIds = stateNameMap.get(name);
        if (stateIds == null) {
            Log.w(logTag, "Attempted to set unknown state \"" + name + "\", ignoring.");
            return;
        }
        if (stateIds.length == 0) {
            Log.w(logTag, "Set state \"" + name + "\" has no members, ignoring.");
            return;
        }

        setStateById(stateIds[0]);
    }

    /**
     * Sets the state corresponding to the supplied state ID. If there is no
     * such state, or it is already displayed, does nothing.
     */
    public void setStateById(UUID id) {
        for (InteractiveObject state : states) {
            if (id.equals(state.getId())) {
                // This compares the state's list position with the displayed frame. The actual
                // switch goes through stateIndexMap, so several states can share one frame.
                if (states.indexOf(state) == getDisplayedChild()) {
                    // Already displayed, nothing to change.
                    break;
                }

                setStateIndex(states.indexOf(state));
                return;
            }
        }
    }

    public List<InteractiveObject> getStates() {
        // The list is a copy, so changes to it don't affect this view. The state objects
        // themselves are shared.
        return new ArrayList<>(states);
    }

    @Override
    public void showNext() {
        // If the hidden view is displayed, it is kept here and removed on the following step.
        setHiddenUntilTriggered(false);
        super.showNext();
    }

    @Override
    public void showPrevious() {
        setHiddenUntilTriggered(false);
        super.showPrevious();
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(MultistateObjectView.class.getName());

    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(MultistateObjectView.class.getName());
    }

    /**
     * Starts or stops flipping depending on whether the view is visible,
     * active and the screen is on.
     */
    private void updateFlipState() {
        // Determine if we should be flipping based on several parameters.
        final boolean flipping = windowVisible && active && screenOn;

        // If the state doesn't match, async update it.
        if (flipping != flipScheduled) {
            if (flipping) {
                // Prepare the start message to send back to the handler.
                Message msg = flipHandler.obtainMessage(flipMessage);
                // When leaving the hidden view, the first flip happens at once instead of after
                // flipInterval.
                if (hiddenView != null && getCurrentView() == hiddenView) {
                    // After hidden, flip quickly
                    flipHandler.sendMessage(msg);
                } else {
                    // send the message which runs the flipper.
                    flipHandler.sendMessageDelayed(msg, flipInterval);
                }
            } else {
                // Cancel pending flips.
                flipHandler.removeMessages(flipMessage);
            }
            flipScheduled = flipping;
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return gestureDetector.onTouchEvent(ev);
    }


    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onDown(MotionEvent e) {
            if (swipeEnabled) {
                // When swipes are enabled, the parent is stopped from taking over the gesture so
                // the fling reaches this view. Returning true from onDown is required for
                // GestureDetector to report later flings and taps.
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            return swipeEnabled || tapToPlay;
        }

        @Override
        public final boolean onFling(
                final MotionEvent motionEvent1,
                final MotionEvent motionEvent2,
                final float velocityX,
                final float velocityY
        ) {
            if (swipeEnabled && motionEvent1 != null) {
                final float deltaX = motionEvent2.getX() - motionEvent1.getX();

                boolean flung = false;
                // A fling needs both more than 100 px of horizontal travel and more than 100 px/s
                // of horizontal speed. Swiping right shows the previous frame, and automatic
                // flipping stops first.
                if (Math.abs(deltaX) > 100.0f) {
                    if (Math.abs(velocityX) > 100.0f) {
                        flung = true;

                        stop();

                        if (deltaX > 0.0f) {
                            showPrevious();
                        } else {
                            showNext();
                        }
                    }
                }

                return flung;
            } else {
                return false;
            }
        }

        @Override
        public final boolean onSingleTapConfirmed(final MotionEvent event) {
            // Each confirmed tap toggles between running and stopped.
            if (tapToPlay) {
                if (!active) {
                    start();
                } else {
                    stop();
                }
                return true;
            }

            return false;
        }


    }

}
