/*
 * Finds the dialog's title text and name field in its content view, assigns them to the dialog
 * fragment, and clears them on unbind.
 */
package com.syvalio.discovery.activity.collections;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class CreateCollectionDialogFragment_ViewBinding implements Unbinder {

  private CreateCollectionDialogFragment target;

  /**
   * Called with the inflated dialog content; a missing view, or one of the wrong type, throws with
   * the field's name.
   */
  public CreateCollectionDialogFragment_ViewBinding(CreateCollectionDialogFragment target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.edit = Utils.findRequiredViewAsType(source, R.id.edit, "field 'edit'", EditText.class);
  }

  @Override
  public void unbind() {
    CreateCollectionDialogFragment target = this.target;
    // A repeated unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.edit = null;
  }
}
