/*
 * Supplies the page views of ZoomableListLayout from the children of a PageStack, and bind must be
 * called before anything else. getPageBounds scales each child's model bounds by the bound scale.
 * createPage inflates a page, tags it with a PageHolder, lets the child object assemble its
 * content through an assembler bundle, and then populates it. updatePage repopulates the visible
 * part of a page and posts PopulationCompleteEvent once it is ready. onImageReady turns image load
 * results into cache trimming and layout refreshes, and recyclePage cancels pending background
 * loads for a page view.
 */
package com.syvalio.discovery.activity.reader.view;

import com.syvalio.discovery.R;
import android.graphics.Rect;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.activity.reader.PageViewPopulator;
import com.syvalio.discovery.activity.reader.StandardPageAssembler;
import com.syvalio.discovery.activity.reader.action.PopulationCompleteEvent;
import com.syvalio.discovery.content.manager.ContentHandle;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.PDFBackground;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.service.image.ThumbnailLoader;
import com.syvalio.discovery.utils.ImageManager;

/**
 * Helper class that creates, populates and updates page views of a {@link PageStack}
 * using the {@link StandardPageAssembler}.
 */
public class ZoomablePageStackAdapter implements StandardPageAssembler.OnImageReady {

    private ZoomableListLayout listLayout = null;
    protected PageStack pageStack;
    protected float scale;

    private ContentHandle contentHandle;
    private PageController pageController;
    private ImageManager<Pair<String, Integer>> imageManager;
    private StandardPageAssembler pageAssembler;
    private boolean trimmed = false; // whether the image manager has been trimmed already

    public final void bind (ZoomableListLayout layout, PageStack pageStack, ContentHandle handle,
                            PageController controller, ImageManager<Pair<String, Integer>> imageManager,
                            StandardPageAssembler assembler, float scale) {
        this.pageStack = pageStack;
        this.contentHandle = handle;
        this.pageController = controller;
        this.imageManager = imageManager;
        this.pageAssembler = assembler;
        this.scale = scale;
        this.listLayout = layout;
    }

    public final int getCount () {
        return pageStack.getChildren().size();
    }

    /**
     * Builds a new Rect on every call, so callers such as scrollToPage may change it. Example:
     * bounds (0,1000,800,2000) at scale 1.5 give (0,1500,1200,3000), with fractions truncated.
     */
    public final Rect getPageBounds(final int position) {
        InteractiveObject object = (InteractiveObject) pageStack.getChildren().get(position);
        Rect rect = new Rect(object.bounds);
        rect.left = (int) (this.scale * rect.left);
        rect.right = (int) (this.scale * rect.right);
        rect.top = (int) (this.scale * rect.top);
        rect.bottom = (int) (this.scale * rect.bottom);
        return rect;
    }

    public final View createPage(final int position, ViewGroup container, Rect pageBounds) {
        // Inflated without a parent; ZoomableListLayout attaches the page afterwards.
        FrameLayout page = (FrameLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.reader_zoomable_page, null);
        // The tag carries the populator and container that updatePage and recyclePage read back
        // from the view.
        PageHolder holder = new PageHolder();
        holder.position = position;
        holder.populator = new PageViewPopulator(imageManager, contentHandle, pageController);
        holder.container = page;
        page.setTag(holder);

        InteractiveObject object = (InteractiveObject) pageStack.getChildren().get(position);

        PageAssembler.PageAssemblerBundle bundle = new PageAssembler.PageAssemblerBundle();
        bundle.pageAssembler = pageAssembler;
        bundle.contentHandle = contentHandle;
        bundle.zoom = this.scale;
        bundle.listLayout = listLayout;
        bundle.container = holder.container;
        bundle.viewPopulator = holder.populator;

        // The model object builds the page content into the container using the bundle's
        // assembler, populator and zoom.
        object.visitAssembler(bundle);

        // Clears any translation on the page's first child, so its content starts unshifted.
        page.getChildAt(0).setTranslationX(0.0f);
        page.getChildAt(0).setTranslationY(0.0f);

        updatePage(position, page, pageBounds);
        return page;
    }

    public final void updatePage (int position, View view, Rect pageBounds) {
        PageHolder holder = (PageHolder) view.getTag();
        // The container is made visible and the completion event posted only when the populator
        // reports the page ready; otherwise visibility is left unchanged.
        boolean readyToShow = holder.populator.populateVisible(position, pageBounds, this.scale);
        if (readyToShow) {
            // fire event, page populated
            holder.container.setVisibility(View.VISIBLE);
            pageController.postToPage(pageStack.pageIndex, new PopulationCompleteEvent());
        }
    }

    @Override
    public final void onImageReady (String resourceName, boolean loaded) {
        // Reacts only to resources of this content handle. Only the first failed load trims the
        // manager. Placeholders are repopulated only when loaded is true.
        if (this.contentHandle.containsKey(resourceName)) {
            // trim the image manager only when the image was not loaded
            if (!loaded && !this.trimmed) {
                this.imageManager.trimCache();
                this.trimmed = true;
            }
            this.listLayout.refreshVisibleViews(loaded);
        }
    }

    /**
     * Cancels all pending background image loads on a page.
     */
    public static void recyclePage (View view) {
        // Looks up each background's pending receiver in the manager's map using the same key,
        // resource name and page number. It removes the receiver and flags it cancelled;
        // backgrounds with no pending receiver are skipped.
        PageViewPopulator populator = ((PageHolder) view.getTag()).populator;
        for (PDFBackground image : populator.backgroundViews.values()) {
            ImageManager manager = populator.imageManager;
            Pair pair = new Pair<>(image.getResourceName(), image.pageNumber);
            ThumbnailLoader.ThumbnailReceiver receiver =
                    (ImageManager.ImageManagerThumbnailReceiver) manager.pendingReceivers.remove(pair);
            if (receiver != null) {
                receiver.cancelled.set(true);
            }
        }
    }

    /**
     * Per-view state stored as the page view's tag.
     */
    protected static class PageHolder {
        public int position;
        public PageViewPopulator populator;
        public FrameLayout container;
    }
}
