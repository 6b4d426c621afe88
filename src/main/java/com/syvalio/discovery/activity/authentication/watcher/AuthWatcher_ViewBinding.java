/*
 * Looks up the three AuthWatcher views by id in a container, assigns them to its fields and clears
 * them on unbind; ButterKnife.bind creates it for AuthWatcher.
 */
package com.syvalio.discovery.activity.authentication.watcher;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class AuthWatcher_ViewBinding implements Unbinder {
  private AuthWatcher target;

  public AuthWatcher_ViewBinding(AuthWatcher target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing or the view has another type; the quoted
    // names only label that error.
    target.userField = Utils.findRequiredViewAsType(source, R.id.login_edittext_refid, "field 'userField'", EditText.class);
    target.passField = Utils.findRequiredViewAsType(source, R.id.nim_sync_open_subtitle, "field 'passField'", EditText.class);
    target.signInButton = Utils.findRequiredViewAsType(source, R.id.sign_in_button, "field 'signInButton'", Button.class);
  }

  @Override
  public void unbind() {
    AuthWatcher target = this.target;
    // A second unbind fails here because the first cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userField = null;
    target.passField = null;
    target.signInButton = null;
  }
}
