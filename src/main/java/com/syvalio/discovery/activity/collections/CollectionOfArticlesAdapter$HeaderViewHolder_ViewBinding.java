/*
 * Binds the four text views of the collection list header holder from an inflated layout and later
 * clears them. The constructor finds each view by resource id and stores it in the holder's
 * matching field. unbind sets those fields to null and may run only once per binding.
 */
package com.syvalio.discovery.activity.collections;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class CollectionOfArticlesAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private CollectionOfArticlesAdapter.HeaderViewHolder target;

  public CollectionOfArticlesAdapter$HeaderViewHolder_ViewBinding(CollectionOfArticlesAdapter.HeaderViewHolder target,
      View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
    target.storyCount = Utils.findRequiredViewAsType(source, R.id.story_count, "field 'storyCount'", TextView.class);
    target.emptyMsg = Utils.findRequiredViewAsType(source, R.id.empty_msg, "field 'emptyMsg'", TextView.class);
  }

  @Override
  public void unbind() {
    CollectionOfArticlesAdapter.HeaderViewHolder target = this.target;
    // A second unbind call fails here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.subtitle = null;
    target.storyCount = null;
    target.emptyMsg = null;
  }
}
