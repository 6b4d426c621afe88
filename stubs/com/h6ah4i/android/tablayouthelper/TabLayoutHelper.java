// Stand-in for TabLayoutHelper of com.h6ah4i.android.tablayouthelper 0.8.0: its published classes
// call TabLayout.addOnTabSelectedListener(TabLayout.OnTabSelectedListener), which design 28.0.0 (the
// support version served here) no longer has, so they fail as soon as a tab layout is set up.
// Fills the tab layout from the pager's page titles, keeps tab and page in step, and hands each
// tab selection to handleOnTabSelected, which a subclass may override.
package com.h6ah4i.android.tablayouthelper;

import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

public class TabLayoutHelper {
    protected TabLayout mTabLayout;
    protected ViewPager mViewPager;

    public TabLayoutHelper(TabLayout tabLayout, ViewPager viewPager) {
        mTabLayout = tabLayout;
        mViewPager = viewPager;

        // Tabs are built once here; the library's helper also rebuilds them when the adapter's
        // data or the pager's adapter changes.
        final PagerAdapter adapter = viewPager.getAdapter();
        tabLayout.removeAllTabs();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                tabLayout.addTab(tabLayout.newTab().setText(adapter.getPageTitle(i)), i == viewPager.getCurrentItem());
            }
        }
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                handleOnTabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * The tabs keep the mode the caller gave the tab layout.
     */
    public void setAutoAdjustTabModeEnabled(boolean enabled) {
    }

    protected void handleOnTabSelected(TabLayout.Tab tab) {
        mViewPager.setCurrentItem(tab.getPosition(), false);
    }
}
