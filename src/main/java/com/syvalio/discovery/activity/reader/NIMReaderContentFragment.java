/*
 * Hosts the reader screen. onViewCreated rebuilds the child fragments for browsing, the page view,
 * the chrome overlay and, while content is incomplete, a download bar, then shows either browse or
 * magazine to match the activity page controller's mode. Chrome visibility covers the chrome
 * fragment, the action bar and the system UI low-profile flag, tracked in chromeShown and
 * chromeLocked: showing it in read mode schedules an automatic hide after 4000 ms, and browse mode
 * locks it open. Otto-subscribed methods, registered with Events and with the reader's bus, handle
 * mode changes, chrome toggles, metablock and download completion. The options menu adds articles
 * or page stacks to collections and switches the presentation class. Nearly every method reads
 * shared state from the hosting NIMReader activity, so this fragment assumes it is attached to
 * one.
 */
package com.syvalio.discovery.activity.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.action.BrowsePageEvent;
import com.syvalio.discovery.activity.reader.action.DoubleTapZoomEvent;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.RequestActionBarEvent;
import com.syvalio.discovery.activity.reader.action.SetModeEvent;
import com.syvalio.discovery.activity.reader.action.ToggleChromeEvent;
import com.syvalio.discovery.activity.reader.addToCollection.AddToCollectionActivity;
import com.syvalio.discovery.activity.reader.open.AbsReaderOpeningDefinition;
import com.syvalio.discovery.activity.reader.view.TouchGestureListenerHelper;
import com.syvalio.discovery.api.request_body.AddArticleToCollection;
import com.syvalio.discovery.content.model.Article;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.IssuePreparerEvent;
import com.syvalio.discovery.event.MetablockCompleteEvent;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.model.StandalonePage;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.utils.MenuHandler;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.utils.StringUtil;
import com.squareup.otto.Subscribe;

import icepick.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Implements ChromeClient so the chrome fragment can report changes back through onChromeChanged.
 */
