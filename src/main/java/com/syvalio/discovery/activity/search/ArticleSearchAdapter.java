/*
 * Feeds a search results list made of one header row, story rows, spacer rows and a trailing
 * loading spinner. getItemCount and getItemViewType derive the rows from the stories list, the
 * nested magazine adapter's count, queryEmpty and storyLimit, so these two methods must change
 * together. Position 0 is either the header or, for a non-empty query with no results at all, a
 * single spacer; stories start at position 1. Tapping a story shows its opening progress, opens
 * the article through OpeningManager and sends a TAP_QUERY analytics event; bus handlers on the
 * story holder hide that progress again.
 */
package com.syvalio.discovery.activity.search;

import android.graphics.PorterDuff;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.appboy.ui.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.OpeningManager;
import com.syvalio.discovery.activity.reader.open.ArticleOpeningDefinition;
import com.syvalio.discovery.event.CellularDataOverrideEvent;
import com.syvalio.discovery.event.ContainerDownloadErrorEvent;
import com.syvalio.discovery.event.OpenCompleteEvent;
import com.syvalio.discovery.event.UpsellDismissEvent;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.service.image.Thumbnail;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.syvalio.discovery.view.TopCropImageView;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ArticleSearchAdapter
    extends RecyclerView.Adapter<ArticleSearchAdapter.ArticleSearchViewHolder> {

  List<StandaloneArticle>       stories;
  final FragmentActivity activity;
  /**
   * Compared against stories.size() to decide whether a trailing spinner row exists, and shown as
   * the story total in the header; it starts at 0, so with no assignment every story row has type
   * 3 and no spinner appears.
   */
  int                                        storyLimit;
  MagazinesSearchAdapter magazinesAdapter;
  /**
   * Keyed by article tkc; bind uses it to swap in an issue's Title when the article's own title
   * has no favorite value.
   */
  Map<String,Issue>                      issuesByKey;
  private boolean                            queryEmpty = true;
  /**
   * Read when a story is tapped and sent as the "guid" analytics property.
   */
  String                                     query      = "";

  /**
   * The nested magazine adapter shares the same view model and is owned by this adapter; the
   * header row shows it.
   */
  ArticleSearchAdapter(final FragmentActivity activity,
                       final ArticleSearchViewModel viewModel) {
    this.activity = activity;
    magazinesAdapter = new MagazinesSearchAdapter(activity,viewModel);
    stories = new ArrayList<>();
    issuesByKey = new HashMap<>();
  }

  @Override
  public int getItemViewType(final int position) {
    // View types are 0 = no-results spacer, 1 = header, 2 = spacer under the header, 3 = story, 4
    // = spinner. Example: with 3 stories and storyLimit 10 there are 5 rows, positions 1 to 3 are
    // stories and position 4 (size + 1) is the spinner; with storyLimit 3 there are only 4 rows,
    // all stories after the header. With no stories and an empty query, position 1 is the spinner.
    if (position == 0 && stories.isEmpty() && magazinesAdapter.getItemCount() == 0
        && !queryEmpty) {
      return 0;
    } else if (position == 0) {
      return 1;
    } else if (position == 1 && stories.isEmpty() && queryEmpty) {
      return 4;
    } else if (stories.isEmpty()) {
      return 2;
    } else if (stories.size() >= storyLimit || position != stories.size() + 1) {
      return 3;
    } else {
      return 4;
    }
  }

  private ArticleSearchViewHolder createSpacerViewHolder(final ViewGroup parent,
                                                        final int offsetDimenRes) {
    // Passing parent with attachToRoot false gives the view RecyclerView layout params, which the
    // cast on the next line relies on to set the top margin.
    final View v = activity.getLayoutInflater()
        .inflate(R.layout.view_rv_spacer,parent,false);
    final int dp = activity.getResources().getDimensionPixelSize(offsetDimenRes);
    ((RecyclerView.LayoutParams) v.getLayoutParams()).topMargin = dp;
    return new ArticleSearchViewHolder(v);
  }

  @Override
  public ArticleSearchViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    // Type 3 has no case of its own and reaches default, which inflates a story row.
    switch (viewType) {
      case 0:
        return createSpacerViewHolder(parent,R.dimen.validation_label_margin_top);
      case 1:
        final View headerLayout = activity.getLayoutInflater()
            .inflate(R.layout.fragment_article_search_header,parent,false);
        return new HeaderViewHolder(headerLayout);
      case 2:
        return createSpacerViewHolder(parent,R.dimen.onboarding_title_margin_top);
      case 4:
        // The spinner is built in code and gets vertical padding only, tinted with the progressBar
        // color.
        final ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        final int padding = activity.getResources()
            .getDimensionPixelSize(R.dimen.pager_progress_spinner_padding);
        progressBar.setLayoutParams(
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        progressBar.setPadding(0,padding,0,padding);
        progressBar.getIndeterminateDrawable()
            .setColorFilter(activity.getResources().getColor(R.color.progressBar),
                PorterDuff.Mode.SRC_ATOP);
        return new ArticleSearchViewHolder(progressBar);
      default:
        final View standaloneArticleSearchResult =
            LayoutInflater.from(parent.getContext())
                .inflate(R.layout.article_search_result,parent,false);
        return new ArticleViewHolder(standaloneArticleSearchResult);
    }
  }

  @Override
  public final void onBindViewHolder(final ArticleSearchViewHolder holder, final int position) {
    // Spacer and spinner holders use the base no-op bind, so only header and story rows fill data
    // here.
    holder.bind(position);
  }

  @Override
  public final int getItemCount() {
    // Mirrors getItemViewType: 1 row for a non-empty query with no results; 2 rows (header plus
    // spacer or spinner) when there are no stories; size + 1 once storyLimit is reached; otherwise
    // size + 2, for the header and the spinner.
    if (stories.isEmpty() && magazinesAdapter.getItemCount() == 0 && !queryEmpty) {
      return 1;
    } else if (stories.isEmpty()) {
      return 2;
    } else if (stories.size() >= storyLimit) {
      return stories.size() + 1;
    } else {
      return stories.size() + 2;
    }
  }

  /**
   * Emptying the query drops all stories, and the full refresh is needed because both the row
   * count and the view types change.
   */
  public final void setQueryEmpty(final boolean queryEmpty) {
    this.queryEmpty = queryEmpty;
    if (queryEmpty) {
      stories.clear();
    }
    notifyDataSetChanged();
  }

  /**
   * Also pushes the query into the magazine adapter; no refresh is triggered here.
   */
  final void setQuery(final String query) {
    magazinesAdapter.searchQuery = query;
    this.query = query;
  }

  /**
   * Base holder used directly for spacer and spinner rows.
   */
  static class ArticleSearchViewHolder
      extends RecyclerView.ViewHolder {

    ArticleSearchViewHolder(final View view) {
      super(view);
    }

    public void bind(final int position) {

    }
  }

  /**
   * Inner, not static, because it uses the adapter's activity, magazinesAdapter and storyLimit.
   */
  class HeaderViewHolder
      extends ArticleSearchViewHolder {

    @BindView(R.id.search_magazine_label)
    TextView     magazineResultsLabel;
    @BindView(R.id.search_magazine_results)
    RecyclerView magazineResults;
    @BindView(R.id.search_story_label)
    TextView     storyResultsLabel;

    HeaderViewHolder(final View view) {
      super(view);
      ButterKnife.bind(this,view);

      // Each new header holder attaches the same shared magazinesAdapter to its horizontal list.
      magazineResults.setLayoutManager(
          new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false));
      magazineResults.setAdapter(magazinesAdapter);
    }

    @Override
    public final void bind(final int position) {
      // The magazine label and list are removed from layout (GONE) together when there are no
      // magazine results.
      final int magazineCount = magazinesAdapter.getItemCount();
      magazineResultsLabel.setText(String.format(
          activity.getString(R.string.magazines_with_results),magazineCount));
      final int visibility = (magazineCount == 0 ? View.GONE : View.VISIBLE);
      magazineResults.setVisibility(visibility);
      magazineResultsLabel.setVisibility(visibility);

      // The story label shows storyLimit, not stories.size().
      final int totalStoryResults = storyLimit;
      if (queryEmpty) {
        storyResultsLabel.setText(R.string.article_search_start);
      } else {
        storyResultsLabel
            .setText(String.format(activity.getString(R.string.articles_with_results),
                totalStoryResults));
      }
    }
  }

  public class ArticleViewHolder
      extends ArticleSearchViewHolder {

    @BindView(R.id.title)
    TextView    storyTitle;
    @BindView(R.id.description)
    TextView    description;
    @BindView(R.id.magazine_title)
    TextView    magazineTitle;
    @BindView(R.id.issue_date)
    TextView    issueDate;
    @BindView(android.support.design.R.id.image)
    TopCropImageView thumbnail;
    @BindView(R.id.article_search_result_container)
    FrameLayout onClickView;
    @BindView(R.id.opening_progress)
    LinearLayout openingProgress;
    @BindView(R.id.opening_progress_bar)
    ProgressBar  openingProgressBar;
    @BindView(R.id.flag)
    TextView flag;
    @BindView(R.id.flag_background)
    FrameLayout  flagBackground;

    /**
     * Replaced with the article's container id on every bind.
     */
    String                  containerId = "";
    TopCropImageView backgroundThumbnail;

    ArticleViewHolder(final View view) {
      super(view);
      ButterKnife.bind(this,view);

      // Looked up by hand rather than bound, so it may be null when the layout lacks that view;
      // the background load below checks for that.
      backgroundThumbnail = (TopCropImageView) view.findViewById(R.id.background);
      // Lets code that holds only the row view retrieve this holder through the tag.
      view.setTag(R.id.view_tag_article_search_adapter,this);
    }

    @Override
    public final void bind(final int position) {
      // Shifted by one because position 0 is the header row.
      final StandaloneArticle article =
          stories.get(position - 1);

      @SuppressWarnings("deprecation")
      final Spanned titleHighlight = Html.fromHtml(article.getDisplayTitle());
      @SuppressWarnings("deprecation")
      Spanned searchHighlight = Html.fromHtml("");
      if (article.searchHighlight != null) {
        searchHighlight = Html.fromHtml(article.searchHighlight);
      } else if (article.getDescription() != null) {
        searchHighlight = Html.fromHtml(article.getDescription());
      }

      description.setText(searchHighlight);
      final String magazineTitleText = article.titleName;
      final String thumbnailUrl = article.getThumbnailUrl();

      storyTitle.setText(titleHighlight);
      magazineTitle.setText(magazineTitleText);
      containerId = article.getContainerId();

      // When there is no URL, any pending load is cleared and the drawable removed so a recycled
      // row does not keep the previous article's image.
      if (!TextUtils.isEmpty(thumbnailUrl)) {
        final GlideUrl glideUrl = new GlideUrl(thumbnailUrl,NimEnv.getHeaders());
        Glide.with(itemView.getContext())
            .load(glideUrl)
            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(thumbnail);
      } else {
        Glide.with(itemView.getContext()).clear(thumbnail);
        thumbnail.setImageDrawable(null);
      }
      if (backgroundThumbnail != null) {
        // The background URL is the article's imageBaseUrl with Thumbnail.getSize() appended,
        // requested with the same NimEnv headers.
        final String bgThumbnailUrl = article.imageBaseUrl + Thumbnail.getSize();
        final GlideUrl glideUrl = new GlideUrl(bgThumbnailUrl,NimEnv.getHeaders());
        Glide.with(itemView.getContext())
            .load(glideUrl)
            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(backgroundThumbnail);
      }

      // Replaces the article's title object in place; it must run before the next lines so
      // coverDateFormat is taken from the replacement title.
      if (article.title.getFavorite() == null
          && issuesByKey.containsKey(article.getTkc())) {
        article.title = issuesByKey.get(article.getTkc()).getTitle();
      }

      article.coverDateFormat = article.title.getCoverDateFormat();
      issueDate.setText(article.getFormattedIssueCoverDate());

      // position is captured from this bind, so the analytics index is position - 1 (zero-based),
      // while query is read when the tap happens.
      onClickView.setOnClickListener(v -> {
        openingProgress.setVisibility(View.VISIBLE);
        OpeningManager.open(activity,
            new ArticleOpeningDefinition(OpenFrom.fromSearch(), activity.getIntent(), article));
        final int resultPosition = position - 1;
        final String searchQuery = query;
        final UserAnalytics analytics = UserAnalytics.getInstance();
        final UserAction action = UserAction.TAP_QUERY;
        // A JSONException is logged and the event is not sent; the open request has already been
        // made by then.
        try {
          final JSONObject properties = new JSONObject();
          properties.put("position", resultPosition);
          properties.put("titleKey", article.getTkc());
          properties.put("coverDate", article.coverDate);
          properties.put("articleId", article.uuid);
          properties.put("guid", searchQuery);
          analytics.sendEvent(action, properties.toString());
        } catch (final JSONException e) {
          Timber.d(e);
        }
      });

      // Hidden on every bind so a recycled row does not keep an earlier row's opening spinner.
      openingProgress.setVisibility(View.GONE);
      openingProgressBar.getIndeterminateDrawable()
          .setColorFilter(
              activity.getResources().getColor(R.color.dynSplashContinue),
              PorterDuff.Mode.SRC_ATOP);

      // The Unlimited flag shows only for UNLIMITED_PREMIUM titles that are not favorites when the
      // user is on basic Unlimited or cancelled but still entitled; otherwise it is made
      // INVISIBLE, which keeps its layout space.
      final PurchaseType purchaseType = PurchaseType.getCurrent();
      if (article.getTitle().getSubscriptionType() == Title.SubscriptionType.UNLIMITED_PREMIUM
          && (purchaseType == PurchaseType.UNLIMITED_BASIC
          || UnlimitedStatus.getCurrent() == UnlimitedStatus.BASIC_CANCELLED_ENTITLED)
          && !article.getTitle().getIsFavorite()) {
        flag.setText(R.string.unlimited_min);
        flagBackground
            .setBackground(ContextCompat.getDrawable(activity,R.drawable.rectangle_rounded));
        flagBackground.setVisibility(View.VISIBLE);
      } else {
        flagBackground.setVisibility(View.INVISIBLE);
      }
    }

    /**
     * This handler and the two that follow hide the opening progress when an open fails, completes
     * or an upsell is dismissed.
     */
    @Subscribe
    public void onOpenError(final ContainerDownloadErrorEvent event) {
      if (openingProgress.getVisibility() != View.GONE) {
        openingProgress.setVisibility(View.GONE);
      }
    }

    @Subscribe
    public void onOpenComplete(final OpenCompleteEvent event) {
      if (openingProgress.getVisibility() != View.GONE) {
        openingProgress.setVisibility(View.GONE);
      }
    }

    @Subscribe
    public void onUpsellDismiss(final UpsellDismissEvent event) {
      if (openingProgress.getVisibility() != View.GONE) {
        openingProgress.setVisibility(View.GONE);
      }
    }

    @Subscribe
    public void onCellularDataOverride(final CellularDataOverrideEvent event) {
      // Only a NO_CELLULAR_THIS_TIME answer hides the progress; other permission answers leave it
      // showing.
      if (event.permission == CellularDataOverrideEvent.CellularPermission.NO_CELLULAR_THIS_TIME
          && openingProgress.getVisibility() != View.GONE) {
        openingProgress.setVisibility(View.GONE);
      }
    }
  }
}
