/*
 * Coordinates page navigation for the reader: it is a global Otto bus and also keeps one DelayBus
 * per PageIndex, registering itself on each, so page-level events come back to its @Subscribe
 * handlers. Navigation requests end in switchToPage, which updates the current stack, the vertical
 * position and the previous-page bookkeeping. It then posts LeavePageEvent and PageVisibleEvent to
 * page buses, updates viewed articles, keeps a bounded history stack and finally posts a
 * SetPageEvent globally. pageVisible and verticalPageVisible turn a page stack's actions into
 * events through StandardEventAssembler and post them to that page's bus. setMagazine must run
 * first, since isPageInRange rejects every page while the model is null, and showPage must mark a
 * page ready before its visible event is acted on.
 */
package com.syvalio.discovery.activity.reader;

import com.google.common.collect.Sets;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.activity.reader.action.DestroyPageEvent;
import com.syvalio.discovery.activity.reader.action.LeavePageEvent;
import com.syvalio.discovery.activity.reader.action.ModelLoadedEvent;
import com.syvalio.discovery.activity.reader.action.NextPageNavEvent;
import com.syvalio.discovery.activity.reader.action.PageNavEvent;
import com.syvalio.discovery.activity.reader.action.PageVisibleEvent;
import com.syvalio.discovery.activity.reader.action.PrevPageNavEvent;
import com.syvalio.discovery.activity.reader.action.SetModeEvent;
import com.syvalio.discovery.activity.reader.action.SetOrientationEvent;
import com.syvalio.discovery.activity.reader.action.SetPageEvent;
import com.syvalio.discovery.activity.reader.action.ToggleChromeEvent;
import com.syvalio.discovery.activity.reader.action.TransitionToNavViewEvent;
import com.syvalio.discovery.activity.reader.action.VerticalPageVisibleEvent;
import com.syvalio.discovery.activity.reader.open.AbsReaderOpeningDefinition;
import com.syvalio.discovery.activity.reader.policy.ReaderPolicy;
import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.Article;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.dialog.FollowInternalLinkDialog;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.utils.DelayBus;
import com.squareup.otto.Bus;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import timber.log.Timber;

/**
 * 主页面控制类
 */
public class NIMPageController extends Bus implements PageController {
    /**
     * Set by setMagazine; null until then, and the handlers log and bail out when it is missing.
     */
    MagazineModel magazine;
    /**
     * Maps between page numbers, stack indices and articles; needed by prev/next navigation,
     * updateViewedArticles and the page count and group methods.
     */
    ReaderPolicy readerPolicy;
    /**
     * Supplies the fragment manager for link dialogs and the opening definition for analytics; on
     * phones, pageVisible posts no actions while it is null.
     */
    NIMReader reader;

    /**
     * Overwritten by the constructor; only READ mode records page history.
     */
    Mode mode = Mode.READ;
    /** What page stack are we currently at? */
    int currentPage = 0;
    /** What page are we at within that page stack? */
    private int verticalPage = 0;
    /** What was the previous page within THAT page stack? */
    private int previousVerticalPage = 0;
    /**
     * Page stacks the user left in READ mode, with no two equal entries pushed in a row, capped at
     * 100 entries by switchToPage.
     */
    final Stack<Integer> pageHistory = new Stack<>();

