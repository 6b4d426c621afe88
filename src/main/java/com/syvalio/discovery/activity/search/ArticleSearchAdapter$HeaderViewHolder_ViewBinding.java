/*
 * Binds the header holder's magazine label, horizontal magazine list and story label to views
 * inside the header layout, and nulls them on unbind. The constructor resolves each view with
 * findRequiredViewAsType, which fails on a missing or mistyped view. unbind clears the stored
 * holder before nulling the fields, so a second call throws.
 */
package com.syvalio.discovery.activity.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.appboy.ui.R;

public class ArticleSearchAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private ArticleSearchAdapter.HeaderViewHolder target;

  public ArticleSearchAdapter$HeaderViewHolder_ViewBinding(ArticleSearchAdapter.HeaderViewHolder target, View source) {
    this.target = target;

    target.magazineResultsLabel = Utils.findRequiredViewAsType(source, R.id.search_magazine_label, "field 'magazineResultsLabel'", TextView.class);
    target.magazineResults = Utils.findRequiredViewAsType(source, R.id.search_magazine_results, "field 'magazineResults'", RecyclerView.class);
    target.storyResultsLabel = Utils.findRequiredViewAsType(source, R.id.search_story_label, "field 'storyResultsLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    ArticleSearchAdapter.HeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.magazineResultsLabel = null;
    target.magazineResults = null;
    target.storyResultsLabel = null;
  }
}
