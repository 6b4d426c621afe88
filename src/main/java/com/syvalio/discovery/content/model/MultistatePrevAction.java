/*
 * Targets a multistate object by id so it steps to its previous state, with an optional
 * wrap-around flag where null means none was given.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.MultistatePrevActor;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class MultistatePrevAction extends TargetedAction
{
   private final Boolean wrapAround;

   public MultistatePrevAction(final UUID targetId)
   {
      // A null wrapAround selects the Actor constructor that takes only the id.
      this(targetId, null);
   }


   public MultistatePrevAction(final UUID targetId, final Boolean wrapAround)
   {
      super(targetId, PageType.NONE);
      this.wrapAround = wrapAround;
   }


   /**
    * Get the Actor.
    *
    * @return the Actor
    */
   @Override
   public final Actor getActor()
   {
      // Example: new MultistatePrevAction(id, false) yields MultistatePrevActor(id, false), while
      // new MultistatePrevAction(id) yields MultistatePrevActor(id).
      return (wrapAround != null) ?
              new MultistatePrevActor(id, wrapAround) :
              new MultistatePrevActor(id);
   }


   /**
    * Generate an Event from this Action using the given
    * Event assembler.
    */
   @Override
   public final Event visitEventAssembler(StandardEventAssembler eventAssembler)
   {
      // Unlike getActor, the Event receives wrapAround as it is, including null.
      return StandardEventAssembler.multistatePrev(id, wrapAround);
   }
}