    /**
     * Used to build the PageIndex keys of the page buses; setOrientation destroys every page with
     * subscribers before changing it.
     */
    PageStack.Orientation orientation = PageStack.Orientation.PORTRAIT;
    /**
     * Pages whose PageVisibleEvent has been handled; a missing entry counts as false, and
     * destroyPage and the re-send branch of switchToPage reset it so the next visible event is
     * processed again.
     */
    private final Map<PageIndex, Boolean> visiblePages = new HashMap<>();
    /**
     * Set to true by showPage; pageVisible ignores pages that are not ready.
     */
    private final Map<PageIndex, Boolean> readyPages = new HashMap<>();
    /**
     * Created lazily by getPageBus, one per PageIndex; removePage drops one and destroy clears
     * all.
     */
    private final Map<PageIndex, DelayBus> pageBuses = new HashMap<>();
    /**
     * Subscribers added through registerToPage, kept per page so setOrientation knows which pages
     * to destroy.
     */
    private final Map<PageIndex, Set<Object>> pageSubscribers = new HashMap<>();
    /**
     * Articles on screen at the last update, diffed by updateViewedArticles to report opens and
     * view durations.
     */
    LastViewedArticles lastViewedArticles = new LastViewedArticles();
    private final StandardEventAssembler eventAssembler = new StandardEventAssembler();
    Container container;
    /**
     * Set by setCurrentPage and cleared once switchToPage posts a PageVisibleEvent, so a later
     * setPage on the same stack still posts the visible event.
     */
    private boolean browsedToPage;   // did user browse to next page
    /**
     * Only written here and in showChrome, and printed by toString.
     */
    private int chromeVisibility;
    /**
     * When true, showChrome re-posts the SetPageEvent for the current page.
     */
    private boolean pageNotify;
    /**
     * Stack left by the last switch; -2 is neither a valid page nor within one of page 0, so
     * isNearCurrentPage(prevPage) stays false and no history entry is pushed until a real switch.
     */
    int prevPage;
    // Whether a vertical page visible event is still to be sent for the current page.
    private boolean pendingVerticalVisible;

    /**
     * ThreadEnforcer.ANY lets events be posted from any thread; the controller also registers
     * itself with Events so its handlers receive events posted there.
     */
    NIMPageController(Mode mode, Container container) {
        super(ThreadEnforcer.ANY);
        this.container = container;
        this.mode = mode;
        this.chromeVisibility = 4; //View.INVISIBLE
        this.pageNotify = false;
        this.prevPage = -2;

        Events.register(this);
    }

    @Override
    public final void post(Object event) {
        logPosted("GLOBAL", event);
        super.post(event);
    }

    /**
     * The page bus is created on demand, so posting to a page nobody has registered on still
     * creates its bus and registers this controller on it.
     */
    @Override
    public final void postToPage(PageIndex pageIndex, Object event) {
        logPosted(pageIndex, event);
        getPageBus(pageIndex).post(event);
    }

    /**
     * The subscriber is recorded before registration, so it stays in pageSubscribers even if the
     * bus rejects it with an IllegalArgumentException, which is only logged.
     */
    public final void registerToPage(PageIndex pageIndex, Object subscriber) {
        DelayBus bus = getPageBus(pageIndex);
        Set<Object> subscribers = pageSubscribers.get(pageIndex);
        if (subscribers == null) {
            subscribers = Sets.newHashSet();
            pageSubscribers.put(pageIndex, subscribers);
        }
        subscribers.add(subscriber);
        try {
            bus.register(subscriber);
        } catch (IllegalArgumentException e) {
            Timber.e(e);
        }
    }

    /**
     * Each new bus registers this controller, which is how LeavePageEvent, PageVisibleEvent and
     * VerticalPageVisibleEvent posted to a page reach the handlers below.
     */
    private DelayBus getPageBus(PageIndex pageIndex) {
        DelayBus bus = pageBuses.get(pageIndex);
        if (bus == null) {
            bus = new DelayBus(ThreadEnforcer.ANY, pageIndex.toString());
            bus.register(this);
            pageBuses.put(pageIndex, bus);
        }
        return bus;
    }

    /**
     * Null is ignored and Otto's IllegalArgumentException for an unregistered object is logged, so
     * setMagazine can unregister the previous model even on the first call.
     */
    @Override
    public final void unregister(Object subscriber) {
        if (subscriber == null) {
            Timber.d("Attempted to unregister a null subscriber.");
            return;
        }

        try {
            super.unregister(subscriber);
        } catch (IllegalArgumentException e) {
            Timber.e(e);
        }
    }

    /**
     * Marking the page invisible lets its next PageVisibleEvent be handled again; its bus and
     * subscribers stay until removePage.
     */
    @Override
    public final void destroyPage(PageIndex pageIndex) {
        visiblePages.put(pageIndex, false);
        postToPage(pageIndex, new DestroyPageEvent(pageIndex));
    }