public class NIMReaderContentFragment
        extends Fragment
        implements AbsChromeFragment.ChromeClient
{

    /**
     * onViewCreated recreates each child fragment, so these fields always point at the instances
     * added by the latest view creation.
     */
    private MagazineFragment magazineFragment;
    private BrowseFragment browseFragment;
    private AbsChromeFragment chromeFragment;
    /**
     * Stays null when content was COMPLETE at view creation, and is reset to null by
     * removeDownloadBar.
     */
    private DownloadBarFragment downloadBarFragment;
    /**
     * Assigned from the activity's opening definition in onViewCreated; methods that read it
     * earlier would see null.
     */
    private Container container;
    /**
     * True after showChrome and after view creation outside read mode; hideChrome clears it.
     * onSaveInstanceState carries it forward as showChromeOnResume.
     */
    private boolean chromeShown = false;
    public static final String TAG = StringUtil.buildLogTag(NIMReaderContentFragment.class);
    /**
     * A single receiver instance is used so that the unregister in onDestroyView removes the one
     * registered in onModelAvailable.
     */
    private final IssueReceiver issueReceiver = new IssueReceiver();
    /**
     * Consumed by the next onResume, which then clears it.
     */
    boolean showChromeOnResume;
    /**
     * Runs hideChromeRunnable on the main thread. Keeping one Runnable instance lets
     * removeCallbacks cancel a pending hide before a new one is posted.
     */
    final Handler handler = new Handler();
    final Runnable hideChromeRunnable = this::hideChrome;
    /**
     * Annotated for icepick state saving. While true, onResume neither hides the chrome nor
     * schedules the automatic hide.
     */
    @State boolean chromeLocked;
    /**
     * Filled from the "page_index" entry of the saved bundle in onCreate, if that entry was
     * written.
     */
    PageIndex pageIndex = null;
    /**
     * Set only when the standalone article menu is inflated, and cleared in onDestroyOptionsMenu.
     */
    private MenuItem etvMenuItem = null;

    /**
     * Stores the OpenFrom fields as a string array under "openFrom" so they survive fragment
     * recreation; onViewCreated reads them back from the arguments.
     */
    public static NIMReaderContentFragment newInstance(OpenFrom openFrom)
    {
        NIMReaderContentFragment ret = new NIMReaderContentFragment();
        Bundle args = new Bundle();
        args.putStringArray("openFrom", openFrom.copyFields());
        ret.setArguments(args);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu callbacks are
        // never invoked.
        setHasOptionsMenu(true);

        // On first creation the bundle is null, so chrome is shown on the first resume; after
        // recreation the flag saved by onSaveInstanceState decides.
        showChromeOnResume = savedInstanceState == null || savedInstanceState.getBoolean("showChromeOnResume");

        if (savedInstanceState != null)
        {
            pageIndex = savedInstanceState.getParcelable("page_index");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Chrome that is visible now, or that was still due to appear on resume, is remembered so
        // it reappears after recreation.
        outState.putBoolean("showChromeOnResume", showChromeOnResume || chromeShown);
        if (magazineFragment != null)
        {
            final PageIndex candidateIndex;
            // Only a ready controller gives a page number. Otherwise nothing is written, and
            // onCreate leaves pageIndex null after recreation. Example: on page 5 the saved value
            // is PageIndex.of(5, orientation).
            if (magazineFragment.pageController != null && magazineFragment.pageController.isReady())
            {
                candidateIndex = PageIndex.of(magazineFragment.pageController.getPageNumber(),
                                              magazineFragment.pageController.magazine.orientation);
            }
            else
            {
                candidateIndex = null;
            }
            if (candidateIndex != null)
            {
                outState.putParcelable("page_index", candidateIndex);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Paired with Events.unregister in onDestroyView, so registration lasts as long as the
        // view.
        Events.register(this);
        return inflater.inflate(R.layout.activity_reader_content, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Read first because the chrome factory, the content-status checks and the download bar
        // below all depend on it.
        this.container = ((NIMReader)getActivity()).openingDefinition.getContainer();

        // All child changes go into one transaction that is committed at the end and then executed
        // immediately.
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();


        // setup browse fragment
        browseFragment = (BrowseFragment)getChildFragmentManager().findFragmentByTag(BrowseFragment.TAG);
        // A browse fragment restored by the child manager after recreation is removed and
        // replaced, so the tag does not end up with two instances.
        if (browseFragment != null)
        {
            transaction.remove(browseFragment);
        }
        browseFragment = new BrowseFragment();
        transaction.add(R.id.fragment_container, browseFragment, BrowseFragment.TAG);
        // Read mode hides browse and shows the magazine (below); any other mode does the reverse.
        if (((NIMReader)getActivity()).pageController.mode == PageController.Mode.READ)
        {
            transaction.hide(browseFragment);
        }
        else
        {
            transaction.show(browseFragment);
        }

        // setup chrome fragment
        chromeFragment = (AbsChromeFragment) getChildFragmentManager().findFragmentByTag("ChromeFragment");
        if (chromeFragment != null)
        {
            transaction.remove(chromeFragment);
        }
        new OpenFrom(getArguments().getStringArray("openFrom"));
        chromeFragment = ChromeFragmentFactory.create(container);
        transaction.add(R.id.chrome_frame, chromeFragment, "ChromeFragment");
        // chromeShown starts true and is cleared only in read mode, where the chrome and system
        // bars are hidden at once.
        chromeShown = true;
        if (((NIMReader)getActivity()).pageController.mode == PageController.Mode.READ)
        {
            chromeFragment.hide();
            chromeShown = false;
            // On tablets, or for a standalone article on a phone, the action bar is hidden too;
            // phone issues keep it.
            if (getSupportActionBar() != null && (!NimEnv.isPhone() || ((NIMReader)getActivity()).openingDefinition.getContainer() instanceof StandaloneArticle))
                getSupportActionBar().hide();
            // LOW_PROFILE dims the status and navigation bars while reading.
            getActivity().findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        // setup magazine
        magazineFragment = (MagazineFragment)getChildFragmentManager().findFragmentByTag(MagazineFragment.logTag);
        if (magazineFragment != null)
        {
            transaction.remove(magazineFragment);
        }
        magazineFragment = MagazineFragment.newInstance();
        transaction.add(R.id.fragment_container, magazineFragment, MagazineFragment.logTag);
        if (((NIMReader)getActivity()).pageController.mode == PageController.Mode.READ)
        {
            transaction.show(magazineFragment);
        }
        else
        {
            transaction.hide(magazineFragment);
        }

        // The download bar is added only while the container's content for the current
        // presentation class is not COMPLETE.
        if (container.getContentStatus().getState(((NIMReader)getActivity()).presentationClass) != ContentStatus.State.COMPLETE)
        {
            // set up download bar
            downloadBarFragment = (DownloadBarFragment)getChildFragmentManager().findFragmentByTag(DownloadBarFragment.TAG);
            if (downloadBarFragment != null)
            {
                transaction.remove(downloadBarFragment);
                downloadBarFragment = null;
            }
            if (container.getContentStatus().getState(((NIMReader)getActivity()).presentationClass) != ContentStatus.State.COMPLETE)
            {
                downloadBarFragment = DownloadBarFragment.newInstance(container.getContainerId(), ((NIMReader)getActivity()).openingDefinition.getContainer() instanceof StandaloneArticle, ((NIMReader)getActivity()).presentationClass);
                transaction.add(R.id.chrome_frame, downloadBarFragment, DownloadBarFragment.TAG);
                transaction.show(downloadBarFragment);
            }

            // set the indicator position over the progress bar
            int progressBarHeight = getResources().getDimensionPixelSize(R.dimen.download_progress_bar_height);
            chromeFragment.setPage(progressBarHeight);
            magazineFragment.setIndicatorBottomMargin(progressBarHeight);
        }
        transaction.commit();

        // Runs the commit synchronously, so the child fragments are attached before the reader bus
        // registration below and before any later calls use them.
        getChildFragmentManager().executePendingTransactions();

        ((NIMReader)getActivity()).registerBus(this);
    }

    /**
     * Called from the ETV switch, onMetablockComplete and onDestroyView, and paired with register
     * in onModelAvailable. Any exception from unregister is logged instead of propagated.
     */
    private void unregisterController()
    {
        try
        {
            if (getPageController() != null)
            {
                getPageController().unregister(this);
            }
        }
        catch (Exception e)
        {
            // the controller may already be unregistered
            Timber.e(e, "Page controller not registered.");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // When the fragment becomes visible again with a controller present, chrome is shown and
        // the controller is asked for the action bar through RequestActionBarEvent.
        if (!hidden && getPageController() != null)
        {
            showChrome();
            getPageController().post(new RequestActionBarEvent());
        }
    }

    @Override
    public void onStop()
    {
        // Cancels a pending automatic hide so it cannot touch the views or the action bar after
        // the fragment stops.
        handler.removeCallbacks(hideChromeRunnable);
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        // Undoes the registration made in onModelAvailable.
        Events.unregister(this);

        // unregister the issue receiver from the local broadcast manager
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        // Must be the same instance registered in onModelAvailable for unregisterReceiver to
        // remove it.
        IssueReceiver receiver = this.issueReceiver;
        manager.unregisterReceiver(receiver);

        ((NIMReader)getActivity()).unregisterBus(this);
        unregisterController();
        super.onDestroyView();
    }

    /**
     * Returns null when the fragment is detached or the activity has no support action bar; every
     * caller checks for null.
     */
    private ActionBar getSupportActionBar()
    {

        ActionBar ret = null;

        AppCompatActivity cact = (AppCompatActivity) getActivity();

        if (cact != null)
        {
            ret = cact.getDelegate().getSupportActionBar();
        }

        return ret;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // isStandaloneArticle is true only on phones, so tablets never get the standalone menu.
        if (isStandaloneArticle())
        {
            inflater.inflate(R.menu.standalone_reader_menu, menu);
            etvMenuItem = menu.findItem(R.id.etv_switcher);
            // Containers without ETV support keep the switch item, but it carries an error title
            // instead of a switch label.
            if (container.supportsEtv())
            {
                updateEtvMenuItem(etvMenuItem);
            }
            else
            {
                etvMenuItem.setTitle(R.string.error_etv_not_supported);
            }
        }

        boolean showSinglePageOptions = false;
        // reader_menu is added only when the title is unknown, browse is hidden or absent, and a
        // loaded magazine has a current article.
        if (!((NIMReader) getActivity()).titleIsKnown && (browseFragment == null || browseFragment.isHidden()))
        {
            if (getPageController() != null && getPageController().magazine != null)
            {
                if (getPageController().getCurrentArticle() != null)
                {
                    showSinglePageOptions = true;
                }
            }
        }

        if (showSinglePageOptions)
        {
            inflater.inflate(R.menu.reader_menu, menu);
        }
    }

    @Override
    public void onDestroyOptionsMenu()
    {
        // Drops the reference so updateEtvMenuItem is not handed a stale item from a destroyed
        // menu.
        etvMenuItem = null;
        super.onDestroyOptionsMenu();
    }

    /**
     * Always false on tablets, whatever the container.
     */
    public final boolean isStandaloneArticle()
    {
        return NimEnv.isPhone() && ((NIMReader)getActivity()).openingDefinition.getContainer() instanceof StandaloneArticle;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The add-to-collection item's icon reflects online or offline state, and is refreshed
        // each time the menu is prepared.
        MenuItem connectionStatus = menu.findItem(R.id.reader_add_to_collection);
        if (null != connectionStatus)
        {
            boolean isOnline = NetworkStateMonitor.isNetworkConnected();
            connectionStatus.setIcon(isOnline ? R.drawable.ic_wifi_white : R.drawable.ic_wifi_off_white);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.reader_add_to_collection)
        {
            AbsReaderOpeningDefinition openingDefinition = ((NIMReader)getActivity()).openingDefinition;

            List<AddArticleToCollection> articles = null;
            String readerName = null;
            Container container = openingDefinition.getContainer();

            // Each branch sets the reader name passed to AddToCollectionActivity. Any type code
            // other than 0, 10 or 11 throws AssertionError.
            switch (container.getContainerType())
            {
                // issue
                case 0:
                    Issue issue = (Issue)container;
                    readerName = "ISSUE_READER";
                    if (((NIMReader)getActivity()).dataFragment.magazineModel != null && getPageController() != null)
                    {
                        List<Article> pageArticles = getPageController().getCurrentArticles();
                        // Needs both a loaded magazine model and a controller; otherwise articles
                        // stays null and the snackbar below is shown.
                        if (pageArticles != null && pageArticles.size() > 0)
                        {
                            articles = new ArrayList<>();
                            // create the article when in article containers
                            if (pageArticles.get(0).articleCode != null)
                            {
                                for (Article a : pageArticles)
                                {
                                    articles.add(AddArticleToCollection.fromIssueAndArticle(issue, a, ((NIMReader)getActivity()).dataFragment.magazineModel.getPrimaryUrl(a), ((NIMReader)getActivity()).dataFragment.magazineModel.getSecondaryUrl(a)));
                                }
                            }
                            // create a pagestack in all other circumstances
                            else
                            {
                                if (getCurrentPageStack() != null)
                                {
                                    articles.add(AddArticleToCollection.fromPageStack(issue, getCurrentPageStack()));
                                }
                            }
                        }
                        else
                        {
                            Timber.d("Current article is null, can't add!  Very sad.");
                        }
                    }
                    break;
                // standalone article
                case 10:
                    StandaloneArticle standaloneArticle = (StandaloneArticle)container;
                    readerName = "ARTICLE_READER";
                    articles = buildCollectionArticles(standaloneArticle);
                    break;
                // standalone page
                case 11:
                    StandalonePage standalonePage = (StandalonePage)container;
                    readerName = "ARTICLE_READER";
                    articles = new ArrayList<>();
                    // Always yields a one-element list for standalone pages.
                    articles.add(getCurrentPageStack() != null ? AddArticleToCollection.fromStandalonePage(standalonePage, getCurrentPageStack()) : null);
                    break;
                default:
                    throw new AssertionError("Unknown container type: " + Integer.toString(container.getContainerType()));
            }

            // A null or empty list shows an error snackbar; otherwise the collection picker opens.
            // The item counts as handled either way.
            if (articles == null || articles.isEmpty())
            {
                BaseActivity.showSnackbarFromResource(getActivity(), R.string.error_collection_add_article_missing);
            }
            else
            {
                AddToCollectionActivity.startSaveArticles(getActivity(), readerName, openingDefinition.openFrom, articles);
            }
            return true;
        }
        // do the etv switch
        else if (id == R.id.etv_switcher)
        {
            // Offline, only a message is shown and the presentation class is left unchanged.
            if (NetworkStateMonitor.isNetworkConnected())
            {
                if (container.supportsEtv())
                {
                    // If needsRefresh is already set, the switch is skipped and only the loading
                    // message below is shown again.
                    if (!((NIMReader)getActivity()).needsRefresh)
                    {
                        ((NIMReader)getActivity()).needsRefresh = true;
                        PresentationClass oldPresentationClass = ((NIMReader)getActivity()).pageController.magazine.presentationClass;
                        // Leaving ETV goes to RESPONSIVE when the content supports it, otherwise
                        // DFT; any other class switches to ETV.
                        if (oldPresentationClass == PresentationClass.ETV)
                        {
                            ((NIMReader)getActivity()).presentationClass = ((NIMReader)getActivity()).openingDefinition.getContainer().getContentStatus().supportsResponsive() ? PresentationClass.RESPONSIVE : PresentationClass.DFT;
                        }
                        else
                        {
                            ((NIMReader)getActivity()).presentationClass = PresentationClass.ETV;
                        }

                        // Example: lastStartMillis 1,000,000 and now 1,095,500 give openMills
                        // 95,500 and openSecs 95, because integer division truncates. Resetting
                        // lastStartMillis makes the next duration count from this switch.
                        long time = System.currentTimeMillis();
                        long openMills = (time - ((NIMReader)getActivity()).lastStartMillis);
                        long openSecs = openMills / 1000;
                        ((NIMReader)getActivity()).lastStartMillis = time;
                        UserAnalytics analytics = UserAnalytics.getInstance();
                        // A switch is reported as an open in the new class and a close of the old
                        // class with the elapsed seconds. Long.parseLong throws
                        // NumberFormatException if the issue id is not numeric.
                        analytics.trackIssueOpen(UserAction.ISSUE_OPEN, Long.parseLong(((NIMReader)getActivity()).openingDefinition.getContainer().getIssueId()), ((NIMReader)getActivity()).openingDefinition.getContainer().getTitleId(), ((NIMReader)getActivity()).presentationClass, ((NIMReader)getActivity()).openingDefinition.openFrom);
                        analytics.trackIssueClose(UserAction.ISSUE_CLOSE, ((NIMReader)getActivity()).openingDefinition.getContainer().getIssueId(), ((NIMReader)getActivity()).openingDefinition.getContainer().getTitleId(), oldPresentationClass, openSecs, ((NIMReader)getActivity()).openingDefinition.openFrom);

                        if (((NIMReader)getActivity()).openingDefinition.getContainer() instanceof StandaloneArticle)
                        {
                            StandaloneArticle article = (StandaloneArticle) ((NIMReader) getActivity()).openingDefinition.getContainer();
                            analytics.trackArticleOpen(article.getIssueId(), article.getTitleId(), article.getContainerId(), article.getUuid(), ((NIMReader)getActivity()).presentationClass, ((NIMReader)getActivity()).openingDefinition.openFrom);
                            analytics.trackArticleClose(article.getIssueId(), article.getTitleId(), article.riUuid, article.getUuid(), oldPresentationClass, openSecs, ((NIMReader)getActivity()).openingDefinition.openFrom);
                        }

                        // The JSON payload is built with String.format under Locale.US, with an
                        // empty label and the metrics names of the old and new classes.
                        analytics.sendEvent(UserAction.SELECT_PRESENTATION_CLASS, String.format(Locale.US, "{\"label\":\"%s\",\"setFrom\":\"%s\",\"setTo\":\"%s\"}", "", PresentationClass.getMetricsName(oldPresentationClass), PresentationClass.getMetricsName(((NIMReader)getActivity()).presentationClass)));

                        if (magazineFragment != null)
                        {
                            // Forces the magazine fragment to load its page afresh for the new
                            // class.
                            magazineFragment.currentPage = null;
                        }
                        // If the metablock for the new class is already present, the page resets
                        // to 0 (skipped only for ETV without a controller), and the controller is
                        // unregistered and the call-to-action removed now. Otherwise
                        // onMetablockComplete does this when the block arrives.
                        if (container.hasMetablock(((NIMReader)getActivity()).presentationClass))
                        {
                            if (((NIMReader)getActivity()).presentationClass != PresentationClass.ETV || getPageController() != null)
                            {
                                ((NIMReader)getActivity()).pageController.currentPage = 0;
                            }
                            unregisterController();

                            ((NIMReader)getActivity()).removeCta();
                        }

                        // The download for the new class is queued whether or not its metablock
                        // already exists.
                        IssuePreparationService.queueProgressiveDownload(container, container instanceof StandaloneArticle, ((NIMReader)getActivity()).presentationClass);

                        // Relabels the item so it now offers the switch back.
                        updateEtvMenuItem(item);
                    }
                    final String message = ((NIMReader)getActivity()).presentationClass == PresentationClass.ETV ? getResources().getString(R.string.etv_version_loading) : getResources().getString(R.string.non_etv_version_loading);
                    BaseActivity.showText(getActivity(), message);
                }
                else
                {
                    BaseActivity.showSnackbarFromResource(getActivity(), R.string.error_etv_not_supported);
                }
            }
            else
            {
                BaseActivity.showMessage(getActivity(), R.string.connection_not_available);
                return true;
            }

            return true;
        }
        else if (!MenuHandler.handleMenuItem(getActivity(), item.getItemId()))
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The item always offers the other class: while in ETV it shows the DFT icon and title,
     * otherwise the ETV ones.
     */
    private void updateEtvMenuItem(MenuItem menuItem)
    {
        menuItem.setIcon(((NIMReader)getActivity()).presentationClass == PresentationClass.ETV ? R.drawable.ic_action_switch_dft : R.drawable.ic_action_switch_etv);
        menuItem.setTitle(((NIMReader)getActivity()).presentationClass == PresentationClass.ETV ? getResources().getString(R.string.overflow_switch_dft) : getResources().getString(R.string.overflow_switch_etv));
    }

    /**
     * Returns null when the model or controller is missing or there are no current articles; an
     * empty article list yields an empty result, and the caller treats both as nothing to add.
     * Each entry passes null as its last argument.
     */
    private List<AddArticleToCollection> buildCollectionArticles(StandaloneArticle standaloneArticle)
    {
        if (((NIMReader)getActivity()).dataFragment.magazineModel != null && getPageController() != null)
        {
            List<Article> pageArticles = getPageController().getCurrentArticles();
            List<AddArticleToCollection> addArticles = new ArrayList<>();
            if (pageArticles != null)
            {
                for (Article a : pageArticles)
                {
                    addArticles.add(AddArticleToCollection.fromStandaloneArticle(standaloneArticle,
                                                                                 ((NIMReader)getActivity()).dataFragment.magazineModel.getPrimaryUrl(a),
                                                                                 ((NIMReader)getActivity()).dataFragment.magazineModel.getSecondaryUrl(a),
                                                                                 null));
                }
                return addArticles;
            }
        }
        return null;
    }

    /**
     * Looks up the stack holding the controller's current page number; returns null when the model
     * or controller is missing.
     */
    private PageStack getCurrentPageStack()
    {
        if (((NIMReader)getActivity()).dataFragment.magazineModel != null && getPageController() != null)
        {
            return ((NIMReader)getActivity()).dataFragment.magazineModel.getStack(getPageController().getPageNumber());
        }
        return null;
    }

    @Subscribe
    public void onMetablockComplete(MetablockCompleteEvent event)
    {
        // Acts only when the reader's presentationClass field differs from
        // currentPresentationClass() and the completed metablock belongs to that field's class.
        if (getPresentationClass() != ((NIMReader)getActivity()).currentPresentationClass() && event.presentationClass == getPresentationClass())
        {
            unregisterController();
            ((NIMReader)getActivity()).removeCta();
        }
    }

    @Subscribe
    public void toggleChrome(ToggleChromeEvent event)
    {
        // Events can arrive after the fragment is detached; in that case nothing happens.
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        NIMReader reader = (NIMReader)activity;
        PopupWindow indexPopup = reader.indexPopup;
        // An open index popup absorbs the tap: it is dismissed and the chrome is left as it is.
        if (indexPopup != null)
        {
            if (indexPopup.isShowing())
            {
                indexPopup.dismiss();
                return;
            }
        }

        // Article containers, which includes all content on tablets, simply toggle: hide if the
        // chrome fragment or the phone action bar is visible, otherwise show.
        boolean isArticle = isArticleContainer();
        if (isArticle)
        {
            // Re-toggle ActionBar in Phone version, when necessary
            if (chromeFragment.isChromeVisible() || (NimEnv.isPhone() && isActionBarShowing()))
            {
                hideChrome();
                return;
            }
            showChrome();
            return;
        }

        // The rest is for issue reader magazines
        // Re-toggle ActionBar in Phone version, when necessary
        if (NimEnv.isPhone() && isActionBarShowing())
        {
            hideChrome();
            return;
        }

        // Show chrome and re-hide it for Magazine in Tablet version
        unlockChromeAndScheduleHide(true);
        showChrome();
    }

    /**
     * On tablets this is always true. On phones it is true for a standalone article, or for an
     * Issue whose type string equals either article-container pub type string.
     */
    private boolean isArticleContainer()
    {
        boolean isArticle;
        if (NimEnv.isPhone())
        {
            if (container instanceof StandaloneArticle)
            {
                isArticle = true;
            }
            else
            {
                Issue issue = (Issue)container;
                String type = issue.getType();
                isArticle = StandaloneArticle.PubType.ADVANCED_ARTICLE_CONTAINER.issueString.equals(type) ||
                            StandaloneArticle.PubType.ARTICLE_CONTAINER.issueString.equals(type);
            }
        }
        else
        {
            isArticle = true;
        }
        return isArticle;
    }

    private boolean isActionBarShowing()
    {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null && actionBar.isShowing();
    }

    /**
     * Cancels the automatic hide and keeps the chrome visible until the next
     * unlockChromeAndScheduleHide; browse mode relies on this.
     */
    public final void lockChrome()
    {
        handler.removeCallbacks(hideChromeRunnable);
        chromeLocked = true;
        if (getPageController() != null)
        {
            getPageController().showChrome();
        }
    }

    /**
     * Callback from {@link AbsChromeFragment}; unlocks the chrome and schedules it to hide.
     */
    @Override
    public final void onChromeChanged()
    {
        unlockChromeAndScheduleHide(true);
    }

    /**
     * Does nothing when detached. Otherwise it optionally shows the action bar and, in read mode,
     * replaces any pending hide with one 4000 ms from now, then clears chromeLocked. Example:
     * calls at t and t+3000 leave a single hide at t+7000.
     */
    final void unlockChromeAndScheduleHide(boolean useActionbar)
    {
        if (getActivity() == null)
        {
            Timber.d("Got detached somehow, skipping chrome unlock.");
            return;
        }

        if (useActionbar && getSupportActionBar() != null)
        {
            getSupportActionBar().show();
        }

        if (((NIMReader)getActivity()).pageController.mode == PageController.Mode.READ)
        {
            handler.removeCallbacks(hideChromeRunnable);
            handler.postDelayed(hideChromeRunnable, 4000);
        }

        chromeLocked = false;
    }

    protected final void hideChrome()
    {
        if (isArticleContainer())
        {
            // An empty transaction carrying the close transition. commitAllowingStateLoss lets it
            // run after state is saved, for example from the delayed hide runnable.
            getChildFragmentManager().beginTransaction().setTransition(
                    FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
            chromeFragment.hide();
            PageController controller = getPageController();
            // Hiding the chrome while browse is visible also returns the controller to read mode.
            if (!browseFragment.isHidden())
            {
                if (controller != null)
                {
                    controller.setMode(PageController.Mode.READ);
                }
            }
        }

        // hide action bar
        getActivity().findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }
        chromeShown = false;

        UserAnalytics.getInstance().sendEvent(UserAction.READER_CHROME_HIDE, "");
    }


    @Subscribe
    public void onDownloadComplete(IssuePreparerEvent.TotalCompleteEvent event)
    {
        // update the download bar progress
        if (event.containerId.equals(container.getContainerId()))
        {
            updateDownloadBar();
        }
    }

    /**
     * Setting progress to 1000 of 1000 shows the bar as full; it is skipped while the bar is not
     * attached.
     */
    public final void updateDownloadBar()
    {
        if (downloadBarFragment != null && downloadBarFragment.isAdded())
        {
            downloadBarFragment.setProgress(1000, 1000);
        }
    }

    /**
     * Does nothing when no bar exists. commitAllowingStateLoss lets removal happen even after
     * state is saved.
     */
    public final void removeDownloadBar()
    {
        if (downloadBarFragment != null)
        {
            // remove the download bar fragment
            getChildFragmentManager().beginTransaction().remove(downloadBarFragment).commitAllowingStateLoss();
            downloadBarFragment = null;

            // reset the indicator position
            chromeFragment.setPage(0);
            magazineFragment.setIndicatorBottomMargin(0);
        }
    }

    /**
     * Returns null once detached; callers null-check it before use.
     */
    private NIMPageController getPageController()
    {
        return getActivity() == null ? null : ((NIMReader)getActivity()).pageController;
    }

    @Subscribe
    public void onModeChange(SetModeEvent event)
    {
        // READ shows the magazine and lets the chrome auto-hide. BROWSE shows the browse fragment
        // and shows and locks the chrome, so no hide is scheduled.
        switch (event.mode)
        {
            case READ:
                FragmentTransaction readTransaction = getChildFragmentManager().beginTransaction();
                readTransaction.hide(browseFragment).show(magazineFragment);
                readTransaction.commit();
                unlockChromeAndScheduleHide(true);
                break;
            case BROWSE:
                FragmentTransaction browseTransaction = getChildFragmentManager().beginTransaction();
                browseTransaction.show(browseFragment).hide(magazineFragment);
                browseTransaction.commit();
                chromeFragment.show();
                lockChrome();
                break;
            default:
                throw new AssertionError("Can't happen!  Invalid mode: " + event.mode);
        }
    }

    /**
     * Strings of four characters or fewer are never video. Otherwise the last four characters are
     * compared case-insensitively with .mp4, .3gp and .m4v, or the encoded path (ignoring any
     * query) must end with .m3u8, case-sensitively. Example: "clip.MP4" is video;
     * "/live/index.m3u8?token=1" fails the extension test but passes the path test.
     */
    public static boolean isVideoUrl(String url)
    {
        if (url != null && url.length() > 4)
        {
            String extension = url.substring(url.length() - 4);
            String encodedPath = Uri.parse(url).getEncodedPath();
            boolean isStream = !TextUtils.isEmpty(encodedPath) ? encodedPath.endsWith(".m3u8") : false;
            return extension.equalsIgnoreCase(".mp4") || extension.equalsIgnoreCase(".3gp") || extension.equalsIgnoreCase(".m4v") || isStream;
        }
        return false;
    }

    public final void openUrl(String url, boolean fromWebView, boolean hideWhenFinish)
    {
        if (url != null)
        {
            // relative urls point into the local content storage
            if (!Uri.parse(url).isAbsolute())
            {
                url = "file://" + Storage.getStorageFor(container, getPresentationClass()).resolvePath(url);
            }
            Fragment fragment;
            String tag;
            if (isVideoUrl(url))
            {
                fragment = NavigationVideoViewFragment.newInstance(url);
                if (fromWebView)
                {
                    // The flags are written into the arguments bundle that newInstance created.
                    fragment.getArguments().putBoolean("fromWebView", true);
                }
                if (hideWhenFinish)
                {
                    fragment.getArguments().putBoolean("hideWhenFinish", true);
                }
                tag = NavigationVideoViewFragment.TAG;
            }
            else
            {
                fragment = NavigationWebViewFragment.newInstance(url);
                tag = NavigationWebViewFragment.TAG;
            }
            // Overlays open in read mode, so browse mode is left first.
            if (getPageController() != null && getPageController().mode == PageController.Mode.BROWSE)
            {
                getPageController().setMode(PageController.Mode.READ);
            }
            // Uses the activity's fragment manager, not the child one. A URL opened while an
            // overlay with the same tag exists is ignored.
            if (getFragmentManager().findFragmentByTag(tag) == null)
            {
                fragment.setRetainInstance(true);
                getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, tag).setBreadCrumbTitle(tag).disallowAddToBackStack().show(fragment).commit();
                getActivity().findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // On the first resume, or when restored with chrome showing, the chrome is shown;
        // otherwise it is hidden unless locked.
        if (showChromeOnResume && isAdded() && !isHidden())
        {
            showChrome();
        }
        else if (!chromeLocked)
        {
            hideChrome();
        }
        // Cleared so later resumes follow chromeLocked only.
        showChromeOnResume = false;
        if (!chromeLocked)
        {
            // Reschedules the automatic hide without forcing the action bar back on.
            unlockChromeAndScheduleHide(false);
        }
    }

    private PresentationClass getPresentationClass()
    {
        return ((NIMReader)getActivity()).presentationClass;
    }

    /**
     * Does nothing when detached. It always makes the system UI visible, clears chromeLocked
     * through unlockChromeAndScheduleHide, and sets chromeShown.
     */
    private void showChrome()
    {
        if (getActivity() == null)
        {
            Timber.d("Got detached somehow, skipping chrome showing.");
            return;
        }

        if (isArticleContainer())
        {
            PageController pageController = ((NIMReader)getActivity()).pageController;
            // readerPolicy is needed to convert the page number into the stack index carried by
            // BrowsePageEvent.
            if (getPageController() != null && getPageController().readerPolicy != null)
            {
                NIMPageController controller = getPageController();
                pageController.post(new BrowsePageEvent(PageIndex.of(pageController.getPageNumber(), pageController.getOrientation()),
                                                        controller.readerPolicy.toStackIndex(controller.getPageNumber(), controller.magazine)));
            }
            // An empty transaction carrying the open transition, committed allowing state loss
            // like the one in hideChrome.
            getChildFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
            chromeFragment.show();
        }

        getActivity().findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        unlockChromeAndScheduleHide(true);
        chromeShown = true;

        UserAnalytics.getInstance().sendEvent(UserAction.READER_CHROME_SHOW, "");
    }

    @Subscribe
    public void onModelAvailable(MagazineModel model)
    {
        // Events received while the fragment is not added are ignored.
        if (isAdded())
        {
            // register the issue receiver with the local broadcast manager
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
            IssueReceiver receiver = this.issueReceiver;
            IntentFilter filter = IssuePreparationService.getIssueCompleteFilter();
            manager.registerReceiver(receiver, filter);

            try
            {
                if (getPageController() != null)
                {
                    // An exception from a repeat registration is logged instead of propagated.
                    getPageController().register(this);
                }
            }
            catch (Exception e)
            {
                Timber.e(e, "Page controller already registered.");
            }

            NIMReader reader = (NIMReader)getActivity();
            // The first hide is scheduled only when chrome is showing in read mode and no help
            // overlay is present.
            if (chromeShown && reader.pageController.mode == PageController.Mode.READ && ((NIMReader)getActivity()).helpOverlay == null)
            {
                handler.removeCallbacks(hideChromeRunnable);
                handler.postDelayed(hideChromeRunnable, 4000);
            }
            // Rebuilds the menu so onCreateOptionsMenu can see the now-loaded magazine and current
            // article.
            getActivity().invalidateOptionsMenu();
        }
    }

    private class IssueReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the ISSUE_COMPLETE action with an "issueId" extra matching this container marks
            // the download bar complete.
            if ("com.syvalio.discovery.ISSUE_COMPLETE".equals(intent.getAction()) &&
                container.getContainerId().equals(intent.getStringExtra("issueId")))
            {
                updateDownloadBar();
            }
        }
    }

    /**
     * Built for one page: a single tap posts the tap events built by TouchGestureListenerHelper to
     * that page, and a double tap posts a zoom event.
     */
    public static class ReaderGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final PageController controller;
        private final Context context;
        private final View view;
        private final PageIndex pageIndex;

        public ReaderGestureListener(Context context, PageController controller, View view, PageIndex pageIndex) {
            this.controller = controller;
            this.context = context;
            this.view = view;
            this.pageIndex = pageIndex;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            int x = (int) e.getX();
            // Account for view position to get absolute position.
            final int[] location = new int[2];
            view.getLocationOnScreen(location);
            final int xOnScreen = location[0];
            // Converts the tap's x into a screen coordinate. Example: a tap at 120 in a view whose
            // screen left is 540 gives 660. The y coordinate is not used.
            x += xOnScreen;

            final String issueId = controller.getMagazine().container.getContainerId();
            final List<Event> events = TouchGestureListenerHelper.createTapEvents(context, x, issueId, pageIndex);
            final PageController controller = this.controller;
            for (Event event : events)
            {
                controller.postToPage(pageIndex, event);
            }

            // Returning false leaves the tap unconsumed.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            controller.postToPage(pageIndex, new DoubleTapZoomEvent(pageIndex, e));
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Consumes the down, move and up events of the second tap.
            return true;
        }
    }
}
