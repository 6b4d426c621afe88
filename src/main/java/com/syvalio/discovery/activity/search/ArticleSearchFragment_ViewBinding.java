/*
 * Binds ArticleSearchFragment's empty view, result list and refine tip by id from the inflated
 * root using ButterKnife. A missing view or wrong type fails at bind time, and unbind nulls the
 * three fields.
 */
package com.syvalio.discovery.activity.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class ArticleSearchFragment_ViewBinding implements Unbinder {
  private ArticleSearchFragment target;

  public ArticleSearchFragment_ViewBinding(ArticleSearchFragment target, View source) {
    this.target = target;

    target.empty = Utils.findRequiredView(source, R.id.empty, "field 'empty'");
    target.storyResults = Utils.findRequiredViewAsType(source, R.id.story_results, "field 'storyResults'", RecyclerView.class);
    target.searchTipRefine = Utils.findRequiredViewAsType(source, R.id.search_tip_refine, "field 'searchTipRefine'", TextView.class);
  }

  @Override
  public void unbind() {
    ArticleSearchFragment target = this.target;
    // Clearing target first makes a second unbind throw instead of silently repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.empty = null;
    target.storyResults = null;
    target.searchTipRefine = null;
  }
}
