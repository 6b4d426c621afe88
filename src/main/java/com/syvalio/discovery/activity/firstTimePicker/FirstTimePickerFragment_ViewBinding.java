/*
 * Binds the four layout views of FirstTimePickerFragment from its inflated root: the pager, the
 * tabs, the app bar layout and its inner linear layout. unbind clears all four fields and the
 * stored target, so the fragment holds no references to a discarded view hierarchy.
 */
package com.syvalio.discovery.activity.firstTimePicker;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.library.CategoriesViewPager;

public class FirstTimePickerFragment_ViewBinding implements Unbinder {
  private FirstTimePickerFragment target;

  public FirstTimePickerFragment_ViewBinding(FirstTimePickerFragment target, View source) {
    this.target = target;

    // Each lookup fails at bind time if the id is missing or the view has the wrong type. The
    // field name passed in is used in that failure message.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.categories_pager, "field 'viewPager'", CategoriesViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabLayout'", TabLayout.class);
    target.appBarLinearLayout = Utils.findRequiredView(source, R.id.app_bar_linear_layout, "field 'appBarLinearLayout'");
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'appBarLayout'", AppBarLayout.class);
  }

  @Override
  public void unbind() {
    FirstTimePickerFragment target = this.target;
    // A second unbind has no target left and throws instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are nulled after the target reference is cleared, so a later unbind still reaches the
    // throw above.
    target.viewPager = null;
    target.tabLayout = null;
    target.appBarLinearLayout = null;
    target.appBarLayout = null;
  }
}
