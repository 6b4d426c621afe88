/*
 * Assigns FirstTimeOpenActivity's image field from the view with id first_open_fragment under the
 * given root and fails at once if that view is missing or is not an ImageView. unbind nulls the
 * field and forgets the target, so a second unbind throws IllegalStateException.
 */
package com.syvalio.discovery.activity.help;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class FirstTimeOpenActivity_ViewBinding implements Unbinder {
  private FirstTimeOpenActivity target;

  public FirstTimeOpenActivity_ViewBinding(FirstTimeOpenActivity target, View source) {
    this.target = target;

    target.view = Utils.findRequiredViewAsType(source, R.id.first_open_fragment, "field 'view'", ImageView.class);
  }

  @Override
  public void unbind() {
    FirstTimeOpenActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.view = null;
  }
}
