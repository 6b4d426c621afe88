/*
 * A named action that groups other actions. When assembled, it turns each of them into an Event
 * and wraps the results in one list event that carries this action's id, type and name. It has no
 * Actor of its own.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ListAction extends TargetedAction
{
   private String name;
   private List<Action> items = new ArrayList<Action>();

   public ListAction(final UUID targetId, PageType pageType, final String name)
   {
      super(targetId, pageType);
      this.name = name;
   }

   public final void addItem(Action item)
   {
      items.add(item);
   }

   /**
    * Get the Actor. Will be null for this Action.
    *
    * @return the Actor
    */
   @Override
   public final Actor getActor()
   {
      return null;
   }

   /**
    * Generate an Event from this Action using the given
    * Event assembler.
    */
   @Override
   public final Event visitEventAssembler(StandardEventAssembler eventAssembler)
   {
      // Sorts the stored list itself by Action's natural order, so the child events follow that
      // order rather than insertion order. Later addItem calls append after the sorted items until
      // the next assembly.
      Collections.sort(items);

      List<Event> itemAssemblers = new ArrayList<Event>();
      for (Action item : items)
      {
         // If any item's assembly throws, the whole list event fails.
         itemAssemblers.add(item.visitEventAssembler(eventAssembler));
      }

      return StandardEventAssembler.list(id, type, name, itemAssemblers);
   }
}
