/*
 * Binds MyLibraryFragment's viewPager from the inflated view by id and type, failing when it is
 * missing. unbind clears the field, and a second unbind throws IllegalStateException.
 */
package com.syvalio.discovery.activity.library;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class MyLibraryFragment_ViewBinding implements Unbinder {
    private MyLibraryFragment target;

    public MyLibraryFragment_ViewBinding(MyLibraryFragment target, View source) {
        this.target = target;

        target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    }

    @Override
    public void unbind() {
        MyLibraryFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing the target first makes any later unbind fail fast.
        this.target = null;

        target.viewPager = null;
    }
}
