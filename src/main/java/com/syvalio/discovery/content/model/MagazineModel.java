package com.syvalio.discovery.content.model;

import android.content.pm.ActivityInfo;
import android.support.v4.util.ArrayMap;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.activity.reader.action.SetOrientationEvent;
import com.syvalio.discovery.content.loader.v4.ArchiveRef;
import com.syvalio.discovery.content.model.PageStack.Orientation;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.model.Container;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Holds one container's page stacks per orientation, plus its articles, sections and per-page
 * resource lookups.
 */
public class MagazineModel
{
   public final Container container;
   private final PresentationClass storageClass;

   // Archive
   public final ArrayList<ArchiveRef> archives = new ArrayList<>();

   // Miscellaneous
   public String downloadRoot;

   // Pages Organized By Orientation and Page Index
   public final Map<PageStack.Orientation, SparseArray<PageStack>> stacksByOrientation = Maps.newEnumMap(PageStack.Orientation.class);

   // Articles
   public final ArrayList<Article> articles = new ArrayList<>();


   /**
    * Keyed by page index. The values are the ETV start indices stored by putStack.
    */
   private SparseIntArray portraitPageNumbers = new SparseIntArray();
   private SparseIntArray landscapePageNumbers = new SparseIntArray();


   public int portraitPageCount = 0;
   public int landscapePageCount = 0;


   // Page indexing information (both portrait and landscape)
   public Map<String, PageIndex> pageIndexById = new ArrayMap<>();
   public final Map<String, Pair<PageIndex, Integer>> pageLocations = new ArrayMap<>();
   public final Map<String, Article> articlesById = new ArrayMap<>();
   public final Map<PageIndex, List<String>> articleIdsByPage = new ArrayMap<>();

   public ArrayList<Section> sections = Lists.newArrayList();


   /** Resources */
   public Map<PageIndex, Set<String>> indexResources = new ArrayMap<>();


   public boolean dirty = false;

   /** Presentation Class*/
   public PresentationClass presentationClass = null;

   /** Resources */
   public Map<PageIndex, Set<String>> pageResources = new ArrayMap<>();

   public PageStack.Orientation orientation = PageStack.Orientation.PORTRAIT;

   public String currentId = null;

   /**
    * Create a model around the given container.
    *
    * @param container the container to load
    */
   public MagazineModel(final Container container, final PresentationClass storageClass)
   {
      this.container = container;
      this.storageClass = storageClass;
      // Every orientation gets an empty SparseArray up front, so stacksByOrientation.get never
      // returns null for a known orientation.
      for (PageStack.Orientation orientation : PageStack.Orientation.values())
      {
         stacksByOrientation.put(orientation, new SparseArray<PageStack>());
      }
   }

   // Set the current orientation.
   public final void setOrientation(PageStack.Orientation orientation)
   {
      if (orientation == null)
      {
         throw new IllegalArgumentException("Orientation must not be null");
      }
      this.orientation = orientation;
   }


   /**
    * Whether or not the presentation class is ETV.
    *
    * @return true if the presentation class is ETV.
    */
   public final boolean isEtvPresentation()
   {
      return presentationClass != null && presentationClass == PresentationClass.ETV;
   }

   // Generate either a simple or a group index based on the number of sections.
   public final ArrayList<? extends IndexEntry> getIndexEntries()
   {
      // With zero or one section the index lists articles directly. Otherwise it lists sections.
      if (sections.size() < 2)
      {
         return new ArrayList<IndexEntry>(articles);
      }
      else
      {
         return new ArrayList<IndexEntry>(sections);
      }
   }

   // Get the page count for the current orientation.
   public final int getCurrentPageCount()
   {
      return getPageCount(orientation);
   }

   // Get the page count for the given orientation.
   public final int getPageCount(Orientation orientation)
   {
      switch (orientation)
      {
         case PORTRAIT:
            return portraitPageCount;
         case LANDSCAPE:
            return landscapePageCount;
         default:
            Timber.wtf("CAN'T HAPPEN: page count for undefined orientation");
            // Any other orientation reports zero pages.
            return 0;
      }
   }


   // Get a stack using the given page index in the current orientation.
   // Change the current orientation if the requested page isn't in the
   // current orientation, but is in the opposite orientation.
   public final PageStack getStack(int index)
   {
      return getStack(index, orientation);
   }

   // Get a stack using the index and orientation of the given page index.
   public final PageStack getStack(PageIndex pageIndex)
   {
      return getStack(pageIndex.getIndex(), pageIndex.getOrientation());
   }

