/*
 * Finds the activity's toolbar by id in the given view, failing if it is missing or not a Toolbar,
 * and clears it on unbind, which may run only once.
 */
package com.syvalio.discovery.activity.collections;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class CollectionOfCollectionsActivity_ViewBinding implements Unbinder {
  private CollectionOfCollectionsActivity target;

  public CollectionOfCollectionsActivity_ViewBinding(CollectionOfCollectionsActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    CollectionOfCollectionsActivity target = this.target;
    // A second unbind throws, because the first one drops the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
