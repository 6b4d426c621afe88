/*
 * Shows a magazine issue as swipeable pages in a ViewPager with an underline indicator, and keeps
 * the reader's position in step with the activity's NIMPageController. Until a MagazineModel
 * arrives over the bus, the pager holds a placeholder adapter. onModelAvailable then builds a
 * MagazinePageFactory and a policy-supplied adapter. It picks the starting page from the opening
 * targets, the stored last page or page 0, and moves that page to the other orientation when
 * needed. Swipes set a pending page number that reaches the controller only when scrolling
 * settles, while SetPageEvent moves the pager from the controller side. onPause stores the
 * position as the last page viewed, and onResume posts visibility again.
 */
package com.syvalio.discovery.activity.reader;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvalio.discovery.ErrorCodes;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.CustomShareActivity;
import com.syvalio.discovery.activity.reader.action.BrowsePageEvent;
import com.syvalio.discovery.activity.reader.action.LeavePageEvent;
import com.syvalio.discovery.activity.reader.action.PageVisibleEvent;
import com.syvalio.discovery.activity.reader.action.SetPageEvent;
import com.syvalio.discovery.activity.reader.open.AbsReaderOpeningDefinition;
import com.syvalio.discovery.activity.reader.open.IssueOpeningDefinition;
import com.syvalio.discovery.activity.reader.view.UnderlinePageIndicator;
import com.syvalio.discovery.content.model.Article;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.utils.StringUtil;
import com.squareup.otto.Subscribe;