   // Get a stack using the given page index in the given orientation.
   // Change the current orientation if the requested page isn't in the
   // given orientation, but is in the opposite orientation.
   public final PageStack getStack(int index, Orientation orientation)
   {
      PageStack stack;
      // Uses the requested orientation if the index is within its page count, or if the opposite
      // orientation lacks it too. Example: portrait has 10 pages and landscape has 4. getStack(6,
      // LANDSCAPE) switches to portrait. getStack(12, LANDSCAPE) stays in landscape and gets null,
      // because SparseArray returns null for a missing key.
      if (index < getPageCount(orientation) || index >= getPageCount(orientation.opposite()))
      {
         stack = stacksByOrientation.get(orientation).get(index);
      }
      else
      {
         // we've hit a page in the non-current orientation
         if (orientation == Orientation.LANDSCAPE)
         {
            // Changes the model's current orientation as a side effect of a lookup.
            setOrientation(Orientation.PORTRAIT);
            stack = stacksByOrientation.get(Orientation.PORTRAIT).get(index);
            // Only a landscape-to-portrait fallback marks the stack as free scrolling and
            // zoomable.
            stack.freeScrolling = true;
            stack.zoomable = true;
         }
         else
         {
            setOrientation(Orientation.LANDSCAPE);
            stack = stacksByOrientation.get(Orientation.LANDSCAPE).get(index);
         }
      }
      return stack;
   }


   public final List<Article> getArticles()
   {
      return new ArrayList<Article>(this.articles);
   }

   public final List<Section> getSections()
   {
      return new ArrayList<Section>(this.sections);
   }

   // Return the requested orientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT/SENSOR_LANDSCAPE).
   public final int getRequestedOrientation()
   {
      // Locks to one sensor orientation only when just one orientation has pages. Both or neither
      // leave it unspecified.
      boolean portrait = getPageCount(PageStack.Orientation.PORTRAIT) > 0;
      boolean landscape = getPageCount(PageStack.Orientation.LANDSCAPE) > 0;
      if (portrait && landscape)
      {
         return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
      }
      if (portrait)
      {
         return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
      }
      if (landscape)
      {
         return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
      }
      return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
   }


   /**
    * Get the resource paths for the given page.
    *
    * @param pageIndex id for which to get the resource names.
    * @return the resource paths to the given resources.
    */
   public final Set<String> getResourceUrls(final PageIndex pageIndex)
   {
      // Refreshes downloadRoot from the container. getPrimaryUrl and getSecondaryUrl reuse
      // whatever value was last stored here.
      downloadRoot = container.getDownloadRoot();

      final Set<String> resourceNames = pageResources.get(pageIndex);
      if (resourceNames == null) {
         return new HashSet<String>();
      }

      // LinkedHashSet keeps the iteration order of the stored resource set.
      Set<String> result = new LinkedHashSet<String>();
      for (String resourceName : resourceNames)
      {
         result.add(downloadRoot + resourceName);
      }
      return result;
   }


   /**
    * @param id ID for a Page
    * @param orientation for a page
    * @return the corresponding PageIndex from the model
    */
   public final PageIndex getPageIndex(String id, Orientation orientation)
   {
      // The key is the id, an underscore and the orientation ordinal, e.g. "cover" at ordinal 1
      // gives "cover_1". Reordering the Orientation constants changes every key.
      return pageIndexById.get(id + "_" + orientation.ordinal());
   }


   // Get the page number for the given page index.
   public final int getPageNumber(PageIndex pageIndex)
   {
      return getPageNumber(pageIndex.getIndex(), pageIndex.getOrientation());
   }

   // Get the page number for the given page number and orientation.
   public final int getPageNumber(int pageNumber, Orientation orientation)
   {
      if (orientation == Orientation.PORTRAIT)
      {
         // Returns -1 when no number was recorded for that index.
         return portraitPageNumbers.get(pageNumber, -1);
      }
      return landscapePageNumbers.get(pageNumber, -1);
   }


   // Commit the page to the local page model
   private static void storePage(final int index, final PageStack pageStack, final int startIndex, final SparseArray<PageStack> stacks, final SparseIntArray startIndices)
   {
      stacks.put(index, pageStack);
      // -1 means no start index, and nothing is recorded for it.
      if (startIndex != -1)
      {
         startIndices.put(index, startIndex);
      }
   }


