/*
 * Fills the view fields of a LibraryItemView from a source view, and nulls them again on unbind.
 * This is the class that ButterKnife.bind(this) in LibraryItemView uses, following Butter Knife's
 * naming convention. Every field uses a required lookup, so a layout without one of these ids
 * fails when the binding is created rather than later. unbind clears the target before it nulls
 * the fields, so calling it a second time throws IllegalStateException.
 */
package com.syvalio.discovery.view.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class LibraryItemView_ViewBinding implements Unbinder {
  private LibraryItemView target;

  /**
   * The fields must all be filled before LibraryItemView's constructor touches actionButton, which
   * is why binding happens right after the layout is inflated.
   */
  public LibraryItemView_ViewBinding(LibraryItemView target, View source) {
    this.target = target;

    target.imageParent = Utils.findRequiredView(source, R.id.library_item_image, "field 'imageParent'");
    target.remainderParent = Utils.findRequiredView(source, R.id.library_item_image_overlap, "field 'remainderParent'");
    target.downloadBar = Utils.findRequiredViewAsType(source, R.id.library_item_download_progress, "field 'downloadBar'", ProgressBar.class);
    target.itemLabel = Utils.findRequiredViewAsType(source, R.id.library_item_text, "field 'itemLabel'", TextView.class);
    target.thumbnailView = Utils.findRequiredViewAsType(source, R.id.library_item_thumbnail, "field 'thumbnailView'", ImageView.class);
    target.downloadingFlag = Utils.findRequiredViewAsType(source, R.id.library_item_download_wrapper, "field 'downloadingFlag'", ViewGroup.class);
    target.downloadTextView = Utils.findRequiredViewAsType(source, R.id.library_download, "field 'downloadTextView'", TextView.class);
    target.actionButton = Utils.findRequiredViewAsType(source, R.id.action_menu, "field 'actionButton'", ImageView.class);
    target.imageOverlay = Utils.findRequiredView(source, R.id.image_overlay, "field 'imageOverlay'");
  }

  @Override
  public void unbind() {
    LibraryItemView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageParent = null;
    target.remainderParent = null;
    target.downloadBar = null;
    target.itemLabel = null;
    target.thumbnailView = null;
    target.downloadingFlag = null;
    target.downloadTextView = null;
    target.actionButton = null;
    target.imageOverlay = null;
  }
}
