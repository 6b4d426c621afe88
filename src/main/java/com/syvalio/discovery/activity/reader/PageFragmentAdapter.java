/*
 * Feeds a FragmentStatePagerAdapter with one PageFragment per factory page, plus a call-to-action
 * fragment in the last slot when the controller was ready at construction. Positions are turned
 * into PageIndex values using the magazine's orientation on phones and the controller's
 * orientation elsewhere. When a page's fragment is destroyed, the factory and controller release
 * that page.
 */
package com.syvalio.discovery.activity.reader;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.content.model.PageIndex;

/**
 * FragmentStatePagerAdapter that supplies a PageFragment per page, with an optional
 * call-to-action page at the end.
 */
public class PageFragmentAdapter extends FragmentStatePagerAdapter {

  private final PageFactory pageFactory;
  private final PageController pageController;
  private final boolean hasCallToAction;

  public PageFragmentAdapter(FragmentManager fragmentManager, PageController pageController, PageFactory pageFactory) {
    super(fragmentManager);
    this.pageFactory = pageFactory;
    this.pageController = pageController;
    // This flag is fixed at construction, so the count never changes if the controller becomes
    // ready later.
    this.hasCallToAction = this.pageController.isReady();
  }

  @Override public final Fragment getItem(final int position) {
    final PageIndex pageIndex = pageIndexAt(position);
    if(isCallToActionPosition(position)) {
      return CallToActionPageFragment.newInstance(pageIndex);

    } else {
      return PageFragment.newInstance(pageIndex);
    }
  }

  @Override public final int getCount() {
    final int count = this.pageFactory.getPageCount();
    // Example: 10 factory pages plus a call-to-action page gives 11 positions.
    return hasCallToAction ? count + 1 : count;
  }

  /*-----------------------------------------------------------------------------*
   *                                                                             *
   *  HELPER METHODS                                                             *
   *                                                                             *
   *-----------------------------------------------------------------------------*/
  private boolean isCallToActionPosition(int position) {
    // With 11 positions the call-to-action page is at position 10; without it, no position
    // matches.
    return hasCallToAction && position == getCount() - 1;
  }

  @Override public final void destroyItem(ViewGroup container, int position, Object object) {
    // After the base adapter removes the fragment, ordinary pages free factory resources and are
    // dropped from the controller. The call-to-action page has none to free.
    super.destroyItem(container, position, object);
    if(!isCallToActionPosition(position)) {

      // Let the content system know that we don't need all the resources
      // for this page anymore.
      final PageIndex pageIndex = pageIndexAt(position);
      this.pageFactory.releasePage(pageIndex);
      this.pageController.destroyPage(pageIndex);
      this.pageController.removePage(pageIndex);
    }
  }

  private PageIndex pageIndexAt(final int position) {
    PageIndex pageIndex;
    if(NimEnv.isPhone()) {
      pageIndex = PageIndex.of(position, this.pageController.getMagazine().orientation);

    } else {
      pageIndex = PageIndex.of(position, this.pageController.getOrientation());
    }
    return pageIndex;
  }
}
