/*
 * Base model node for page content: it holds an id, a page type, local bounds, a sort key, a
 * parent frame link, and sets of actions, reactions and resource names. Bounds are local to the
 * parent frame, and getBoundsInPage converts them by walking up the parent chain. Ordering uses
 * only sort, while equality and hashing use id and sort together. So two objects of the same class
 * with the same id but different sort stay distinct in hash sets. Subclasses supply visitAssembler
 * to pass themselves to the page assembler.
 */
package com.syvalio.discovery.content.model;

import android.graphics.Rect;
import android.util.Log;

import com.google.common.base.Objects;
import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class InteractiveObject implements Comparable<InteractiveObject>
{
   protected UUID id;
   protected PageType pageType;
   public InteractiveFrame parentFrame;
   public Rect bounds = new Rect();
   public boolean fillParent = false;
   public Rect targetSize;
   /**
    * Held in HashSets, so adding an Action that equals one already present keeps only one.
    */
   private final Set<Action> actions = new HashSet<Action>();
   private final Set<Action> reactions = new HashSet<Action>();
   private final Set<String> resources = new HashSet<String>();
   public boolean shownInitially = true;
   /**
    * Used by compareTo and also part of equals and hashCode, so changing it while the object sits
    * in a hash-based set leaves it under its old hash.
    */
   public int sort = 0;

   public InteractiveObject(UUID id, PageType pageType)
   {
      this.id = id;
      this.pageType = pageType;
   }


   public abstract void visitAssembler(PageAssembler.PageAssemblerBundle pageAssemblerBundle);


   private int getSort()
   {
      return sort;
   }

   private void setSort(int sort)
   {
      this.sort = sort;
   }


   private Rect getBounds()
   {
      return this.bounds;
   }

   public void setBounds(final Rect bounds)
   {
      // Stores a copy; the public bounds field can still be replaced directly.
      this.bounds = new Rect(bounds);
   }


   private InteractiveFrame getParentFrame()
   {
      return parentFrame;
   }

   public void setParentFrame(InteractiveFrame parentFrame)
   {
      this.parentFrame = parentFrame;
   }


   public Set<String> getResourceSet()
   {
      // Returns a new set on each call, so callers such as InteractiveFrame.getResourceSet can add
      // to it freely.
      final Set<String> copy = new HashSet<String>();
      copy.addAll(resources);
      return copy;
   }


   private void addResource(String resourceName)
   {
      // Null names are dropped, and duplicates collapse in the set.
      if (resourceName != null)
         this.resources.add(resourceName);
   }

   public final void addAction(Action action)
   {
      actions.add(action);
   }

   public final Set<Action> getActions()
   {
      return new HashSet<Action>(actions);
   }


   public final void addReaction(final Action action)
   {
      reactions.add(action);
   }

   public final Set<Action> getReactions()
   {
      return new HashSet<Action>(reactions);
   }


   private boolean isShownInitially()
   {
      return shownInitially;
   }

   private void clearShownInitially()
   {
      shownInitially = false;
   }


   public void modelDump(String prefix)
   {
      Log.d("MODEL DUMP", prefix + toString());
   }


   public final UUID getId()
   {
      return id;
   }


   public final void setPageType(PageType pageType)
   {
      this.pageType = pageType;
   }

   public final PageType getPageType()
   {
      return pageType;
   }

   private Rect getTargetSize()
   {
      return targetSize;
   }

   private void setTargetSize(Rect targetSize)
   {
      this.targetSize = targetSize;
   }


   /**
    * @return the bounds of this object, relative to the containing Page.
    */
   public final Rect getBoundsInPage()
   {
      // Start with the local rect.
      Rect rect = new Rect(bounds);

      // parentFrame must be non-null here. Example: bounds (10,10)-(20,20), parent F1 at left 100,
      // top 50 with offsetX -30, and F1's parent F2 whose parent is a PageStack. The loop offsets
      // by (70, 50), giving (80,60)-(90,70), then stops at F2 because F2's parent is a PageStack,
      // so F2's own origin is not added.
      InteractiveFrame frame = parentFrame;
      while (frame.parentFrame != null && !(frame.parentFrame instanceof PageStack))
      {
         rect.offset(frame.bounds.left + frame.offsetX, frame.bounds.top + frame.offsetY);
         frame = frame.parentFrame;
      }
      return rect;
   }

   private boolean getFillParent()
   {
      return fillParent;
   }


   private void setFillParent(boolean fillParent)
   {
      this.fillParent = fillParent;
   }


   @Override
   public int compareTo(InteractiveObject another)
   {
      // Ascending by sort; equal sort values compare as 0 even when the ids differ.
      return ((Integer)sort).compareTo(another.sort);
   }


   @Override
   public boolean equals(Object o)
   {
      if (o != null)
      {
         if (this == o)
            return true;
         // Requires an exact class match, so a subclass instance never equals a base-class
         // instance with the same id and sort.
         if (getClass() != o.getClass())
            return false;
         InteractiveObject otherObj = (InteractiveObject)o;
         return (id.equals(otherObj.id) && sort == otherObj.sort);
      }
      else
      {
         return false;
      }
   }

   @Override
   public int hashCode()
   {
      return Objects.hashCode(id, sort);
   }
}
