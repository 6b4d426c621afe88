/*
 * Listens on the Otto bus for MultistateGoToEvent and, for its own object id, un-hides the bound
 * multistate view and switches it to the requested state.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.activity.reader.view.MultistateObjectView;
import com.squareup.otto.Subscribe;

import java.util.UUID;

public class MultistateGoToActor extends NonPostableActor<MultistateObjectView> {
    private final UUID objectId;

    public MultistateGoToActor(UUID objectId) {
        this.objectId = objectId;
    }

    @Subscribe
    public void goToState(MultistateGoToEvent e) {
        if (objectId.equals(e.uuid)) {
            MultistateObjectView v = getView();

            if (v != null) {
                v.setHiddenUntilTriggered(false);

                int state = e.stateIndex;

                // The index is looked up in stateIndexMap and compared with the displayed child,
                // so setStateIndex is skipped when that state already shows.
                if (v.stateIndexMap.get(state) != v.getDisplayedChild()) {
                    v.setStateIndex(e.stateIndex);
                }
            }
        }
    }
}
