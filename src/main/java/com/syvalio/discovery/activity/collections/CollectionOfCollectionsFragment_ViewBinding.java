/*
 * Finds the fragment's refresh layout, grid and empty-state text in its root view, assigns them to
 * the fragment's fields, and clears those fields on unbind. A missing view, or one of the wrong
 * type, makes the lookup throw with the field's name in the message.
 */
package com.syvalio.discovery.activity.collections;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class CollectionOfCollectionsFragment_ViewBinding implements Unbinder {

  private CollectionOfCollectionsFragment target;

  /**
   * Expects the root inflated from the fragment's layout, as onCreateView passes it.
   */
  public CollectionOfCollectionsFragment_ViewBinding(CollectionOfCollectionsFragment target, View source) {
    this.target = target;

    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.collections, "field 'recyclerView'", RecyclerView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty, "field 'emptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    CollectionOfCollectionsFragment target = this.target;
    // Unbinding twice throws, because target was cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.recyclerView = null;
    target.emptyView = null;
  }
}
