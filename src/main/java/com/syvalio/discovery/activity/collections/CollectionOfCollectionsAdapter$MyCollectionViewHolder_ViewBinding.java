/*
 * Looks up the four views of a collection card inside the given root view and stores them in the
 * holder's fields, then clears them again on unbind. Each lookup throws an exception naming the
 * field if the view is missing or has the wrong type.
 */
package com.syvalio.discovery.activity.collections;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class CollectionOfCollectionsAdapter$MyCollectionViewHolder_ViewBinding implements Unbinder {

  private CollectionOfCollectionsAdapter.MyCollectionViewHolder target;

  /**
   * Must be called with the card's inflated root so that every id resolves; the holder keeps these
   * references until unbind.
   */
  public CollectionOfCollectionsAdapter$MyCollectionViewHolder_ViewBinding(CollectionOfCollectionsAdapter.MyCollectionViewHolder target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
    target.overlay = Utils.findRequiredViewAsType(source, R.id.overlay, "field 'overlay'", ImageView.class);
    target.selectable = Utils.findRequiredView(source, R.id.selectable, "field 'selectable'");
  }

  @Override
  public void unbind() {
    CollectionOfCollectionsAdapter.MyCollectionViewHolder target = this.target;
    // A second unbind throws, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.subtitle = null;
    target.overlay = null;
    target.selectable = null;
  }
}
