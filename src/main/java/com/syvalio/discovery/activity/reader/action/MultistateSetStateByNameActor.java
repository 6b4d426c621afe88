/*
 * Applies a named state to one object when a matching MultistateSetStateByNameEvent arrives. Four
 * reserved names map to the base class show and hide, and any other name goes to a multistate
 * view's setStateByName, or is logged and ignored when the bound view is not multistate.
 */
package com.syvalio.discovery.activity.reader.action;

import android.view.View;

import com.syvalio.discovery.activity.reader.view.MultistateObjectView;
import com.squareup.otto.Subscribe;

import java.util.UUID;

import timber.log.Timber;

public class MultistateSetStateByNameActor extends VisibilityStateActor<MultistateObjectView>{

    private final UUID objectId;

    public MultistateSetStateByNameActor(UUID objectId) {
        this.objectId = objectId;
    }

    @Subscribe
    public void goToState(MultistateSetStateByNameEvent e) {

        if (objectId.equals(e.uuid)) {

            String stateName = e.stateName;

            // stateName must be non-null, since a String switch on null throws; matching is
            // case-sensitive, so "visible" reaches the default branch.
            switch (stateName) {
                case "VISIBLE":
                case "UP":
                    show();
                    break;

                case "HIDDEN":
                case "DOWN":
                    hide();
                    break;

                default:
                    // Reading viewRef directly avoids the implicit cast in getView(), which would
                    // fail for a view that is not a MultistateObjectView.
                    final View view = viewRef == null ? null : viewRef.get();

                    if (view != null) {
                        if (view instanceof MultistateObjectView) {
                            final MultistateObjectView mv = getView();
                            if (mv != null) {
                                mv.setStateByName(stateName);
                            }
                        } else {
                            Timber.d("Cannot set custom state name [%s] for non-multistate object [%s].  Ignoring.",
                                    stateName, view.getClass());
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns false, unlike MultistateNextActor, and final keeps subclasses from changing it.
     */
    @Override
    protected final boolean shouldBringToFront() {
        return false;
    }
}
