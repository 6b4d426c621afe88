/*
 * Assigns the fragment's viewPager field from an inflated view, which must hold that view as a
 * CategoriesViewPager, and clears the field on unbind.
 */
package com.syvalio.discovery.activity.library;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class CategoriesFragment_ViewBinding implements Unbinder {
  private CategoriesFragment target;

  public CategoriesFragment_ViewBinding(CategoriesFragment target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.categoriesPager, "field 'viewPager'", CategoriesViewPager.class);
  }

  @Override
  public void unbind() {
    CategoriesFragment target = this.target;
    // Unbind works only once: the first call clears target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
  }
}
