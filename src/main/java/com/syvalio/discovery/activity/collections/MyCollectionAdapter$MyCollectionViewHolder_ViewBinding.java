/*
 * Connects a collection card's five views to the matching fields of its view holder, found by
 * resource id, and clears them again on unbind. The constructor finds each view inside the card's
 * root view. Every lookup is required, so a missing id or a view of the wrong class fails at bind
 * time rather than later as a null field. Unbind can run once per binding.
 */
package com.syvalio.discovery.activity.collections;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class MyCollectionAdapter$MyCollectionViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being filled; unbind sets it to null, which is how a second unbind is detected.
   */
  private MyCollectionAdapter.MyCollectionViewHolder target;

  public MyCollectionAdapter$MyCollectionViewHolder_ViewBinding(
      MyCollectionAdapter.MyCollectionViewHolder target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.issue_card_row_subtitle, "field 'subtitle'", TextView.class);
    target.overlay = Utils.findRequiredViewAsType(source, R.id.issue_card_image_overlay, "field 'overlay'", ImageView.class);
    target.gradient = Utils.findRequiredViewAsType(source, R.id.gradient, "field 'gradient'", ImageView.class);
    target.selectable = Utils.findRequiredView(source, R.id.selectable_foreground, "field 'selectable'");
  }

  @Override
  public void unbind() {
    MyCollectionAdapter.MyCollectionViewHolder target = this.target;
    // A repeated unbind throws here instead of silently nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.subtitle = null;
    target.overlay = null;
    target.gradient = null;
    target.selectable = null;
  }
}
