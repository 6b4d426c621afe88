/*
 * Handles a tap on the bottom-navigation item that is already checked. If that item's screen is
 * showing, the tap scrolls the visible list to the top, or, when the list is already there,
 * switches the pager to a fixed page, and then expands the app bar. If a different fragment is
 * showing, the tap re-shows the item's screen unless Library has navigation disabled. It reads
 * Library's currentFragment, navigationDisabled and appBar, so it depends on showFragment keeping
 * currentFragment up to date. The whole handler is skipped when offline.
 */
package com.syvalio.discovery;

import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;

import com.syvalio.discovery.activity.collections.MyCollectionsFragment;
import com.syvalio.discovery.activity.highlights.HighlightsFragment;
import com.syvalio.discovery.activity.library.CategoriesFragment;
import com.syvalio.discovery.activity.library.CategoriesPagerAdapter;
import com.syvalio.discovery.activity.library.LibraryBaseFragment;
import com.syvalio.discovery.activity.library.MyLibraryFragment;
import com.syvalio.discovery.activity.library.MyLibraryPagerAdapter;
import com.syvalio.discovery.utils.NetworkStateMonitor;

final class NavigationItemReselectedListener implements BottomNavigationView.OnNavigationItemReselectedListener {
    private final Library library;

    NavigationItemReselectedListener(Library library) {
        this.library = library;
    }

    /**
     * Handles a second tap on the item that is already selected. When offline, this does nothing
     * at all.
     */
    @Override
    public final void onNavigationItemReselected(MenuItem menuItem) {
        if (NetworkStateMonitor.isNetworkConnected()) {
            int itemId = menuItem.getItemId();
            // Each id is tested with !=, so the matching item's code is in the else branch; browse
            // is handled in the outermost else.
            if (itemId != R.id.menu_browse) {
                if (itemId != R.id.menu_highlights) {
                    if (itemId == R.id.menu_library) {
                        // On My Library, the first reselect scrolls the current page to the top.
                        // Once it is already at the top, a reselect switches to page 0.
                        if (library.currentFragment instanceof MyLibraryFragment) {
                            MyLibraryFragment myLibrary = (MyLibraryFragment) library.currentFragment;
                            // With no pager or adapter nothing scrolls or changes, but the app bar
                            // below is still expanded.
                            if (myLibrary.viewPager != null && myLibrary.viewPager.getAdapter() != null) {
                                // The visible page is read from the adapter's currentFragment
                                // field; the cast assumes the My Library pager always uses
                                // MyLibraryPagerAdapter.
                                Fragment current = ((MyLibraryPagerAdapter) myLibrary.viewPager.getAdapter()).currentFragment;
                                if (current instanceof LibraryBaseFragment) {
                                    LibraryBaseFragment fragment = (LibraryBaseFragment) current;
                                    // A first visible position of 0 means the list is already at
                                    // the top.
                                    if (fragment.getFirstVisiblePosition() != 0) {
                                        fragment.scrollToTop();
                                    } else {
                                        myLibrary.selectTab(0);
                                    }
                                } else if (current instanceof MyCollectionsFragment) {
                                    MyCollectionsFragment fragment = (MyCollectionsFragment) current;
                                    // This test uses the first completely visible item, so a first
                                    // row that is only partly scrolled out still leads to a scroll
                                    // rather than a page switch.
                                    if (((LinearLayoutManager) fragment.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() != 0) {
                                        fragment.recyclerView.smoothScrollToPosition(0);
                                    } else {
                                        myLibrary.selectTab(0);
                                    }
                                } else {
                                    // Pages that are neither list type always go straight to page
                                    // 0.
                                    myLibrary.selectTab(0);
                                }
                            }
                            // The app bar is expanded after any scroll or page change, so the
                            // toolbar becomes visible again.
                            library.appBar.setExpanded(true);
                            return;
                        }
                        // When another screen is showing, a reselect navigates to My Library,
                        // unless navigation is disabled.
                        if (!library.navigationDisabled) {
                            // Showing the screen directly does not touch selectedDrawerItem or the
                            // title; the menu item is already checked.
                            library.showMyLibrary();
                            return;
                        }
                    }
                } else {
                    // Highlights has no pages, so a reselect there only scrolls to the top.
                    if (library.currentFragment instanceof HighlightsFragment) {
                        ((HighlightsFragment) library.currentFragment).scrollToTop();
                        library.appBar.setExpanded(true);
                        return;
                    }
                    if (!library.navigationDisabled) {
                        library.showHighlights();
                        return;
                    }
                }
            } else {
                // Browse does this the other way round from My Library: when already at the top,
                // it selects page 1, not page 0.
                if (library.currentFragment instanceof CategoriesFragment) {
                    CategoriesFragment categories = (CategoriesFragment) library.currentFragment;
                    // The categories pager must have an adapter, and its current fragment must be
                    // a LibraryListFragment. Both casts here are unchecked.
                    LibraryListFragment listFragment = (LibraryListFragment) ((CategoriesPagerAdapter) categories.viewPager.getAdapter()).currentFragment;
                    // For example, a list whose first visible position is 0 switches to page 1,
                    // while one at position 12 scrolls to the top and stays on its page.
                    if (listFragment.getFirstVisiblePosition() == 0) {
                        categories.selectTab(1);
                    } else {
                        listFragment.scrollToTop();
                    }
                    library.appBar.setExpanded(true);
                    return;
                }
                if (!library.navigationDisabled) {
                    library.showBrowse();
                }
            }
        }
    }
}
