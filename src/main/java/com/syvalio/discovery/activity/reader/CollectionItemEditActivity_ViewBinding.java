/*
 * Binds the article cell and note editor of a CollectionItemEditActivity from a source view, and
 * routes btnClear taps to the activity's onClick. unbind nulls those two fields, detaches the
 * listener, and fails if it is called a second time.
 */
package com.syvalio.discovery.activity.reader;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;
import com.syvalio.discovery.view.library.CollectionCell;

public class CollectionItemEditActivity_ViewBinding implements Unbinder {
  private CollectionItemEditActivity target;

  /**
   * Holds the clear button only so unbind can remove its listener; the activity has no field for
   * it.
   */
  private View clickView;

  public CollectionItemEditActivity_ViewBinding(final CollectionItemEditActivity target,
      View source) {
    this.target = target;

    target.articleCell = Utils.findRequiredViewAsType(source, R.id.articleCell, "field 'articleCell'", CollectionCell.class);
    target.noteEdit = Utils.findRequiredViewAsType(source, R.id.noteEdit, "field 'noteEdit'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btnClear, "method 'onClick'");
    clickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    CollectionItemEditActivity target = this.target;
    // target is nulled on the first unbind, so a repeat call throws instead of clearing views
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.articleCell = null;
    target.noteEdit = null;

    clickView.setOnClickListener(null);
    clickView = null;
  }
}
