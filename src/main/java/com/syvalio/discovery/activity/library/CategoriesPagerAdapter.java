package com.syvalio.discovery.activity.library;

import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.syvalio.discovery.LibraryListFragment;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter with one page per category, filled from a categories cursor.
 * An "all categories" entry is put in front of the loaded categories.
 *
 * Clients can use the 'getCategoryIdAt' method
 * to retrieve a category id.
 */
public class CategoriesPagerAdapter extends FragmentStatePagerAdapter {
  /**
   * Null before the first load and after a null cursor; getCount is then 0. Once loaded, index 0
   * is always the all-categories entry.
   */
  protected List<Category> categories;
  /** The fragment most recently set as the primary item. */
  public Fragment currentFragment;
  private TabLayout tabLayout;
  ViewPager viewPager;
  MetricsSnooper metricsSnooper;

  public CategoriesPagerAdapter(FragmentManager fm, TabLayout tabLayout, ViewPager viewPager) {
    super(fm);
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
    this.viewPager.clearOnPageChangeListeners();
    metricsSnooper = new MetricsSnooper();
    this.viewPager.addOnPageChangeListener(metricsSnooper);
  }

  /**
   * Invoked by the categories loader of CategoriesViewPager.
   * Reduces the cursor into a set of categories, fills in 'categories'
   * and refreshes the pager and tabs.
   *
   * @param cursor Provider of Category data.
   */
  final void onCategoriesLoaded(Cursor cursor, long prevSelectedCategoryId, int initialPosition) {
    // Completely reset
    if (cursor == null) {
      categories = null;
      notifyDataSetChanged();
      return;
    }

    List<Category> newCategories = Category.CATEGORY_DECODER.toList(cursor);
    // -2 marks "all categories" and stays distinct from -1, which means no id. MetricsSnooper
    // reports it as ALL_CATEGORIES.
    Category allCategory = new Category(-2L, NimApplication.getInstance().getString(R.string.all_categories));
    newCategories.add(0, allCategory);

    // If the data hasn't changed, do nothing.
    if (newCategories.equals(categories)) {
      return;
    }

    // Saved because setupWithViewPager rebuilds the tabs; it is restored at the end of this
    // method.
    final int scrollX = tabLayout.getScrollX();
    final int oldCategoriesSize = (categories == null) ? 0 : categories.size();

    categories = new ArrayList<Category>(newCategories);

    // Falls back to the id at initialPosition when no id was kept, or when the old list held at
    // most the all entry and the id is negative. Example: first load, old size 0, id -2,
    // initialPosition 3 gives the id of the fourth entry.
    if (prevSelectedCategoryId == -1
          || (oldCategoriesSize <= 1 && (prevSelectedCategoryId < 0))) {

      // Still -1 when initialPosition is past the end of the list.
      prevSelectedCategoryId = getCategoryIdAt(initialPosition);
    }

    notifyDataSetChanged();
    tabLayout.setupWithViewPager(this.viewPager);

    if (prevSelectedCategoryId != -1) {
      for (int i = 0; i < categories.size(); i++) {
        final int fi = i;
        if (categories.get(i).getCategoryId() == prevSelectedCategoryId && this.viewPager.getCurrentItem() != i) {
          // Posted so the page change runs after the rebuilt tabs are laid out. ignoreNextSelect
          // keeps this programmatic jump out of the analytics.
          this.tabLayout.post(new Runnable() {
              @Override
              public void run() {
              metricsSnooper.ignoreNextSelect = true;
              viewPager.setCurrentItem(fi, false);
            }
          });
          break;
        }
      }
    }

    // Put the tab strip back where the user had scrolled it.
    this.tabLayout.setScrollX(scrollX);
  }

  @Override
  public final CharSequence getPageTitle(int position) {
    // Only called while getCount is above 0, so categories is non-null here.
    return categories.get(position).getName();
  }

  @Override
  public Fragment getItem(int pos) {
    return LibraryListFragment.newCategory(categories.get(pos));
  }

  final long getCategoryIdAt(int position) {
    // -1 when nothing is loaded or position is past the end.
    if (categories != null && categories.size() > position) {
      return categories.get(position).getCategoryId();
    }
    return -1;
  }

  @Override
  public final int getCount() {
    return categories == null ? 0 : categories.size();
  }

  /**
   * Hook for caching the most recent fragment.
   */
  @Override
  public final void setPrimaryItem(ViewGroup container, int position, Object object) {
    // Keeps the last object passed in; the cast assumes every page is a Fragment.
    currentFragment = (Fragment) object;
    super.setPrimaryItem(container, position, object);
  }

  /**
   * Reports category page selections to UserAnalytics.
   */
  private class MetricsSnooper implements ViewPager.OnPageChangeListener {

    boolean ignoreNextSelect;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
      // A selection after a reset has no category to report.
      if (categories == null) {
        return;
      }

      // Skip the selection made programmatically in onCategoriesLoaded.
      if (ignoreNextSelect) {
        ignoreNextSelect = false;
        return;
      }

      Category category = categories.get(position);
      String catName =
            (category.getCategoryId() == -2L) ? "ALL_CATEGORIES" : Long.toString(category.getCategoryId());
      UserAnalytics.getInstance().trackLabelEvent(UserAction.NAVIGATION_MENU_CLICK, catName);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  }

}
