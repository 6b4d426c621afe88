package com.syvalio.discovery.activity.library;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.util.AttributeSet;
import android.view.View;

import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.view.ControllableViewPager;

/**
 * ViewPager that loads the categories and hands them
 * to its CategoriesPagerAdapter.
 */
public class CategoriesViewPager extends ControllableViewPager {

  /**
   * -1 means no category selected.
   */
  long selectedCategoryId = -1;
  private int initialPosition = 0;
  CategoriesProvider provider;
  ContentObserver observer;

  public CategoriesViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Loading starts at construction only if the view is visible already. Otherwise it waits for
    // onVisibilityChanged.
    startLoadingIfVisible();
  }

  public CategoriesViewPager(Context context) {
    super(context);
    startLoadingIfVisible();
  }

  private void startLoadingIfVisible() {
    if (getVisibility() == View.VISIBLE) {
      startLoading();
    }
  }

  @Override
  protected void onVisibilityChanged(View view, int visibility) {
    super.onVisibilityChanged(view, visibility);
    // Visibility changes of ancestors also arrive here; only this view's own change starts or
    // stops loading.
    if (view != this) {
      return;
    }

    if (visibility == View.VISIBLE) {
      startLoading();
    } else {
      stopLoading();
    }

  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Detaching ends loading and observing, even if the view is still marked visible.
    stopLoading();
  }

  /**
   * If the view is not visible, we want to hold off on any queries/loaders.
   */
  private synchronized void stopLoading() {
    if (provider != null) {
      provider.cancelLoad();
    }
    if (observer != null) {
      getContext().getContentResolver().unregisterContentObserver(observer);
    }

    observer = null;
    provider = null;
  }

  /**
   * Start the categories loader and observe category changes.
   */
  private synchronized void startLoading() {
    // When both already exist, repeated calls do nothing.
    if (provider == null || observer == null) {
      observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
          super.onChange(selfChange);
          // stopLoading may have cleared the provider before the change notification arrives.
          if (provider != null) {
            provider.startLoading();
          }
        }

      };

      provider = new CategoriesProvider(getContext());
      provider.startLoading();
      getContext().getContentResolver()
            .registerContentObserver(IssueContract.categoriesUri, true, observer);
    }
  }

  /**
   * Sometimes we need to select a specific category
   * in the category view pager...
   *
   * @param categoryId category ID.
   */
  public void setSelectedCategoryId(long categoryId) {
    this.selectedCategoryId = categoryId;
  }

  /**
   * Return current category ID.
   *
   * @return current category ID.
   */
  public long getSelectedCategoryId() {
    // The id of the page showing now wins when known. Otherwise the last stored id is returned.
    long catId = getSelectedCategoryIdInternal();
    if (catId != -1) {
      selectedCategoryId = catId;
    }
    return selectedCategoryId;
  }

  public void setInitialPosition(int initialPosition) {
    this.initialPosition = initialPosition;
  }

  /**
   * Return the ID of the category of the Current view within this PagerAdapter.
   */
  public long getSelectedCategoryIdInternal() {
    CategoriesPagerAdapter adapter = (CategoriesPagerAdapter) getAdapter();
    // -1 without an adapter or when the current page is past the loaded list.
    return (adapter == null) ?
          -1 :
          adapter.getCategoryIdAt(getCurrentItem());
  }

  private class CategoriesProvider extends CursorLoader {

    CategoriesProvider(Context ctx) {
      super(ctx, IssueContract.categoriesUri, null, null, null, IssueContract.Category.rank);
    }

    /**
     * Hands the loaded cursor to the pager adapter.
     * @param cursor Cursor being delivered.
     */
    @Override
    public final void deliverResult(Cursor cursor) {
      ((CategoriesPagerAdapter) getAdapter())
              .onCategoriesLoaded(cursor, getSelectedCategoryId(), initialPosition);
    }
  }
}
