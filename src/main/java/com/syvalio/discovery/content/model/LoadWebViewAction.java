/*
 * Targets a web view by id: the Actor it returns carries the url to load, while the Event it
 * assembles carries only the target id.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.WebViewActor;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class LoadWebViewAction extends TargetedAction
{
   /**
    * Reaches only the Actor; visitEventAssembler does not pass it on.
    */
   private final String url;

   public LoadWebViewAction(final UUID targetId, final String url)
   {
      super(targetId, PageType.NONE);
      this.url = url;
   }

   /**
    * Get the Actor.
    *
    * @return the Actor
    */
   @Override
   public final Actor getActor()
   {
      // Builds a new Actor on each call.
      return new WebViewActor(id, url);
   }

   /**
    * Generate an Event from this Action using the given
    * Event assembler.
    */
   @Override
   public final Event visitEventAssembler(StandardEventAssembler eventAssembler)
   {
      return StandardEventAssembler.loadWebView(id);
   }
}
