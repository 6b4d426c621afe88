package com.syvalio.discovery.activity.library;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvalio.discovery.Library;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.squareup.otto.Subscribe;

/**
 * CategoriesFragment has a ViewPager of category pages and
 * a TabLayout that is bound to the pager and is part of
 * Library's layout.
 */
public class CategoriesFragment extends Fragment implements Library.LibraryChildFragment{

  /**
   * Filled by ButterKnife.bind in onCreateView, so it is null before the view exists; selectTab
   * and getCurrentPosition check for that.
   */
  @BindView(R.id.categoriesPager)
  public CategoriesViewPager viewPager;

  private TabLayout tabLayout = null;
  /**
   * -1 means no category chosen. It is passed to the pager only in onCreateView, so it must be set
   * before the view is created to have any effect.
   */
  public long selectedCategoryId = -1;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_categories, container, false);
    ButterKnife.bind(this, v);

    // The position is looked up by this fragment's tag. The cast requires the host activity to be
    // a Library.
    int initialPosition = ((Library) getActivity()).getSavedTabPosition(getTag());
    // setupTabs may already have supplied the tab layout. Otherwise it is taken from the
    // activity's layout, which must contain issuesTabLayout.
    if (tabLayout == null) {
      tabLayout = (TabLayout) getActivity().findViewById(R.id.issuesTabLayout)
            .findViewById(R.id.categories_tab_layout);
    }
    CategoriesPagerAdapter adapter = new CategoriesPagerAdapter(getChildFragmentManager(), tabLayout, viewPager);
    // Set before the adapter is attached, so a categories load that reaches the adapter already
    // sees this position and id.
    viewPager.setInitialPosition(initialPosition);
    viewPager.setSelectedCategoryId(selectedCategoryId);
    viewPager.setAdapter(adapter);
    viewPager.setVisibility(View.VISIBLE);

    bindTabsToPager();

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registered only while resumed, so network changes arriving while paused are never applied to
    // the tabs.
    Events.register(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    Events.unregister(this);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public final void setupTabs(final TabLayout tabLayout, FloatingActionButton fab, final View rootView) {
    this.tabLayout = tabLayout;
    // Removes listeners from earlier binds, so each setupTabs call leaves one listener from
    // bindTabsToPager instead of adding another.
    tabLayout.clearOnTabSelectedListeners();
    tabLayout.setVisibility(View.VISIBLE);
    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

    // Hide the FAB
    fab.hide();

    // Show help for first time users
    final View firstTimeView = rootView.findViewById(R.id.categoriesFirstTimeView);
    // Only unlimited purchases and active subscriptions ever see the help; everyone else always
    // has it hidden.
    if (PurchaseType.getCurrent().isUnlimited() || UnlimitedStatus.getCurrent().isActiveSubscription()){
      // The flag defaults to false, so the help shows until the close button stores true.
      if (!Property.FIRST_TIME_BROWSE_FLAG.getBoolean(getActivity(), false)) {
        firstTimeView.setVisibility(View.VISIBLE);
        firstTimeView.findViewById(R.id.categoriesFirstTimeViewClose).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Property.FIRST_TIME_BROWSE_FLAG.putBoolean(getActivity(), true);
            // findViewById also matches the view's own id, so this hides firstTimeView itself.
            firstTimeView.findViewById(R.id.categoriesFirstTimeView).setVisibility(View.GONE);
          }
        });
      }
    } else {
      firstTimeView.setVisibility(View.GONE);
    }

    bindTabsToPager();
  }

  /**
   * Force select a particular tab.
   */
  @Override
  public final void selectTab(int pos) {
    // Does nothing for the tabs when none are bound yet or pos is past the last tab.
    if (tabLayout != null && tabLayout.getTabAt(pos) != null) {
      tabLayout.getTabAt(pos).select();
    }
    if (viewPager != null) {
      viewPager.setCurrentItem(pos);
    }
  }

  /**
   * Disables paging, removes the footer padding and hides the toolbar.
   */
  @Override
  public final void enterFullscreen() {
    // Disable swiping in the viewpager
    viewPager.setPagingEnabled(false);

    // Remove the padding for the footer
    viewPager.setPadding(0, 0, 0, 0);

    // Hide the tool bar
    if (getActivity() instanceof Library) {
      getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
    }
  }

  /**
   * Restores the footer padding, shows the tab layout, enables paging
   * and shows the toolbar again.
   */
  @Override
  public final void exitFullscreen(final TabLayout tabLayout) {
    // Restore the padding for the footer
    viewPager.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.footer_height));
    // This is the tab layout passed in, not the field.
    tabLayout.setVisibility(View.VISIBLE);

    viewPager.setPagingEnabled(true);

    // Bring back the tool bar
    if (getActivity() instanceof Library) {
      getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Binds the tab layout to the view pager and adds a listener that
   * selects a tab when it is not yet the selected one.
   */
  private void bindTabsToPager() {
    // Called from both onCreateView and setupTabs; binding is skipped until both views are known.
    if (tabLayout != null && viewPager != null) {
      tabLayout.setupWithViewPager(viewPager);
      tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
          // Selects only a tab that exists and is not already the selected one.
          if (tab.getPosition() != tabLayout.getSelectedTabPosition() &&
                tabLayout.getTabCount() > tab.getPosition()) {
            tab.select();
          }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
      });
    }
  }

  /**
   * Get the current position of the categories view pager.
   * @return The index of the current page in the viewpager, or 1 without a viewpager.
   */
  @Override
  public final int getCurrentPosition() {
    // Without a pager this reports position 1, not 0.
    return (viewPager != null) ? viewPager.getCurrentItem() : 1;
  }

  /**
   * Listen for changes in network connection. While disconnected,
   * the tab texts are shown in gray.
   * @param ev event det.
   */
  @Subscribe
  public void onNetworkStateChange(final NetworkEvents.NetworkStateChangeEvent ev) {
    // getResources needs an attached fragment, so events arriving after detach are dropped.
    if (isAdded() && getActivity() != null) {
      if (NetworkStateMonitor.isNetworkConnected()) {
        // Connected: the first color is for unselected tabs and the second for the selected tab.
        // Offline: both are gray.
        tabLayout.setTabTextColors(getResources().getColor(R.color.accent_material_light),
              getResources().getColor(R.color.primary_text_default_material_dark));
      } else {
        tabLayout.setTabTextColors(getResources().getColor(R.color.gray),
              getResources().getColor(R.color.gray));
      }
    }
  }

}
