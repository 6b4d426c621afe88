/*
 * Copies views found under a source view into the fields of a CollectionCell, and clears those
 * fields again on unbind. The constructor does every lookup at once, and unbind nulls every field
 * it set. Most lookups go through Butter Knife's required helpers, which fail when an id is
 * missing from the layout. The titleName and noteLayout fields are the exceptions and may stay
 * null. The target reference is dropped on unbind, so a second unbind call throws instead of
 * running again.
 */
package com.syvalio.discovery.view.library;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class CollectionCell_ViewBinding implements Unbinder {
  /**
   * The cell whose fields are filled; it becomes null once unbind runs, which is how a repeated
   * unbind is detected.
   */
  private CollectionCell target;

  public CollectionCell_ViewBinding(CollectionCell target, View source) {
    this.target = target;

    target.clickContent = Utils.findRequiredViewAsType(source, R.id.clickable_section, "field 'clickContent'", FrameLayout.class);
    target.dogear = Utils.findRequiredViewAsType(source, R.id.collection_favorite_button, "field 'dogear'", ImageView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.imageGradientOverlay = Utils.findRequiredView(source, R.id.image_gradient_top, "field 'imageGradientOverlay'");
    target.collectionTitleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'collectionTitleView'", TextView.class);
    target.linkView = Utils.findRequiredViewAsType(source, R.id.link, "field 'linkView'", TextView.class);
    // Optional lookup: titleName stays null when the inflated layout has no title_name view, so
    // the cell must handle a missing title.
    target.titleName = Utils.findOptionalViewAsType(source, R.id.title_name, "field 'titleName'", TextView.class);
    target.bottomLeftView = Utils.findRequiredView(source, R.id.bottom_left_section, "field 'bottomLeftView'");
    target.readTimeView = Utils.findRequiredViewAsType(source, R.id.page_note, "field 'readTimeView'", TextView.class);
    target.openingProgress = Utils.findRequiredView(source, R.id.collection_item_progress_overlay, "field 'openingProgress'");
    target.overlay = Utils.findRequiredView(source, R.id.item_overlay, "field 'overlay'");
    target.menu = Utils.findRequiredView(source, R.id.collection_item_menu, "field 'menu'");
    target.noteText = Utils.findRequiredViewAsType(source, R.id.item_note_count, "field 'noteText'", TextView.class);
    // Plain findViewById without a required check, so noteLayout is null when the layout lacks
    // item_count_layout.
    target.noteLayout = source.findViewById(R.id.item_count_layout);
    target.flag = Utils.findRequiredViewAsType(source, R.id.collection_item_flag, "field 'flag'", TextView.class);
    target.flagBackground = Utils.findRequiredViewAsType(source, R.id.collection_item_flag_bg, "field 'flagBackground'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    CollectionCell target = this.target;
    // The target is read and cleared before the fields are nulled, so any later unbind hits the
    // null check and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.clickContent = null;
    target.dogear = null;
    target.imageView = null;
    target.imageGradientOverlay = null;
    target.collectionTitleView = null;
    target.linkView = null;
    target.titleName = null;
    target.bottomLeftView = null;
    target.readTimeView = null;
    target.openingProgress = null;
    target.overlay = null;
    target.menu = null;
    target.noteText = null;
    target.noteLayout = null;
    target.flag = null;
    target.flagBackground = null;
  }
}
