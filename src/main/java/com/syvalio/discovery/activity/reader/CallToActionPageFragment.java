/*
 * Builds the page shown after an article in the reader, offering follow-up actions for what was
 * just read. onCreate takes the current article and any collection from the hosting NIMReader's
 * opening definition, so it must run before onCreateView. onCreateView then chooses one of two
 * branches. Issue-based articles get an issue card filled from a live database query, and all
 * other articles get a brand hub panel. A next-story or last-story panel is added when a
 * collection is known. Between onCreateView and onDestroyView the fragment is registered with the
 * page controller and the event bus, and its query subscriptions are held in one
 * CompositeDisposable. Click handlers open the issue or the next article through OpeningManager,
 * and each action is recorded through UserAnalytics.
 */
package com.syvalio.discovery.activity.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.OpeningManager;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.library.IssuesActivity;
import com.syvalio.discovery.activity.reader.open.AbsCollectionItemOpeningDefinition;
import com.syvalio.discovery.activity.reader.open.AbsReaderOpeningDefinition;
import com.syvalio.discovery.activity.reader.open.ArticleOpeningDefinition;
import com.syvalio.discovery.activity.reader.open.CollectionArticleOpeningDefinition;
import com.syvalio.discovery.activity.reader.open.IssueOpeningDefinition;
import com.syvalio.discovery.activity.reader.view.SmoothTouchListener;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.ContentStatusTable;
import com.syvalio.discovery.db.tables.DownloadCommandTable;
import com.syvalio.discovery.db.tables.IssueTable;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.event.DownloadStatusChangedEvent;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.FavoriteChangedEvent;
import com.syvalio.discovery.event.IssuePreparerEvent;
import com.syvalio.discovery.metrics.ArticleEventData;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.model.CollectionArticle;
import com.syvalio.discovery.model.CollectionItemType;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.repository.ArticleNotFoundException;
import com.syvalio.discovery.repository.IssueNotFoundException;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.service.image.Thumbnail;
import com.syvalio.discovery.service.issue.DownloadCommand;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.view.TopCropImageView;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Arrays;

/**
 * Fragment with call to action after reading article.
 */
public class CallToActionPageFragment extends Fragment {

    @BindView(R.id.continue_reading)
    TextView continueReading;

    @BindView(R.id.thumbnail)
    ImageView thumbnail;

    @BindView(R.id.title_label)
    TextView titleLabel;

    @BindView(R.id.issue_label)
    TextView issueLabel;

    /**
     * Add and remove favorite buttons for the issue card; updateFavoriteButtons keeps one of the
     * pair visible at a time.
     */
    @BindView(R.id.add_to_favorites_btn)
    View addToFavoritesBtn;

    @BindView(R.id.remove_from_favorites_btn)
    View removeFromFavoritesBtn;

    @BindView(R.id.continue_reading_brand_hub)
    TextView continueReadingBrandHub;

    /**
     * Favorite buttons of the brand hub panel, driven by the same rule as the issue card pair.
     */
    @BindView(R.id.add_to_favorites_brand_hub)
    View addToFavoritesBrandHub;

    @BindView(R.id.remove_from_favorites_brand_hub)
    View removeFromFavoritesBrandHub;

    @BindView(R.id.view_issues_brand_hub)
    View viewIssuesBrandHub;

    /**
     * Container of the issue card; onFavoriteChanged checks its visibility to tell which panel is
     * in use.
     */
    @BindView(R.id.associated_issue)
    View associatedIssue;

    @BindView(R.id.brand_hub)
    View brandHub;

    /**
     * Shown only while the associated issue is preparing or in progress, as decided by
     * updateIssueOpeningProgress.
     */
    @BindView(R.id.issue_opening_progress)
    View issueOpeningProgress;

    @BindView(R.id.issue_opening_progress_bar)
    ProgressBar issueOpeningProgressBar;

    @BindView(R.id.category_last_story)
    TextView collectionLastStory;

    @BindView(R.id.last_story)
    View lastStory;

    @BindView(R.id.category_next_story)
    TextView collectionNextStory;

    @BindView(R.id.next_story)
    View nextStory;

    @BindView(R.id.story_title_label_next_story)
    TextView storyTitleLabelNextStory;

    @BindView(R.id.title_label_next_story)
    TextView titleLabelNextStory;

