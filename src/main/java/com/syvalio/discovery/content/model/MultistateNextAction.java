/*
 * Targets a multistate object by id so it steps to its next state. The Actor gets only the id, and
 * the Event gets the id plus a wrapAround value.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.MultistateNextActor;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class MultistateNextAction extends TargetedAction
{
   /**
    * Fixed at null with no way to set it, so every Event from this class passes null for
    * wrapAround.
    */
   private final Boolean wrapAround = null;

   public MultistateNextAction(final UUID targetId)
   {
      super(targetId, PageType.NONE);
   }


   /**
    * Get the Actor.
    *
    * @return the Actor
    */
   @Override
   public final Actor getActor()
   {
      return new MultistateNextActor(id);
   }


   /**
    * Generate an Event from this Action using the given
    * Event assembler.
    */
   @Override
   public final Event visitEventAssembler(StandardEventAssembler eventAssembler)
   {
      return StandardEventAssembler.multistateNext(id, wrapAround);
   }
}
