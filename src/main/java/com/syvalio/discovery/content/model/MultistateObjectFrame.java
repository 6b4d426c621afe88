/*
 * A frame that holds, besides ordinary children, a separate ordered list of state objects and a
 * map from state name to arrays of ids. Playback fields such as loopCount, currentState,
 * nextState, paused and finished are public and mutable, and nothing here changes them. Assembly
 * goes to assembleMultistateFrame instead of the plain frame path. Resource sets merge the frame's
 * own and child resources with those of every state.
 */
package com.syvalio.discovery.content.model;

import android.support.v4.util.ArrayMap;

import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MultistateObjectFrame extends InteractiveFrame
{
   /**
    * Starts at -1 and appears as the Loops figure in toString.
    */
   public int loopCount = -1;
   private int stateIndex = 0;
   public int startState = 0;
   public int currentState = 0;
   private boolean autoPlay = false;
   public boolean looping = false;
   public boolean paused = false;
   private boolean resetOnEnd = true;
   public int nextState = 0;
   public boolean finished = false;

   /**
    * Separate from the children list that addChild fills; objects placed here are not given this
    * frame as their parent.
    */
   public final List<InteractiveObject> states = new ArrayList<InteractiveObject>();
   public final Map<String, UUID[]> stateIdsByName = new ArrayMap<String, UUID[]>();

   public MultistateObjectFrame(UUID id, PageType pageType)
   {
      super(id, pageType);
   }

   public final List<InteractiveObject> getStates()
   {
      return new ArrayList<InteractiveObject>(states);
   }

   @Override
   public final Set<String> getResourceSet()
   {
      // Already includes the frame's own names and those of all children, recursively, before the
      // states are added.
      final Set<String> resource = super.getResourceSet();
      for (InteractiveObject state : states)
      {
         resource.addAll(state.getResourceSet());
      }
      return resource;
   }

   @Override
   public final void visitAssembler(PageAssembler.PageAssemblerBundle pageAssemblerBundle)
   {
      pageAssemblerBundle.pageAssembler.assembleMultistateFrame(pageAssemblerBundle, this);
   }

   @Override
   public String toString()
   {
      Set<String> resources = getResourceSet();
      // getStates() copies the list only to count it, and "AUTO " appears only when autoPlay is
      // true.
      return String.format(Locale.US, "MultiStateObject [ %s (%d) States: %d %s Loops: %d ]", getId(), resources.size(), getStates().size(), autoPlay ? "AUTO " : "", loopCount);
   }
}
