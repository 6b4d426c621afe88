/*
 * Reader chrome for a single article, layered over the page. It shows a card for the owning
 * magazine issue (thumbnail, cover date, title), a favourite toggle and a row of page-indicator
 * dots. The container and analytics source come from the hosting NIMReader's opening definition in
 * onCreate. For issue-type articles, onCreateView starts a live database query that keeps the card
 * up to date. Bus events then drive the rest: onModelAvailable builds the dots and registers with
 * the PageController, while page, favourite, download and chrome-toggle events adjust the card.
 * onDestroyView undoes every registration and subscription.
 */
package com.syvalio.discovery.activity.reader;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.OpeningManager;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.action.SetPageEvent;
import com.syvalio.discovery.activity.reader.action.ToggleChromeEvent;
import com.syvalio.discovery.activity.reader.open.AbsReaderOpeningDefinition;
import com.syvalio.discovery.activity.reader.open.IssueOpeningDefinition;
import com.syvalio.discovery.activity.reader.view.ArticlePageIndicator;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.ContentStatusTable;
import com.syvalio.discovery.db.tables.DownloadCommandTable;
import com.syvalio.discovery.db.tables.IssueTable;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.event.DownloadStatusChangedEvent;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.FavoriteChangedEvent;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.service.image.Thumbnail;
import com.syvalio.discovery.service.issue.DownloadCommand;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;

import timber.log.Timber;

public class ArticleChromeFragment extends AbsChromeFragment {

    @BindView(R.id.magazine_card_view)
    CardView magazineCardView;
    @BindView(R.id.issue_thumbnail)
    ImageView issueThumbnailIV;
    @BindView(R.id.issue_name)
    TextView issueNameTV;
    @BindView(R.id.title_name)
    TextView titleNameTV;
    @BindView(R.id.favorite_button)
    ImageView favoriteBtn;
    @BindView(R.id.page_indicator_container)
    FrameLayout pageIndicatorContainer;
    @BindView(R.id.page_indicator)
    ArticlePageIndicator pageIndicator;
    @BindView(R.id.issue_opening_progress)
    View issueOpeningProgress;
    @BindView(R.id.issue_opening_progress_bar)
    ProgressBar issueOpeningProgressBar;

    private PageController pageController;
    private String uuid;
    /**
     * Read from the activity's opening definition in onCreate. Every other method relies on it
     * being set there.
     */
    private Container container;
    OpenFrom openFrom;

    /**
     * On success the reader activity is finished, unless it is already gone or finishing. On
     * failure the error is logged and the opening spinner is removed so the card can be tapped
     * again.
     */
    OpeningManager.OpenResultListener openResultListener = new OpeningManager.OpenResultListener() {
        @Override
        public void onSuccess() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        }

