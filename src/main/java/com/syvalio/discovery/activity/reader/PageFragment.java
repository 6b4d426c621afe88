/*
 * Shows one reader page inside a FrameLayout, stacking a placeholder, the built page or an error
 * view as children. Setup is event-driven: onCreateView registers on the reader bus and Events,
 * and onModelAvailable then stores the model, inflates the placeholder, subscribes to thumbnails
 * and starts a loader keyed by the page number. onLoadFinished caches the loaded PageStack in the
 * model and asks the host's PageFactory to build the page, which calls back onPageComplete with
 * either the page container or an error container. onPause saves a 0..1 scroll fraction on the
 * reader, and onWebViewLoaded restores it; network and cellular events clear the error and restart
 * the loader.
 */
package com.syvalio.discovery.activity.reader;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.syvalio.discovery.ErrorCodes;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.RxBaseFragment;
import com.syvalio.discovery.activity.ThumbnailPublisher;
import com.syvalio.discovery.activity.reader.action.KeyboardSmoothScrollActor;
import com.syvalio.discovery.activity.reader.action.KeyboardSnapScrollActor;
import com.syvalio.discovery.activity.reader.action.PopulationCompleteEvent;
import com.syvalio.discovery.activity.reader.action.WebViewLoadingEvent;
import com.syvalio.discovery.activity.reader.view.NIMWebView;
import com.syvalio.discovery.activity.reader.view.SmoothTouchListener;
import com.syvalio.discovery.activity.reader.view.ZoomableListLayout;
import com.syvalio.discovery.activity.reader.view.ZoomableListLayoutSnapTouchListener;
import com.syvalio.discovery.activity.reader.view.ZoomablePageStackAdapter;
import com.syvalio.discovery.activity.reader.view.ZoomableSnapGestureListener;
import com.syvalio.discovery.content.loader.PageLoader;
import com.syvalio.discovery.content.loader.v4.Size;
import com.syvalio.discovery.content.manager.ResourceMapper;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.event.CellularDataOverrideEvent;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.squareup.otto.Subscribe;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import timber.log.Timber;

/**
 * A fragment representing a single Page of the Reader
 */
public class PageFragment extends RxBaseFragment implements LoaderManager.LoaderCallbacks<PageStack>, PageFactory.Callbacks {
  /**
   * Must be implemented by the parent fragment, because onDestroyView and onLoadFinished cast
   * getParentFragment() to it to reach the shared PageFactory.
   */
  public interface Host {
    public PageFactory getPageFactory();
  }

  /**
   * Placeholder shown until a PopulationCompleteEvent arrives. It is built in onModelAvailable,
   * ETV or generic.
   */
  ViewGroup placeholderView;
  /**
   * Set only on the error path of onPageComplete, so a refresh or population event can hide it.
   */
  ViewGroup errorView;
  /**
   * Root view inflated in onCreateView; every placeholder, page and error view is added here, with
   * the newest on top.
   */
  FrameLayout container;
  ThumbnailPublisher thumbnailPublisher;
  PageIndex pageIndex;
  MagazineModel magazineModel;
  /**
   * Stays null until the model holds a stack for this page or the loader delivers one; several
   * methods check it before use.
   */
  PageStack pageStack = null;
  NIMPageController pageController;
  /**
   * Sentinel meaning no thumbnail path has arrived yet. loadThumbnail and refreshPreparedState
   * compare against this exact string.
   */
  String thumbnailId = "MISSING_THUMB_ID";

  private ZoomableListLayout zoomableLayout = null;
  private PageRenderingHints renderingHints;
  /**
   * Read from default shared preferences in onCreate, defaulting to false.
   */
  private boolean preferenceEnabled = false;

