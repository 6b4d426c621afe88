/*
 * Hosts a three-page ViewPager for favorites, collections and downloads, linked to a TabLayout and
 * floating action button that the activity hands over through setupTabs. Offline, only tab index 2
 * stays usable: touches on the other tabs are consumed with a message, the tab helper ignores
 * other selections, and scrolling away from page 2 snaps back. setupTabHelper links tabs and pager
 * only when both exist, so onCreateView and setupTabs may come in either order. Network events
 * between onCreateView and onDestroyView refresh tab state. The button opens a create-collection
 * dialog and shows only on page 1.
 */
package com.syvalio.discovery.activity.library;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.h6ah4i.android.tablayouthelper.TabLayoutHelper;
import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.Library;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.collections.CreateCollectionDialogFragment;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.squareup.otto.Subscribe;

public class MyLibraryFragment extends Fragment implements Library.LibraryChildFragment,
                                                           CreateCollectionDialogFragment.CollectionCreatedListener {
    /**
     * Set by the generated binding during ButterKnife.bind in onCreateView.
     */
    @BindView(R.id.view_pager)
    public ViewPager viewPager;

    private TabLayout tabLayout;
    private FloatingActionButton fab;

    /**
     * Starts true and is updated only by updateTabState.
     */
    private boolean networkAvailable = true;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (!networkAvailable) {
                // Offline, staying on page 2 shows the default message, and any other page selects
                // tab 2, which pulls the pager back.
                if (position == 2) {
                    BaseActivity.showDefaultMessage(getActivity());
                } else {
                    tabLayout.getTabAt(2).select();
                }

            }
        }

        @Override
        public void onPageSelected(int position) {
            updateFabVisibility(position);
            // Analytics and tab syncing run only under a Library activity; syncing keeps the strip
            // in step when pages change by swipe or code.
            if (getActivity() instanceof Library) {
                switch (position) {
                    case 0:
                        UserAnalytics.getInstance().trackLabelEvent(UserAction.NAVIGATION_MENU_CLICK, "FAVORITE");
                        break;
                    case 1:
                        UserAnalytics.getInstance().trackLabelEvent(UserAction.NAVIGATION_MENU_CLICK, "MY_COLLECTIONS");
                        break;
                    case 2:
                        UserAnalytics.getInstance().trackLabelEvent(UserAction.NAVIGATION_MENU_CLICK, "DOWNLOADS");
                        break;
                }
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                if (tab != null && !tab.isSelected()) {
                    tab.select();
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private final View.OnTouchListener tabTouchBlocker = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // The message shows once per gesture on release, and returning true consumes every
            // event so the tab never reacts.
            if (action == MotionEvent.ACTION_UP) {
                BaseActivity.showDefaultMessage(getActivity());
            }
            // disable touch
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_library, container, false);
        ButterKnife.bind(this, view);

        MyLibraryPagerAdapter adapter = new MyLibraryPagerAdapter(getChildFragmentManager());

        // Offline, the pager opens on downloads. Online, the cast assumes a Library activity and
        // asks it for the position saved under this fragment's tag.
        int initialTab = 2;
        if (NetworkStateMonitor.isNetworkConnected()) {
            // only if there's connectivity, we show previous selection
            initialTab = ((Library) getActivity()).getSavedTabPosition(getTag());
        }

        viewPager.setAdapter(adapter);
        // Listeners are cleared and added only after setCurrentItem, so the initial page fires no
        // analytics; the button is updated directly instead.
        viewPager.clearOnPageChangeListeners();
        viewPager.setCurrentItem(initialTab);
        viewPager.addOnPageChangeListener(pageChangeListener);
        updateFabVisibility(initialTab);
        setupTabHelper();

        // Paired with the unregister in onDestroyView, so events follow the view's lifetime.
        Events.register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        Events.unregister(this);
        // Nulled views make setupTabHelper, updateTabState and getCurrentPosition fall back safely
        // after the view is gone.
        viewPager = null;
        tabLayout = null;
        fab = null;
        super.onDestroyView();
    }

    @Override
    public final void setupTabs(TabLayout tabLayout, FloatingActionButton fab, View tabLayoutShadow) {
        this.tabLayout = tabLayout;
        // Old tab listeners are removed before setupTabHelper attaches a new helper.
        this.tabLayout.clearOnTabSelectedListeners();
        this.tabLayout.setVisibility(View.VISIBLE);
        this.tabLayout.setTabMode(TabLayout.MODE_FIXED);
        this.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        this.fab = fab;
        // The button stays hidden until a page is selected and updateFabVisibility runs.
        this.fab.hide();
        this.fab.setOnClickListener(createCollectionClickListener);

        tabLayoutShadow.findViewById(R.id.viewSpacer).setVisibility(View.GONE);
        setupTabHelper();
    }

    @Override
    public final void enterFullscreen() {
        if (getActivity() instanceof Library) {
            // Fullscreen removes the bottom padding reserved for the player and hides the button
            // container; exitFullscreen restores both.
            viewPager.setPadding(0, 0, 0, 0);
            getActivity().findViewById(R.id.fabContainer).setVisibility(View.GONE);
        }
    }

    @Override
    public final void exitFullscreen(TabLayout tabLayout) {
        if (getActivity() instanceof Library) {
            viewPager.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.playback_player_full_height));
            getActivity().findViewById(R.id.fabContainer).setVisibility(View.VISIBLE);
        }
        tabLayout.setVisibility(View.VISIBLE);
    }

    private void updateFabVisibility(int position) {
        // Shown only on page 1 with full unlimited access; while logged out, or before setupTabs,
        // visibility is left unchanged.
        boolean showFab = (UnlimitedStatus.getCurrent().hasFullAccess() && position == 1);

        if (fab != null && NimApplication.isLoggedIn()) {
            if (showFab) {
                fab.show();
            } else {
                fab.hide();
            }
        }
    }

    private void updateTabState() {
        if (tabLayout == null) {
            return;
        }

        networkAvailable = NetworkStateMonitor.isNetworkConnected();

        // The TabLayout's first child is treated as the container of tab views; index 2 is never
        // blocked.
        if (tabLayout.getChildCount() > 0
            && tabLayout.getChildAt(0) instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);

            for (int i = 0; i < vg.getChildCount(); i++) {
                if (i != 2) {
                    if (networkAvailable) {
                        vg.getChildAt(i).setOnTouchListener(null);
                    } else {
                        vg.getChildAt(i).setOnTouchListener(tabTouchBlocker);
                    }
                }
            }
        }

        // update tab text color to show which tabs are usable.
        final int tabTextColor = networkAvailable ? R.color.white : R.color.tab_disabled;
        // The selected tab color stays tab_active either way.
        tabLayout.setTabTextColors(getResources().getColor(tabTextColor),
                                   getResources().getColor(R.color.tab_active));
    }

    private final View.OnClickListener createCollectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This fragment receives the result through onCreationResult.
            CreateCollectionDialogFragment createCollectionDialogFragment = CreateCollectionDialogFragment.newInstance(MyLibraryFragment.this, "MY_COLLECTIONS");
            createCollectionDialogFragment.show(getFragmentManager(), "DIALOG_CREATE_COLLECTION");
        }
    };

    @Override
    public final void onCreationResult(boolean success) {
        int resourceId;
        if (success) {
            resourceId = R.string.create_collection_success;
        } else {
            resourceId = R.string.create_collection_error;
        }
        BaseActivity.showSnackbarFromResource(getActivity(), resourceId);
    }

    private void setupTabHelper() {

        if (viewPager == null || tabLayout == null) {
            return;
        }

        TabLayoutHelper tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager) {
            @Override
            protected final void handleOnTabSelected(final TabLayout.Tab tab) {
                // Offline, selections of any tab other than index 2 are ignored.
                if (networkAvailable || tab.getPosition() == 2) {
                    super.handleOnTabSelected(tab);
                }
            }
        };

        // On API 24+ with a narrow screen the tabs scroll instead of using the helper.
        if (Build.VERSION.SDK_INT >= 24 && Resources.getSystem().getConfiguration().screenWidthDp < 450) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayoutHelper.setAutoAdjustTabModeEnabled(true);
        }

        // Runs after each new helper so touch blocking and colors match the current network state.
        updateTabState();
    }

    @Override
    public final int getCurrentPosition() {
        if (viewPager != null) {
            // Returns 0 once the view is destroyed.
            return viewPager.getCurrentItem();
        }
        return 0;
    }

    @Override
    public final void selectTab(int index) {
        // Both the tab strip and the pager are set, each only when present.
        if (tabLayout != null && tabLayout.getTabAt(index) != null) {
            tabLayout.getTabAt(index).select();
        }

        if (viewPager != null) {
            viewPager.setCurrentItem(index);
        }
    }

    @Subscribe
    public void onNetworkStateChange(NetworkEvents.NetworkStateChangeEvent event) {
        updateTabState();
    }
}
