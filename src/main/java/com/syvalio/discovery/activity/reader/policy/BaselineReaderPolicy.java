/*
 * Default reader policy that the other policies specialise. Pages map one to one onto stacks,
 * navigation steps by one page, and the pager uses a single-page fragment adapter. Orientation
 * handling is delegated to an OrientationMixin chosen at construction, FreeModelOrientation by
 * default. Fit scale is measured from the first stack child or the stack's own bounds, and page
 * articles come from the model for its current orientation.
 */
package com.syvalio.discovery.activity.reader.policy;

import android.graphics.Rect;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;

import com.syvalio.discovery.activity.reader.NIMReader;
import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.activity.reader.PageFactory;
import com.syvalio.discovery.activity.reader.PageFragmentAdapter;
import com.syvalio.discovery.activity.reader.StandardPageAssembler;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.model.Article;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;

import java.util.List;

abstract class BaselineReaderPolicy implements ReaderPolicy {
    /**
     * Set once in the constructor; used by applyOrientation and toString.
     */
    private final OrientationMixin orientationMixin;

    BaselineReaderPolicy() {
        this(new FreeModelOrientation());
    }

    BaselineReaderPolicy(OrientationMixin orientationMixin) {
        this.orientationMixin = orientationMixin;
    }

    @Override
    public PagerAdapter createPagerAdapter(
            FragmentManager fragmentManager,
            PageController pageController,
            PageFactory pageFactory) {
        return new PageFragmentAdapter(fragmentManager, pageController, pageFactory);
    }

    @Override
    public PageStack.Orientation getOrientation(MagazineModel magazine) {
        return magazine.orientation;
    }

    @Override
    public int getPageCount(MagazineModel magazine) {
        return magazine.getCurrentPageCount();
    }

    @Override
    public int toStackIndex(int pageIndex, MagazineModel magazine) {
        return pageIndex; // 1:1
    }

    @Override
    public int toPageIndex(int stackIndex, MagazineModel magazine) {
        return stackIndex; // 1:1
    }

    @Override
    public boolean isFitWidth() {
        return false;
    }

    @Override
    public int nextPage(int currPageIndex, MagazineModel magazine) {
        // No bound check: on a 10-page model, page 9 gives 10, and previousPage turns page 0 into
        // -1.
        return currPageIndex + 1;
    }

    @Override
    public int previousPage(int currPageIndex, MagazineModel magazine) {
        return currPageIndex - 1;
    }

    @Override
    public void applyOrientation(NIMReader activity, PageController pageController) {
        orientationMixin.applyOrientation(activity, pageController);
    }

    @Override
    public void applyModelOrientation(
            MagazineModel magazine,
            PageStack.Orientation desiredOrientation) {
        // Falls back to the opposite orientation when the requested one has no pages; for example,
        // a model with only portrait pages becomes portrait when landscape is asked for.
        if (magazine.getPageCount(desiredOrientation) > 0) {
            magazine.setOrientation(desiredOrientation);
        } else {
            magazine.setOrientation(desiredOrientation.opposite());
        }
    }

    @Override
    public float computeFitScale(Rect hostRect, PageStack magazineStack) {
        // Measures against the first child's bounds when the stack has children, otherwise the
        // stack's own bounds; the last argument is true only for long image pages. The first child
        // is cast to InteractiveObject, so any other child type throws ClassCastException.
        return StandardPageAssembler.computeFitScale(
                hostRect,
                magazineStack.getChildren().isEmpty()
                        ? magazineStack.bounds
                        : ((InteractiveObject) magazineStack.getChildren().get(0)).bounds,
                magazineStack.getPageType() == PageType.LONG_IMAGE_PAGE
        );
    }

    @Override
    public List<Article> getPageArticles(int pageIndex, MagazineModel magazine) {
        // Uses the model's current orientation, not the result of this policy's getOrientation.
        return magazine.getArticles(PageIndex.of(pageIndex, magazine.orientation));
    }

    @Override
    public String toString() {
        // For example "Boxed [ o: free ]" for BoxedReaderPolicy with the default mixin.
        return getName() + " [ o: " + orientationMixin + " ]";
    }

    protected abstract String getName();
}
