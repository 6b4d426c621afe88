/*
 * Unloads a web view by id and works only through events. visitEventAssembler returns the unload
 * event for the id, while getActor returns null, so any caller of getActor must handle a null
 * actor.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class UnloadWebViewAction extends TargetedAction {

    public UnloadWebViewAction(final UUID id) {
        super(id, PageType.NONE);
    }

    @Override
    public final Event visitEventAssembler(final StandardEventAssembler eventAssembler) {
        return StandardEventAssembler.unloadWebView(this.id);
    }

    @Override
    public final Actor getActor() {
        //This class does not support creating an actor; it only produces an event.
        return null;
    }
}
