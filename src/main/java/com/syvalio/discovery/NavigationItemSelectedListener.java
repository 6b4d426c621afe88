/*
 * Handles a tap on a bottom-navigation item that is not yet checked. Unless Library has navigation
 * disabled during a search, it records the chosen screen, logs a navigation analytics label, shows
 * the screen through Library's package-visible methods, sets the title and shows an offline notice
 * when disconnected.
 */
package com.syvalio.discovery;

import android.support.design.widget.BottomNavigationView;
import android.view.MenuItem;

import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.view.library.drawer.DrawerItem;

final class NavigationItemSelectedListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    private final Library library;

    NavigationItemSelectedListener(Library library) {
        this.library = library;
    }

    /**
     * Handles taps on bottom navigation items. Returning false while navigation is disabled tells
     * BottomNavigationView not to select the item.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        if (library.navigationDisabled) {
            return false;
        }
        int itemId = menuItem.getItemId();
        // Each known item sets selectedDrawerItem, logs an analytics label and shows its screen.
        // The highlights label is "HOMESCREEN", not "HIGHLIGHTS".
        if (itemId != R.id.menu_browse) {
            if (itemId != R.id.menu_highlights) {
                // showDefaultScreen goes through selectScreen, which itself sets
                // selectedDrawerItem, checks the matching menu item and sets the title from the
                // home screen chosen in the settings.
                if (itemId != R.id.menu_library) {
                    // Unknown ids leave selectedDrawerItem unchanged, so the title below still
                    // uses the previous item's label.
                    library.showDefaultScreen();
                } else {
                    // Set here because showMyLibrary, unlike selectScreen, does not set it.
                    library.selectedDrawerItem = DrawerItem.MY_LIBRARY;
                    UserAnalytics.getInstance().trackLabelEvent(UserAction.NAVIGATION_MENU_CLICK, "MY_LIBRARY");
                    library.showMyLibrary();
                }
            } else {
                library.selectedDrawerItem = DrawerItem.HIGHLIGHTS;
                UserAnalytics.getInstance().trackLabelEvent(UserAction.NAVIGATION_MENU_CLICK, "HOMESCREEN");
                library.showHighlights();
            }
        } else {
            library.selectedDrawerItem = DrawerItem.BROWSE;
            UserAnalytics.getInstance().trackLabelEvent(UserAction.NAVIGATION_MENU_CLICK, "BROWSE");
            library.showBrowse();
        }
        // The title is set only after selectedDrawerItem has been updated above.
        if (library.getDelegate().getSupportActionBar() != null) {
            library.getDelegate().getSupportActionBar().setTitle(library.getString(library.selectedDrawerItem.labelResId));
        }
        // The offline notice appears after navigating, so the new screen is shown even without a
        // connection.
        if (!NetworkStateMonitor.isNetworkConnected()) {
            BaseActivity.showMessage(library, R.string.error_offline);
        }
        // Returning true lets BottomNavigationView check the tapped item.
        return true;
    }
}
