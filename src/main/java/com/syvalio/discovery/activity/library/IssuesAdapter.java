/*
 * Binds issue cells for one title's list in the library grid: no filter, no title grouping and no
 * upsell. Each cell's overlay image is chosen from the current purchase type and unlimited status
 * together with the parent title's subscription type and favorite flag.
 */
package com.syvalio.discovery.activity.library;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.syvalio.discovery.R;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.syvalio.discovery.view.LibraryAdapterBase;
import com.syvalio.discovery.view.library.IssueFilterType;
import com.syvalio.discovery.view.library.LibraryItemView;

public class IssuesAdapter extends LibraryAdapterBase {

    IssuesAdapter(final Fragment fragment) {
        super(fragment, IssueFilterType.NONE, -1, null);
    }

    @Override
    protected final LibraryViewHolder createViewHolder() {
        return new LibraryViewHolder(new LibraryItemView(activity, false));
    }

    @Override
    protected final void bindItem(final LibraryItemView itemView,
                                  final Title parentTitle, final Issue issue) {
        final ImageView premium = (ImageView) itemView.findViewById(R.id.overlay);
        final PurchaseType type = PurchaseType.getCurrent();
        final UnlimitedStatus status = UnlimitedStatus.getCurrent();
        // Made visible first because cells are reused and a previous binding may have hidden it.
        premium.setVisibility(View.VISIBLE);
        // A cancelled subscriber still counts as premium or basic while the status says they
        // remain entitled.
        boolean premiumUser = type == PurchaseType.UNLIMITED_PREMIUM
                || status == UnlimitedStatus.PREMIUM_CANCELLED_ENTITLED;
        boolean basicUser = type == PurchaseType.UNLIMITED_BASIC
                || status == UnlimitedStatus.BASIC_CANCELLED_ENTITLED;

        // Lock tag: a basic user viewing a premium title that is not favorited. Otherwise an
        // unread issue for any unlimited user gets the unlock tag; e.g. a premium user on a read
        // issue gets no overlay.
        if (basicUser
                && parentTitle.getSubscriptionType() == Title.SubscriptionType.UNLIMITED_PREMIUM
                && !parentTitle.getIsFavorite()) {
            premium.setImageResource(R.drawable.premium_tag_lock);
        } else if (!issue.getContentStatus().isRead() && (basicUser || premiumUser)) {
            premium.setImageResource(R.drawable.premium_tag_unlock);
        } else {
            premium.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean isTitleBased() {
        return false;
    }

    @Override
    protected final boolean shouldShowUpsell() {
        return false;
    }
}