    @Override
    public final void removePage(PageIndex pageIndex) {
        pageSubscribers.remove(pageIndex);
        pageBuses.remove(pageIndex);
    }

    /**
     * Iterates a copy of the map so DestroyPageEvent handlers that call removePage do not disturb
     * the loop.
     */
    public final void destroy() {
        for (PageIndex pages : new HashMap<>(pageBuses).keySet()) {
            postToPage(pages, new DestroyPageEvent(pages));
        }

        pageBuses.clear();
        pageSubscribers.clear();

        try {
            Events.unregister(this);
        } catch (IllegalArgumentException ignored) {
            Timber.d(ignored, "Event not registered yet.");
        }
    }

    /**
     * Targets are tried in order: an explicit PageIndex, a navigation name resolved for the
     * current orientation, then an external uuid for standalone articles. A near target quells
     * events in switchToPage: on a non-responsive magazine at stack 4, a target at 5 gives near
     * true, so only viewed articles, history and SetPageEvent are updated.
     */
    @Subscribe
    public void navigateToPage(PageNavEvent event) {
        PageIndex targetPageIndex = event.target;
        if (targetPageIndex != null) {
            final boolean applyNearPages =
                    magazine.presentationClass != PresentationClass.RESPONSIVE && isNearCurrentPage(targetPageIndex.getIndex());
            switchToPageIndex(targetPageIndex, applyNearPages, event.childPage);
            return;
        } else if (event.navigationName != null) {
            // An unresolved name shows a link dialog instead of navigating.
            PageIndex pageIndex = magazine.getPageIndex(event.navigationName, orientation);
            if (pageIndex != null) {
                switchToPageIndex(pageIndex, isNearCurrentPage(pageIndex.getIndex()), 0);
            } else {
                FollowInternalLinkDialog.newNavToInstance(event.navigationName).show(reader.getFragmentManager(), null);
            }
            return;
        } else if (!(event.externalUuid == null && event.pageLayoutUuid == null) && container instanceof StandaloneArticle) {
            String targetUuid = event.externalUuid;
            String targetPageLayoutUuid = event.pageLayoutUuid;
            Timber.d("Clicked on link to external article uuid=%s/%s", targetUuid, targetPageLayoutUuid);
            FollowInternalLinkDialog.newExternalInstance(targetUuid, targetPageLayoutUuid).show(reader.getFragmentManager(), null);
            return;
        }

        Timber.d("PageNavEvent had no target or navigation name; dropping on floor: %s", event);
    }

    /**
     * The policy computes the neighbouring stack; setPage ignores it if it falls out of range.
     */
    @Subscribe
    public void navigateToPrevPage(PrevPageNavEvent event) {
        setPage(readerPolicy.previousPage(getPageNumber(), magazine));
    }

    @Subscribe
    public void navigateToNextPage(NextPageNavEvent event) {
        setPage(readerPolicy.nextPage(getPageNumber(), magazine));
    }

    /**
     * Page-level requests arrive through the page buses and are re-posted on the global bus.
     */
    @Subscribe
    public void transitionToNavView(TransitionToNavViewEvent event) {
        post(event);
    }

    @Subscribe
    public void toggleChrome(ToggleChromeEvent event) {
        post(event);
    }

