/*
 * Overlays a sharper render of only the on-screen part of a PDF page on top of a base image once
 * the view is zoomed past 1.25. A zoom listener reports scale changes, which show or hide the
 * overlay, and bounds changes. On each bounds change the class builds a PDFRequest from the local
 * visible rect and the stored page settings, then sends it to the thumbnail loader. Each request
 * gets a new receiver stored in a shared field. The receiver applies its drawable only if it is
 * still the latest one and the overlay is still visible, so late results from earlier requests are
 * dropped.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvalio.discovery.activity.reader.StandardPageAssembler;
import com.syvalio.discovery.service.image.ThumbnailLoader;
import com.syvalio.discovery.utils.RectUtil;

/** PDFImageView is an extension of {@link FrameLayout} that renders the visible region of a PDF page
 * on demand when the user zooms in, showing it on top of the base image.
 *
 */
public class PDFImageView extends FrameLayout implements ZoomTouchListener.OnVisibleBoundsChangedListener {

    private String pdfResourceId;
    private int pageNumber;
    /**
     * Not used for drawing here; it is sent as the request's zoom value.
     */
    private float pdfAlpha;
    /**
     * The unscaled height and width go out as the request's target size.
     */
    private int unscaledHeight;
    private int unscaledWidth;
    private float currentScaleRatio;
    private ImageView baseImageView;
    private ImageView zoomedImageView;

    private ThumbnailLoader thumbnailLoader;
    private ThumbnailReceiver thumbnailReceiver;
    private Handler handler;
    /**
     * Sent as the request's whiteBackground flag.
     */
    private boolean layoutBase;

    /**
     * The overlay is added first, so a base view added later sits above it until a result brings
     * it to the front. The handler is tied to the main looper and handed to each receiver.
     */
    public PDFImageView(Context context) {
        super(context);
        zoomedImageView = new ImageView(context);
        zoomedImageView.setVisibility(View.GONE);
        addView(zoomedImageView);
        handler = new Handler(context.getMainLooper());
    }

    public ImageView getBaseImageView() {
        return baseImageView;
    }

    /**
     * Translations are reset so the base image starts unshifted in this layout.
     */
    public void setBaseImageView(ImageView baseImageView) {
        baseImageView.setTranslationX(0f);
        baseImageView.setTranslationY(0f);
        addView(baseImageView);
        this.baseImageView = baseImageView;
    }

    public ImageView getZoomedImageView() {
        return zoomedImageView;
    }

    public String getPdfResourceId() {
        return pdfResourceId;
    }

    public void setPdfResourceId(String pdfResourceId) {
        this.pdfResourceId = pdfResourceId;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public float getPdfAlpha() {
        return pdfAlpha;
    }

    public void setPdfAlpha(float pdfAlpha) {
        this.pdfAlpha = pdfAlpha;
    }

    public int getUnscaledHeight() {
        return unscaledHeight;
    }

    public void setUnscaledHeight(int unscaledHeight) {
        this.unscaledHeight = unscaledHeight;
    }

    public int getUnscaledWidth() {
        return unscaledWidth;
    }

    public void setUnscaledWidth(int unscaledWidth) {
        this.unscaledWidth = unscaledWidth;
    }

    public float getCurrentScaleRatio() {
        return currentScaleRatio;
    }

    /**
     * At 1.2 the overlay is hidden and its drawable dropped, so a stale region is not shown later.
     * At 1.5 it becomes visible but stays empty until the next onBoundsChanged result arrives.
     */
    public void setCurrentScaleRatio(float currentScaleRatio) {
        this.currentScaleRatio = currentScaleRatio;

        if(currentScaleRatio > 1.25f) {
            zoomedImageView.setVisibility(View.VISIBLE);
        } else {
            zoomedImageView.setVisibility(View.GONE);
            zoomedImageView.setImageDrawable(null);
        }
    }

    public ThumbnailLoader getThumbnailLoader() {
        return thumbnailLoader;
    }

    public void setThumbnailLoader(ThumbnailLoader thumbnailLoader) {
        this.thumbnailLoader = thumbnailLoader;
    }

    @Override
    public final void onVisibleRectChanged(Rect localVisibleRect) { }

    @Override
    public final void onBoundsChanged() {
        Rect zoomedBounds = new Rect();

        // Nothing is requested when the view is fully off screen or the overlay is hidden.
        // thumbnailLoader must be set before this runs with the overlay visible.
        if(getLocalVisibleRect(zoomedBounds) && zoomedImageView.getVisibility() == View.VISIBLE) {
            ThumbnailLoader.PDFRequest request = new ThumbnailLoader.PDFRequest();

            request.path = pdfResourceId;
            // Size and offset are in on-screen local pixels. For example, a visible rect
            // (100,200)-(500,800) at scale 2 requests 400x600 at (100,200) with scale 2.
            request.width = zoomedBounds.width();
            request.height = zoomedBounds.height();

            request.targetWidth = unscaledWidth;
            request.targetHeight = unscaledHeight;
            request.translateX = zoomedBounds.left;
            request.translateY = zoomedBounds.top;
            request.scaleX = currentScaleRatio;
            request.scaleY = currentScaleRatio;
            request.pageIndex = pageNumber;
            request.zoom = pdfAlpha;
            request.whiteBackground = layoutBase;

            // The request has already copied its ints, so rescaling by 1/currentScaleRatio (0.5 at
            // scale 2) changes only the bounds handed to the receiver. The overlay is visible only
            // above 1.25, so the divisor here is never zero.
            RectUtil.scaleRect(zoomedBounds, 1f / currentScaleRatio);

            // Replacing the field is what marks every earlier receiver as superseded.
            thumbnailReceiver = new ThumbnailReceiver(handler, zoomedBounds);
            thumbnailLoader.loadPdf(request, thumbnailReceiver);
        }
    }

    @Override
    public final void onScaleChanged(float scaleX, float scaleY) {
        // The larger axis factor decides, e.g. (1.1, 1.3) gives 1.3 and shows the overlay.
        setCurrentScaleRatio(Math.max(scaleX, scaleY));
    }

    public void setLayoutBase(boolean layoutBase) {
        this.layoutBase = layoutBase;
    }

    private class ThumbnailReceiver extends ThumbnailLoader.ThumbnailReceiver {

        Rect bounds;

        public ThumbnailReceiver(Handler handler, Rect bounds) {
            super(handler);
            this.bounds = bounds;
        }

        @Override
        protected final void onResult(Drawable result) {
            // Ignore results of superseded requests or when the zoomed view is hidden.
            if(thumbnailReceiver == this && zoomedImageView.getVisibility() == View.VISIBLE) {
                // The overlay is placed over the region at scale 1 and then raised above the base
                // view, which was added after it.
                StandardPageAssembler.applyBounds(zoomedImageView, bounds, 1f);
                zoomedImageView.setImageDrawable(result);
                bringChildToFront(zoomedImageView);
            }
        }
    }

}
