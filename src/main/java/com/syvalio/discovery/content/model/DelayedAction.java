/*
 * Wraps another action: its actor is the inner action's actor, and its event is the inner event
 * wrapped with a delay in milliseconds.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;

public class DelayedAction extends Action {

    private final Action action;
    private final long delayMillis;

    public DelayedAction(Action action, long delayMillis) {
        this.action = action;
        this.delayMillis = delayMillis;
    }

    @Override
    public final Actor getActor() {
        return this.action.getActor();
    }

    @Override
    public final Event visitEventAssembler(StandardEventAssembler eventAssembler) {
        // The inner event is assembled first with the same assembler, then delayed by delayMillis.
        return StandardEventAssembler.delayed(this.action.visitEventAssembler(eventAssembler), this.delayMillis);
    }
}
