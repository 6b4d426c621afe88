/*
 * Builds issues from cursor rows and decides which status icon each cell shows, based on the
 * purchase type, the unlimited status and the title's subscription. Title mode covers the
 * favourites, category and search filters, but only when their sort is not a filter. Favourite
 * changes arrive through onFavoriteChanged, which the base constructor's Events.register call
 * connects. The cached title is marked pending so the heart updates before the database reloads.
 */
package com.syvalio.discovery.view;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.syvalio.discovery.R;
import com.syvalio.discovery.event.FavoriteChangedEvent;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.syvalio.discovery.view.library.IssueFilterType;
import com.syvalio.discovery.view.library.IssueSortType;
import com.syvalio.discovery.view.library.LibraryItemView;
import com.squareup.otto.Subscribe;

public class LibraryCursorAdapter extends LibraryAdapterBase {

    public LibraryCursorAdapter(Fragment fragment, IssueFilterType filterType, long titleId, String categoryName) {
        super(fragment, filterType, titleId, categoryName);
    }

    @Override
    protected final Issue createIssue(Cursor cursor) {
        final Issue issue;
        if (isTitleBased()) {
            final Title title = new Title(
                    cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
                    cursor);
            issue = new Issue(title, cursor);
        } else {
            issue = new Issue(String.valueOf(cursor.getLong(0)), cursor);
        }
        return issue;
    }

    @Override
    protected LibraryViewHolder createViewHolder() {
        // Issue sizes are shown only when the current sort is not a filter.
        boolean withIssueSize = !IssueSortType.getSortFor(filterType).isFilter;
        LibraryItemView itemView = new LibraryItemView(activity, withIssueSize);
        return new LibraryViewHolder(itemView);
    }

    @Override
    public boolean isTitleBased() {
        return (IssueFilterType.FAVORITES == filterType || IssueFilterType.CATEGORY == filterType || IssueFilterType.SEARCH == filterType) &&
                !IssueSortType.getSortFor(filterType).isFilter;
    }

    @Override
    protected final void bindItem(LibraryItemView itemView, Title title, Issue issue) {
        ImageView content_icon = (ImageView) itemView.findViewById(R.id.content_icon);
        content_icon.setVisibility(View.VISIBLE);
        PurchaseType purchaseType = PurchaseType.getCurrent();
        Title.SubscriptionType subscriptionType = title.getSubscriptionType();
        UnlimitedStatus unlimitedStatus = UnlimitedStatus.getCurrent();
        if (purchaseType == PurchaseType.UNLIMITED_PREMIUM || unlimitedStatus == UnlimitedStatus.PREMIUM_CANCELLED_ENTITLED) {
            setStatusIcon(issue, content_icon);
        } else if (purchaseType == PurchaseType.A_LA_CARTE || (purchaseType != PurchaseType.UNLIMITED_BASIC && unlimitedStatus != UnlimitedStatus.BASIC_CANCELLED_ENTITLED)) {
            content_icon.setVisibility(View.GONE);
        } else if (subscriptionType != Title.SubscriptionType.UNLIMITED_PREMIUM || issue.getTitle().getIsFavorite()) {
            setStatusIcon(issue, content_icon);
        } else {
            content_icon.setImageResource(R.drawable.ic_padlock_white);
        }
    }

    protected void setStatusIcon(Issue issue, ImageView statusIcon) {
        // Read issues hide the icon; otherwise title rows show a heart and issue rows a pencil.
        // Visibility is left as bindItem set it.
        if (issue != null && issue.getContentStatus().isRead()) {
            statusIcon.setVisibility(View.GONE);
        } else if (isTitleBased()) {
            statusIcon.setImageResource(R.drawable.ic_heart_gray_line);
        } else {
            statusIcon.setImageResource(R.drawable.ic_pencil_edit_gray);
        }
    }

    @Subscribe
    public void onFavoriteChanged(FavoriteChangedEvent event) {
        long titleId = event.titleId;

        if (issues != null) {
            for (Issue issue : issues) {
                if (issue.getTitleId() == titleId) {
                    final Title.FavoritedState state = issue.getTitle().getIsFavorite() ? Title.FavoritedState.UNFAVORITE_PENDING : Title.FavoritedState.FAVORITE_PENDING;
                    issue.getTitle().setFavorite(state);
                    break;
                }
            }

            notifyDataSetChanged();
        }
    }
}
