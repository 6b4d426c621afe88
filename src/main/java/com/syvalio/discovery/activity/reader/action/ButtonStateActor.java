/*
 * Gives one image view a pressed or unpressed look driven by bus events. When a
 * MultistateSetStateByNameEvent carries this actor's target UUID, "UP" clears the drawable's state
 * and "DOWN" sets state_pressed, and the view is then invalidated so it redraws. Other state names
 * are only logged.
 */
package com.syvalio.discovery.activity.reader.action;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.UUID;

import timber.log.Timber;

public class ButtonStateActor extends PostableActor<ImageView> {
    /**
     * An empty state set, meaning the drawable is shown with no pressed flag.
     */
    private final int[] noState = new int[]{};
    private final int[] pressedState = new int[]{android.R.attr.state_pressed};
    private final UUID targetId;

    public ButtonStateActor(UUID targetId) {
        this.targetId = targetId;
    }

    /**
     * Keeps the image view as this actor's view; the inherited image-view hook does nothing.
     */
    @Override
    public void accept(ImageView imageView) {
        viewRef = new WeakReference<>(imageView);
    }

    @Subscribe
    public void onStateChange(MultistateSetStateByNameEvent setStateEvent) {
        // Every subscribed button actor receives each state event, so anything not aimed at this
        // target is ignored.
        if (targetId.equals(setStateEvent.uuid)) {
            ImageView imgView = getView();
            // There is nothing to change without a view; the event is dropped silently.
            if (null != imgView) {
                String state = setStateEvent.stateName;
                Drawable imgViewDrawable = imgView.getDrawable();
                // Drawable state cannot be set without a drawable, so the event is logged and
                // skipped.
                if (null == imgViewDrawable) {
                    Timber.d("ImageView is missing its drawable.  Not setting state.");
                    return;
                }

                if ("UP".equals(state)) {
                    imgViewDrawable.setState(noState);
                    imgView.invalidate();
                } else if ("DOWN".equals(state)) {
                    imgViewDrawable.setState(pressedState);
                    imgView.invalidate();
                } else {
                    Timber.d("Got non-button state.  Hopefully somebody else got it.");
                }
            }
        }
    }
}