    @BindView(R.id.thumbnail_next_story)
    TopCropImageView thumbnailNextStory;

    @BindView(R.id.thumbnail_next_story_overlay)
    View thumbnailNextStoryOverlay;

    @BindView(R.id.opening_progress_next_story)
    View openingProgressNextStory;

    @BindView(R.id.opening_progress_bar_next_story)
    ProgressBar openingProgressBarNextStory;

    /**
     * Holds the next-story and last-story panels; hidden entirely when no collection is known.
     */
    @BindView(R.id.related_content)
    RelativeLayout relatedContent;

    /**
     * Copied on every click before slot 8 of the copy is overwritten, so this instance keeps the
     * value from the opening definition.
     */
    private OpenFrom openFrom;

    private PageIndex pageIndex;

    /**
     * Set only by the two-argument factory and never stored in the arguments, so a fragment
     * rebuilt from its arguments has no callback, and onCreateView then skips the call.
     */
    private CtaCallBack callBack;
    /**
     * Set when no collection article is open; otherwise getStandaloneArticle reads the article
     * through openedCollectionArticle.
     */
    private StandaloneArticle standaloneArticle;
    private CollectionArticle openedCollectionArticle;
    /**
     * Non-null only when the opening definition is a collection item definition; it decides
     * whether the next-story logic runs.
     */
    private Collection collection;
    /**
     * Collection item after the opened one, filled in onCreateView; it may be null or have no
     * container when the opened item is last.
     */
    CollectionArticle nextArticle;
    /**
     * Created lazily by addDisposable and reset to null after disposal.
     */
    private CompositeDisposable disposables = null;

    /**
     * Wraps the one-argument factory and attaches a callback that receives the page view once it
     * is built.
     */
    public static CallToActionPageFragment newInstance(CtaCallBack callBack, PageIndex pageIndex) {
        CallToActionPageFragment fragment = newInstance(pageIndex);
        fragment.callBack = callBack;
        return fragment;
    }

