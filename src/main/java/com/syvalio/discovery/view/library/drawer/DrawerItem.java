/*
 * Lists the drawer entries with their label, optional icon, menu id and two flags that
 * DrawerAdapter uses to style rows and to block taps while offline. HIGHLIGHTS, MY_LIBRARY, BROWSE
 * and PRERELEASE_ISSUES are the highlightable entries. Every entry except HIGHLIGHTS, BROWSE and
 * PRERELEASE_ISSUES is usable offline. SIGN_IN and START_TRIAL override styleView to emphasise
 * their label.
 */
package com.syvalio.discovery.view.library.drawer;

import android.graphics.Typeface;
import android.widget.TextView;

import com.syvalio.discovery.R;

/**
 * Represents an item that goes in the drawer list of {@link com.syvalio.discovery.Library}.
 */
public enum DrawerItem {
    HIGHLIGHTS(R.string.title_section_highlights, R.drawable.stat_notify_highlights, R.id.menu_highlights, true, false),
    MY_LIBRARY(R.string.title_section_library, R.drawable.ic_book_white_24dp, R.id.menu_library, true, true),
    BROWSE(R.string.title_section_browse, R.drawable.ic_view_module_white_24dp, R.id.menu_browse, true, false),
    /**
     * Has no menu id; DrawerAdapter handles it by opening the prerelease fragment directly.
     */
    PRERELEASE_ISSUES(R.string.title_section_prerelease, null, null, true, false),
    SETTINGS(R.string.menu_settings, null, R.id.library_open_settings, false, true),
    HELP(R.string.help, null, R.id.library_settings_help, false, true),
    SUPPORT_FAQ(R.string.support_faq, null, R.id.library_open_support, false, true),
    LEGAL_NOTICES(R.string.legal_notices, null, R.id.library_legal_notices, false, true),
    ACCOUNT_STORE(R.string.account_store, null, R.id.menu_account_store, false, true),
    SIGN_IN(R.string.sign_in, R.id.sign_in) {
        @Override
        public void styleView(TextView view) {
            super.styleView(view);
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
        }
    },
    SIGN_OUT(R.string.sign_out, null, R.id.library_logout, false, true),
    START_TRIAL(R.string.start_trial, R.id.library_redeem_code) {
        @Override
        public void styleView(TextView view) {
            super.styleView(view);
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
            view.setTextColor(view.getContext().getResources().getColor(R.color.yellow));
        }
    };

    public final int labelResId;
    /**
     * Null means a tap dispatches no menu action.
     */
    public final Integer menuItemId;
    /**
     * Null hides the icon view in the row.
     */
    final Integer iconResId;

    // Indicates if the item will be highlighted
    final boolean isHighlightable;
    // Indicates if the item should be available when no network connection is available.
    public final boolean isAvailableOffline;

    /**
     * Shorthand for plain text entries: no icon, not highlightable, and available offline.
     */
    DrawerItem(int labelResId, Integer menuItemId) {
        this(labelResId, null, menuItemId, false,true);
    }

    DrawerItem(int labelResId, Integer iconResId, Integer menuItemId, boolean isHighlightable, boolean isAvailableOffline) {
        this.labelResId = labelResId;
        this.iconResId = iconResId;
        this.menuItemId = menuItemId;
        this.isHighlightable = isHighlightable;
        this.isAvailableOffline = isAvailableOffline;
    }

    /**
     * Hook that DrawerAdapter applies after the default text styling of non-highlightable rows; it
     * does nothing by default.
     */
    public void styleView(TextView view) {}
}
