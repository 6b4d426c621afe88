/*
 * Supplies the three pages of MyLibraryFragment: favorites, collections and downloads, in that
 * order, with titles in the same order. Each page becomes an upsell fragment when needsUpsell
 * returns true for it. setPrimaryItem records the visible page's fragment in currentFragment.
 */
package com.syvalio.discovery.activity.library;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.syvalio.discovery.LibraryListFragment;
import com.syvalio.discovery.LibraryUpsellFragment;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.collections.MyCollectionsFragment;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.syvalio.discovery.view.library.IssueFilterType;

public class MyLibraryPagerAdapter extends FragmentStatePagerAdapter {
    public Fragment currentFragment;

    MyLibraryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Records the fragment the pager treats as current before the base class updates its
        // state.
        currentFragment = (Fragment) object;
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public final Fragment getItem(int position) {
        switch (position) {
            case 0:
                if (needsUpsell(IssueFilterType.FAVORITES)) {
                    return LibraryUpsellFragment.newInstance(IssueFilterType.FAVORITES);
                }
                return LibraryListFragment.newFavorites();

            case 1:
                if (needsUpsell(IssueFilterType.COLLECTION_LIST)) {
                    return LibraryUpsellFragment.newInstance(IssueFilterType.COLLECTION_LIST);
                }

                return MyCollectionsFragment.newInstance();

            case 2:
                if (needsUpsell(IssueFilterType.DOWNLOADED)) {
                    return LibraryUpsellFragment.newInstance(IssueFilterType.DOWNLOADED);
                }

                return LibraryListFragment.newDownloaded();

            default:
                // Not reached in practice, since getCount limits positions to 0–2.
                return null;
        }
    }

    /**
     * Whether to show an upsell screen for the supplied library view type.
     *
     * @param type View being supplied.
     * @return true if upsell must be shown.
     */
    private static boolean needsUpsell(IssueFilterType type) {
        // Logged-out users get an upsell on every page. Logged in, only favorites can need one,
        // and never for A_LA_CARTE. Otherwise the upsell shows when the purchase type is NONE or
        // the unlimited status is BASIC_CANCELLED or PREMIUM_CANCELLED. For example, a logged-in
        // user with type NONE sees the favorites upsell but the real collections and downloads
        // pages.
        PurchaseType currentType = PurchaseType.getCurrent();
        boolean aLaCarte = currentType == PurchaseType.A_LA_CARTE;
        boolean needsFavoritesUpsell = type == IssueFilterType.FAVORITES && !aLaCarte
                && !(currentType != PurchaseType.NONE && UnlimitedStatus.getCurrent() != UnlimitedStatus.BASIC_CANCELLED && UnlimitedStatus.getCurrent() != UnlimitedStatus.PREMIUM_CANCELLED);
        return needsFavoritesUpsell || !NimApplication.isLoggedIn();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        int stringId;
        switch (position) {
            case 0:
                stringId = R.string.library_favorites;
                break;
            case 1:
                stringId = R.string.library_my_collections;
                break;
            case 2:
                stringId = R.string.library_downloaded;
                break;
            default:
                stringId = -1;
        }
        return NimApplication.getInstance().getString(stringId);
    }

    @Override
    public final int getCount() {
        return 3;
    }
}