        @Override
        public void onError(Throwable th) {
            Timber.e(th);
            hideProgress();
        }
    };

    /**
     * Created lazily, only when a query is started, and reset to null after disposal so a
     * recreated view gets a fresh one.
     */
    private CompositeDisposable disposables = null;

    public static AbsChromeFragment newInstance() {
        return new ArticleChromeFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // The cast requires the host activity to be NIMReader.
        AbsReaderOpeningDefinition def = ((NIMReader) getActivity()).openingDefinition;
        container = def.getContainer();
        openFrom = def.openFrom;
    }

    private static boolean isIssue(Container c) {
        // True only for a StandaloneArticle whose pubType is ISSUE or SPECIAL_ISSUE. Every other
        // container, including null, gives false.
        if (c instanceof StandaloneArticle) {
            StandaloneArticle s = (StandaloneArticle) c;
            return s.pubType == StandaloneArticle.PubType.ISSUE || s.pubType == StandaloneArticle.PubType.SPECIAL_ISSUE;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_article_chrome, viewGroup, false);
        ButterKnife.bind(this, view);
        // The page controller is taken from the activity here. setModel and the event handlers
        // depend on this having run first.
        pageController = ((NIMReader) getActivity()).pageController;

        boolean fullIssue;

        if (container instanceof StandaloneArticle) {
            StandaloneArticle article = ((StandaloneArticle) container);
            uuid = article.getUuid();
            fullIssue = article.pubType.equals(StandaloneArticle.PubType.ISSUE)
                    || article.pubType.equals(StandaloneArticle.PubType.SPECIAL_ISSUE);
        } else {
            // Containers that are not standalone articles report this fixed uuid in analytics
            // events.
            uuid = "CP_ARTICLE_ISSUE";
            fullIssue = false;
        }

        if (fullIssue) {
            final StandaloneArticle article = (StandaloneArticle) container;
            if (!isIssue(article)) {
                loadThumbnail(article.imageBaseUrl);
                issueNameTV.setText(article.getFormattedIssueCoverDate());
                titleNameTV.setText(article.title.getName());
            }
            updateFavoriteButton();
            // Tapping the card opens the whole issue. The spinner is driven separately, by
            // onDownloadStatusChanged.
            magazineCardView.setOnClickListener(v -> {
                Issue i = new Issue(article);
                // The fields are copied twice into a new OpenFrom, so setting fields[8] below
                // changes only the copy and not this fragment's openFrom.
                OpenFrom copy = new OpenFrom(openFrom.copyFields());
                OpenFrom of = new OpenFrom(copy);
                of.fields[8] = "ArticleChrome";
                IssueOpeningDefinition def =
                        IssueOpeningDefinition.forIssueWithIntent(i, of, ((NIMReader) getActivity()).openingDefinition.getIntent());
                OpeningManager.open(getActivity(), def, openResultListener);
                UserAnalytics.getInstance().trackArticleReadingAction(article.getIssueId(),
                        article.getTitleId(),
                        article.getContainerId(),
                        article.getUuid(),
                        ((NIMReader) getActivity()).currentPresentationClass(),
                        "OPEN_ISSUE");
            });
        } else {
            // Non-issue containers show only the title name, with the thumbnail, progress and
            // issue name removed from the layout.
            final String titleName = this.container.getTitle().getName();
            issueThumbnailIV.setVisibility(View.GONE);
            issueOpeningProgress.setVisibility(View.GONE);
            issueNameTV.setVisibility(View.GONE);
            titleNameTV.setText(titleName);
            updateFavoriteButton();
        }

        if (isIssue(container)) {
            StandaloneArticle article = (StandaloneArticle) container;
            // Works on a copy, so the shared fullProjection array is left unchanged. Only the
            // first _ID column is qualified as issue._id, because the joined tables could also
            // supply an _id column and make the name ambiguous.
            String[] projection = Arrays.copyOf(IssueContract.Issue.fullProjection, IssueContract.Issue.fullProjection.length);
            for (int i = 0; i < projection.length; i++) {
                if (BaseColumns._ID.equals(projection[i])) {
                    projection[i] = "issue._id as _id";
                    break;
                }
            }

            // The inner join requires a matching title row. The left joins keep the issue row even
            // when it has no download command or content status. LIMIT 1 yields at most one row
            // for the id.
            String sql = "SELECT " +
                    TextUtils.join(",", projection) +
                    " FROM issue" +
                    " JOIN title" +
                    "   ON issue." + IssueTable.Columns.title_id + "=title." + TitleTable.Columns._id +
                    " LEFT JOIN download_command" +
                    "   ON issue." + IssueTable.Columns._id + "=download_command." + DownloadCommandTable.Columns.dc_container_id +
                    " LEFT JOIN content_status" +
                    "   ON issue." + IssueTable.Columns._id + "=content_status." + ContentStatusTable.Columns.container_id +
                    " WHERE issue." + IssueTable.Columns._id + "=?" +
                    " LIMIT 1";


            // The query is tied to the "issue" table, so it re-runs and refreshes the card
            // whenever that table is reported changed. Each row is mapped to an Issue, and the
            // views are updated on the main thread.
            Disposable d = EntitlementDatabase.getInstance()
                    .briteDatabase
                    .createQuery("issue", sql, new String[]{article.getIssueId()})
                    .mapToOne(Issue::new)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(issue -> {
                        loadThumbnail(issue.getImageResourceBase());
                        issueNameTV.setText(issue.getFormattedCoverDate());
                        titleNameTV.setText(issue.getTitle().getName());
                    });

            if (disposables == null) {
                disposables = new CompositeDisposable();
            }

            // Added to the composite so onDestroyView can stop updates to views that are being
            // torn down.
            disposables.add(d);
        }

        ((NIMReader) getActivity()).registerBus(this);
        // Subscribes the @Subscribe methods on both the reader's bus and the global Events bus.
        // onDestroyView removes both subscriptions.
        Events.register(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any spinner left from an open attempt made before the fragment was paused.
        hideProgress();
    }

    private void hideProgress() {
        issueOpeningProgress.setVisibility(View.GONE);
    }

    private void updateFavoriteButton() {
        // Reads the favourite state from the title each time, so after a FavoriteChangedEvent the
        // button reflects the latest value.
        favoriteBtn.setSelected(container.getTitle().getIsFavorite());
        favoriteBtn.setOnClickListener(view -> toggleFavorite());
    }

    /**
     * Toggles the favorite locally, then persists the new state for this title id. If no model
     * has arrived yet, UNKNOWN is reported as the presentation class.
     */
    final void toggleFavorite() {
        container.getTitle().toggleFavorite();
        LibraryService.setFavoritedTitles(getActivity().getApplicationContext(),
                container.getTitle().getIsFavorite(), new Long[]{container.getTitleId()});
        UserAnalytics.getInstance().trackArticleReadingAction(container.getIssueId(),
                container.getTitleId(),
                container.getContainerId(),
                uuid,
                model != null ? model.presentationClass : PresentationClass.UNKNOWN,
                "FAVORITE");
    }

    @Override
    public final void setModel(MagazineModel magazine) {
        super.setModel(magazine);
        // Must run after onCreateView, since it uses pageController and the bound views. When the
        // controller is ready, one extra dot is added: 5 pages give 6 dots.
        int pageCount = pageController.getPageCount();
        if (pageController.isReady()) {
            pageCount = pageCount + 1;
            // The card is hidden when the current page number equals the model's
            // getCurrentPageCount(), for example both 5. When the controller is not ready, the
            // card's visibility is left unchanged.
            boolean shouldHide = pageController.getPageNumber() == model.getCurrentPageCount();
            magazineCardView.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
        }

        // Rebuild one indicator dot per page and select the current one
        int currentPage = pageIndicator.selectedIndex = pageController.getPageNumber();
        pageIndicator.removeAllViews();
        // The list is replaced rather than cleared. Together with removeAllViews, this ensures
        // that dots from an earlier model never survive.
        pageIndicator.pageViews = new ArrayList<>(pageCount);
        for (int i = 0; i < pageCount; i++) {
            ImageView dot = new ImageView(pageIndicator.getContext());
            dot.setImageResource(R.drawable.page_indicator_dot);
            dot.setSelected(i == currentPage);
            pageIndicator.pageViews.add(dot);
            pageIndicator.addView(dot);
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes, in reverse, the registrations made in onModelAvailable and onCreateView, then
        // disposes the live query. Nulling the composite lets the next onCreateView start afresh.
        pageController.unregister(pageIndicator);
        pageController.unregister(this);
        ((NIMReader) getActivity()).unregisterBus(this);
        Events.unregister(this);
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }
        super.onDestroyView();
    }

    @Subscribe
    public void onSetPage(SetPageEvent setPageEvent) {
        MagazineModel model = pageController.getMagazine();
        // Applies the same hiding rule as setModel, using the index carried by the event. The
        // controller must already hold a magazine.
        boolean shouldHide = setPageEvent.pageIndex.getIndex() == model.getCurrentPageCount();
        magazineCardView.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void onFavoriteChanged(FavoriteChangedEvent event) {
        updateFavoriteButton();
    }

    @Subscribe
    public void onDownloadStatusChanged(DownloadStatusChangedEvent event) {
        // Ignores download updates for other containers. Only the issue this article belongs to
        // affects the spinner.
        if (!event.containerId.equals(container.getIssueId())) {
            return;
        }
        if (event.downloadStatus == DownloadCommand.DownloadStatus.PREPARING) {
            issueOpeningProgress.setVisibility(View.VISIBLE);
            // Tints the indeterminate spinner each time PREPARING arrives. Any other status hides
            // the spinner.
            issueOpeningProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.magazine_view_background), PorterDuff.Mode.SRC_ATOP);
        } else {
            hideProgress();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                PresentationClass presentationClass = PresentationClass.UNKNOWN;
                if (model != null) {
                    PresentationClass style = model.presentationClass;
                    presentationClass = style;
                }
                // Back-to-category is tracked only while the card is showing. If no model has
                // arrived yet, UNKNOWN is reported.
                if (container != null && magazineCardView.getVisibility() == View.VISIBLE) {
                    UserAnalytics.getInstance().trackArticleReadingAction(container.getIssueId(),
                            container.getTitleId(),
                            container.getContainerId(),
                            uuid,
                            presentationClass,
                            "BACK_TO_CATEGORY");
                }
                // Returning false leaves the home press unconsumed, so other handlers such as the
                // activity can still perform the navigation.
                return false;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Subscribe
    public void onToggleChromeEvent(ToggleChromeEvent toggleChromeEvent) {
        // Hide the card while the article content is visible inside the reader scroll view
        if (pageController.getMagazine() != null && pageController.getMagazine().isEtvPresentation()) {
            final ScrollView sv = (ScrollView) getView().getRootView().findViewById(R.id.reader_scrollview);
            View v = null;
            boolean visible = false;
            if (sv != null) {
                visible = true;
                v = sv.findViewById(R.id.reader_article_content_view);
                final Rect scrollBounds = new Rect();
                sv.getHitRect(scrollBounds);
                // getLocalVisibleRect returns false when no part of the article content is visible
                // on screen. In that case the card is shown; it is also shown when no scroll view
                // is found.
                if (!v.getLocalVisibleRect(scrollBounds)) {
                    visible = false;
                }
            }
            magazineCardView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    final void loadThumbnail(String imageResourceBase) {
        // The thumbnail size is appended directly to the resource base, so the base must end where
        // that size suffix belongs. The request carries NimEnv's headers and caches every variant
        // on disk.
        String url = imageResourceBase + Thumbnail.getSize();
        GlideUrl glideUrl = new GlideUrl(url, NimEnv.getHeaders());
        Glide.with(getActivity()).load(glideUrl).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).transition(DrawableTransitionOptions.withCrossFade()).into(issueThumbnailIV);
    }

    @Subscribe
    public void onModelAvailable(MagazineModel event) {
        // Ignores the event payload and reads the controller's magazine, so the event is acted on
        // only once the controller actually holds one.
        if (pageController.getMagazine() != null) {
            setModel(pageController.getMagazine());
            ViewCompat.setElevation(pageIndicatorContainer, getResources().getDimension(R.dimen.page_indicator_elevation));

            // Registration failures are logged at debug level and swallowed. The dots and card are
            // still set up, but they may then not follow page changes.
            try {
                pageController.register(pageIndicator);
                pageController.register(this);
            } catch (Exception ex) {
                Timber.d(ex, "Failed to setup page indicator.");
            }
        }
    }
}