    /**
     * Acts only on the current stack and only when the position changes. Stack actions whose child
     * page equals the new position are posted, then the actions of the child at that position if
     * it is an InteractiveFrame past the first. For example, at position 2 with a frame as third
     * child, that frame's actions are posted.
     */
    @Subscribe
    public synchronized void verticalPageVisible(VerticalPageVisibleEvent event) {
        {
            PageIndex pageIndex = event.pageIndex;

            if (pageIndex.getIndex() == currentPage && verticalPage != event.position) {
                if (magazine == null) {
                    logMissingModel(pageIndex);
                    return;
                }
                verticalPage = event.position;

                final PageStack stack = magazine.getStack(pageIndex);
                for (Action action : stack.getActions()) {
                    if (action.getChildPage() == event.position) {
                        postToPage(pageIndex, action.visitEventAssembler(eventAssembler));
                    }
                }

                List<InteractiveObject> iObjects = stack.getChildren();
                if (!iObjects.isEmpty() && verticalPage < iObjects.size()) {
                    InteractiveObject iObject = iObjects.get(verticalPage);
                    if (verticalPage > 0 && iObject instanceof InteractiveFrame) {
                        InteractiveFrame frame = (InteractiveFrame) iObject;
                        for (Action action : frame.getActions()) {
                            postToPage(pageIndex, action.visitEventAssembler(eventAssembler));
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles each page once per visibility cycle: only the current stack, only after showPage
     * marked it ready, and only if not already visible.
     */
    @Subscribe
    public void pageVisible(PageVisibleEvent event) {
        PageIndex pageIndex = event.pageIndex;
        boolean pageVisible = isVisible(visiblePages, event.pageIndex);
        boolean pageReady = isVisible(readyPages, event.pageIndex);

        if (pageIndex.getIndex() != currentPage || !pageReady || pageVisible) {
            return;
        }
        if (magazine == null) {
            logMissingModel(pageIndex);
            return;
        }

        // The page is marked visible and the vertical position taken before the stack lookup, so a
        // null stack below still leaves it marked visible.
        visiblePages.put(event.pageIndex, true);
        verticalPage = event.verticalPage;

        final PageStack stack = magazine.getStack(pageIndex);
        if (stack == null) {
            // The layout for this page may not be available yet; abort in this case.
            Timber.d("Received page visible event for null page %s", pageIndex);
            return;
        }


        // On phones, actions are not posted while no reader is attached.
        boolean acceptPageVisibleEvents = true;
        if (NimEnv.isPhone() && reader == null) {
            acceptPageVisibleEvents = false;
        }

        if (!acceptPageVisibleEvents) {
            return;
        }

        for (final Action action : stack.getActions()) {
            postToPage(pageIndex, action.visitEventAssembler(eventAssembler));
        }
    }

    /**
     * Only checks that a model is present.
     */
    @Subscribe
    public void leavingPage(LeavePageEvent event) {
        PageIndex pageIndex = event.pageIndex;

        if (magazine == null) {
            logMissingModel(pageIndex);
            return;
        }

    }

    /**
     * Otto wraps events that had no subscriber in a DeadEvent; they are just logged.
     */
    @Subscribe
    public void deadLetterOffice(DeadEvent event) {
        Timber.d("Received dead event: %s", event.event);
    }

    /**
     * Posts LeavePageEvent for the old stack and sets browsedToPage but leaves prevPage and
     * verticalPage alone, so a following switchToPage to this stack sees no page switch yet still
     * posts PageVisibleEvent.
     */
    @Override
    public final synchronized void setCurrentPage(int newPage) {
        if (newPage != currentPage) {
            PageIndex prevPageIndex = PageIndex.of(this.currentPage, orientation);
            postToPage(prevPageIndex, new LeavePageEvent(prevPageIndex));
            browsedToPage = true;
            this.currentPage = newPage;
        }
    }

    @Override
    public final Mode getMode() {
        return mode;
    }

    /**
     * Entering READ re-applies the current stack, which adds no history since there is no switch
     * but re-posts SetPageEvent, before SetModeEvent is posted.
     */
    @Override
    public final void setMode(Mode mode) {
        this.mode = mode;

        if (this.mode == Mode.READ) {
            setPage(currentPage);
        }

        post(new SetModeEvent(mode));
    }

    /**
     * Returns the vertical position within the stack, while getPageNumber returns the stack
     * itself.
     */
    @Override
    public final synchronized int getCurrentPage() {
        return verticalPage;
    }

    @Override
    public final synchronized int getPageNumber() {
        return currentPage;
    }

    /**
     * Never quells events; history is kept only in READ mode.
     */
    @Override
    public final synchronized void setPage(int newPage) {
        switchToPage(newPage, mode == Mode.READ, false, null);
    }

    /**
     * A near target quells the LeavePageEvent and PageVisibleEvent posts.
     */
    private synchronized void switchToPageIndex(PageIndex targetPageIndex, boolean near, Integer childPage) {
        switchToPage(targetPageIndex.getIndex(), mode == Mode.READ, near, childPage);
    }

    /**
     * 跳转主逻辑
     */
    private synchronized void switchToPage(final int newPageNumber, final boolean readMode, final boolean quellEvents, final Integer childPage) {
        // Out-of-range numbers, including every number while the model is null, are only logged.
        // On a switch the vertical position is chosen first, then prevPage and
        // previousVerticalPage record where the user came from.
        if (isPageInRange(newPageNumber)) {
            final boolean pageSwitch = currentPage != newPageNumber;

            if (pageSwitch) {
                int lastVerticalPage = verticalPage;
                // Going back to the previous stack restores its vertical position if adjacent: at
                // stack 3, vertical 2, moving to 4 saves 2, and returning to 3 sets verticalPage
                // to 2 again.
                if (prevPage == newPageNumber) {
                    if (isNearCurrentPage(prevPage)) {
                        verticalPage = previousVerticalPage;
                    } else if (childPage != null) {
                        verticalPage = childPage;
                    }
                } else {
                    // A jump to a child page past the first of a new stack leaves a
                    // VerticalPageVisibleEvent pending for the re-send branch.
                    pendingVerticalVisible = childPage != null && childPage > 0;

                    if (childPage != null) {
                        verticalPage = childPage;
                    }
                }

                prevPage = currentPage;
                previousVerticalPage = lastVerticalPage;
            }

            currentPage = newPageNumber;

            Timber.d("Event decider: [pageSwitch %s] [browsedToPage %s] [quellEvents %s]", Boolean.toString(pageSwitch), Boolean.toString(browsedToPage), Boolean.toString(quellEvents));
            // Three cases: a switch or an earlier setCurrentPage posts leave and visible events;
            // staying on the same stack with events allowed may re-send the visible event; quelled
            // events only update viewed articles.
            if ((pageSwitch || browsedToPage) && !quellEvents) {
                if (pageSwitch) {
                    final PageIndex prevPageIndex = PageIndex.of(prevPage, orientation);
                    postToPage(prevPageIndex, new LeavePageEvent(prevPageIndex));
                }

                final PageIndex pageIndex = PageIndex.of(newPageNumber, orientation);
                postToPage(pageIndex, new PageVisibleEvent(pageIndex, verticalPage));
                updateViewedArticles(pageIndex);
                browsedToPage = false;
            } else if (!pageSwitch && !browsedToPage && !quellEvents) {
                // Re-sending page visible events
                if (!isNearCurrentPage(prevPage)) {
                    final PageIndex pageIndex = PageIndex.of(newPageNumber, orientation);
                    visiblePages.put(pageIndex, false);
                    postToPage(pageIndex, new PageVisibleEvent(pageIndex, verticalPage));
                    if (verticalPage > 0 && pendingVerticalVisible) {
                        pendingVerticalVisible = false;
                        postToPage(pageIndex, new VerticalPageVisibleEvent(pageIndex, verticalPage));
                    }
                }
            } else {
                updateViewedArticles(PageIndex.of(newPageNumber, orientation));
            }

            // No history is recorded outside READ mode or without a switch.
            if (!readMode || !pageSwitch) {
                postSetPage(newPageNumber);
                return;
            }

            // prevPage is pushed unless it equals the top entry; on an empty stack only
            // non-negative values are pushed, which excludes the initial -2.
            if (!pageHistory.isEmpty()) {
                final int historyPageNumber = pageHistory.peek().intValue();
                if (historyPageNumber != prevPage) {
                    pageHistory.push(Integer.valueOf(prevPage));
                }
            } else if (prevPage >= 0) {
                pageHistory.push(Integer.valueOf(prevPage));
            }

            // Removes entries at index 100 and above, the ones pushed after the stack reached 100,
            // so at most 100 remain.
            final int size = pageHistory.size();
            for (int i = size - 1; i >= 100; i--) {
                pageHistory.removeElementAt(i);
            }

            postSetPage(newPageNumber);
        } else {
            Timber.d(
                    "Attempt to setPage (%d) outside of valid page group range (0-%d). Ignored.", newPageNumber, magazine != null ? magazine.getCurrentPageCount() : 0);
        }
    }

    /**
     * Diffs the articles on the given stack against those seen last time: if A and B were viewed
     * and the page now shows B and C, B is kept, C is reported as opened, and A's view duration is
     * logged.
     */
    final void updateViewedArticles(PageIndex pageIndexViewing) {
        if (container instanceof StandaloneArticle) {
            // No need to find articles on separate pages.
            return;
        }
        if (magazine == null) {
            Timber.d("Model not set yet, bailing out.");
            return;
        }

        if (pageIndexViewing != null) {
            List<Article> currentArticles = readerPolicy.getPageArticles(pageIndexViewing.getIndex(), magazine);
            LastViewedArticles lastViewed = this.lastViewedArticles;
            AbsReaderOpeningDefinition openingDefinition = reader.openingDefinition;
            PresentationClass presentationClass = magazine.presentationClass;
            List<LastViewedArticles.ViewedArticle> previouslyViewed = new ArrayList<>(lastViewed.viewedArticles);
            // Matched entries are moved over as the same objects rather than recreated, so an
            // article that stays on screen is not reported again.
            lastViewed.viewedArticles.clear();
            for (Article article : currentArticles) {
                if (article != null) {
                    LastViewedArticles.ViewedArticle stillViewed = LastViewedArticles.findViewedArticle(article, previouslyViewed);
                    if (stillViewed != null) {
                        lastViewed.viewedArticles.add(stillViewed);
                        previouslyViewed.remove(stillViewed);
                        continue;
                    }
                    // Newly viewed article: remember it and report the view.
                    LastViewedArticles.ViewedArticle newlyViewed = new LastViewedArticles.ViewedArticle(article);
                    lastViewed.viewedArticles.add(newlyViewed);
                    UserAnalytics.getInstance().trackArticleOpen(openingDefinition.getContainer().getIssueId(),
                            openingDefinition.getContainer().getTitleId(), article.articleCode, article.articleKey,
                            presentationClass, openingDefinition.openFrom);
                }
            }
            // Articles that are no longer on screen.
            for (LastViewedArticles.ViewedArticle leftArticle : previouslyViewed) {
                LastViewedArticles.logViewDuration(leftArticle, openingDefinition, presentationClass);
            }
        }
    }

    /**
     * Standalone articles that are not ETV get one extra valid page: with 5 pages, numbers 0 to 5
     * are accepted.
     */
    public final boolean isPageInRange(int page) {
        if (magazine == null) {
            return false;
        }
        final int pageGroupCount = magazine.getCurrentPageCount()
                + (container instanceof StandaloneArticle && magazine.presentationClass != PresentationClass.ETV ? 1 : 0);
        return pageGroupCount > page && page >= 0;
    }

    public final boolean hasModelAndPolicy() {
        return magazine != null && readerPolicy != null;
    }

    @Override
    public final MagazineModel getMagazine() {
        return magazine;
    }

    /**
     * The previous model is unregistered, ModelLoadedEvent posted, and only then the new model
     * registered on this bus.
     */
    public final void setMagazine(MagazineModel magazine) {
        unregister(this.magazine);
        this.magazine = magazine;
        post(new ModelLoadedEvent(magazine));
        register(this.magazine);
    }

    /**
     * Builds the index with the model's orientation, not the controller's field, and needs a
     * non-null model.
     */
    final void postSetPage(int newPageNumber) {
        post(new SetPageEvent(PageIndex.of(newPageNumber, magazine.orientation), getGroupStartPage(newPageNumber)));
    }

    private void postOrientation(PageStack.Orientation findOrientation) {
        post(new SetOrientationEvent(findOrientation));
    }

    public final void showChrome() {
        chromeVisibility = 0; // View.VISIBLE
        if (pageNotify) {
            postSetPage(currentPage);
        }
    }

    @Override
    public final PageStack.Orientation getOrientation() {
        return orientation;
    }

    /**
     * An unchanged orientation posts nothing; otherwise every page with subscribers is destroyed,
     * iterating a copy of the keys, before the new orientation is stored and announced.
     */
    @Override
    public final void setOrientation(PageStack.Orientation changeOrientation) {
        if (this.orientation.equals(changeOrientation)) {
            Timber.d("Orientation is unchanged, quelling notifications.");
            return;
        }

        synchronized (pageSubscribers) {
            for (PageIndex pageIndex : new HashSet<>(pageSubscribers.keySet())) {
                destroyPage(pageIndex);
            }
        }

        this.orientation = changeOrientation;
        postOrientation(this.orientation);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(getClass().getSimpleName());
        buf.append(": ");
        buf.append("mode=");
        buf.append(mode);
        buf.append(" ");
        buf.append("currentPage=");
        buf.append(currentPage);
        buf.append(" ");
        buf.append("prevPage=");
        buf.append(prevPage);
        buf.append(" ");
        buf.append("chromeVisibility=");
        buf.append(chromeVisibility);
        buf.append(" ");
        buf.append("pageNotify=");
        buf.append(pageNotify);
        buf.append(" ");
        buf.append("pageHistory=");

        buf.append("[");
        for (int i = 0; i < pageHistory.size(); i++) {
            buf.append(pageHistory.elementAt(i));
            if (i < pageHistory.size() - 1) {
                buf.append(",");
            }
        }
        buf.append("]");
        buf.append(" ");
        return buf.toString();
    }

    @Override
    public final void showPage(PageIndex pageIndex) {
        readyPages.put(pageIndex, true);
    }

    @Override
    public final ReaderPolicy getPolicy() {
        return readerPolicy;
    }

    /**
     * Container types 10 and 11 are ready unless the model is ETV; type 0 and any other type are
     * not.
     */
    @Override
    public final boolean isReady() {
        switch (container.getContainerType()) {
            case 0:
                return false;
            case 10:
            case 11:
                return magazine.presentationClass != PresentationClass.ETV;
            default:
                Timber.d("Unknown container type: %d", container.getContainerType());
                return false;
        }
    }

    /**
     * True for the current stack and the one on either side: with currentPage 5, stacks 4, 5 and
     * 6.
     */
    private boolean isNearCurrentPage(int numTwo) {
        int pageDistance = Math.abs(numTwo - currentPage);
        return pageDistance <= 1;
    }

    /**
     * A missing entry counts as false.
     */
    private static boolean isVisible(Map<PageIndex, Boolean> map, PageIndex pageIndex) {
        Boolean visible = map.get(pageIndex);
        return visible != null && visible;
    }

    private static void logPosted(Object from, Object event) {
        Timber.d("Event posted %15s :: %s", from, event);
    }

    private static void logMissingModel(PageIndex pageIndex) {
        Timber.d("No model for %s.  Dummy model?", pageIndex);
    }

    /**
     * For standalone articles the first article is returned while the page number is below the
     * model's page count; the extra page allowed by isPageInRange returns null, such as page 5
     * with 5 pages.
     */
    final Article getCurrentArticle() {
        if (container instanceof StandaloneArticle) {
            if (getPageNumber() < magazine.getCurrentPageCount()) {
                return magazine.getArticles().get(0);
            } else {
                return null;
            }
        }
        final PageIndex currentPageIndex = PageIndex.of(getPageNumber(), magazine.orientation);
        return magazine.getArticle(currentPageIndex);
    }

    final List<Article> getCurrentArticles() {
        if (container instanceof StandaloneArticle) {
            return magazine.getArticles();
        }
        return readerPolicy.getPageArticles(getPageNumber(), magazine);
    }

    @Override
    public final int getPageCount() {
        return readerPolicy.getPageCount(magazine);
    }

    /**
     * Both group bounds are delegated to the policy.
     */
    @Override
    public final int getGroupStartPage(int pageNumber) {
        return readerPolicy.toStackIndex(pageNumber, magazine);
    }

    @Override
    public final int getGroupEndPage(int pageNumber) {
        return readerPolicy.toPageIndex(pageNumber, magazine);
    }

}
