/*
 * Shows a search result card with only its label and favorite star. The download flag and the
 * progress bar stay hidden, and progress updates are never followed, because refreshState only
 * disposes the subscription.
 */
package com.syvalio.discovery.view.library;

import android.content.Context;
import android.text.Spanned;
import android.view.View;

import com.syvalio.discovery.model.Issue;

public class LibrarySearchItemView extends LibraryItemView {


    public LibrarySearchItemView(Context context) {
        super(context);
    }


    @Override
    public final void bind(Issue issue, boolean favorited, Spanned label) {
        this.issue = issue;
        this.favorited = favorited;
        itemLabel.setText(label);

        downloadingFlag.setVisibility(View.GONE);
        downloadBar.setVisibility(View.INVISIBLE);

        bindFavorite();
        disposeSubscription();
    }


    @Override
    public final  void refreshState() {
        disposeSubscription();
    }

}
