package com.syvalio.discovery;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds nine view fields of a Library instance to views found under the source root. The
 * constructor resolves each one by id through findRequiredViewAsType, which fails when a view is
 * absent or has another type, so the layout must hold every listed id, including the design
 * library's action_bar id used for the toolbar. unbind nulls the stored target first and then each
 * of the nine fields, which lets the views be collected. Because the target is already cleared,
 * any later unbind throws IllegalStateException instead of running twice, and the target stays
 * referenced until unbind runs.
 */
public class Library_ViewBinding implements Unbinder {
    private Library target;

    public Library_ViewBinding(Library target, View source) {
        this.target = target;
        target.rootView = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'rootView'", ViewGroup.class);
        target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabLayout'", TabLayout.class);
        target.floatingActionButton = Utils.findRequiredViewAsType(source, R.id.fab_upload, "field 'floatingActionButton'", FloatingActionButton.class);
        target.toolbar = Utils.findRequiredViewAsType(source, android.support.design.R.id.action_bar, "field 'toolbar'", Toolbar.class);
        target.content = Utils.findRequiredViewAsType(source, R.id.container, "field 'content'", FrameLayout.class);
        target.coordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'coordinator'", CoordinatorLayout.class);
        target.appBar = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'appBar'", AppBarLayout.class);
        target.bottomNavigationView = Utils.findRequiredViewAsType(source, R.id.bottom_navigation_view, "field 'bottomNavigationView'", BottomNavigationView.class);
    }

    @Override
    public void unbind() {
        Library target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.rootView = null;
        target.drawerLayout = null;
        target.tabLayout = null;
        target.floatingActionButton = null;
        target.toolbar = null;
        target.content = null;
        target.coordinator = null;
        target.appBar = null;
        target.bottomNavigationView = null;
    }
}
