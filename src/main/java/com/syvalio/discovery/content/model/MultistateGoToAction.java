/*
 * Targets a multistate object by id and asks it to jump to a fixed state index, which defaults to
 * 0. Only the assembled Event carries that index; the Actor receives just the target id.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.MultistateGoToActor;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class MultistateGoToAction extends TargetedAction
{
   private final int stateIndex;

   public MultistateGoToAction(final UUID targetId)
   {
      // With no index given, the target state is 0.
      this(targetId, 0);
   }

   public MultistateGoToAction(final UUID targetId, final int stateIndex)
   {
      super(targetId, PageType.NONE);
      this.stateIndex = stateIndex;
   }

   /**
    * Get the Actor.
    *
    * @return the Actor
    */
   @Override
   public final Actor getActor()
   {
      // stateIndex is not passed here, so this Actor gets only the id.
      return new MultistateGoToActor(id);
   }

   /**
    * Generate an Event from this Action using the given
    * Event assembler.
    */
   @Override
   public final Event visitEventAssembler(StandardEventAssembler eventAssembler)
   {
      return StandardEventAssembler.multistateGoTo(id, stateIndex);
   }
}
