/*
 * Binds the fragment's recycler view and progress bar from an inflated view by id, failing at bind
 * time if either is missing or of another type, and clears both fields on unbind.
 */
package com.syvalio.discovery.activity.collections;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class CollectionOfArticlesFragment_ViewBinding implements Unbinder {
  private CollectionOfArticlesFragment target;

  public CollectionOfArticlesFragment_ViewBinding(CollectionOfArticlesFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.loadingProgressBar = Utils.findRequiredViewAsType(source, R.id.loadingProgressBar, "field 'loadingProgressBar'", ContentLoadingProgressBar.class);
  }

  @Override
  public void unbind() {
    CollectionOfArticlesFragment target = this.target;
    // A second unbind throws, because the first one drops the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.loadingProgressBar = null;
  }
}
