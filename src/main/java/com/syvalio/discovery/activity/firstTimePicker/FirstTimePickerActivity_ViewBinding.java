/*
 * Looks up action_bar in the given view and assigns it to the activity's toolbar field. unbind
 * clears the field and drops the activity reference; a second unbind throws IllegalStateException.
 */
package com.syvalio.discovery.activity.firstTimePicker;

import android.support.design.R;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FirstTimePickerActivity_ViewBinding implements Unbinder {
  private FirstTimePickerActivity target;

  public FirstTimePickerActivity_ViewBinding(FirstTimePickerActivity target, View source) {
    this.target = target;

    // Fails at bind time if the view is missing or is not a Toolbar.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.action_bar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    FirstTimePickerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