  /**
   * Receives the publisher's full thumbnail list and picks this page's entry by index. It is
   * disposed after a thumbnail loads or the page completes, so it stops reacting after that.
   */
  DisposableObserver<List<ThumbnailPublisher.ThumbnailEntry>> thumbnailObserver =
      new DisposableObserver<List<ThumbnailPublisher.ThumbnailEntry>>() {

        @Override public void onNext(List<ThumbnailPublisher.ThumbnailEntry> thumbnails) {
          // Returns while the fragment is detached; the cast result is only null-checked.
          if (((NIMReader) getActivity()) == null) return;

          // Skip the thumbnail once the page view is in place, the page has failed,
          // or the presentation shows no placeholder.
          if (isLastPageView() || pageStack == null || pageStack.error != null || !magazineModel.presentationClass.showThumbnailPlaceholder()) {
            return;
          }

          final int pageNumber = pageIndex.getIndex();

          // The list must hold an entry at this page's index. The path is kept in the field so
          // that refreshPreparedState can load it again later.
          thumbnailId = thumbnails.get(pageNumber).thumbPath;
          loadThumbnail(thumbnailId);
        }

        @Override public void onError(Throwable e) {
          Timber.e(e, "Thumb subscriber error.  Everything is terrible!");
        }

        @Override public void onComplete() {
          Timber.d("Thumb subscriber complete.  Do nothing?");
        }
      };


  /**
   * Uses the default rendering hints
   */
  public static PageFragment newInstance(PageIndex pageIndex) {
    // The default hints centre the page (PageGravity.CENTER).
    return newInstance(pageIndex, PageRenderingHints.defaultHints());
  }

