/*
 * Hosts the tabbed category browser in the picker's fragment container. Each page is a
 * PickerListFragment built by PickerCategoriesPagerAdapter. The selected category round-trips
 * through the activity: onCreateView reads it to reopen the same tab, and onPause writes the
 * current one back, where @State keeps it across recreation.
 */
package com.syvalio.discovery.activity.firstTimePicker;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.library.CategoriesViewPager;

public class FirstTimePickerFragment extends Fragment {
    @BindView(R.id.categories_pager)
    CategoriesViewPager viewPager;
    @BindView(R.id.tabs)
    TabLayout tabLayout;
    @BindView(R.id.app_bar_linear_layout)
    View appBarLinearLayout;
    @BindView(R.id.app_bar)
    AppBarLayout appBarLayout;
    PickerCategoriesPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories_list_picker, container, false);
        ButterKnife.bind(this, view);

        // Outside FirstTimePickerActivity the value falls back to -1, meaning no preselected
        // category.
        long categoryId = getActivity() instanceof FirstTimePickerActivity
                ? ((FirstTimePickerActivity) getActivity()).getSelectedCategoryId() : -1;

        pagerAdapter = new PickerCategoriesPagerAdapter(getChildFragmentManager(), tabLayout, viewPager);
        viewPager.setAdapter(pagerAdapter);
        // The category is set on the pager before the tabs are attached to it.
        viewPager.setSelectedCategoryId(categoryId);
        tabLayout.setupWithViewPager(viewPager);
        // Tab selections and page swipes are linked in both directions so the tabs and the pager
        // stay in step.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        return view;
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed when the view is destroyed, so the tab layout stops driving a
        // pager whose view is gone.
        tabLayout.clearOnTabSelectedListeners();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The null check covers a pause with no bound pager. The activity keeps the last-viewed
        // category even after this view is destroyed.
        if (viewPager != null && getActivity() instanceof FirstTimePickerActivity) {
            ((FirstTimePickerActivity) getActivity()).setSelectedCategoryId(viewPager.getSelectedCategoryId());
        }
    }
}