    /**
     * The page index goes into the fragment arguments under "pageIndex", the key onCreate reads it
     * back from.
     */
    public static CallToActionPageFragment newInstance(PageIndex pageIndex) {
        CallToActionPageFragment fragment = new CallToActionPageFragment();
        Bundle args = new Bundle();
        args.putParcelable("pageIndex", pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must be a NIMReader; its opening definition describes what the
        // reader currently shows.
        AbsReaderOpeningDefinition def = ((NIMReader) getActivity()).openingDefinition;
        pageIndex = getArguments().getParcelable("pageIndex");
        // A collection article definition supplies the opened collection item, and a plain article
        // definition supplies the article directly.
        if (def instanceof CollectionArticleOpeningDefinition) {
            openedCollectionArticle = (CollectionArticle) ((AbsCollectionItemOpeningDefinition) def).collectionItem;
        } else if (def instanceof ArticleOpeningDefinition) {
            standaloneArticle = (StandaloneArticle) def.getContainer();
        }
        // The definition's container is treated as a StandaloneArticle in every case. For a
        // collection article it is attached as the item's container, so getStandaloneArticle
        // resolves to it through the item.
        final StandaloneArticle standaloneArticle1 = (StandaloneArticle) def.getContainer();
        if (openedCollectionArticle != null) {
            openedCollectionArticle.setContainer(standaloneArticle1);
        } else {
            standaloneArticle = standaloneArticle1;
        }
        // Only collection item definitions carry a collection, so for other openings it stays null
        // and the related content panel is hidden.
        if (def instanceof AbsCollectionItemOpeningDefinition) {
            collection = ((AbsCollectionItemOpeningDefinition) def).collection;
        }
        openFrom = def.openFrom;
        // Needed so that onOptionsItemSelected receives the home item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_to_action_page_layout, container, false);
        ButterKnife.bind(this, view);

        final StandaloneArticle standaloneArticle = getStandaloneArticle();

        // Articles from a regular or special issue show the issue card, and every other
        // publication type shows the brand hub.
        if (standaloneArticle.pubType == StandaloneArticle.PubType.ISSUE || standaloneArticle.pubType == StandaloneArticle.PubType.SPECIAL_ISSUE) {
            String[] projection = IssueContract.Issue.fullProjection;
            // Works on a copy so that rewriting the _id entry leaves the shared static projection
            // unchanged.
            projection = Arrays.copyOf(projection, projection.length);

            // Title, download_command and content_status may also have an _id column, so the alias
            // selects the issue's id while the cursor column keeps the name _id. The loop stops at
            // the first match.
            for (int i = 0; i < projection.length; i++) {
                if ("_id".equals(projection[i])) {
                    projection[i] = "issue._id as _id";
                    break;
                }
            }

            // Left joins keep the issue row even when it has no download command or content status
            // row. The single bound argument is the article's issue id.
            String query = "SELECT " + TextUtils.join(",", projection) + " FROM issue"
                    + " JOIN title"
                    + "   ON issue." + IssueTable.Columns.title_id + "=title." + TitleTable.Columns._id
                    + " LEFT JOIN download_command"
                    + "   ON issue." + IssueTable.Columns._id + "=download_command." + DownloadCommandTable.Columns.dc_container_id
                    + " LEFT JOIN content_status"
                    + "   ON issue." + IssueTable.Columns._id + "=content_status." + ContentStatusTable.Columns.container_id
                    + " WHERE issue." + IssueTable.Columns._id + "=? LIMIT 1";

            // The query is tied to the "issue" table, so it can emit again when that table
            // changes. Each emission is mapped to an Issue and handled on the main thread, because
            // the subscriber touches views.
            Disposable disposable = EntitlementDatabase.getInstance()
                    .briteDatabase
                    .createQuery("issue", query, new String[]{getStandaloneArticle().getIssueId()})
                    .mapToOne(Issue::new)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(issue -> {
                        continueReading.setText(getStandaloneArticle().title.getName());

                        // The thumbnail URL is the issue's image resource base followed by the
                        // configured thumbnail size, fetched with the environment's request
                        // headers.
                        String imageUrl = issue.getImageResourceBase() + Thumbnail.getSize();
                        GlideUrl glideUrl = new GlideUrl(imageUrl, NimEnv.getHeaders());
                        Glide.with(getActivity())
                                .load(glideUrl)
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(thumbnail);

                        issueLabel.setText(issue.getFormattedCoverDate());
                        titleLabel.setText(issue.getTitleName());

                        // This only reveals the add button. Later changes come through
                        // onFavoriteChanged, which sets both buttons.
                        if(!getStandaloneArticle().getTitle().getIsFavorite()) addToFavoritesBtn.setVisibility(View.VISIBLE);

                        addToFavoritesBtn.setOnClickListener(favoriteClickListener);
                        removeFromFavoritesBtn.setOnClickListener(favoriteClickListener);
                    });
            // Tracked so that onDestroyView or the click handlers can cancel the query.
            addDisposable(disposable);

            // Only the issue card stays in the issue branch; the brand hub is hidden.
            brandHub.setVisibility(View.GONE);

        } else {

            continueReadingBrandHub.setText(standaloneArticle.title.getName());

            // Only show "add to favorites" if the title is not a favorite
            addToFavoritesBrandHub.setVisibility(standaloneArticle.title.getIsFavorite() ? View.GONE : View.VISIBLE);

            addToFavoritesBrandHub.setOnClickListener(brandHubFavoriteClickListener);
            removeFromFavoritesBrandHub.setOnClickListener(brandHubFavoriteClickListener);

            // The brand hub branch hides the issue card, and onFavoriteChanged relies on that to
            // pick the brand hub buttons.
            associatedIssue.setVisibility(View.GONE);

        }


        if (collection != null) {
            // The next item is looked up by the opened item's id, so this branch expects
            // openedCollectionArticle to be set whenever a collection is present.
            nextArticle = (CollectionArticle) collection.getNextCollectionItem(openedCollectionArticle.itemId);
            // Last article in category being read
            if (nextArticle == null || nextArticle.getContainer() == null) {
                // With no next item, or a next item that has no container, the page shows the
                // last-story notice with the collection's name instead.
                relatedContent.setVisibility(View.VISIBLE);
                lastStory.setVisibility(View.VISIBLE);
                collectionLastStory.setText(collection.getLocalizedName());
                nextStory.setVisibility(View.GONE);
            } else {
                CollectionArticle collectionArticle = nextArticle;
                final StandaloneArticle standaloneArticle2 = (StandaloneArticle) collectionArticle.getContainer();
                relatedContent.setVisibility(View.VISIBLE);
                nextStory.setVisibility(View.VISIBLE);
                collectionNextStory.setText(collection.getLocalizedName());
                GlideUrl glideUrl = new GlideUrl(collectionArticle.getThumbnailUrl(), NimEnv.getHeaders());
                // Loaded as a raw Bitmap rather than straight into the view so its size can be
                // checked. A portrait image hides the overlay; for example, 600x800 hides it,
                // while 800x600 or a square 500x500 keeps it.
                Glide.with(getActivity())
                        .asBitmap()
                        .load(glideUrl)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                thumbnailNextStory.setImageBitmap(resource);
                                if (resource.getHeight() > resource.getWidth()) {
                                    thumbnailNextStoryOverlay.setVisibility(View.GONE);
                                }
                            }
                        });

                // Items of type PAGE hide the story title line; other types show the name of the
                // next article's container.
                if (collectionArticle.getType() == CollectionItemType.PAGE) {
                    storyTitleLabelNextStory.setVisibility(View.GONE);
                } else {
                    storyTitleLabelNextStory.setText(standaloneArticle2.name);
                }
                titleLabelNextStory.setText(standaloneArticle2.title.getName());

                // The next-story panel replaces the last-story notice.
                lastStory.setVisibility(View.GONE);

                if (nextArticle != null && nextArticle.getContainer() != null) {
                    // Subscribes to the next container's content_status row and copies each
                    // emitted status onto that container. The status stays current while this
                    // subscription is held.
                    final String containerId = nextArticle.getContainer().getContainerId();

                    String query = "SELECT * FROM content_status WHERE " + ContentStatusTable.Columns.container_id + "=? LIMIT 1";
                    Disposable disposable = EntitlementDatabase.getInstance()
                            .briteDatabase
                            .createQuery("content_status", query, new String[]{containerId})
                            .mapToOne(ContentStatus::new)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(contentStatus -> {
                                nextArticle.getContainer().setContentStatus(contentStatus);
                            });
                    addDisposable(disposable);

                }
            }
        } else {
            // Without a collection, neither the next-story nor the last-story panel is shown.
            relatedContent.setVisibility(View.GONE);
        }

        // Both registrations are undone in onDestroyView. Event bus handlers therefore run only
        // while the bound views exist.
        final PageController controller = ((NIMReader) getActivity()).pageController;
        controller.register(this);
        Events.register(this);

        if (callBack != null) {
            // Called after the views are bound and the event registrations are done, but before
            // the touch listener is attached.
            callBack.onCtaViewCreated(view);
        }

        // consumes every touch event on this page after passing it to the reader gestures
        GestureDetector gestureDetector = new GestureDetector(getActivity(),
                new NIMReaderContentFragment.ReaderGestureListener(getActivity(), controller, view, pageIndex)) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                super.onTouchEvent(event);
                return true;
            }
        };

        // The wrapped detector feeds reader gestures such as page turns from this page, using the
        // shared page controller and this page's index.
        view.setOnTouchListener(new SmoothTouchListener(gestureDetector));

        return view;

    }

    /**
     * The current reader intent is passed into every new opening definition built by the click
     * handlers.
     */
    private Intent getReaderIntent() {
        final Intent readerIntent = ((NIMReader) getActivity()).openingDefinition.getIntent();
        return readerIntent;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null status hides both progress indicators, so resuming always starts with them hidden
        // until an event reports progress.
        updateIssueOpeningProgress((DownloadCommand.DownloadStatus) null);
        updateNextStoryOpeningProgress(null);
    }

    /** Updates views related to progress indication of connected issue download. */
    private void updateIssueOpeningProgress(final DownloadCommand.DownloadStatus downloadStatus) {
        // Because && binds tighter than ||, the indicator is hidden for a null status or any
        // status other than PREPARING and INPROG. It is shown for those two.
        if (downloadStatus == null || downloadStatus != DownloadCommand.DownloadStatus.PREPARING && downloadStatus != DownloadCommand.DownloadStatus.INPROG) {
            issueOpeningProgress.setVisibility(View.GONE);
        } else {
            issueOpeningProgress.setVisibility(View.VISIBLE);
            final ProgressBar progressBar = issueOpeningProgressBar;
            // Each time the indicator is shown, the bar's indeterminate drawable is tinted
            // magazine green with SRC_ATOP.
            final int color = getResources().getColor(R.color.magazine_green);
            final Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
            final PorterDuff.Mode src_ATOP = PorterDuff.Mode.SRC_ATOP;
            indeterminateDrawable.setColorFilter(color, src_ATOP);
        }
    }

    /** Updates views related to progress indication of next story opening. */
    private void updateNextStoryOpeningProgress(final DownloadCommand.DownloadStatus downloadStatus) {
        // Unlike the issue indicator, this one is shown only for PREPARING; INPROG hides it.
        if (downloadStatus == null || downloadStatus != DownloadCommand.DownloadStatus.PREPARING) {
            openingProgressNextStory.setVisibility(View.GONE);
        } else {
            openingProgressNextStory.setVisibility(View.VISIBLE);
            final ProgressBar progressBar = openingProgressBarNextStory;
            final int color = getResources().getColor(R.color.magazine_green);
            final Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
            final PorterDuff.Mode src_ATOP = PorterDuff.Mode.SRC_ATOP;
            indeterminateDrawable.setColorFilter(color, src_ATOP);
        }
    }

    /**
     * Reads the favorite flag of the current article's title and shows exactly one of the two
     * given buttons.
     */
    private void updateFavoriteButtons(final View addToFavorites, final View removeFromFavorites) {
        if (getStandaloneArticle().getTitle().getIsFavorite()) {
            addToFavorites.setVisibility(View.GONE);
            removeFromFavorites.setVisibility(View.VISIBLE);
        } else {
            addToFavorites.setVisibility(View.VISIBLE);
            removeFromFavorites.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // The activity is still attached here, so the page controller can be reached and this page
        // unregistered before the views are released.
        final PageController pageController = ((NIMReader) getActivity()).pageController;
        pageController.unregister(this);
        Events.unregister(this);

        // Stops the database subscribers, which would otherwise write into views that are no
        // longer bound.
        disposeSubscriptions();

        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Sends an analytics event each time the page becomes visible to the user. The null check
        // skips the event when no article has been resolved yet.
        if (isVisibleToUser && getStandaloneArticle() != null) {
            String articleId = getStandaloneArticle().getIssueId();
            long titleId = getStandaloneArticle().getTitleId();
            String pubName = getStandaloneArticle().getContainerId();
            String pageName = getStandaloneArticle().getUuid();
            final PresentationClass presentationClass = ((NIMReader) getActivity()).currentPresentationClass();
            // The issue id is passed as the article id, the container id as the publication name,
            // and the uuid as the page name.
            ArticleEventData articleEventData = new ArticleEventData(titleId, articleId, pubName, pageName, presentationClass);

            UserAnalytics.getInstance().sendEvent(UserAction.ARTICLE_CTAPAGE, articleEventData.toString());
        }
    }

    /** Triggered when issue connected with CTA page needs to be opened. */
    @OnClick(R.id.btn_associated_issue)
    public void associatedIssueClick() {
        // Without a connection, only an error message is shown and no analytics action is
        // recorded.
        if (NetworkStateMonitor.isNetworkConnected()) {
            // The issue to open is built from the current article.
            final Issue issue = new Issue(getStandaloneArticle());
            OpenFrom openFrom = new OpenFrom(this.openFrom);
            // Only the copy is changed, so later clicks start again from this fragment's original
            // OpenFrom.
            openFrom.fields[8] = "ArticleCTA";
            final IssueOpeningDefinition openingDefinition = IssueOpeningDefinition.forIssueWithIntent(issue, openFrom, getReaderIntent());
            OpeningManager.open(getActivity(), openingDefinition, issueOpenListener);
            trackUserAction("OPEN_ISSUE");
        } else {
            BaseActivity.showMessage(getActivity(), R.string.readDownloadError);
        }
    }

    /**
     * Opens the stored next collection item in the reader, carrying the current collection and
     * reader intent.
     */
    @OnClick(R.id.btn_next_story)
    public void nextStoryClick() {
        if (NetworkStateMonitor.isNetworkConnected()) {
            final Intent readerIntent = getReaderIntent();
            OpenFrom openFrom = new OpenFrom(this.openFrom);
            openFrom.fields[8] = "ArticleCTAOpenArticle";
            // Uses the nextArticle found in onCreateView, which is the item the next-story panel
            // displays.
            final CollectionArticleOpeningDefinition openingDefinition = new CollectionArticleOpeningDefinition(openFrom, readerIntent, collection, nextArticle);
            OpeningManager.open(getActivity(), openingDefinition, articleOpenListener);
            trackUserAction("TAP_NEXT_ARTICLE");
        } else {
            BaseActivity.showMessage(getActivity(), R.string.error_offline);
        }
    }

    /**
     * Opens the issue list for the current article's title. Unlike the other actions, this one
     * does not check the network first.
     */
    @OnClick(R.id.view_issues_brand_hub)
    public void viewIssues() {
        FragmentActivity context = getActivity();
        Title title = getStandaloneArticle().getTitle();

        OpenFrom openFrom = new OpenFrom(this.openFrom);
        openFrom.fields[8] = "ArticleCTABrandHub";

        IssuesActivity.launch(context, title, openFrom);
        trackUserAction("BRAND_HUB");
    }

    /**
     * A failed issue opening hides the issue progress indicator; a successful one needs no action
     * here.
     */
    OpeningManager.OpenResultListener issueOpenListener = new OpeningManager.OpenResultListener() {
        @Override
        public final void onError(Throwable th) {
            CallToActionPageFragment.this.updateIssueOpeningProgress((DownloadCommand.DownloadStatus) null);
        }

        @Override
        public final void onSuccess() {
        }
    };

    /**
     * Hides the next-story progress first, then returns early if the fragment is detached, because
     * the snackbar needs an activity.
     */
    OpeningManager.OpenResultListener articleOpenListener = new OpeningManager.OpenResultListener() {
        @Override
        public final void onError(Throwable th) {
            CallToActionPageFragment.this.updateNextStoryOpeningProgress(null);
            FragmentActivity activity = CallToActionPageFragment.this.getActivity();
            if (activity == null) {
                return;
            }
            // Not-found errors are recognized either directly or one level down as the cause. Any
            // other error shows no message.
            if ((th instanceof IssueNotFoundException) || (th.getCause() instanceof IssueNotFoundException)) {
                BaseActivity.showSnackbarFromResource(activity, R.string.error_no_issue);
            } else if ((th instanceof ArticleNotFoundException) || (th.getCause() instanceof ArticleNotFoundException)) {
                BaseActivity.showSnackbarFromResource(activity, R.string.error_no_article);
            }
        }

        @Override
        public final void onSuccess() {
            // A successful opening of the next article cancels this page's query subscriptions.
            CallToActionPageFragment.this.disposeSubscriptions();
        }
    };

    /**
     * Used by the issue card. The flag is toggled locally first, and the new state is then sent
     * along with the title id.
     */
    final View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getStandaloneArticle().getTitle().toggleFavorite();
            LibraryService.setFavoritedTitles(getActivity(), getStandaloneArticle().getTitle().getIsFavorite(),
                    new Long[]{Long.valueOf(getStandaloneArticle().title.getTitleId())});
            trackUserAction("FAVORITE");
            // Disposing cancels the issue query and the next-article status query, so the button
            // state then changes only through onFavoriteChanged. The brand hub listener does not
            // do this.
            disposeSubscriptions();
        }
    };

    private final View.OnClickListener brandHubFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getStandaloneArticle().getTitle().toggleFavorite();
            LibraryService.setFavoritedTitles(getActivity(), getStandaloneArticle().getTitle().getIsFavorite(),
                    new Long[]{Long.valueOf(getStandaloneArticle().title.getTitleId())});
            trackUserAction("FAVORITE");
        }
    };

    /**
     * Records the action together with the current article's ids and the reader's current
     * presentation class.
     */
    void trackUserAction(String userAction) {
        final UserAnalytics userAnalytics = UserAnalytics.getInstance();
        userAnalytics.trackArticleReadingAction(
                getStandaloneArticle().getIssueId(),
                getStandaloneArticle().getTitleId(),
                getStandaloneArticle().getContainerId(),
                getStandaloneArticle().getUuid(),
                ((NIMReader) getActivity()).currentPresentationClass(),
                userAction);

    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onDownloadCompleteEvent(final IssuePreparerEvent issuePreparerEvent) {
        // The next article is checked first. An event for its container refreshes that article's
        // content status, and otherwise the current article's issue is synced if the container id
        // matches.
        if (getNextStandaloneArticle() != null && issuePreparerEvent.containerId.equals(getNextStandaloneArticle().getContainerId())) {
            getNextStandaloneArticle().syncContentStatus();
        } else {
            Issue issue = new Issue(getStandaloneArticle());
            if (issuePreparerEvent.containerId.equals(issue.getContainerId())) {
                issue.syncContentStatus();
            }
        }
    }

    /**
     * Called when the download status of some content changes.
     * @param downloadStatusChangedEvent event.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onDownloadStatusChanged(final DownloadStatusChangedEvent downloadStatusChangedEvent) {
        // Events for the next article's container drive the next-story indicator. Otherwise the
        // issue indicator follows events matching the current issue id. When that id is empty,
        // every other event drives it.
        if (getNextStandaloneArticle() != null && downloadStatusChangedEvent.containerId.equals(getNextStandaloneArticle().getContainerId())) {
            updateNextStoryOpeningProgress(downloadStatusChangedEvent.downloadStatus);
        } else {
            if (TextUtils.isEmpty(getStandaloneArticle().getIssueId()) || downloadStatusChangedEvent.containerId.equals(getStandaloneArticle().getIssueId())) {
                updateIssueOpeningProgress(downloadStatusChangedEvent.downloadStatus);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        boolean result = false;
        switch (itemId) {
            // Home is only observed here for analytics, and result stays false so other handlers
            // still process it.
            case android.R.id.home:
                final StandaloneArticle standaloneArticle = getStandaloneArticle();
                // The action is recorded only when this page is the visible one and the article
                // chrome's magazine card is not on screen.
                if (standaloneArticle != null && CallToActionPageFragment.this.getUserVisibleHint()) {
                    boolean isMagazineVisible = false;
                    final FragmentManager fragmentManager = ((NIMReader) getActivity()).getSupportFragmentManager();
                    final Fragment contentFragment = fragmentManager.findFragmentByTag(NIMReaderContentFragment.TAG);
                    if (contentFragment != null) {
                        final Fragment chromeFragment = contentFragment.getChildFragmentManager().findFragmentByTag("ChromeFragment");
                        if (chromeFragment instanceof ArticleChromeFragment) {
                            final ArticleChromeFragment articleChromeFragment = (ArticleChromeFragment) chromeFragment;
                            isMagazineVisible = articleChromeFragment.magazineCardView.getVisibility() == View.VISIBLE;
                        }
                    }
                    if (!isMagazineVisible) {
                        trackUserAction("BACK_TO_CATEGORY");
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    final StandaloneArticle getStandaloneArticle() {
        // An opened collection item takes precedence, and its container is the article; otherwise
        // the directly opened article is used.
        return openedCollectionArticle != null ? (StandaloneArticle) openedCollectionArticle.getContainer() : standaloneArticle;
    }

    /**
     * Returns standalone article that will be opened after this article.
     *
     * @return next standalone article, or null if there is none.
     */
    private StandaloneArticle getNextStandaloneArticle() {
        // Null when no next item exists; the caller still gets null if the item has no container.
        if (nextArticle == null) {
            return null;
        }
        return (StandaloneArticle) nextArticle.getContainer();
    }

    /** Adds disposable to array that can be disposed off at once. */
    private void addDisposable(Disposable disposable) {
        // Created on demand. A new one is needed after disposal, because a disposed
        // CompositeDisposable disposes every new item added to it at once.
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        disposables.add(disposable);
    }

    /** Disposes off all currently open database query subscriptions. */
    private void disposeSubscriptions() {
        // Clears the field after disposing, so the next addDisposable starts a fresh container.
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onFavoriteChanged(FavoriteChangedEvent event) {
        // The visible panel decides which button pair to refresh. The issue card is checked first,
        // and if neither panel is visible nothing changes.
        if (associatedIssue.getVisibility() == View.VISIBLE) {
            updateFavoriteButtons(addToFavoritesBtn, removeFromFavoritesBtn);
        } else if (brandHub.getVisibility() == View.VISIBLE) {
            updateFavoriteButtons(addToFavoritesBrandHub, removeFromFavoritesBrandHub);
        }
    }

    /**
     * Implemented by the creator of the page to receive its root view once onCreateView has set it
     * up.
     */
    public interface CtaCallBack {
        void onCtaViewCreated(View view);
    }

}
