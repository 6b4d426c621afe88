/*
 * Groups child interactive objects under a frame and collects, from each child frame attached to
 * it, that child's view-visible and view-invisible actions. Each frame builds those two actions in
 * its constructor and registers them as its own reactions. addChild sets the child's parent, and a
 * frame child's setParentFrame pushes those same action objects into the parent's visible and
 * invisible lists. Resource names are gathered recursively through the child tree, and model dumps
 * indent one extra "\t- " per level.
 */
package com.syvalio.discovery.content.model;

import android.graphics.Rect;
import android.util.Log;

import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class InteractiveFrame extends InteractiveObject
{
   private final List<Action> visibleActions = new ArrayList<Action>();
   private final List<Action> invisibleActions = new ArrayList<Action>();
   /**
    * getBoundsInPage adds these to this frame's bounds origin when it translates a descendant's
    * rect, unless this frame's parent is null or a PageStack.
    */
   public int offsetX = 0;
   public int offsetY = 0;
   private final List<InteractiveObject> children = new ArrayList<InteractiveObject>();
   private final ViewVisibleAction viewVisibleAction;
   private final ViewInvisibleAction viewInvisibleAction;
   public Rect clipRect = new Rect();

   public InteractiveFrame(UUID id, PageType pageType)
   {
      super(id, pageType);
      viewVisibleAction = new ViewVisibleAction(id, pageType);
      addReaction(viewVisibleAction);
      viewInvisibleAction = new ViewInvisibleAction(id, pageType);
      addReaction(viewInvisibleAction);
   }

   public final void setClipRect(final Rect clipRect)
   {
      // Stores a copy, so later changes to the caller's Rect do not move this frame's clip.
      this.clipRect = new Rect(clipRect);
   }

   @Override
   public final void setParentFrame(final InteractiveFrame parentFrame)
   {
      super.setParentFrame(parentFrame);

      // Passes the sort value held at attach time; changing sort afterwards does not reach this
      // call.
      viewVisibleAction.setChildPage(sort);
      parentFrame.addVisibleAction(viewVisibleAction);
      if (viewInvisibleAction != null)
         parentFrame.addInvisibleAction(viewInvisibleAction);
   }

   public final void addChild(final InteractiveObject child)
   {
      // A child already owned by this frame passes the check and is appended again, which
      // re-registers a frame child's view actions with this frame.
      if (child.parentFrame != null && child.parentFrame != this)
      {
         throw new IllegalStateException("interactiveObject already has another parent");
      }

      children.add(child);
      child.setParentFrame(this);
   }

   public final List<InteractiveObject> getChildren()
   {
      // Callers get a snapshot; adding to it attaches nothing, so addChild must be used.
      return new ArrayList<InteractiveObject>(children);
   }

   @Override
   public void visitAssembler(PageAssembler.PageAssemblerBundle pageAssemblerBundle)
   {
      pageAssemblerBundle.pageAssembler.assembleFrame(pageAssemblerBundle, this);
   }

   @Override
   public final void modelDump(String prefix)
   {
      Log.d("MODEL DUMP", prefix + toString());
      for (InteractiveObject object : getChildren())
      {
         // Each level deeper gets one more "\t- " added to its prefix.
         object.modelDump(prefix + "\t- ");
      }
   }

   @Override
   public Set<String> getResourceSet()
   {
      // super returns a fresh copy, so adding child names here leaves this frame's own resource
      // set unchanged.
      final Set<String> resource = super.getResourceSet();
      for (InteractiveObject interactiveObject : children)
      {
         resource.addAll(interactiveObject.getResourceSet());
      }
      return resource;
   }

   @Override
   public String toString()
   {
      Set<String> resources = getResourceSet();
      // The count is of distinct resource names across the whole subtree.
      return String.format(Locale.US, "InteractiveFrame [ %s (%d) ]", getId(), resources.size());
   }

   public final void addVisibleAction(Action action)
   {
      visibleActions.add(action);
   }

   public final List<Action> getVisibleActions()
   {
      return new ArrayList<Action>(visibleActions);
   }

   public final void addInvisibleAction(Action action)
   {
      invisibleActions.add(action);
   }

   public final List<Action> getInvisibleActions()
   {
      return new ArrayList<Action>(invisibleActions);
   }
}
