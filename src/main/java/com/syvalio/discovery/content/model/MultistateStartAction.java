/*
 * Targets a multistate object by id and asks it to start playing. Every parameter besides the
 * target is a fixed constant, so each Event this class builds differs only in its id. The Actor
 * gets the id alone.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.MultistateStartActor;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class MultistateStartAction extends TargetedAction
{
   /**
    * Integer.MIN_VALUE for both indices is passed unchanged to the event assembler.
    */
   private final int startIndex = Integer.MIN_VALUE;
   private final int endIndex = Integer.MIN_VALUE;
   private final boolean autoPlay = true;
   private final boolean reverse = false;

   public MultistateStartAction(final UUID targetId)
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
      return new MultistateStartActor(id);
   }

   /**
    * Generate an Event from this Action using the given
    * Event assembler.
    */
   @Override
   public final Event visitEventAssembler(StandardEventAssembler eventAssembler)
   {
      // The argument order is start index, autoPlay, end index, reverse, which differs from the
      // field order above; keep that order when editing the call.
      return StandardEventAssembler.multistateStart(id, startIndex, autoPlay, endIndex, reverse);
   }
}
