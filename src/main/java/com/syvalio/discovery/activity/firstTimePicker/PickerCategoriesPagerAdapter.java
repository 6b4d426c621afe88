/*
 * Reuses the category pager from the library screen, but fills each page with a picker list in
 * browse mode rather than the library's own list.
 */
package com.syvalio.discovery.activity.firstTimePicker;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.syvalio.discovery.activity.library.CategoriesPagerAdapter;

public class PickerCategoriesPagerAdapter extends CategoriesPagerAdapter {

    PickerCategoriesPagerAdapter(FragmentManager fragmentManager, TabLayout tabLayout, ViewPager viewPager) {
        super(fragmentManager, tabLayout, viewPager);
    }

    @Override
    public final Fragment getItem(int position) {
        // Passing false leaves the page out of search mode, so pull-to-refresh stays enabled;
        // categories is the list inherited from the base adapter.
        return PickerListFragment.newInstance(categories.get(position), false);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // Only delegates to the base adapter.
        return super.instantiateItem(container, position);
    }
}
