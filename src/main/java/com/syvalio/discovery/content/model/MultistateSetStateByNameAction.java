/*
 * Targets a multistate object by id and names the state to switch to. The name reaches only the
 * assembled Event; the Actor is built from the target id alone.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.MultistateSetStateByNameActor;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class MultistateSetStateByNameAction extends TargetedAction
{
   /**
    * Not checked in the constructor, so null passes unchanged to the event assembler.
    */
   private final String stateName;


   public MultistateSetStateByNameAction(final UUID targetId, final String stateName)
   {
      super(targetId, PageType.NONE);
      this.stateName = stateName;
   }


   /**
    * Get the Actor.
    *
    * @return the Actor
    */
   @Override
   public final Actor getActor()
   {
      // stateName is not passed, so the Actor knows only the target.
      return new MultistateSetStateByNameActor(id);
   }

   /**
    * Generate an Event from this Action using the given
    * Event assembler.
    */
   @Override
   public final Event visitEventAssembler(StandardEventAssembler eventAssembler)
   {
      return StandardEventAssembler.multistateSetStateByName(id, stateName);
   }
}
