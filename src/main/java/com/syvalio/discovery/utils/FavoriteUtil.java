/*
 * Changes whether a title is favorited, first giving an upsell dialog the chance to take over,
 * then confirming the change with a branded snackbar. setFavorite picks among three paths:
 * favoriting right away, showing a confirmation dialog while the UNFAVORITING_DIALOG_SHOWN
 * property is still false, or unfavoriting right away once that property is true. Both direct
 * paths write through LibraryService and then call showFavoriteSnackbar, whose undo action writes
 * the opposite state back.
 */
package com.syvalio.discovery.utils;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.Library;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.dialog.RemoveFavoriteDialog;
import com.syvalio.discovery.dialog.UpsellDialog;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.service.LibraryService;

/**
 * This is util class to set favorite for titles
 */
public class FavoriteUtil {
    public static void setFavorite(final BaseActivity activity, final long titleId, final String titleName,
                                   final OpenFrom openFrom, boolean unfavorite, Title.SubscriptionType subscriptionType, boolean isSearch) {
        // When showUpsell returns true the upsell has taken over and nothing is changed here,
        // whatever the unfavorite flag says.
        boolean showDialog = UpsellDialog.showUpsell(activity, subscriptionType, titleId, false, null);
        if (!showDialog) {
            if (!unfavorite) {
                LibraryService.setFavoritedTitles(activity, true, titleId);
                showFavoriteSnackbar(activity, true, titleId, titleName, !isSearch);

                // The flag defaults to true, so it reads true until it is cleared. It is cleared
                // only when the caller is a Library activity, so favoriting from other screens
                // leaves it set.
                final boolean isFirstTime = Property.FIRST_TIME_FAVORITE.getBoolean(activity, true);
                if (isFirstTime && activity instanceof Library) {
                    Property.FIRST_TIME_FAVORITE.putBoolean(activity, false);
                }
            } else if (!Property.UNFAVORITING_DIALOG_SHOWN.getBoolean(activity, false)) {
                // The dialog receives the id, name, source and search flag it needs; this method
                // itself does not change the favorite state on this path.
                RemoveFavoriteDialog.newInstance(titleId, titleName, openFrom, isSearch)
                        .show(activity.getFragmentManager(), "favorite");
            } else {
                LibraryService.setFavoritedTitles(activity, false, titleId);
                showFavoriteSnackbar(activity, false, titleId, titleName, !isSearch);
            }
        }
    }

    private static void showFavoriteSnackbar(final BaseActivity activity,
                                             final boolean favorite,
                                             final long titleId,
                                             final String titleName,
                                             boolean showAction) {
        // The title name is passed as the format argument of the chosen string resource.
        final int stringIdResource = favorite ? R.string.book_favorited : R.string.book_unfavorited;
        final String titleMessage = activity.getString(stringIdResource, titleName);
        final Snackbar snackbar = Snackbar.make(activity.getContentView(), titleMessage, Snackbar.LENGTH_LONG);
        final ViewGroup.LayoutParams lp = snackbar.getView().getLayoutParams();

        // Lifts the snackbar above the grid footer only when that view exists and is visible. For
        // example, a visible 120 px footer gives a 120 px bottom margin, and a missing or hidden
        // footer gives 0.
        final int spaceForBottomSection =
                activity.findViewById(R.id.issue_grid_footer) != null && activity.findViewById(R.id.issue_grid_footer).getVisibility() == View.VISIBLE
                        ? activity.findViewById(R.id.issue_grid_footer).getHeight() : 0;

        // Margins can only be set this way when the snackbar sits in a CoordinatorLayout;
        // otherwise it keeps its default position.
        if (lp instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) lp).setMargins(
                    0,
                    0,
                    0,
                    spaceForBottomSection);
            snackbar.getView().setLayoutParams(lp);
        }
        // Callers coming from search pass isSearch true, which turns the undo action off here.
        if (showAction) {
            snackbar.setAction(R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Undo writes the inverse state directly and shows no further snackbar.
                    LibraryService.setFavoritedTitles(activity, !favorite, titleId);
                }
            });
        }
        snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.brand_highlight));
        BaseActivity.showSnackbar(snackbar);
    }
}
