/*
 * Supplies the reader's pager with one fragment per page group, showing two facing portrait pages
 * side by side when both exist and a single page otherwise. getItem records which page indexes
 * each position displays in pagePairs. destroyItem reads that record so the PageController can
 * destroy and remove those pages before the fragment state is released. When the controller
 * reports ready, getCount adds one slot past the page groups, and getItem serves a call-to-action
 * fragment for any page number at or beyond the portrait page count.
 */
package com.syvalio.discovery.activity.reader;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;

import java.util.Locale;

import timber.log.Timber;

public class DualPageFragmentAdapter extends FragmentStatePagerAdapter {
    private final PageController pageController;
    /**
     * Keyed by pager position. An entry is written only when getItem builds a page or dual-page
     * fragment, so call-to-action and missing-stack positions have no entry.
     */
    private final SparseArray<Pair<PageIndex, PageIndex>> pagePairs = new SparseArray<>();

    public DualPageFragmentAdapter(FragmentManager fm, PageController pc) {
        super(fm);
        this.pageController = pc;
    }

    @Override
    public final Fragment getItem(int position) {
        MagazineModel magazine = this.pageController.getMagazine();
        int pageNumber = this.pageController.getGroupEndPage(position);
        if (pageNumber >= magazine.getPageCount(PageStack.Orientation.PORTRAIT) && this.pageController.isReady()) {
            return CallToActionPageFragment.newInstance(PageIndex.of(pageNumber, PageStack.Orientation.PORTRAIT));
        }
        PageStack leftStack;
        PageStack rightStack;
        PageStack currentStack = magazine.getStack(pageNumber, PageStack.Orientation.PORTRAIT);
        if (currentStack == null) {
            PageIndex index = PageIndex.of(pageNumber, PageStack.Orientation.PORTRAIT);
            Timber.e(new IllegalStateException(String.format(Locale.US, "No page stack for %s found!", index)), "Defaulting to single page and hoping for the best.");
            return PageFragment.newInstance(index);
        }
        // A gutterSide of 0 pairs the page with the next one on its right; any other value pairs
        // it with the previous one. For example, page 4 with gutterSide 0 gives pages 4 and 5,
        // otherwise 3 and 4.
        if (currentStack.gutterSide == 0) {
            leftStack = currentStack;
            rightStack = magazine.getStack(pageNumber + 1, PageStack.Orientation.PORTRAIT);
        } else {
            leftStack = magazine.getStack(pageNumber - 1, PageStack.Orientation.PORTRAIT);
            rightStack = currentStack;
        }
        if (leftStack != null && rightStack != null) {
            this.pagePairs.put(position, new Pair(leftStack.pageIndex, rightStack.pageIndex));
            return DualPageFragment.newInstance(leftStack.pageIndex, rightStack.pageIndex);
        }
        if (leftStack != null) {
            this.pagePairs.put(position, new Pair(leftStack.pageIndex, null));
            return PageFragment.newInstance(leftStack.pageIndex);
        }
        // rightStack is non-null here because currentStack is one of the two stacks and leftStack
        // is null.
        this.pagePairs.put(position, new Pair(null, rightStack.pageIndex));
        return PageFragment.newInstance(rightStack.pageIndex);
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // Positions without a recorded pair skip the controller calls and go straight to the
        // superclass.
        Pair<PageIndex, PageIndex> pair = this.pagePairs.get(position);
        if (pair != null) {
            if (pair.first != null) {
                this.pageController.destroyPage((PageIndex) pair.first);
                this.pageController.removePage((PageIndex) pair.first);
            }
            if (pair.second != null) {
                this.pageController.destroyPage((PageIndex) pair.second);
                this.pageController.removePage((PageIndex) pair.second);
            }
            this.pagePairs.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public final int getCount() {
        if (this.pageController.isReady()) {
            return this.pageController.getPageCount() + 1;
        }
        return this.pageController.getPageCount();
    }
}
