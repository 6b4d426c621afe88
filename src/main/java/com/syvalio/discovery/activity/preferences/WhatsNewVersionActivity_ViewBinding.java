/*
 * Binds and clears WhatsNewVersionActivity's image view. The constructor looks up R.id.image in
 * the source view and assigns it, and unbind sets it back to null.
 */
package com.syvalio.discovery.activity.preferences;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class WhatsNewVersionActivity_ViewBinding implements Unbinder {
  private WhatsNewVersionActivity target;

  public WhatsNewVersionActivity_ViewBinding(WhatsNewVersionActivity target, View source) {
    this.target = target;

    // Throws if R.id.image is missing or is not an ImageView.
    target.view = Utils.findRequiredViewAsType(source, R.id.image, "field 'view'", ImageView.class);
  }

  @Override
  public void unbind() {
    WhatsNewVersionActivity target = this.target;
    // A second unbind call throws, because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.view = null;
  }
}
