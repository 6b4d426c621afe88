/*
 * Shows this actor's frame when a ShowExclusiveEvent names it, and hides the frame when the event
 * lists it in its set without naming it. The view tag counts how many times the named frame has
 * been toggled within one round.
 */
package com.syvalio.discovery.activity.reader.action;

import android.view.View;

import com.squareup.otto.Subscribe;

import timber.log.Timber;

public class ShowExclusiveActor extends VisibilityStateActor {

    @Subscribe
    public void onShowExclusive(ShowExclusiveEvent event) {
        Timber.d("ID: %s ::: Received %s", this.interactiveFrame.getId(), event);
        if (this.interactiveFrame.getId().equals(event.targetId)) {
            final View view = getView();
            if (view != null) {
                if (view.getTag() == null) {
                    view.setTag(1);
                }

                toggle();

                // When the count reaches the set size, the tag resets and an even size adds one
                // more toggle. With a size of 2, the first event shows the frame and sets the tag
                // to 2. The second event hides it, finds 2 == 2, clears the tag and shows it
                // again.
                if ((Integer) view.getTag() == event.getTargetIds().size()) {
                    view.setTag(null);

                    if (event.getTargetIds().size() % 2 == 0) {
                        toggle();
                    }
                } else if (view.getTag() != null) {
                    view.setTag((Integer) view.getTag() + 1);
                }
            }
        } else if (event.getTargetIds().contains(this.interactiveFrame.getId())) {
            hide();
        }
    }

    @Override
    protected final boolean shouldBringToFront() {
        return true;
    }
}
