/*
 * Two-page spread policy for issues, where page 0 stands alone and each later pair (1,2), (3,4)
 * and so on shares one stack. The mapping and navigation methods use only arithmetic on the
 * current page count. getPageArticles inspects portrait gutterSide values to merge the articles of
 * both pages in a spread.
 */
package com.syvalio.discovery.activity.reader.policy;

import com.syvalio.discovery.content.model.Article;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;

import java.util.List;

class DualBoxedIssueReaderPolicy extends DualBoxedReaderPolicy {
    @Override
    public final int getPageCount(MagazineModel magazine) {
        // For example, 6 pages give 3 + 1 = 4 stacks: [0], [1,2], [3,4], [5]; 5 pages give 3.
        return magazine.getCurrentPageCount() / 2 + 1;
    }

    @Override
    public final int toStackIndex(int pageIndex, MagazineModel magazine) {
        // Page 0 maps to stack 0; pages 1 and 2 map to stack 1, and pages 3 and 4 to stack 2.
        return (pageIndex == 0 ?
                0 :
                (pageIndex + 1) / 2);
    }

    @Override
    public final int toPageIndex(int stackIndex, MagazineModel magazine) {
        return (stackIndex == 0 ? 0 : stackIndex * 2 - 1);
    }

    @Override
    public final int nextPage(int currPageIndex, MagazineModel magazine) {
        // On 6 pages the path is 0, 1, 3, 5, and it then stays at 5 because 7 is not below 6.
        if (currPageIndex == 0 && currPageIndex + 1 < magazine.getCurrentPageCount()) {
            return currPageIndex + 1; // first page -> second page
        } else if (currPageIndex + 2 < magazine.getCurrentPageCount()) {
            return currPageIndex + 2; // next pair of pages
        } else {
            return currPageIndex; // last pair of pages
        }
    }

    @Override
    public final int previousPage(int currPageIndex, MagazineModel magazine) {
        if (currPageIndex == 0) { // first page always the same
            return currPageIndex;
        } else if (currPageIndex == 1) { // second page -> first page
            return currPageIndex - 1;
        } else { // previous pair of pages
            return currPageIndex - 2;
        }
    }

    @Override
    public final List<Article> getPageArticles(int pageIndex, MagazineModel magazine) {
        PageStack stack = magazine.getStack(pageIndex, PageStack.Orientation.PORTRAIT);
        // A gutterSide 1 page at index 2 or later that follows a gutterSide 0 page is moved back
        // to that page, so the pair is read from its first page; page 1 is never moved back to
        // page 0.
        if (stack != null && stack.gutterSide == 1 && pageIndex - 1 > 0) {
            PageStack previousStack = magazine.getStack(pageIndex - 1, PageStack.Orientation.PORTRAIT);
            if (previousStack != null && previousStack.gutterSide == 0) {
                pageIndex -= 1;
                stack = previousStack;
            }
        }
        List<Article> articles =
                magazine.getArticles(PageIndex.of(pageIndex, magazine.orientation));

        // Adds the next page's articles when that page completes the pair, skipping any already
        // listed; the list returned by getArticles is extended in place.
        if (stack != null && stack.gutterSide == 0
                && magazine.getCurrentPageCount() > pageIndex + 1) {
            stack = magazine.getStack(pageIndex + 1, PageStack.Orientation.PORTRAIT);
            if (stack != null && stack.gutterSide == 1) {
                List<Article> a2 = magazine.getArticles(PageIndex.of(pageIndex + 1,
                        magazine.orientation));
                for (Article a : a2) {
                    if (!articles.contains(a)) {
                        articles.add(a);
                    }
                }
            }
        }
        return articles;
    }

    @Override
    protected final String getName() {
        return "Dual Boxed Issue";
    }
}
