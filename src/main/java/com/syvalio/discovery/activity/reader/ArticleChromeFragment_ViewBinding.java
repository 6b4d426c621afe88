/*
 * Assigns each view field of ArticleChromeFragment by looking up its id in the inflated layout and
 * checking the view's type. unbind() clears every field again, so the fragment no longer
 * references those views. A second unbind() throws.
 */
package com.syvalio.discovery.activity.reader;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.view.ArticlePageIndicator;

public class ArticleChromeFragment_ViewBinding implements Unbinder {
    private ArticleChromeFragment target;

    public ArticleChromeFragment_ViewBinding(ArticleChromeFragment target, View source) {
        this.target = target;

        // Throws when the id is absent or the view has a different type. The quoted field
        // description is included in the failure message.
        target.magazineCardView = Utils.findRequiredViewAsType(source, R.id.magazine_card_view, "field 'magazineCardView'", CardView.class);
        target.issueThumbnailIV = Utils.findRequiredViewAsType(source, R.id.issue_thumbnail, "field 'issueThumbnailIV'", ImageView.class);
        target.issueNameTV = Utils.findRequiredViewAsType(source, R.id.issue_name, "field 'issueNameTV'", TextView.class);
        target.titleNameTV = Utils.findRequiredViewAsType(source, R.id.title_name, "field 'titleNameTV'", TextView.class);
        target.favoriteBtn = Utils.findRequiredViewAsType(source, R.id.favorite_button, "field 'favoriteBtn'", ImageView.class);
        target.pageIndicatorContainer = Utils.findRequiredViewAsType(source, R.id.page_indicator_container, "field 'pageIndicatorContainer'", FrameLayout.class);
        target.pageIndicator = Utils.findRequiredViewAsType(source, R.id.page_indicator, "field 'pageIndicator'", ArticlePageIndicator.class);
        // The field's type is plain View, so the view is looked up without any type check.
        target.issueOpeningProgress = Utils.findRequiredView(source, R.id.issue_opening_progress, "field 'issueOpeningProgress'");
        target.issueOpeningProgressBar = Utils.findRequiredViewAsType(source, R.id.issue_opening_progress_bar, "field 'issueOpeningProgressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        ArticleChromeFragment target = this.target;
        // Nulling target below is what lets a repeated unbind be detected here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.magazineCardView = null;
        target.issueThumbnailIV = null;
        target.issueNameTV = null;
        target.titleNameTV = null;
        target.favoriteBtn = null;
        target.pageIndicatorContainer = null;
        target.pageIndicator = null;
        target.issueOpeningProgress = null;
        target.issueOpeningProgressBar = null;
    }
}
