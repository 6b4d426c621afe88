/*
 * Holds the data for a page-navigation action: a destination page index, a child page number, a
 * ratio and a target name/value pair. visitEventAssembler passes all five unchanged to
 * StandardEventAssembler.pageNav, and getActor returns null, so no actor comes with it.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;

/**
 * An action to navigate between pages.
 */
public class NavAction extends Action {

    private final PageIndex pageIndex;
    private final double ratio;
    private final String targetName;
    private final String targetValue;

    public NavAction(final PageIndex pageIndex, final int childPage, final double ratio, final String targetName, final String targetValue) {
        this.pageIndex = pageIndex;
        // childPage is not declared in this class; the assignment fills the field inherited from
        // Action.
        this.childPage = childPage;
        this.ratio = ratio;
        this.targetName = targetName;
        this.targetValue = targetValue;
    }

    @Override
    public final Event visitEventAssembler(final StandardEventAssembler assembler) {
        return StandardEventAssembler.pageNav(pageIndex, childPage, ratio, targetName, targetValue);
    }

    @Override
    public final Actor getActor() {
        return null;
    }
}