  /**
   * Values go into the argument Bundle under "pageIndex" and "renderingHints", the keys onCreate
   * reads back. Both types are Parcelable, so they survive fragment recreation.
   */
  public static PageFragment newInstance(PageIndex pageIndex, PageRenderingHints hints) {
    PageFragment fragment = new PageFragment();
    Bundle args = new Bundle();
    args.putParcelable("pageIndex", pageIndex);
    args.putParcelable("renderingHints", hints);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle args = getArguments();
    pageIndex = args.getParcelable("pageIndex");
    renderingHints = args.getParcelable("renderingHints");
    setHasOptionsMenu(true);
    boolean dark = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getResources().getString(
        R.string.settings_enable_key), false);
    preferenceEnabled = dark;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view is inflated without attaching to the parent, because the pager attaches the
    // returned view itself.
    this.container = (FrameLayout) inflater.inflate(R.layout.page_frame, container, false);
    ((NIMReader) getActivity()).registerBus(this);
    Events.register(this);
    return this.container;
  }

  /**
   * The sentinel test runs first, so pageStack is only dereferenced once a real path exists. In
   * that case pageController must already be set by onModelAvailable.
   */
  final void loadThumbnail(String thumbnailId) {
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }

    if (!"MISSING_THUMB_ID".equals(thumbnailId) && pageStack.ready) {
      ThumbnailPlaceholderHelper.loadThumbnail(getActivity(), placeholderView, thumbnailId, pageStack, pageController.readerPolicy,
          renderingHints);
      // One successful load ends thumbnail updates for this fragment.
      thumbnailObserver.dispose();
    }
  }

  @Override public void onDestroyView() {
    ((PageFragment.Host) getParentFragment()).getPageFactory().releasePage(pageIndex);
    container.removeAllViews();
    if (zoomableLayout != null) {
      if (zoomableLayout.adapter != null) {
        // Each view the zoomable layout still maps is handed back to the adapter's recycler, but
        // only when the layout has an adapter.
        for (View view : zoomableLayout.viewByPosition.values()) {
          ZoomablePageStackAdapter.recyclePage(view);
        }
      }
    }
    ((NIMReader) getActivity()).unregisterBus(this);
    Events.unregister(this);
    super.onDestroyView();
  }

  /**
   * The order matters here: the model, stack and pageController must all be set before initLoader.
   * onCreateLoader reads magazineModel, and later steps read pageController.
   */
  @Subscribe public void onModelAvailable(MagazineModel magModel){
    Timber.d("%s // onModelAvailable", pageIndex);
    this.magazineModel = magModel;

    thumbnailPublisher = ((NIMReader) getActivity()).thumbnailPublisher;
    disposables.add(thumbnailPublisher.subscribe(thumbnailObserver));
    pageStack = magazineModel.getStack(pageIndex);

    if (magazineModel.presentationClass == PresentationClass.ETV) {
      // ETV pages pick an issue or book placeholder from the container type, and get no progress
      // tint. Every other presentation uses the shared placeholder and tints the progress
      // indicator inside container.
      final int layout = magazineModel.container.isIssue() ? R.layout.etv_issue_placeholder : R.layout.etv_book_placeholder;
      placeholderView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(layout, null);
      attachSmoothTouch(placeholderView);
    } else {
      placeholderView = (ViewGroup) ThumbnailPlaceholderHelper.inflatePlaceholder(getActivity());
      attachSmoothTouch(placeholderView);

      ProgressBar progress = (ProgressBar) this.container.findViewById(R.id.progressIndicator);
      progress.getIndeterminateDrawable()
          .setColorFilter(getResources().getColor(R.color.progress_bar), PorterDuff.Mode.SRC_ATOP);
    }
    // If the stack is missing or not ready, the thumbnail request waits for onLoadFinished.
    if (pageStack == null || !pageStack.ready) {
      Timber.d("%s Page stack data not ready yet.", pageIndex);
    } else {
      thumbnailPublisher.requestThumbnail(pageStack);
    }

    pageController = ((NIMReader) getActivity()).pageController;
    pageController.registerToPage(pageIndex, this);
    getActivity().invalidateOptionsMenu();
    initLoader();
  }

  final void initLoader(){
    // Using the signed page number as the loader id gives each page its own loader. startLoading
    // forces a load even when initLoader returns an existing loader with that id.
    getLoaderManager().initLoader(pageIndex.signedPageNumber(), null, this).startLoading();
  }

  /**
   * The PageFactory calls this once the page is built. A container the factory did not manufacture
   * with no error is ignored. Otherwise the real container gets touch handling and goes on top,
   * and an error container is kept as errorView.
   */
  @Override public final void onPageComplete(final PageIndex pageIndex, final View container, final ErrorCodes error) {
    if (((NIMReader) getActivity()) != null) {
      ((NIMReader) getActivity()).needsRefresh = false;
    }
    Timber.d("%s page complete. %s", this.pageIndex, error == null ? "" : error);

    final boolean manufactured = MagazinePageFactory.isPageManufactured(container);
    if (!manufactured && error == null) {
      return;
    }

    // Either way, stop listening for thumbnails.
    thumbnailObserver.dispose();

    final int pageNumber = pageIndex.getIndex();
    if (error == null) {
      // This is the actual page container (not an error container). Add it.
      if (getActivity() != null && !getActivity().isFinishing()) {
        zoomableLayout = (ZoomableListLayout) container.findViewById(R.id.zoomable);
        // This local shadows the pageController field; the keyboard actor registrations below use
        // the field.
        PageController pageController = ((NIMReader) getActivity()).pageController;

        boolean isEReader = pageController.getPolicy().isFitWidth();
        if (zoomableLayout != null) {
          // Free-scrolling stacks and fit-width policies use smooth scrolling with fling and a
          // smooth keyboard actor. All other pages snap page by page through setTouchListener.
          if (pageStack.isFreeScrolling() || isEReader) {
            GestureDetector detector = new GestureDetector(getActivity(),
                new NIMReaderContentFragment.ReaderGestureListener(getActivity(), pageController, zoomableLayout, this.pageIndex));
            zoomableLayout.setOnTouchListener(new SmoothTouchListener(detector));
            zoomableLayout.setFlingEnabled(true);
            KeyboardSmoothScrollActor scroller = new KeyboardSmoothScrollActor(zoomableLayout);
            this.pageController.registerToPage(this.pageIndex, scroller);
          } else {
            setTouchListener(zoomableLayout, pageController);
          }
        }
      }
      addPageView(container);
    } else {
      // Error container: keep it so it can be hidden on refresh.
      errorView = (ViewGroup) container;
      // attachSmoothTouch also adds the error container to the view tree.
      attachSmoothTouch(container);
    }

    // Report how long it took to open the page the reader started on.
    if (error == null && ((NIMReader) getActivity()) != null) {
      final long time = ((NIMReader) getActivity()).startTime;
      // A startTime of 0 means the time was already reported, so only the page at pageCounter
      // reports once. For example, a start of 1000 and now of 1800 tracks 800 ms, and startTime is
      // then reset to 0.
      if (time > 0 && ((NIMReader) getActivity()).pageCounter == pageNumber) {
        ((NIMReader) getActivity()).openingDefinition.trackReadTime(magazineModel.presentationClass, (System.currentTimeMillis() - time));
        ((NIMReader) getActivity()).startTime = 0L;
      }
    }
  }

  /**
   * Configures snap scrolling. The snap distance comes from computeHeight, so the container must
   * already be laid out, and fling is turned off so the snap listener controls movement.
   */
  private void setTouchListener(ZoomableListLayout zoomableLayout, PageController pageController) {
    if (getActivity() == null) {
      return;
    }

    int height = computeHeight();
    GestureDetector detector = new GestureDetector(getActivity(),
        new ZoomableSnapGestureListener(getActivity(), pageController, zoomableLayout, height, this.pageIndex));
    zoomableLayout.setOnTouchListener(new ZoomableListLayoutSnapTouchListener(zoomableLayout, height, detector));
    zoomableLayout.setFlingEnabled(false);
    KeyboardSnapScrollActor scroller = new KeyboardSnapScrollActor(zoomableLayout);
    this.pageController.registerToPage(this.pageIndex, scroller);
  }

  @Override public void onPause() {
    // Nothing to save without a model
    if (magazineModel == null) {
      super.onPause();
      return;
    }

    // Stays null if no scroll source is found, and then nothing is saved.
    Float scrollFraction = null;
    if (magazineModel.presentationClass == PresentationClass.ETV) {
      ScrollView scroller = (ScrollView) container.findViewById(R.id.etvContentContainer);
      if (scroller != null) {
        // Example: scrollY 300 over a content height of 1200 gives 0.25.
        scrollFraction = (float) scroller.getScrollY() / scroller.getChildAt(0).getHeight();
      }

    } else if (zoomableLayout != null) {
      // This measures the content position at the bottom edge of the visible area. Example:
      // translationY -400 plus height 600 gives 1000, which is 500 at scale 2; over a content
      // height of 2000 that gives 0.25.
      float videoHeight = -zoomableLayout.findViewById(R.id.zoomable_content).getTranslationY() + computeHeight();
      videoHeight /= zoomableLayout.getScaleFactor();
      scrollFraction = videoHeight / zoomableLayout.getContentHeight();

    } else {
      NIMWebView webView = (NIMWebView) container.findViewById(R.id.webview);
      if (webView != null && webView.loaded) {
        scrollFraction = (float) webView.getScrollY() / webView.getVerticalScrollRange();
      }
    }

    if (!((NIMReader) getActivity()).needsRefresh && scrollFraction != null) {
      // The fraction is saved only when no refresh is pending and it lies in [0, 1). A zero
      // denominator gives NaN or infinity in float division, and both fail this range check.
      if (scrollFraction >= 0 && scrollFraction < 1) {
        ((NIMReader) getActivity()).setScrollPosition(pageIndex, scrollFraction);
        Timber.e("page index: " + pageIndex.toString() + "    scroll fraction: " + scrollFraction);
      }
    }
    super.onPause();
  }

  /**
   * The anonymous detector always returns true, so the view consumes every touch stream and the
   * reader gesture listener keeps receiving later events. The view is then added on top of the
   * container.
   */
  private void attachSmoothTouch(View placeholder) {
    NIMPageController pageController = ((NIMReader) getActivity()).pageController;
    GestureDetector esque = new GestureDetector(getActivity(),
        new NIMReaderContentFragment.ReaderGestureListener(getActivity(), pageController, placeholder, this.pageIndex)) {
      @Override public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        return true;
      }
    };
    placeholder.setOnTouchListener(new SmoothTouchListener(esque));
    addPageView(placeholder);
  }

  /**
   * A view can have only one parent, so it is detached first. It then becomes the last child,
   * which is what isLastPageView inspects.
   */
  private void addPageView(View placeholder) {
    if (placeholder.getParent() != null) {
      ((ViewGroup) placeholder.getParent()).removeView(placeholder);
    }
    container.addView(placeholder);
  }

  /**
   * While loading, the spinner is shown. When loading ends, the spinner is hidden, the cover
   * container is hidden, and the saved scroll fraction is applied to the ETV scroll view or the
   * loaded web view.
   */
  @Subscribe public void onWebViewLoaded(WebViewLoadingEvent evt){
    final View placeholder = this.getView();
    if (placeholder == null) return;

    final View spinner = placeholder.findViewById(R.id.etvSpinnerContainer);
    if (evt.isLoading) {
      if (spinner != null) {
        spinner.setVisibility(View.VISIBLE);
      }
    }  else if (!evt.isLoading) {
      if (spinner != null) {
        // The spinner hides 450 ms after loading ends. Scroll restoration below runs at 500 ms,
        // after that.
        spinner.postDelayed(new Runnable() {
          @Override
          public void run() {
            spinner.setVisibility(View.GONE);
          }
        }, 450);
      }

      final View defaultPlaceholder = placeholder.findViewById(R.id.lanesCoverContainer);
      if(defaultPlaceholder != null){
        defaultPlaceholder.setVisibility(View.GONE);
      }

      final ScrollView etvScrollView = (ScrollView) placeholder.findViewById(R.id.etvContentContainer);
      if (etvScrollView != null) {
        etvScrollView.postDelayed(new Runnable() {
          public void run() {
            // The activity may have finished during the delay, and the saved position lives on it.
            if (getActivity() == null || getActivity().isFinishing()) {
              return;
            }
            final Float scrollFraction = ((NIMReader) getActivity()).getScrollPosition(pageIndex);
            if (scrollFraction == null) {
              return;
            }
            int lengthToScroll = etvScrollView.getChildAt(0).getHeight();
            // The compound assignment truncates back to int; for example, 0.25 of 1201 scrolls to
            // 300.
            lengthToScroll *= scrollFraction;
            etvScrollView.scrollTo(0, lengthToScroll);
          }
        }, 500);
      }

      final NIMWebView webView = (NIMWebView) placeholder.findViewById(R.id.webview);
      if (webView != null && webView.loaded) {
        webView.postDelayed(new Runnable() {
          public void run() {
            if (getActivity() == null || getActivity().isFinishing()) {
              return;
            }
            final Float scrollFraction = ((NIMReader) getActivity()).getScrollPosition(pageIndex);
            if (scrollFraction == null) {
              return;
            }
            int lengthToScroll = webView.getVerticalScrollRange();
            lengthToScroll *= scrollFraction;
            webView.scrollTo(0, lengthToScroll);
          }
        }, 500);
      }
    }
  }

  /**
   * Returns the snap height for the current container size, using the reader policy's fit scale
   * for this stack. It needs a laid-out container plus non-null pageStack and pageController.
   */
  private int computeHeight() {
    final Size screenSize = new Size();
    screenSize.height = container.getHeight();
    screenSize.width = container.getWidth();

    final float scale = pageController.readerPolicy.computeFitScale(screenSize.toRect(), pageStack);
    return StandardPageAssembler.computeVerticalOffset(screenSize.toRect(), pageStack, scale);
  }

  @Override public final void onLoaderReset(Loader<PageStack> loader) {
    // NOOP.
  }

  @Override public final Loader<PageStack> onCreateLoader(int id, Bundle args) {
    final ResourceMapper mapper = ((NIMReader) getActivity()).contentManager.resourceMapper;
    // This loader reads magazineModel, so the loader must not start before onModelAvailable.
    return new PageLoader(getActivity(), pageIndex, magazineModel, mapper, ((NIMReader) getActivity()).currentPresentationClass());
  }

  @Override public final void onLoadFinished(Loader<PageStack> loader, PageStack pageStack) {
    // A null result leaves the loader in place and builds nothing.
    if (pageStack == null) {
      Timber.d("%s load finished, but stack data still null.  :(", this.container);
      return;
    }

    // We have data to load up!
    this.pageStack = pageStack;
    // The stack is cached in the model so later getStack calls for this page find it.
    magazineModel.putStackDefault(pageIndex, pageStack);
    // The loader is destroyed so the next initLoader with the same id, from a refresh, builds a
    // fresh loader instead of redelivering this result.
    getLoaderManager().destroyLoader(loader.getId());

    PageFactory pageFactory = ((PageFragment.Host) getParentFragment()).getPageFactory();
    // The saved scroll fraction, possibly null, goes to the factory so the new page can open at
    // the previous position.
    pageFactory.createPage(pageStack, renderingHints, container, this, ((NIMReader) getActivity()).getScrollPosition(pageIndex));
    Timber.d("%s Page stack data complete, requesting thumbnail for %s", pageIndex, pageStack);
    thumbnailPublisher.requestThumbnail(this.pageStack);
  }

  /*-----------------------------------------------------------------------------*
   *                                                                             *
   *  RE-PREPARATION                                                             *
   *                                                                             *
   *-----------------------------------------------------------------------------*/
  @Subscribe public void onEvent(NetworkEvents.NetworkStateChangeEvent event){
    // A refresh runs only while the built page is not on top and the model has arrived. The
    // options menu is invalidated in every case.
    if(!isLastPageView() && magazineModel != null){
      refreshPreparedState();
    }
    ActivityCompat.invalidateOptionsMenu(getActivity());
  }

  @Subscribe public void onEvent(CellularDataOverrideEvent event){
    switch(event.permission){
      // Only the two cellular grants trigger a refresh, and only when downloads are allowed for
      // this magazine's container.
      case ALL_MAGAZINES_USE_CELLULAR:
      case THIS_MAGAZINE_USES_CELLULAR:
        if(!isLastPageView() && magazineModel != null &&
            IssuePreparationService.isDownloadAllowed(magazineModel.container.getContainerId())){
          refreshPreparedState();
        }
        break;

      default:
        // NOOP
        break;
    }
  }

  @Subscribe
  public void onPopulationComplete(PopulationCompleteEvent event) {
    Timber.d("%s population complete: %s, removing placeholder ", pageIndex, event);
    // The views are hidden, not removed, so a later refresh can still find errorView.
    if (this.placeholderView != null) {
      this.placeholderView.setVisibility(View.GONE);
    }
    if (this.errorView != null) {
      this.errorView.setVisibility(View.GONE);
    }
  }

  /**
   * This is true when the top child of the container is a page the factory manufactured.
   */
  final boolean isLastPageView() {
    return MagazinePageFactory.isPageManufactured(container.getChildAt(container.getChildCount() - 1));
  }

  /**
   * Clearing the error lets thumbnailObserver accept lists again. The download check's result is
   * handled on the main thread; when allowed, it hides the error view and reloads or re-requests
   * the thumbnail.
   */
  private void refreshPreparedState() {
    if (pageStack != null) {
      pageStack.error = null;
    }
    disposables.add(Flowable.just(IssuePreparationService.isDownloadAllowed(magazineModel.container.getContainerId()))
        .hide()
        .subscribeOn(Schedulers.from(EntitlementDatabase.executor))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Boolean>() {
          @Override public final void accept(Boolean isPrepared) {
            if(isPrepared) {
              if (errorView != null) {
                Timber.d("%s Hiding error page for the refresh.", pageIndex);
                errorView.setVisibility(View.GONE);
              }

              if (magazineModel.presentationClass.showThumbnailPlaceholder()) {
                loadThumbnail(thumbnailId);
                // With no thumbnail path received yet, a new publish is requested for a known
                // stack.
                if (thumbnailId.equals("MISSING_THUMB_ID") && pageStack != null) {
                  thumbnailPublisher.requestThumbnail(pageStack);
                }
              }
            }

            // Restart the loader either way
            initLoader();
          }
        }));
  }
}
