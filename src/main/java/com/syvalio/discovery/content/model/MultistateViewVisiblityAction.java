/*
 * Targets a multistate object by id for view visibility handling, and takes effect only through
 * its Actor.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.MultistateViewVisiblityActor;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class MultistateViewVisiblityAction extends TargetedAction
{
   public MultistateViewVisiblityAction(final UUID targetId)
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
      return new MultistateViewVisiblityActor(id);
   }


   /**
    * Not supported: this Action does not create Events.
    */
   @Override
   public final Event visitEventAssembler(StandardEventAssembler eventAssembler)
   {
      // Because ListAction.visitEventAssembler assembles every item, a ListAction that holds this
      // action also throws when it is assembled.
      throw new UnsupportedOperationException("This action does not create events. Use ViewVisible and ViewInvisibleAction.");
   }
}
