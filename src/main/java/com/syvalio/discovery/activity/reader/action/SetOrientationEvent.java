/*
 * Carries a PageStack orientation to apply; toString prints it inside SetOrientationEvent [ ... ].
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.model.PageStack;

public class SetOrientationEvent implements Event {
    public final PageStack.Orientation orientation;

    public SetOrientationEvent(PageStack.Orientation orientation) {
        this.orientation = orientation;
    }

    @Override
    public String toString() {
        return String.format("SetOrientationEvent [ %s ]", orientation);
    }
}
