package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;

/**
 * Provides a way to transition from the reader view to the view with the given name.
 */
public class OpenViewAction extends Action {

    private final String viewName;

    public OpenViewAction(final String viewName) {
        this.viewName = viewName;
    }

    @Override
    public final Event visitEventAssembler(final StandardEventAssembler assembler) {
        return StandardEventAssembler.transitionToNavView(viewName);
    }

    @Override
    public final Actor getActor() {
        return null;
    }
}
