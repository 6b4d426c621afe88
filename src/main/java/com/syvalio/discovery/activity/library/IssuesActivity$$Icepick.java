/*
 * Copies the three @State fields of an IssuesActivity into and out of a Bundle under fixed keys,
 * chaining to the BaseActivity helper so inherited state travels with it; restore reads exactly
 * the keys save writes.
 */
package com.syvalio.discovery.activity.library;

import android.os.Bundle;

import com.syvalio.discovery.BaseActivity$$Icepick;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class IssuesActivity$$Icepick<T extends IssuesActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  /**
   * Keys are stored under this class's qualified-name prefix, keeping them apart from other
   * entries in the same Bundle.
   */
  private static final Injector.Helper H = new Injector.Helper("com.syvalio.discovery.activity.library.IssuesActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means nothing was saved, so fields keep their current values and the parent
    // restore is skipped as well.
    if (state == null) return;
    target.wasOpened = H.getBoolean(state, "wasOpened");
    target.autoDL = H.getBoolean(state, "autoDL");
    target.favoriteState = (com.syvalio.discovery.model.Title.FavoritedState) H.getSerializable(state, "favoriteState");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "wasOpened", target.wasOpened);
    H.putBoolean(state, "autoDL", target.autoDL);
    H.putSerializable(state, "favoriteState", target.favoriteState);
  }
}
