/*
 * Shows magazine search results as thumbnail tiles in a RecyclerView, reading the issue list it
 * holds and the query and magazine LiveData of an ArticleSearchViewModel. Binding loads the cover
 * with Glide, highlights the query in the title and picks a lock, unlock or hidden badge from the
 * purchase and unlimited status. Tapping the favorite action marks matching titles as pending in
 * magazinesLiveData and then calls FavoriteUtil; tapping the tile opens the title's issues and
 * sends an analytics event.
 */
package com.syvalio.discovery.activity.search;

import com.syvalio.discovery.R;
import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.activity.library.IssuesActivity;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.service.image.Thumbnail;
import com.syvalio.discovery.utils.FavoriteUtil;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.StringUtil;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.syvalio.discovery.view.library.IssueFilterType;
import com.syvalio.discovery.view.library.LibraryItemView;
import com.syvalio.discovery.view.library.LibrarySearchItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MagazinesSearchAdapter extends RecyclerView.Adapter { private Activity activity;
    /**
     * Starts empty and is replaced from outside; getItemCount and binding read it directly, so a
     * change needs a notify call to show.
     */
    List<Issue> issues;
    private ArticleSearchViewModel viewModel;
    /**
     * Sent only as the "guid" value of the tap analytics event, separate from viewModel.query used
     * for highlighting.
     */
    String searchQuery = "";

    MagazinesSearchAdapter(Activity activity, ArticleSearchViewModel viewModel) {
        this.activity = activity;
        this.viewModel = viewModel;
        this.issues = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return issues.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int width = this.activity.getResources().getDimensionPixelSize(R.dimen.search_magazine_item_width);
        int height = this.activity.getResources().getDimensionPixelSize(R.dimen.search_magazine_item_height);
        int rightMargin = this.activity.getResources().getDimensionPixelSize(R.dimen.cell_item_margin);
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(width, height);
        // Only the right margin is set, spacing tiles in a horizontal row.
        lps.setMargins(0, 0, rightMargin, 0);
        LibraryItemView view = new LibrarySearchItemView(this.activity);
        view.setLayoutParams(lps);
        return new MagazinesSearchAdapter.MagazineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MagazinesSearchAdapter.MagazineViewHolder magazinesHolder
                = (MagazinesSearchAdapter.MagazineViewHolder) holder;
        // Kept on the holder so a tap knows which issue it belongs to after recycling.
        magazinesHolder.issue = this.issues.get(position);
        LibraryItemView itemView = (LibraryItemView) magazinesHolder.itemView;
        Issue issue = this.issues.get(position);
        Title title = issue.getTitle();
        // Thumbnail URL is the issue's image base with the current size suffix appended.
        String thumbnail = issue.getImageResourceBase() + Thumbnail.getSize();
        GlideUrl glideUrl = new GlideUrl(thumbnail, NimEnv.getHeaders());
        // DiskCacheStrategy.ALL keeps both the downloaded image and the resized result on disk.
        Glide.with(activity).load(glideUrl)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(itemView.getThumbnailView());
        // The listener captures the favorite state at bind time; a rebind after the LiveData
        // update gives it the new state.
        itemView.setActionOnClickListener(
                new MagazinesSearchAdapter.FavoriteOnClickListener(issue.getTitleId(),
                        title.getName(),
                        title.getIsFavorite(),
                        title.getSubscriptionType()));
        itemView.bind(issue,
                title.getIsFavorite(),
                StringUtil.highlightWord(issue.getTitleName(), this.viewModel.query));
        ImageView readIndicator = (ImageView) itemView.findViewById(R.id.read_indicator);
        // Reset on every bind because a recycled view may have been hidden by an earlier bind.
        readIndicator.setVisibility(View.VISIBLE);

        PurchaseType type = PurchaseType.getCurrent();
        Title.SubscriptionType subType = title.getSubscriptionType();
        UnlimitedStatus status = UnlimitedStatus.getCurrent();
        // Premium or cancelled-but-entitled premium users see the read state. Otherwise, non
        // a-la-carte basic users (or basic cancelled-but-entitled) see a lock on premium titles
        // that are not favorited, else the read state. Everyone else sees no badge. Example:
        // UNLIMITED_BASIC with an unfavorited UNLIMITED_PREMIUM title gives the lock.
        if (type != PurchaseType.UNLIMITED_PREMIUM && status
                != UnlimitedStatus.PREMIUM_CANCELLED_ENTITLED) {
            if (type != PurchaseType.A_LA_CARTE && (type == PurchaseType.UNLIMITED_BASIC || status
                    == UnlimitedStatus.BASIC_CANCELLED_ENTITLED)) {
                if (subType == Title.SubscriptionType.UNLIMITED_PREMIUM && !issue.getTitle()
                        .getIsFavorite()) {
                    readIndicator.setImageResource(R.drawable.premium_tag_lock);
                } else {
                    updateReadIndicator(issue, readIndicator);
                }
            } else {
                readIndicator.setVisibility(View.GONE);
            }
        } else {
            updateReadIndicator(issue, readIndicator);
        }
    }

    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    }

    /**
     * A null issue counts as unread and gets the unlock image; visibility is only changed for read
     * issues, so callers must set it visible first.
     */
    private static void updateReadIndicator(Issue issue, ImageView indicator) {
        boolean isRead = issue != null && issue.getContentStatus().isRead();
        if (isRead) {
            indicator.setVisibility(View.GONE);
        } else {
            indicator.setImageResource(R.drawable.premium_tag_unlock);
        }
    }

    /**
     * Holds one title's data for the favorite toggle so the click does not depend on the holder's
     * current position.
     */
    private class FavoriteOnClickListener implements View.OnClickListener {
        private boolean favorite;
        private final long id;
        private final String titleName;
        private final Title.SubscriptionType subscriptionType;

        FavoriteOnClickListener(long titleId,
                String titleName,
                boolean titleIsFavorite,
                Title.SubscriptionType subscriptionType) {
            this.id = titleId;
            this.titleName = titleName;
            this.favorite = titleIsFavorite;
            this.subscriptionType = subscriptionType;
        }

        @Override
        public void onClick(View view) {
            ArticleSearchViewModel viewModel = MagazinesSearchAdapter.this.viewModel;
            BaseActivity baseActivity = (BaseActivity) MagazinesSearchAdapter.this.activity;
            long titleId = this.id;
            String titleName = this.titleName;
            OpenFrom openFrom = IssueFilterType.SEARCH.getOpenFrom();
            boolean isFavorite = this.favorite;
            Title.SubscriptionType subscriptionType = this.subscriptionType;
            // The current favorite state picks the pending state set on the cached titles before
            // the real change is made.
            Title.FavoritedState favoritedState =
                    isFavorite
                            ? Title.FavoritedState.FAVORITE_PENDING
                            : Title.FavoritedState.UNFAVORITE_PENDING;
            // update view model
            MagazinesSearchLiveData magazinesLiveData = viewModel.magazinesLiveData;
            if (magazinesLiveData.getValue() != null) {
                List<Issue> oldMagazines =
                        new ArrayList<>(magazinesLiveData.getValue());
                for (Issue issue : oldMagazines) {
                    if (issue.getTitleId() == titleId) {
                        issue.getTitle().setFavorite(favoritedState);
                    }
                }
                // Posting re-runs both mapped views in the view model, so the filtered list and
                // key map pick up the pending state.
                magazinesLiveData.setValue(oldMagazines);
            }
            // Passes the state as captured before the tap, along with the search origin for
            // metrics.
            FavoriteUtil.setFavorite(
                    baseActivity,
                    titleId,
                    titleName,
                    openFrom,
                    isFavorite,
                    subscriptionType,
                    true);
        }
    }

    /**
     * Makes the whole tile clickable to open the title's issue list.
     */
    class MagazineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Issue issue;

        MagazineViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Launches before the analytics step, so a JSON failure below never blocks navigation.
            IssuesActivity.launch(MagazinesSearchAdapter.this.activity,
                    this.issue.getTitle(),
                    OpenFrom.fromSearch());
            UserAnalytics analytics = UserAnalytics.getInstance();
            String titleNKC = this.issue.getTitle().getTitleNKC();
            UserAction action = UserAction.TAP_QUERY;

            try {
                JSONObject detail = new JSONObject();
                detail.put("titleKey", titleNKC);
                detail.put("guid", MagazinesSearchAdapter.this.searchQuery);
                analytics.sendEvent(action, detail.toString());
            } catch (JSONException e) {
                // On a JSON error the event is not sent; the failure is only logged.
                Timber.d(e);
            }
            // Rebinds all tiles after the tap, so badges and listeners reflect current data.
            MagazinesSearchAdapter.this.notifyDataSetChanged();
        }
    }
}
