/*
 * Binds the ten view fields of an article search result holder to views found by id under a source
 * view, and clears them again. The constructor stores the holder and assigns each field through
 * ButterKnife's findRequiredViewAsType, which fails when a required view is missing or has the
 * wrong type. The quoted field name is used in that failure message. unbind may run once: it drops
 * the stored holder first and then nulls every bound field. The thumbnail id comes from the design
 * support R, while the other ids come from the imported R.
 */
package com.syvalio.discovery.activity.search;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.appboy.ui.R;
import com.syvalio.discovery.view.TopCropImageView;

public class ArticleSearchAdapter$ArticleViewHolder_ViewBinding implements Unbinder {
  private ArticleSearchAdapter.ArticleViewHolder target;

  public ArticleSearchAdapter$ArticleViewHolder_ViewBinding(ArticleSearchAdapter.ArticleViewHolder target, View source) {
    this.target = target;

    target.storyTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'storyTitle'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.magazineTitle = Utils.findRequiredViewAsType(source, R.id.magazine_title, "field 'magazineTitle'", TextView.class);
    target.issueDate = Utils.findRequiredViewAsType(source, R.id.issue_date, "field 'issueDate'", TextView.class);
    target.thumbnail = Utils.findRequiredViewAsType(source, android.support.design.R.id.image, "field 'thumbnail'", TopCropImageView.class);
    target.onClickView = Utils.findRequiredViewAsType(source, R.id.article_search_result_container, "field 'onClickView'", FrameLayout.class);
    target.openingProgress = Utils.findRequiredViewAsType(source, R.id.opening_progress, "field 'openingProgress'", LinearLayout.class);
    target.openingProgressBar = Utils.findRequiredViewAsType(source, R.id.opening_progress_bar, "field 'openingProgressBar'", ProgressBar.class);
    target.flag = Utils.findRequiredViewAsType(source, R.id.flag, "field 'flag'", TextView.class);
    target.flagBackground = Utils.findRequiredViewAsType(source, R.id.flag_background, "field 'flagBackground'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    ArticleSearchAdapter.ArticleViewHolder target = this.target;
    // A second unbind finds target already null and throws, so callers must not unbind twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.storyTitle = null;
    target.description = null;
    target.magazineTitle = null;
    target.issueDate = null;
    target.thumbnail = null;
    target.onClickView = null;
    target.openingProgress = null;
    target.openingProgressBar = null;
    target.flag = null;
    target.flagBackground = null;
  }
}
