/*
 * Targeted action that continues the list named by listId; it produces only an event and no actor.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class ContinueListAction extends TargetedAction {

    private String listId;

    public ContinueListAction(UUID id, PageType type, String listId) {
        super(id, type);
        this.listId = listId;
    }


    @Override
    public final Event visitEventAssembler(StandardEventAssembler eventAssembler) {
        // The event carries this action's id and type along with the list id.
        return StandardEventAssembler.continueList(this.id, this.type, listId);
    }

    @Override
    public final Actor getActor() {
        // Callers must accept a null actor for this action.
        return null;
    }
}
