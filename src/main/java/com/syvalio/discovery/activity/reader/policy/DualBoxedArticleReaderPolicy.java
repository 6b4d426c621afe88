/*
 * Two-page spread policy for articles, where the gutterSide of a portrait page decides whether the
 * first and last spreads hold a single page. The page count, the mapping between pages and stacks,
 * and next and previous navigation all consult isFirstPageSingle and isLastPageSingle, so a single
 * page at either end is stepped over one page at a time.
 */
package com.syvalio.discovery.activity.reader.policy;

import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageStack;

class DualBoxedArticleReaderPolicy extends DualBoxedReaderPolicy {
    @Override
    public final int getPageCount(MagazineModel magazine) {
        int actualPageCount = magazine.getPageCount(PageStack.Orientation.PORTRAIT);

        if (actualPageCount % 2 == 0) {
            // For example, 4 portrait pages with a single first page give 2 + 1 = 3 stacks: [0],
            // [1,2], [3]; 5 pages give 5/2 + 1 = 3.
            return (actualPageCount / 2) + (isFirstPageSingle(magazine) ? 1 : 0);
        } else {
            return (actualPageCount / 2) + 1;
        }
    }

    @Override
    public final int toStackIndex(int pageIndex, MagazineModel magazine) {
        int actualIndex = pageIndex;

        // With a single first page, each later page shifts by one before halving, so page 3 maps
        // to 4/2 = 2 and page 1 to stack 1.
        if (pageIndex > 0 && isFirstPageSingle(magazine)) {
            actualIndex += 1;
        }

        if (pageIndex == magazine.getCurrentPageCount() && isLastPageSingle(magazine)) {
            actualIndex += 1;
        }

        return actualIndex / 2;
    }

    @Override
    public final int toPageIndex(int stackIndex, MagazineModel magazine) {
        int actualIndex = stackIndex * 2;

        // Inverse of toStackIndex: with a single first page, stack 2 gives 4 - 1 = 3, and stack 0
        // stays 0.
        if (stackIndex > 0 && isFirstPageSingle(magazine)) {
            actualIndex -= 1;
        }

        if (stackIndex >= getPageCount(magazine) && isLastPageSingle(magazine)) {
            actualIndex -= 1;
        }
        return actualIndex;
    }

    private static boolean isFirstPageSingle(MagazineModel magazine) {
        PageStack stack = magazine.getStack(0, PageStack.Orientation.PORTRAIT);
        return stack != null && stack.gutterSide == 1;
    }

    private static boolean isLastPageSingle(MagazineModel magazine) {
        int numModelPages = magazine.getCurrentPageCount();
        // These checks count pages with getCurrentPageCount, while getPageCount above counts
        // portrait pages only.
        return (numModelPages == 1 && !isFirstPageSingle(magazine)) ||
                (numModelPages % 2 == 0 && isFirstPageSingle(magazine)) ||
                (numModelPages % 2 == 1 && !isFirstPageSingle(magazine));
    }

    @Override
    public final int nextPage(int currPageIndex, MagazineModel magazine) {
        // Page 0 as a single stack moves to 1; a second-last stack before a single last page moves
        // one page onto it; the last stack stays put; any other page skips to the next pair.
        boolean isCurrPageFirstInDifferentStack = (currPageIndex == 0 && isFirstPageSingle(magazine));

        if (isCurrPageFirstInDifferentStack) {
            return currPageIndex + 1;
        } else if (isSecondLastStack(currPageIndex, magazine)) {
            return currPageIndex + 1;
        } else if (isLastStack(currPageIndex, magazine)) {
            return currPageIndex;
        } else {
            return currPageIndex + 2;
        }
    }

    @Override
    public final int previousPage(int currPageIndex, MagazineModel magazine) {
        // Stays at 0. It steps back one page from page 1 after a single first page and around the
        // last stacks; any other page steps back two.
        if (currPageIndex == 0) {
            return currPageIndex;
        } else if ((currPageIndex == 1 && isFirstPageSingle(magazine))
                || isLastStack(currPageIndex, magazine)
                || isSecondLastStack(currPageIndex, magazine)) {
            return currPageIndex - 1;
        } else {
            return currPageIndex - 2;
        }
    }

    private boolean isLastStack(int currPageIndex, MagazineModel magazine) {
        return toStackIndex(currPageIndex, magazine) == getPageCount(magazine);
    }

    private boolean isSecondLastStack(int currPageIndex, MagazineModel magazine) {
        return toStackIndex(currPageIndex, magazine) == getPageCount(magazine) - 1
                && isLastPageSingle(magazine);
    }

    @Override
    protected final String getName() {
        return "Dual Boxed Article";
    }
}
