/*
 * Binds DrawerItem values to the rows of a RecyclerView inside the Library activity and turns row
 * taps into navigation. Each row's icon tint, background and label color are chosen at bind time
 * from four inputs: whether the item is highlightable, whether it is available offline, the
 * network state from NetworkStateMonitor, and whether it is the selected item. A tap closes the
 * drawer and expands the app bar. It then either opens the prerelease fragment or forwards the
 * item's menu id to MenuHandler.
 */
package com.syvalio.discovery.view.library.drawer;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.Library;
import com.syvalio.discovery.LibraryListFragment;
import com.syvalio.discovery.R;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.utils.MenuHandler;
import com.syvalio.discovery.utils.NetworkStateMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the drawer list of {@link Library}.
 */
public class DrawerAdapter extends RecyclerView.Adapter {
    Library library;
    private List<DrawerItem> items;
    private DrawerItem selectedItem = null;

    /**
     * Copies the list, so later changes to the caller's list do not reach the adapter.
     */
    public DrawerAdapter(Library library, List<DrawerItem> items) {
        this.library = library;
        this.items = new ArrayList<>(items);
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every row uses the same compact layout, and viewType is not consulted.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.drawer_list_item_compact, viewGroup, false);
        return new DrawerAdapter.ViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final DrawerAdapter.ViewHolder holder = (DrawerAdapter.ViewHolder) viewHolder;
        final DrawerItem item = items.get(position);
        // Compared by identity, which is exact for enum constants.
        final boolean selected = item == selectedItem;

        if (item.iconResId != null) {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(item.iconResId);
            int colorResid = R.color.drawer_item_icon_tint_dark;
            // The icon is greyed only when the item needs the network, there is no connection, and
            // the row is not selected; a selected row keeps its normal tint.
            if (!item.isAvailableOffline && !NetworkStateMonitor.isNetworkConnected() && !selected) {
                colorResid = R.color.disabled_text;
            }
            holder.iconView.setColorFilter(holder.labelView.getContext().getResources().getColor(colorResid));
        } else {
            holder.iconView.setVisibility(View.GONE);
        }
        holder.labelView.setText(item.labelResId);
        if (item.isHighlightable) {
            // Background priority is selected first, then offline (theme_primary), otherwise
            // accent. For example, offline and unselected gives theme_primary with a disabled_text
            // label, while selected gives the highlight background with a theme_primary label.
            int backgroundColorResId = R.color.accent_material_dark;
            if (!NetworkStateMonitor.isNetworkConnected()) {
                backgroundColorResId = R.color.theme_primary;
            }
            if (selected) {
                backgroundColorResId = R.color.drawer_item_bg_highlight_color;
            }
            holder.rootView.setBackgroundColor(holder.rootView.getContext().getResources().getColor(backgroundColorResId));
            int textColorResId = R.color.theme_primary;
            if (!NetworkStateMonitor.isNetworkConnected() && !selected) {
                textColorResId = R.color.disabled_text;
            }
            holder.labelView.setTextColor(holder.labelView.getContext().getResources().getColor(textColorResId));
            // Runs after setTextColor, so a text color defined in this style, if any, would
            // replace the color chosen above.
            holder.labelView.setTextAppearance(holder.labelView.getContext(), R.style.MaterialTypography);
        } else {
            int backgroundColorResId =  R.color.theme_primary;
            holder.rootView.setBackgroundColor(holder.rootView.getContext().getResources().getColor(backgroundColorResId));
            int textColorResId = R.color.secondary_text_default_material_dark;
            if (selected) {
                textColorResId = R.color.primary_text_default_material_dark;
            }
            int textColor = holder.labelView.getContext().getResources().getColor(textColorResId);
            if (!item.isAvailableOffline && !NetworkStateMonitor.isNetworkConnected() && !selected) {
                textColor = holder.labelView.getContext().getResources().getColor(R.color.disabled_text);
            }
            holder.labelView.setTextColor(textColor);
            holder.labelView.setTextAppearance(holder.labelView.getContext(), R.style.MaterialSubTitle);
            // Runs last so per-item overrides, such as bold or a yellow color, take precedence
            // over the generic styling; highlightable items never reach this hook.
            item.styleView(holder.labelView);
        }
        holder.rootView.setSelected(selected);
        if (selected) {
            holder.rootView.requestFocus();
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An item that needs the network does nothing offline except show a message, and
                // the drawer stays open.
                if (!NetworkStateMonitor.isNetworkConnected() && !item.isAvailableOffline) {
                    BaseActivity.showMessage(library, R.string.drawer_item_offline);
                    return;
                }
                library.drawerLayout.closeDrawers();
                AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) library.appBar
                        .getLayoutParams()).getBehavior();
                // A large negative dy passed to the behavior's pre-scroll hook pulls the app bar
                // fully into view; consumed only receives the amounts the behavior reports.
                int[] consumed = new int[2];
                // Expand the app bar
                behavior.onNestedPreScroll(library.coordinator, library.appBar, null, 0, -1000, consumed);
                switch (item) {
                    case PRERELEASE_ISSUES:
                        library.showFragment(LibraryListFragment.newPrerelease(), Library.FragmentTag.prerelease);
                        UserAnalytics.getInstance().trackLabelEvent(UserAction.NAVIGATION_MENU_CLICK, "PRERELEASES");
                        return;
                    default:
                        // Items without a menu id do nothing beyond closing the drawer and
                        // expanding the app bar.
                        if (item.menuItemId != null) {
                            MenuHandler.handleMenuItem(library, item.menuItemId);
                        }
                        return;
                }
            }
        });
    }

    /**
     * Holds the icon, label and root view of one drawer row, looked up once when the row is
     * inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        TextView labelView;
        View rootView;

        public ViewHolder(View v) {
            super(v);
            rootView = v;
            iconView = (ImageView) v.findViewById(R.id.icon);
            labelView = (TextView) v.findViewById(R.id.label);
        }
    }
}
