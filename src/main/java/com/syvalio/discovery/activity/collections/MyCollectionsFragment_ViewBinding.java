/*
 * Connects the fragment's refresh layout, grid and empty-state text to its fields by resource id,
 * and nulls them on unbind. Each lookup in the constructor is required and checked against the
 * expected class, so a missing or mismatched view fails at bind time. Unbind clears the stored
 * target first, so it works once.
 */
package com.syvalio.discovery.activity.collections;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class MyCollectionsFragment_ViewBinding implements Unbinder {
  private MyCollectionsFragment target;

  public MyCollectionsFragment_ViewBinding(MyCollectionsFragment target, View source) {
    this.target = target;

    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.my_collection_list, "field 'recyclerView'", RecyclerView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_collection_view, "field 'emptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    MyCollectionsFragment target = this.target;
    // A second unbind throws rather than running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.recyclerView = null;
    target.emptyView = null;
  }
}
