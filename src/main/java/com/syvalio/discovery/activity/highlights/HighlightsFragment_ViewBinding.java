/*
 * Looks up the fragment's four views (refresh layout, list, error text and loading bar) by id
 * under the given root and assigns them, failing at once if any is missing or of the wrong type.
 * unbind nulls all four fields and forgets the target, so a second unbind throws
 * IllegalStateException. After unbinding, the fragment's own null checks on errorMessage,
 * swipeRefreshLayout and mainRecyclerView make its callbacks do nothing.
 */
package com.syvalio.discovery.activity.highlights;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class HighlightsFragment_ViewBinding implements Unbinder {
  private HighlightsFragment target;

  public HighlightsFragment_ViewBinding(HighlightsFragment target, View source) {
    this.target = target;

    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mainRecyclerView = Utils.findRequiredViewAsType(source, R.id.main_recycler, "field 'mainRecyclerView'", RecyclerView.class);
    target.errorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessage'", TextView.class);
    target.loadingProgressBar = Utils.findRequiredViewAsType(source, R.id.fragment_loading_view, "field 'loadingProgressBar'", ContentLoadingProgressBar.class);
  }

  @Override
  public void unbind() {
    HighlightsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.mainRecyclerView = null;
    target.errorMessage = null;
    target.loadingProgressBar = null;
  }
}