   // Store the stack in the orientation of the given page index.
   public final void putStack(PageIndex index, PageStack pageStack, PageIndex etvStartIndex)
   {
      switch (index.getOrientation())
      {
         case PORTRAIT:
            // Only etvStartIndex's index is used, and its orientation is ignored. etvStartIndex
            // must not be null.
            storePage(index.getIndex(), pageStack, etvStartIndex.getIndex(),
                    stacksByOrientation.get(Orientation.PORTRAIT), portraitPageNumbers);
            break;
         case LANDSCAPE:
            storePage(index.getIndex(), pageStack, etvStartIndex.getIndex(),
                    stacksByOrientation.get(Orientation.LANDSCAPE), landscapePageNumbers);
            break;
         default:
            Timber.wtf("Can't happen! %s", index);
            break;
      }
   }

   public final void putStackDefault(PageIndex pageIndex, PageStack pageStack)
   {
      // The -1 index makes storePage skip recording a page number.
      putStack(pageIndex, pageStack, PageIndex.of(-1, Orientation.PORTRAIT));
   }


   @Subscribe
   public void onOrientationChange(SetOrientationEvent event)
   {
      // Phones ignore orientation events, so the model keeps its current orientation there.
      if (!NimEnv.isPhone())
      {
         Timber.d("PAGE NAV: orientation changed: %s", event);
         setOrientation(event.orientation);
      }
   }


   @Override
   public String toString()
   {
      return String.format(Locale.US, "MagModel [ Issue[%s] : P(%3d of %3d) L(%3d of %3d) ]",
              container,
              stacksByOrientation.get(PageStack.Orientation.PORTRAIT).size(),
              portraitPageCount,
              stacksByOrientation.get(PageStack.Orientation.LANDSCAPE).size(),
              landscapePageCount);
   }


   /**
    * @return the first Article that this Page represents or contains
    */
   public final Article getArticle(PageIndex pageIndex)
   {
      // Only the first article id listed for the page counts.
      String id = articleIdsByPage.get(pageIndex) != null ?
              articleIdsByPage.get(pageIndex).get(0) : null;
      return (id != null) ? articlesById.get(id) : null;
   }

   /**
    * @return all the Articles that are represented or contained in this Page
    */
   public final List<Article> getArticles(PageIndex pageIndex)
   {
      List<Article> articles = new ArrayList<Article>();
      List<String> articleIds = articleIdsByPage.get(pageIndex);
      if (articleIds == null)
         return articles;

      for (String articleId : articleIds)
      {
         // Ids that have no loaded article are skipped, so the result can be shorter than the id
         // list.
         if (articlesById.containsKey(articleId))
            articles.add(articlesById.get(articleId));
      }
      return articles;
   }


   /**
    * @return The location of a Page as PageIndex and offset (located only by name/id)
    */
   public final Pair<PageIndex, Integer> getPageLocation(String pageName)
   {
      return pageLocations.get(pageName);
   }


   /**
    * Get the resource paths for the given page.
    *
    * @param pageIndex the page for which to get the resource names.
    * @return the resource paths to the given resources.
    */
   public final Set<String> getPageResourcePaths(PageIndex pageIndex)
   {
      final Set<String> resourceNames = pageResources.get(pageIndex);
      Set<String> result = new LinkedHashSet<String>();
      if (resourceNames == null)
      {
         return result;
      }
      for (String resourceName : resourceNames)
      {
         // Paths resolve through the storageClass given at construction, not through
         // presentationClass.
         final Storage storage = Storage.getStorageFor(container, storageClass);
         result.add(storage.resolvePath(resourceName));
      }
      return result;
   }


   // Return the URL for the primary PageStack for a given Article.
   public final String getPrimaryUrl(Article article)
   {
      // The primary URL comes from the landscape page. getStack may switch the model's orientation
      // while finding it.
      if (article.landscapeIndex != null)
      {
         PageStack stack = getStack(article.landscapeIndex);
         if (stack != null && stack.pageName != null)
         {
            return downloadRoot + stack.pageName;
         }
      }
      return null;
   }


   // Return the URL for the secondary PageStack for a given Article.
   public final String getSecondaryUrl(Article article)
   {
      // The secondary URL comes from the portrait page. It has the same orientation side effect as
      // getPrimaryUrl.
      if (article.portraitIndex != null)
      {
         PageStack stack = getStack(article.portraitIndex);
         if (stack != null && stack.pageName != null)
         {
            return downloadRoot + stack.pageName;
         }
      }
      return null;
   }


   /**
    * An entry in the index, either an article or a section, located by page indices in each
    * orientation.
    */
   public interface IndexEntry
   {
      String getTitle();

      String getSubtitle();

      PageIndex getStartIndex();

      PageIndex getEndIndex();

      PageIndex getIndex(Orientation orientation);
   }

}
