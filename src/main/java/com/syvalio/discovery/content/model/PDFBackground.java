/*
 * Builds the on-screen view for a PDF page background while a page is assembled. visitAssembler
 * creates a PDFImageView sized from the bounds and zoom, gives it the PDF resource, alpha, page
 * number and scale settings, and hangs a plain image view beneath it as its base image. That image
 * view is then handed to a populator: the page's shared one when this background and every parent
 * frame start visible, or otherwise a private, cache-disabled one attached to a lazily loaded
 * view.
 */
package com.syvalio.discovery.content.model;

import android.text.TextUtils;
import android.widget.ImageView;

import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.activity.reader.PageViewPopulator;
import com.syvalio.discovery.activity.reader.StandardPageAssembler;
import com.syvalio.discovery.activity.reader.view.LazyLoadedImageView;
import com.syvalio.discovery.activity.reader.view.PDFImageView;
import com.syvalio.discovery.activity.reader.view.ZoomTouchListener;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.service.image.ThumbnailLoader;

import java.util.UUID;

public class PDFBackground extends Background {
    public float pdfAlpha = 1f;
    public int pageNumber = 0;
    public boolean layoutBase;

    public PDFBackground(UUID id) {
        super(id, PageType.NONE);
    }

    @Override
    public String toString() {
        return "PDFBackground [ "+getResourceName()+" ]";
    }

    @Override
    public final void visitAssembler(PageAssembler.PageAssemblerBundle bundle) {

        final StandardPageAssembler pageAssembler = bundle.pageAssembler;

        // Shown initially only if this object and all its parent frames are.
        boolean shownInitially = true;
        for (InteractiveObject o = this; o != null; o = o.parentFrame) {
            if (!o.shownInitially) {
                shownInitially = false;
                break;
            }
        }

        PDFImageView pdfImageView = new PDFImageView(pageAssembler.reader);
        StandardPageAssembler.applyBounds(pdfImageView, bounds, bundle.zoom);

        pdfImageView.setPdfResourceId(bundle.contentHandle.get(getResourceName()));
        pdfImageView.setPdfAlpha(pdfAlpha);
        pdfImageView.setPageNumber(pageNumber);
        pdfImageView.setCurrentScaleRatio(bundle.listLayout.getScaleFactor());
        pdfImageView.setUnscaledWidth(StandardPageAssembler.scaleInt(bounds.width(), bundle.zoom));
        pdfImageView.setUnscaledHeight(StandardPageAssembler.scaleInt(bounds.height(), bundle.zoom));
        pdfImageView.setLayoutBase(layoutBase);
        pdfImageView.setThumbnailLoader(ThumbnailLoader.getInstance());
        bundle.container.addView(pdfImageView);

        ImageView baseImageView = pageAssembler.createImageView(bundle, this, false, shownInitially);
        // Taken back out of the container, which does nothing if it was never added, so the image
        // is reached only through the PDF view as its base image.
        bundle.container.removeView(baseImageView);
        pdfImageView.setBaseImageView(baseImageView);

        bundle.listLayout.addBoundsListener((ZoomTouchListener.OnVisibleBoundsChangedListener) pdfImageView);

        final String resourceName = getResourceName();
        // With an empty resource name the base view is registered with neither populator, so
        // nothing is queued to fill it.
        if (!TextUtils.isEmpty(resourceName)) {
            if (shownInitially) {
                bundle.viewPopulator.backgroundViews.put(baseImageView, this);
            } else {
                // When the background starts hidden, createImageView must have returned a
                // LazyLoadedImageView or this cast throws; the view gets its own populator with
                // caching off instead of joining the page's shared one.
                LazyLoadedImageView lazyView = (LazyLoadedImageView) baseImageView;
                PageViewPopulator pvp = new PageViewPopulator(pageAssembler.imageManager, bundle.contentHandle, null);
                pvp.backgroundViews.put(baseImageView, this);
                pvp.cacheEnabled = false;
                lazyView.setPopulator(pvp);
            }
        }
    }
}
