/*
 * Contract for how the reader lays out and moves through a magazine: orientation, fit mode, the
 * pager adapter, the page count, conversion between page and stack indexes, next and previous
 * page, applying orientation, and fit scale. In the two-page implementations getPageCount counts
 * stacks, and toStackIndex and toPageIndex convert between model page indexes and those stacks.
 */
package com.syvalio.discovery.activity.reader.policy;

import android.graphics.Rect;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;

import com.syvalio.discovery.activity.reader.NIMReader;
import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.activity.reader.PageFactory;
import com.syvalio.discovery.content.model.Article;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageStack;

import java.util.List;

public interface ReaderPolicy {
    PageStack.Orientation getOrientation(MagazineModel magazine);

    boolean isFitWidth();

    int getPageCount(MagazineModel magazine);

    int toStackIndex(int pageIndex, MagazineModel magazine);

    int toPageIndex(int stackIndex, MagazineModel magazine);

    PagerAdapter createPagerAdapter(
            FragmentManager fragmentManager,
            PageController pageController, PageFactory pageFactory
    );

    /**
     * Implementations return a page index, which the two-page policies keep equal to the input at
     * the ends where no move is possible.
     */
    int nextPage(int currPageIndex, MagazineModel magazine);

    int previousPage(int currPageIndex, MagazineModel magazine);

    void applyModelOrientation(
            MagazineModel magazine, PageStack.Orientation desiredOrientation
    );

    void applyOrientation(NIMReader activity, PageController pageController);

    float computeFitScale(Rect hostRect, PageStack stack);

    List<Article> getPageArticles(int pageIndex, MagazineModel magazine);
}
