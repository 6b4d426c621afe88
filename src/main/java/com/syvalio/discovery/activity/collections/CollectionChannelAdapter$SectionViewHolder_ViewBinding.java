/*
 * Looks up a section row's title, top bar and see-all views by id, assigns them to a
 * SectionViewHolder and clears them on unbind; ButterKnife.bind in the holder's constructor
 * creates it.
 */
package com.syvalio.discovery.activity.collections;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class CollectionChannelAdapter$SectionViewHolder_ViewBinding implements Unbinder {
  private CollectionChannelAdapter.SectionViewHolder target;

  public CollectionChannelAdapter$SectionViewHolder_ViewBinding(
      CollectionChannelAdapter.SectionViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from the row layout or the view has another type.
    target.title = Utils.findRequiredViewAsType(source, R.id.section_title, "field 'title'", TextView.class);
    target.topBar = Utils.findRequiredViewAsType(source, R.id.ec_linear_layout_topBar, "field 'topBar'", LinearLayout.class);
    target.seeAll = Utils.findRequiredViewAsType(source, R.id.section_see_all, "field 'seeAll'", TextView.class);
  }

  @Override
  public void unbind() {
    CollectionChannelAdapter.SectionViewHolder target = this.target;
    // Unbinding twice throws because target was cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.topBar = null;
    target.seeAll = null;
  }
}
