/*
 * Assigns the dialog's title and edit fields from an inflated view, failing if either required
 * view is missing or has the wrong type, and clears both fields on unbind.
 */
package com.syvalio.discovery.activity.library;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class EditTitleDialog_ViewBinding implements Unbinder {
  private EditTitleDialog target;

  public EditTitleDialog_ViewBinding(EditTitleDialog target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, com.appboy.ui.R.id.title, "field 'title'", TextView.class);
    target.edit = Utils.findRequiredViewAsType(source, R.id.title_input, "field 'edit'", EditText.class);
  }

  @Override
  public void unbind() {
    EditTitleDialog target = this.target;
    // Unbind works only once: target is cleared on the first call, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.edit = null;
  }
}