import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class MagazineFragment extends Fragment implements ViewPager.OnPageChangeListener, MagazineFragmentMvpView, PageFragment.Host {
  public static final String logTag = StringUtil.buildLogTag(MagazineFragment.class);
  private PageFactory pageFactory;
  private ViewPager pager;
  /**
   * Placeholder adapter so the pager can be wired in onCreateView before any model exists;
   * onModelAvailable replaces it with the adapter from the reader policy.
   */
  private PagerAdapter pagerAdapter = new DummyPageAdapter();
  /**
   * Pages kept alive on each side of the current one; onLowMemory lowers it one step at a time but
   * never below 1.
   */
  private int offscreenPageLimit = 1;
  private UnderlinePageIndicator pageIndicator;
  /**
   * Taken from pageController.getCurrentPage() in onPause and passed back in PageVisibleEvent when
   * the page is resumed.
   */
  private int savedPosition = 0;
  /**
   * Set by onPageSelected and cleared once the scroll goes idle, so the controller gets a single
   * setPage per finished swipe rather than one per intermediate selection.
   */
  private boolean pageChangePending = false;
  /**
   * Kept so a margin set before the view exists is still applied in onCreateView.
   */
  private int indicatorBottomMargin = 0;
  /**
   * Page to show or resume at, seeded from the parent fragment, chosen in onModelAvailable, moved
   * by SetPageEvent and rebuilt in onPause.
   */
  PageIndex currentPage;
  /**
   * Controller page number, written by swipes, SetPageEvent, BrowsePageEvent and model setup, and
   * pushed to the controller when a swipe settles.
   */
  private int pageNumber;

  NIMPageController pageController;
  private Container container;
  /**
   * Opening targets copied from an IssueOpeningDefinition in onAttach. onModelAvailable tries them
   * in the order pageKey, articleId, articleName, initialPageId, and only while currentPage is
   * still unset.
   */
  private String articleName = null;
  private String articleId = null;
  private String pageKey = null;
  private String initialPageId = null;

  private MagazineFragmentPresenter presenter = new MagazineFragmentPresenter();

  public static MagazineFragment newInstance() {
    return new MagazineFragment();
  }

  /**
   * The parent must be a NIMReaderContentFragment, or the cast throws. Its page index, when
   * present, becomes the starting page and wins over every opening target.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    NIMReaderContentFragment parent = (NIMReaderContentFragment) getParentFragment();
    PageIndex parentPage = parent.pageIndex;
    if (parentPage != null) {
      currentPage = parentPage;
    }
    // Linked here and cleared in onDestroyView; takeScreenshot reaches the host activity through
    // this link.
    presenter.view = this;
  }

  /**
   * Only a NIMReader host is accepted, and any other context throws ClassCastException. Targets
   * are read only from an IssueOpeningDefinition; otherwise they stay null and model setup falls
   * back to the stored last page.
   */
  @Override public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof NIMReader) {
      AbsReaderOpeningDefinition openingDefinition = ((NIMReader)getActivity()).openingDefinition;
      if (openingDefinition instanceof IssueOpeningDefinition) {
        IssueOpeningDefinition definition = (IssueOpeningDefinition) openingDefinition;
        articleName = definition.articleRiUuid;
        articleId = definition.sectionId;
        pageKey = definition.issueKey;
        initialPageId = definition.navTo;
      }
    } else {
      throw new ClassCastException();
    }
  }

  /**
   * The indicator takes the pager and forwards page changes to this fragment, so this fragment
   * listens through the indicator and not the pager. Both the global Events bus and the activity
   * bus are registered here so SetPageEvent, model and network events arrive, and onDestroyView
   * undoes each registration.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Timber.d("Starting view creation.");
    View rootView = inflater.inflate(R.layout.fragment_magazine, container, false);
    pager = rootView.findViewById(R.id.pager);
    pager.setOffscreenPageLimit(offscreenPageLimit);
    pager.setAdapter(pagerAdapter);
    pageIndicator = rootView.findViewById(R.id.indicator);
    pageIndicator.setViewPager(pager);
    pageIndicator.setOnPageChangeListener(this);
    final FrameLayout.LayoutParams indicatorLayout = (FrameLayout.LayoutParams) pageIndicator.getLayoutParams();
    indicatorLayout.setMargins(0, 0, 0, indicatorBottomMargin);
    Events.register(this);
    ((NIMReader)getActivity()).registerBus(this);
    return rootView;
  }

  /**
   * Mirrors onCreateView: the presenter is detached, then the controller and both buses are
   * unregistered.
   */
  @Override public void onDestroyView() {
    presenter.view = null;
    super.onDestroyView();
    if (pageController != null) {
      pageController.unregister(this);
    }
    Events.unregister(this);
    ((NIMReader)getActivity()).unregisterBus(this);
  }

  /**
   * The controller is read from the activity on every resume before resumePage, which does nothing
   * until the controller has both model and policy.
   */
  @Override public void onResume() {
    super.onResume();
    pageController = ((NIMReader)getActivity()).pageController;
    resumePage();
  }

  /**
   * Phones only post PageVisibleEvent for currentPage, without scrolling. Other devices scroll to
   * currentPage when its orientation matches the device. Otherwise they look up the matching page
   * in the device orientation, and a result of -1 or an empty orientation leaves the pager where
   * it is. updateViewedArticles always receives the original currentPage.
   */
  private void resumePage() {
    if (currentPage != null && pageController != null && pageController.hasModelAndPolicy()) {
      if (NimEnv.isPhone()) {
        pageController.postToPage(currentPage, new PageVisibleEvent(currentPage, savedPosition));
      } else if (isSameOrientation()) {
        Timber.d("Resuming to same orientation: %s", currentPage);
        scrollToPage(currentPage);
        pageController.postToPage(currentPage, new PageVisibleEvent(currentPage, savedPosition));
      } else {
        int complement;
        PageIndex index;
        MagazineModel magModel;
        magModel = pageController.magazine;
        if (magModel.getPageCount(PageStack.Orientation.fromResources(getResources())) > 0) {
          int temp;
          // -1 means the page has no counterpart in the other orientation, so no scroll or
          // visibility event is posted.
          if ((temp = magModel.getPageNumber(currentPage)) == -1) {
            Timber.d("%s has no orientation complement.  Not setting resume page.", currentPage);
          } else {
            complement = temp;

            index = PageIndex.of(complement, PageStack.Orientation.fromResources(getResources()));
            scrollToPage(index);
            Timber.d("Resuming to complement.  Switching from %s to %s", currentPage, index);
            pageController.postToPage(index, new PageVisibleEvent(index, savedPosition));
          }
        }
      }

      pageController.updateViewedArticles(currentPage);
    }
  }

  /**
   * Compares the page's orientation with the device's current configuration; currentPage must not
   * be null.
   */
  private boolean isSameOrientation() {
    return currentPage.getOrientation().equals(PageStack.Orientation.fromOsValue(getResources().getConfiguration().orientation));
  }

  /**
   * Nothing is saved while the keyguard restricts input or before the controller has model and
   * policy.
   */
  @Override public void onPause() {
    final KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
    if (pageController != null && pageController.hasModelAndPolicy() && !km.inKeyguardRestrictedInputMode()) {
      MagazineModel m = pageController.magazine;
      int pageNum;
      // With pages in the pager, the position is the last page of the group at the current item.
      // With none, it falls back to the stored last page viewed minus one, so a stored 5 gives
      // page 4.
      if (pager.getChildCount() > 0) {
        pageNum = pageController.getGroupEndPage(pager.getCurrentItem());
      } else {
        Container c = ((NIMReader) getActivity()).openingDefinition.getContainer();
        pageNum = c.getContentStatus().getLastPageViewed() - 1;
      }
      PageStack.Orientation o = m.orientation;
      currentPage = PageIndex.of(pageNum, o);
      // LeavePageEvent goes out before savedPosition is read, so the saved value is the
      // controller's page at the moment of leaving.
      pageController.postToPage(currentPage, new LeavePageEvent(currentPage));
      this.savedPosition = pageController.getCurrentPage();

      // The signed form is what onModelAvailable reads back through
      // PageIndex.fromSignedPageNumber.
      int saveIt = currentPage.signedPageNumber();
      PresentationClass presentation = ((NIMReader)getActivity()).currentPresentationClass();
      if (presentation != null) {
        Container c = ((NIMReader) getActivity()).openingDefinition.getContainer();
        // Stored only when a presentation class is set. The write is subscribed on the AsyncTask
        // thread pool so it stays off the UI thread, and its result is ignored.
        c.getContentStatus()
            .setLastPageViewed(saveIt)
            .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
            .subscribe();
      }
    }
    super.onPause();
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
    // One step down per call with a floor of 1: a limit of 3 becomes 2, and 1 stays 1.
    offscreenPageLimit = ((offscreenPageLimit == 1) ? 1 : offscreenPageLimit - 1);
    pager.setOffscreenPageLimit(offscreenPageLimit);
    Timber.d("Reducing off screen page limit to %d", offscreenPageLimit);
  }

  /**
   * Releasing the factory clears its content callback and its page assembler before the fragment
   * leaves the activity.
   */
  @Override public void onDetach() {
    if (pageFactory != null) {
      pageFactory.release();
      pageFactory = null;
    }
    super.onDetach();
  }

  ///////////////////////////////////////////
  // Menu handling
  ///////////////////////////////////////////

  @Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    // The menu is inflated only once the controller has a magazine and a current article.
    // onSetPage calls invalidateOptionsMenu, so the menu is built again after navigation.
    if (pageController != null && pageController.magazine != null && pageController.getCurrentArticle() != null) {
      inflater.inflate(R.menu.menu_reader, menu);
      MenuItem item = menu.findItem(R.id.action_share);
      Drawable icon = item.getIcon();
      // Tints the share icon white regardless of its drawable's own colour.
      icon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_magazine_menu:
        // Consumed without further handling.
        break;
      case R.id.action_back:
        // Back pops the controller's history and records the page being left as prevPage. With an
        // empty history nothing moves, but the item still counts as handled.
        if (!pageController.pageHistory.isEmpty()) {
          pageController.prevPage = pageController.currentPage;
          pageController.currentPage = pageController.pageHistory.pop();
          pageController.setPage(pageController.currentPage);
        }
        break;
      case R.id.action_share:
        String issueIntent = "ISSUE";
        String articleIntent = "ARTICLE";
        // Container type 0 is tracked as ISSUE, any other type as ARTICLE.
        String intent = pageController.container.getContainerType() == 0 ? issueIntent : articleIntent;
        UserAnalytics.getInstance().trackLabelEvent(UserAction.SHARE_INTENT, intent);

        String pdfUrl = pageController.container.getTkc();
        String date = pageController.container.getCoverSortDate();
        String advertCode = pageController.getCurrentArticle().articleCode;
        String type = "ARTICLE";
        // An article without an article code is shared as a PAGE, using its articleKey in place of
        // the code.
        if (advertCode == null) {
          advertCode = pageController.getCurrentArticle().articleKey;
          type = "PAGE";
        }
        View vista = getActivity().getWindow().getDecorView();   // This is the root view
        vista = vista.findViewById(R.id.pager);         // This is what we REALLY want to capture.
        // Only the pager is captured, not the toolbar or indicator. The path is null when the
        // image cannot be written.
        String screenshotPath = presenter.takeScreenshot(vista);
        long issueTitleID = pageController.container.getTitleId();
        String pubMonth = pageController.container.getTitle().getName();
        String monthYear = pageController.container.getCoverDateOrFormattedCoverDate();
        String articleSubtitle = pageController.getCurrentArticle().subtitle;
        String articleAuthor = pageController.getCurrentArticle().author;
        String articleTitle = pageController.getCurrentArticle().title;
        String issueID = pageController.container.getIssueId();
        PageIndex page = PageIndex.of(pageController.getPageNumber(), pageController.orientation);
        PageStack stack = pageController.magazine.getStack(page);
        // The thumbnail URL joins the download root and the stack's page name, and stays empty
        // when the model has no stack for the current page.
        String thumbnailURL = "";
        if (stack != null) {
          thumbnailURL = pageController.container.getDownloadRoot() + stack.pageName;
        }

        CustomShareActivity.start(getActivity(), pdfUrl, date, advertCode,
            screenshotPath, pubMonth, issueTitleID, monthYear, articleSubtitle,
            articleAuthor, articleTitle, thumbnailURL, issueID, pageController.getPageNumber(), pageController.orientation, type);
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  ///////////////////////////////////////////
  // Bus handling
  ///////////////////////////////////////////

  @Subscribe public void onSetPage(SetPageEvent o) {
    if (pager != null) {
      final PageIndex originPage = o.pageIndex;
      int toPageNumber = pageController.getGroupStartPage(originPage.getIndex());
      pager.setCurrentItem(toPageNumber, true);
    }
    pageNumber = o.pageIndex.getIndex();
    currentPage = o.pageIndex;
    getActivity().invalidateOptionsMenu();
  }

  /**
   * Records the page number only; the pager is not moved.
   */
  @Subscribe public void onBrowsePage(BrowsePageEvent o) {
    pageNumber = o.pageNumber;
  }

  ///////////////////////////////////////////
  // Page changes
  ///////////////////////////////////////////
  @Override public void onPageSelected(int position) {
    pageNumber = pageController.getGroupEndPage(position);
    pageChangePending = true;
  }

  /**
   * The pending flag stops a scroll that settles without a new selection from calling setPage
   * again.
   */
  @Override public void onPageScrollStateChanged(int state) {
    if (state == ViewPager.SCROLL_STATE_IDLE && pageChangePending) {
      pageController.setPage(pageNumber);
      pageChangePending = false;
    }
  }

  @Override public void onPageScrolled(int arg0, float arg1, int arg2) { }

  ///////////////////////////////////////////
  // Bottom margin
  ///////////////////////////////////////////

  public final void setIndicatorBottomMargin(final int bottomMargin) {
    indicatorBottomMargin = bottomMargin;
    if (pageIndicator != null) {
      final FrameLayout.LayoutParams indicatorLayout = (FrameLayout.LayoutParams) pageIndicator.getLayoutParams();
      indicatorLayout.setMargins(0, 0, 0, indicatorBottomMargin);
      pageIndicator.requestLayout();
    }
  }

  ///////////////////////////////////////////
  // Interface Stuff
  ///////////////////////////////////////////

  @Override public final PageFactory getPageFactory() {
    return pageFactory;
  }

  @Override public final Activity getHostActivity() { return (NIMReader) getActivity(); }

  ///////////////////////////////////////////
  // Model / Network Response Handling
  ///////////////////////////////////////////
  @Subscribe public void onNetworkStateChange(final NetworkEvents.NetworkStateChangeEvent event) {
    if (event.connected) {
      if (pager != null) pager.getAdapter().notifyDataSetChanged();
      if (container == null) {
        Timber.d("Container not set; bailing out on network state change.");
        return;
      }

      if (IssuePreparationService.isDownloadAllowed(container.getContainerId()) && pageFactory != null) {
        // Clear offline errors and request the content again.
        final MagazinePageFactory mpf = (MagazinePageFactory) pageFactory;
        for (final MagazinePageFactory.BuildOrder b : mpf.buildOrders.values()) {
          if (b.stack.error == ErrorCodes.OFFLINE) {
            b.stack.error = null;
          }
        }

        mpf.requestContent();
        MagazineModel mm = mpf.model;
        for (SparseArray<PageStack> ps : mm.stacksByOrientation.values()) {
          for (int x = 0; x < ps.size(); x++) {
            PageStack p = ps.valueAt(x);
            if (p != null && p.error == ErrorCodes.OFFLINE) {
              p.error = null;
            }
          }
        }
      }
    }
  }

  /**
   * All setup runs inside one try, so any exception is logged at debug level and leaves setup
   * partly done. The controller is reset, this fragment registers with it, and a new factory and
   * adapter replace the old ones. Then the start page is chosen, moved to a valid orientation, and
   * scrolled to.
   */
  @Subscribe public void onModelAvailable(final MagazineModel model) {
    try {
      container = ((NIMReader) getActivity()).openingDefinition.getContainer();
      this.pageController = ((NIMReader) getActivity()).pageController;
      pageController.destroy();

      // A second registration throws IllegalArgumentException, which is taken to mean the fragment
      // is already registered.
      try {
        pageController.register(this);
      } catch (IllegalArgumentException ex) {
        Timber.i(ex, "Magazine fragment already registered.");
      }

      // The previous factory's assembler is released before a new factory takes over the same
      // content manager.
      if (pageFactory != null) {
        pageFactory.release();
        pageFactory = null;
      }

      MagazineModel mm = pageController.magazine;
      pageFactory = new MagazinePageFactory((NIMReader) getActivity(), mm, ((NIMReader) getActivity()).contentManager, pageController);
      pagerAdapter = pageController.readerPolicy.createPagerAdapter(getChildFragmentManager(), pageController, pageFactory);
      pager.setAdapter(pagerAdapter);
      pagerAdapter.notifyDataSetChanged();

      // An orientation with no pages switches the controller to the other one; a landscape model
      // with landscapePageCount 0 is shown in portrait.
      if (mm != null) {
        if (mm.landscapePageCount == 0 && mm.orientation == PageStack.Orientation.LANDSCAPE) {
          pageController.setOrientation(PageStack.Orientation.PORTRAIT);
          pager.getAdapter().notifyDataSetChanged();
        }
        if (mm.portraitPageCount == 0 && mm.orientation == PageStack.Orientation.PORTRAIT) {
          pageController.setOrientation(PageStack.Orientation.LANDSCAPE);
          pager.getAdapter().notifyDataSetChanged();
        }
      }
      // For a non-zero container type under the ETV presentation, page 0 is forced, overriding
      // even the parent's page.
      if (container.getContainerType() != 0 && ((NIMReader) getActivity()).currentPresentationClass() == PresentationClass.ETV) {
        // Start at the first page.
        this.currentPage = PageIndex.of(0, mm.orientation);
      }

      if (currentPage == null) {
        if (pageKey != null) {
          // The pair's first element is the PageIndex for the key; other targets are tried only if
          // this lookup finds nothing.
          Pair loc = mm.getPageLocation(pageKey);
          if (loc != null) {
            currentPage = (PageIndex) loc.first;
          }
        }


        if (currentPage == null && articleId != null) {
          final Article a = mm.articlesById.get(articleId);
          currentPage = (a != null ? a.getIndex(mm.orientation) : null);
        }

        if (currentPage == null && articleName != null) {
          currentPage = null;
          for (final Article a : mm.articles) {
            if (articleName.equals(a.articleCode)) {
              currentPage = a.getIndex(mm.orientation);
              break;
            }
          }
        }
        if (currentPage == null && initialPageId != null)
          currentPage = mm.getPageIndex(initialPageId, mm.orientation);

        // Targets are cleared so a later model delivery does not apply them again.
        pageKey = null;
        articleId = null;
        articleName = null;
        initialPageId = null;
      }

      // A stored 0 means page 0 of the model's orientation. Any other value is decoded as a signed
      // page number saved by onPause. The controller's page is synced as well.
      if (currentPage == null) {
        // Need to resume at the last viewed page:
        int pageNumber = container.getContentStatus().getLastPageViewed();
        if (pageNumber == 0) {
          currentPage = PageIndex.of(pageNumber, mm.orientation);
        } else {
          currentPage = PageIndex.fromSignedPageNumber(pageNumber);
        }
        pageController.currentPage = currentPage.getIndex();
      }
      // Ensure we are on a valid orientation
      if (!isSameOrientation()) {
        final PageIndex oldPage = currentPage;
        final PageStack.Orientation newOrientation = oldPage.getOrientation();
        final int startPage = oldPage.getIndex();
        int translatedPage = -1;
        PageIndex translatedPageIndex;

        if (mm.getPageCount(newOrientation.opposite()) == 0) {
          Timber.d("LULZ // no opposing data, returning %s", PageIndex.beforeFirst);
          translatedPageIndex = PageIndex.beforeFirst;
        } else {
          for (int x = startPage; translatedPage == -1 && x >= 0; --x) {
            translatedPage = mm.getPageNumber(x, newOrientation);
          }
          translatedPageIndex = PageIndex.of(translatedPage, newOrientation.opposite());
        }

        if (!PageIndex.beforeFirst.equals(translatedPageIndex)) {
          currentPage = translatedPageIndex;
        }
      }

      // The activity's page counter and the controller are set to the chosen page before
      // resumePage posts its visibility.
      pageNumber = currentPage.getIndex();

      pageController.getGroupStartPage(pageNumber);
      scrollToPage(currentPage);
      ((NIMReader) getActivity()).pageCounter = pageNumber;
      pageController.setPage(pageNumber);
      resumePage();
    } catch (Exception ex) {
      Timber.d(ex, "Error setting up model.");
    }
  }

  /**
   * Converts a page to the pager position of its group start and jumps there without animation.
   */
  private void scrollToPage(PageIndex page) {
    final int index = pageController.getGroupStartPage(page.getIndex());
    pager.setCurrentItem(index);
  }
}
