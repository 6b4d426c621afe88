/*
 * Handles taps on an article cell's popup menu for one article. It opens either the
 * save-to-collection flow or the screen of issues for the article's title, and passes along the
 * OpenFrom given at construction.
 */
package com.syvalio.discovery.view.library;

import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.library.IssuesActivity;
import com.syvalio.discovery.activity.reader.addToCollection.AddToCollectionActivity;
import com.syvalio.discovery.api.request_body.AddArticleToCollection;
import com.syvalio.discovery.dialog.UpsellDialog;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.model.Title;

public class ArticleCellMenuClickListener implements PopupMenu.OnMenuItemClickListener {

    private final FragmentActivity activity;
    private final StandaloneArticle article;
    private final OpenFrom openFrom;

    public ArticleCellMenuClickListener(FragmentActivity activity, StandaloneArticle article, OpenFrom openFrom) {
        this.activity = activity;
        this.article = article;
        this.openFrom = openFrom;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.add_collection:
                // The save flow starts only when showUpsellForContainer returns false; when it
                // returns true, nothing more happens here. The thumbnail URL is passed for both
                // image arguments.
                if (!UpsellDialog.showUpsellForContainer(activity, article)) {
                    AddToCollectionActivity.startSave(
                            activity,
                            "OVERFLOW",
                            openFrom,
                            AddArticleToCollection.fromStandaloneArticle(
                                    article,
                                    article.getThumbnailUrl(),
                                    article.getThumbnailUrl(),
                                    ""));
                }
                // Both handled ids return true even when nothing was launched, so the click counts
                // as consumed.
                return true;
            case R.id.collection_shelf:
                Title title = article.getTitle();
                // An article without a title opens nothing.
                if (title != null) {
                    IssuesActivity.launch(activity, title, openFrom);
                }
                return true;
            default:
                // Unknown items return false and are left to other handling.
                return false;
        }
    }
}
